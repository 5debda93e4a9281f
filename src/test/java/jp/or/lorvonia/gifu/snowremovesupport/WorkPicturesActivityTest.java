/*
 * Opens the photo grid of one work, whose database path is passed as "dbpath", after seeding that
 * work with one JPEG. Clicking a photo opens its detail for a result, and deleting it there, once
 * confirmed, removes the row. Feeding that result back refreshes the grid. The take-photo action
 * then takes a picked image, and the test waits for it to appear before checking its stored time.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.view.MenuItemCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.db.WorkDao;
import app.session.AppSession;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The work's photo list as the work screen opens it: detail, delete, and a picked image added. */
@RunWith(RobolectricTestRunner.class)
public class WorkPicturesActivityTest {

    /**
     * Lists the taken values of every photo row in the work's own file.
     */
    private static List<String> photosTaken(int workId) {
        return Databases.lines(Works.file(workId).getPath(), "SELECT taken FROM work_photos");
    }

    @Test
    public void showsTheWorksPhotosDeletesOneAfterConfirmingAndAddsAPickedImageWithoutExif() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int id = Works.create(app, Databases.freshRepository(app), "2025-01-10T05:00:00", true, 0);
        try (WorkDao dao = new WorkDao(id)) {
            // The seeded photo has its own taken time, which the detail screen shows with a space
            // in place of the "T".
            dao.addPicture("2025-01-10T08:10:00", 35.41, 136.75, Works.jpeg());
        }
        // The session's current work has to match the work being shown.
        AppSession.getInstance().workId = id;
        Works.storage(app);

        Intent start = new Intent(app, WorkPicturesActivity.class).putExtra("dbpath", new WorkDao(id).getDatabasePath());
        WorkPicturesActivity activity = Robolectric.buildActivity(WorkPicturesActivity.class, start).setup().get();
        GridView grid = activity.findViewById(R.id.gvPictures);
        assertEquals(1, grid.getAdapter().getCount());

        // Clicking a grid item opens the detail screen for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        WorkPictureDetailActivity detail = Robolectric.buildActivity(WorkPictureDetailActivity.class, open.intent).setup().get();
        assertEquals("撮影日時: 2025-01-10 08:10:00", Screens.text(detail, R.id.tvPictureTaked));
        assertNotNull(((ImageView) detail.findViewById(R.id.ivPictureDetail)).getDrawable());
        Screens.click(detail, "写真を削除");
        Screens.answer(true);
        // After a confirmed delete, the detail screen reports RESULT_CANCELED and the photo row is
        // already gone from the file; the grid empties only once that result reaches the list.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertEquals(List.of(), photosTaken(id));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_CANCELED, shadowOf(detail).getResultIntent());
        assertEquals(0, grid.getAdapter().getCount());

        // The take-photo item is an action view, so the click goes to its view; Works.pick then
        // supplies the image.
        MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_takephoto)).performClick();
        Works.pick(activity);
        Web.await(() -> ((GridView) activity.findViewById(R.id.gvPictures)).getAdapter().getCount() == 1 ? true : null);
        // no EXIF date: the time it was added
        List<String> taken = photosTaken(id);
        assertEquals(1, taken.size());
        // The check compares only the date prefix, which stays true whenever the test runs.
        assertTrue(taken.get(0), taken.get(0).startsWith(new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date())));
        // The newest entry in the session's tags is a path to a file that exists.
        assertTrue(new File(AppSession.getInstance().tags.get(AppSession.getInstance().tags.size() - 1)).exists());
    }
}
