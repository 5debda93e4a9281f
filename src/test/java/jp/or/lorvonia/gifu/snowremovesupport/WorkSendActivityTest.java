/*
 * Exercises the send screen for user "sato", mostly in mode 4, against the test server from
 * Web.server with a token from Web.login. A send needs confirmation, shows an extra dialog when
 * the return time is empty, and ends by starting WorkSendResultActivity, with sendErrorMessage set
 * only on failure. Only a successful send removes the local record and the work's file. Edits made
 * on the screen are written at once to both the repository and the file, and the photo selection
 * is capped by work_photo_max_count.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import app.db.ManagementDBHelper;
import app.model.Work;
import app.session.AppSession;
import host.WebApi;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The send screen against the Web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkSendActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ManagementDBHelper repository;

    @Before
    public void setUp() throws Exception {
        repository = Databases.forUser(context, "sato");
    }

    @Test
    public void sendsTheWorkWithTheChosenClassAndPhotosAndRemovesItHere() throws Exception {
        try (WebApi api = Web.server(context)) {
            AppSession.getInstance().accessToken = Web.login(api);
            // The work is tracked and has two photos, and every photo starts out selected.
            int id = newWork(true, 2);
            WorkSendActivity send = start(id, true).get();
            assertEquals("2026-01-10 08:00:00", Screens.text(send, R.id.tvWorkSendActionValue));
            assertEquals("岐阜 800 さ 1001", Screens.text(send, R.id.text_work_update_car_number));
            assertEquals("山田", Screens.text(send, R.id.tvWorkerNameValue));

            // Changing the class is written at once, and the snow quality code becomes 8 together
            // with class 2.
            send.findViewById(R.id.btnWorkClass2).performClick();
            assertEquals(2, repository.getWork(id, "sato").workClassCode);
            assertEquals(8, repository.getWork(id, "sato").snowQualityCode);
            GridView photos = send.findViewById(R.id.gvSendPictures);
            assertEquals(2, photos.getCount());
            // Toggling the second photo off leaves one of the two selected, so only one photo is
            // sent.
            photos.performItemClick(null, 1, 1);
            send.findViewById(R.id.btSendDatabase).performClick();
            Screens.answer(true);

            // The result screen starts off the main thread's path, so the test polls until an
            // intent appears.
            Intent result = Web.await(() -> shadowOf(send).getNextStartedActivity());
            assertEquals(WorkSendResultActivity.class.getName(), result.getComponent().getClassName());
            assertNull(result.getStringExtra("sendErrorMessage"));
            assertTrue(send.isFinishing());
            JSONObject sent = api.state().getJSONArray("works").getJSONObject(0);
            assertEquals("2", sent.getString("work_class_code"));
            assertEquals("8", sent.getString("snow_quality_code"));
            assertEquals(1, sent.getJSONArray("photos").length());
            assertNull(repository.getWork(id, "sato"));
            assertFalse(Works.file(id).exists());
        }
    }

    @Test
    public void aNotReturnedWorkIsConfirmedAndAfterAServerErrorSendingAgainWorks() throws Exception {
        try (WebApi api = Web.server(context)) {
            // The expired token makes the server refuse the send, and the empty returned field
            // adds the not-returned confirmation before the usual one, so two dialogs are
            // answered.
            AppSession.getInstance().accessToken = "expired";
            int id = newWork(true, 0);
            repository.setReturnedField(id, "");
            WorkSendActivity send = start(id, true).get();
            send.findViewById(R.id.btSendDatabase).performClick();
            assertEquals(context.getString(R.string.not_returned_send_confirm_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            Screens.answer(true);
            Screens.answer(true);
            Intent failed = Web.await(() -> shadowOf(send).getNextStartedActivity());
            // After the failure the screen stays open and the local work is kept, so the same
            // screen can send again.
            assertEquals(context.getString(R.string.http_unauthorized_to_resend), failed.getStringExtra("sendErrorMessage"));
            assertFalse(send.isFinishing());
            assertNotNull(repository.getWork(id, "sato"));

            // The failure screen's result comes back first; a fresh token then lets the second
            // attempt succeed, and the server holds exactly one work.
            shadowOf(send).receiveResult(failed, Activity.RESULT_CANCELED, null);
            AppSession.getInstance().accessToken = Web.login(api);
            send.findViewById(R.id.btSendDatabase).performClick();
            Screens.answer(true);
            Screens.answer(true);
            Intent result = Web.await(() -> shadowOf(send).getNextStartedActivity());
            assertNull(result.getStringExtra("sendErrorMessage"));
            assertEquals(1, api.state().getJSONArray("works").length());
        }
    }

    @Test
    public void aWorkWithoutTracksCannotBeSentAndKeepsItsFile() throws Exception {
        // A work with no tracks shows the no-tracking error and hides the send button.
        int id = newWork(false, 1);
        ActivityController<WorkSendActivity> controller = start(id, false);
        WorkSendActivity send = controller.get();
        assertEquals(View.VISIBLE, send.findViewById(R.id.tvNoTrackingError).getVisibility());
        assertEquals(context.getString(R.string.no_tracking_error), Screens.text(send, R.id.tvNoTrackingError));
        assertEquals(View.GONE, send.findViewById(R.id.btSendDatabase).getVisibility());

        send.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(send.isFinishing());
        // Finishing and destroying the screen must not delete the unsent work or its file.
        controller.pause().stop().destroy();
        assertTrue(Works.file(id).exists());
        assertNotNull(repository.getWork(id, "sato"));
    }

    @Test
    public void statusAndMachineChangesAreWrittenAndSendLaterKeepsTheWork() throws Exception {
        int id = newWork(true, 2);
        // Mode 2 with an explicit dbpath is the entry point checked here.
        Intent intent = new Intent(context, WorkSendActivity.class).putExtra("workId", id).putExtra("mode", 2)
                .putExtra("dbpath", Works.file(id).getPath()).putExtra("sendable", true);
        WorkSendActivity send = Robolectric.buildActivity(WorkSendActivity.class, intent).setup().get();
        ((Spinner) send.findViewById(R.id.spinnerWeather)).setSelection(2);
        // Running the looper lets the spinner's selection listener fire; weather position 2 is
        // stored as code 3.
        shadowOf(Looper.getMainLooper()).idle();
        send.findViewById(R.id.tvSnowDepthValue).performClick();
        Dialog depth = ShadowDialog.getLatestDialog();
        ((EditText) depth.findViewById(R.id.inputNumber)).setText("0.35");
        // The depth dialog's right button accepts 0.35.
        depth.findViewById(R.id.customDialogRight).performClick();
        Screens.click(send, "岐阜 800 さ 1001");
        ShadowActivity.IntentForResult remover = shadowOf(send).getNextStartedActivityForResult();
        assertEquals(RemoverListActivity.class.getName(), remover.intent.getComponent().getClassName());
        // The machine list's result supplies R003, and the screen then shows that machine's car
        // number.
        shadowOf(send).receiveResult(remover.intent, Activity.RESULT_OK, new Intent().putExtra("remover_id", "R003"));
        assertEquals("岐阜 800 さ 1003", Screens.text(send, R.id.text_work_update_car_number));

        Work stored = repository.getWork(id, "sato");
        // Each edit is written to the repository and to the work's file alike.
        assertEquals("3,0.35,R003", stored.weatherCode + "," + stored.snowDepth + "," + stored.removerId);
        assertEquals(List.of("3|0.35|R003"), Databases.lines(Works.file(id).getPath(), "SELECT weather_code, snow_depth, remover_id FROM works"));

        // With no photo selected, send shows a warning; answering No keeps the screen so that
        // "send later" can be chosen.
        Screens.click(send, "すべて非選択");
        send.findViewById(R.id.btSendDatabase).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("写真が選択されていません。"));
        Screens.answer(false);
        // Send later returns to Top and keeps both the record and the file.
        shadowOf(send).clickMenuItem(R.id.action_later_send);
        assertEquals(TopActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        assertTrue(send.isFinishing());
        assertTrue(Works.file(id).exists());
        assertNotNull(repository.getWork(id, "sato"));
    }

    @Test
    public void thePhotoLimitFromTheServerCapsTheSelection() {
        // A limit of 1 shows the limit notice and selects only one of the two photos at the start.
        AppSession.putIntPref(context, "work_photo_max_count", 1);
        WorkSendActivity send = start(newWork(true, 2), true).get();
        assertEquals(context.getString(R.string.limit_over_photo_message, 1), Screens.text(send, R.id.tvWorkPictureNotice));
        assertEquals(1, send.countSelectedPhotos());
        GridView photos = send.findViewById(R.id.gvSendPictures);
        // Clicking an unselected photo while at the limit adds nothing, clicking the selected one
        // clears it, and select all stops at the limit again.
        photos.performItemClick(null, 1, 1);
        assertEquals(1, send.countSelectedPhotos());
        photos.performItemClick(null, 0, 0);
        assertEquals(0, send.countSelectedPhotos());
        Screens.click(send, "すべて選択");
        assertEquals(1, send.countSelectedPhotos());
    }

    private int newWork(boolean tracked, int photos) {
        // Every work here starts at the same time, which the screen shows as 2026-01-10 08:00:00.
        return Works.create(context, repository, "2026-01-10T08:00:00", tracked, photos);
    }

    private ActivityController<WorkSendActivity> start(int id, boolean sendable) {
        // Mode 4 without a dbpath extra, so the screen finds the work from workId alone.
        Intent intent = new Intent(context, WorkSendActivity.class)
                .putExtra("workId", id).putExtra("mode", 4).putExtra("sendable", sendable);
        return Robolectric.buildActivity(WorkSendActivity.class, intent).setup();
    }
}
