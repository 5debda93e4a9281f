/*
 * Edits one locally stored work on the update screen and checks that each change reaches both the
 * user's management database and the work's own database file. It makes a worker record and a work
 * whose grid shows two photos, then points the session and the intent at that work. It changes the
 * work class, the remover and the worker, answering each chooser screen by delivering its result
 * directly. It then drops a photo through the picture-detail screen and finally deletes the work,
 * which must remove both the record and its file.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import app.db.ManagementDBHelper;
import app.db.WorkDao;
import app.model.KeyValue;
import app.model.Work;
import app.session.AppSession;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Works;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Editing a local work. */
@RunWith(RobolectricTestRunner.class)
public class WorkUpdateActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void changesTheWorkInBothDatabasesDropsADeletedPhotoAndDeletesTheWork() throws Exception {
        ManagementDBHelper repository = Databases.forUser(context, "sato");
        AppSession session = AppSession.getInstance();
        KeyValue worker = new KeyValue();
        worker.value = "鈴木";
        // The returned id is what the worker chooser hands back in its result further down.
        int workerId = repository.createWorkerRecord(worker);
        int id = Works.create(context, repository, "2026-01-10T08:00:00", true, 2);
        // The session's selected id and the workId extra both point at the new work before the
        // screen starts.
        session.selectedWorkId = id;
        WorkUpdateActivity update = Robolectric.buildActivity(WorkUpdateActivity.class,
                new Intent().putExtra("workId", id)).setup().get();
        assertEquals("山田", Screens.text(update, R.id.tvWorkerName));

        // The second work-class button is what yields workClassCode 2 in the stored record checked
        // below.
        update.findViewById(R.id.btnWorkClass2).performClick();
        Screens.click(update, "岐阜 800 さ 1001");
        ShadowActivity.IntentForResult remover = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(RemoverListActivity.class.getName(), remover.intent.getComponent().getClassName());
        // receiveResult runs the screen's result handling as if the remover list had returned
        // R002. The car number shown afterwards follows that remover.
        shadowOf(update).receiveResult(remover.intent, Activity.RESULT_OK, new Intent().putExtra("remover_id", "R002"));
        Screens.click(update, "山田");
        ShadowActivity.IntentForResult workers = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(WorkerEntryActivity.class.getName(), workers.intent.getComponent().getClassName());
        // The worker chooser is answered the same way, with the id created above.
        shadowOf(update).receiveResult(workers.intent, Activity.RESULT_OK, new Intent().putExtra("workerId", workerId));

        assertEquals("岐阜 800 さ 1002", Screens.text(update, R.id.text_work_update_car_number));
        assertEquals("鈴木", Screens.text(update, R.id.tvWorkerName));
        Work stored = repository.getWork(id, "sato");
        assertEquals(2, stored.workClassCode);
        assertEquals(8, stored.snowQualityCode);
        assertEquals("R002", stored.removerId);
        assertEquals(workerId, stored.workerId);
        // WorkDao opens the work's own database by id, and try-with-resources closes it again. Its
        // remover must match the management record.
        try (WorkDao dao = new WorkDao(id)) {
            assertEquals("R002", dao.getRemoverId());
        }
        // The session resolves the worker name by work id, so it must see the new worker as well.
        assertEquals("鈴木", session.getWorkerName(id, null));

        GridView photos = update.findViewById(R.id.gvUpdatePictures);
        assertEquals(2, photos.getCount());
        // Tapping the first photo starts the detail screen, which gets the work file's path so it
        // can read that photo.
        photos.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult detail = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(WorkPictureDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(Works.file(id).getPath(), detail.intent.getStringExtra("databasePath"));
        // A CANCELED result with no data is what the detail screen returns here, and afterwards
        // the grid drops from 2 to 1 photo.
        shadowOf(update).receiveResult(detail.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, photos.getCount());

        Screens.click(update, "作業削除");
        // Answering yes to the confirmation deletes the work. The screen then finishes with
        // RESULT_OK, the record is gone and the work file is removed.
        Screens.answer(true);
        assertTrue(update.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertNull(repository.getWork(id, "sato"));
        assertFalse(Works.file(id).exists());
    }
}
