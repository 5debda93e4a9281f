/*
 * Runs the snow removal work screen as it is reached by dispatching from the Top screen. A
 * Dispatch helper holds the Top side, its Web API server and the location fixes given to the
 * device. Each test starts from a dispatched work and reads that work's own database file with
 * SQL, while server-side effects come from the server's recorded state. Status histories and track
 * rows are timed in whole seconds, so tests sleep a second before each press that must produce a
 * distinct row. Background posts and saves are polled for with Web.await. The tests cover status
 * switching, caution spot alerts, photos with location tags, return to base, satellite counts and
 * the back key.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import app.session.AppSession;
import testsupport.Databases;
import testsupport.Dispatch;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

/** The work screen, opened as 出動 on the Top screen opens it, with fixes given as a device gives them. */
@RunWith(RobolectricTestRunner.class)
public class SnowRemoveActivityTest {
    /**
     * Holds the Top side of the dispatch, with its application and server; closed after each test.
     */
    private Dispatch top;
    private AppSession session;
    private SnowRemoveActivity activity;
    /**
     * Path of the database file that belongs to the dispatched work, read by rows().
     */
    private String workDb;

    @Before
    public void dispatch() throws Exception {
        top = new Dispatch();
        session = AppSession.getInstance();
        // The fix is given before dispatching, so the work starts here; later tests come back to
        // this position to leave a caution spot.
        top.fix(35.40, 136.70);
        Intent next = top.dispatch();
        // Dispatching from Top must lead to the work screen, and that intent is then used to build
        // it.
        assertEquals(SnowRemoveActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(SnowRemoveActivity.class, next).setup().get();
        workDb = Works.file(session.workId).getPath();
        // Web.await polls until the lambda returns something other than null; here that happens
        // once the newest dialog is no longer showing.
        Web.await(() -> ShadowDialog.getLatestDialog().isShowing() ? null : true);
    }

    @After
    public void stopServer() {
        top.close();
    }

    @Test
    public void openingRecordsTheDispatchTimeAndShowsTheWorkClass() throws Exception {
        assertEquals("除雪作業中", Screens.text(activity, R.id.tvStatusInfoNowWork));
        // Opening writes exactly one status history row with code 1, started at the time the
        // server recorded as dispatched and not yet ended.
        List<String[]> history = rows("SELECT working_status_code, started, ended FROM working_status_histories");
        assertEquals(1, history.size());
        assertEquals("1", history.get(0)[0]);
        // The dispatch reaches the server in the background, so its dispatched time is polled for.
        String dispatched = Web.await(top.server, state -> {
            JSONArray d = state.getJSONArray("dispatches");
            return d.length() == 0 ? null : d.getJSONObject(0).getString("dispatched");
        });
        assertEquals(dispatched, history.get(0)[1]);
        assertNull(history.get(0)[2]);
    }

    @Test
    public void statusButtonsSwitchPanelHistoryAndTrack() throws Exception {
        // "No" changes nothing
        Screens.click(activity.findViewById(R.id.llWork), activity.getString(R.string.snow_to_rest));
        // Declining the confirmation leaves a single history row and the work panel still shown.
        Screens.answer(false);
        assertEquals(1, rows("SELECT id FROM working_status_histories").size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llWork).getVisibility());

        // Location posts and track rows that exist before the switches, as baselines for the
        // counts below.
        int posts = locations().length();
        int tracks = rows("SELECT id FROM work_tracks").size();
        // work → rest → maintenance → work → maintenance → rest → work
        String rest = activity.getString(R.string.snow_to_rest), stop = activity.getString(R.string.snow_to_maintenance);
        String work = "通常の除雪作業に戻る";
        // Each index is one step: the panel holding the button, the button text and the status
        // code reached. Status s shows panels[s-1] with background colours[s-1].
        int[] from = {R.id.llWork, R.id.llRest, R.id.llStop, R.id.llWork, R.id.llStop, R.id.llRest};
        String[] buttons = {rest, stop, work, stop, rest, work};
        int[] to = {3, 2, 1, 2, 3, 1};
        int[] panels = {R.id.llWork, R.id.llStop, R.id.llRest};
        int[] colours = {0xFFE3F1D8, 0xFFFCE5D6, 0xFFDBE2F6};
        for (int i = 0; i < to.length; i++) {
            Thread.sleep(1000); // rows are told apart by their time in seconds, as a user's presses are
            Screens.click(activity.findViewById(from[i]), buttons[i]);
            Screens.answer(true);
            int status = to[i];
            for (int p = 0; p < 3; p++) {
                assertEquals(p == status - 1 ? View.VISIBLE : View.GONE, activity.findViewById(panels[p]).getVisibility());
            }
            assertEquals(colours[status - 1], ((ColorDrawable) activity.findViewById(R.id.llSnowRemoveBody).getBackground()).getColor());
            List<String[]> history = rows("SELECT working_status_code, ended FROM working_status_histories ORDER BY id");
            // For the first step (work to rest, status 3), history has two rows: the first is now
            // ended, the second has code 3 and is still open. In general, step i leaves i+2 rows.
            assertEquals(i + 2, history.size());
            assertNotNull(history.get(i)[1]);
            assertEquals(String.valueOf(status), history.get(i + 1)[0]);
            assertNull(history.get(i + 1)[1]);
            // Every switch adds exactly one track row.
            assertEquals(tracks + i + 1, rows("SELECT id FROM work_tracks").size());
            // Switching to rest (3) sends no location post. Statuses 1 and 2 each send one, and
            // its form carries the new status; that is checked once the post count grows.
            if (status != 3) {
                posts++;
                final int expected = posts;
                Web.await(() -> locations().length() == expected ? true : null);
                assertEquals(String.valueOf(status), locations().getJSONObject(expected - 1).getJSONObject("form").getString("working_status"));
            }
        }
    }

    @Test
    public void cautionSpotAlertShowsChimesTagsTracksAndIsDismissedByATap() throws Exception {
        top.fix(35.4345, 136.7790); // at 長良橋北詰 (S001)
        View panel = activity.findViewById(R.id.llNotifyDialog);
        // The alert panel appears asynchronously after the fix, so it is polled for.
        Web.await(() -> panel.getVisibility() == View.VISIBLE ? true : null);
        assertEquals("長良橋北詰", Screens.text(activity, R.id.tvNotifyTitle));
        // The fix lies on the spot, so the distance shown is 0m.
        assertEquals("注意箇所までの距離: 0m", Screens.text(activity, R.id.tvNotifyDistance));
        SoundPool sound = ReflectionHelpers.getField(activity, "soundPool");
        // The chime was played with loop -1, which SoundPool takes as repeat until stopped.
        assertEquals(-1, shadowOf(sound).getResourcePlaybacks(R.raw.se_maoudamashii_chime14).get(0).loop);

        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the service saves the fix a second later
        // The newest track row carries the spot id, tying the saved fix to the alert.
        assertEquals("S001", rows("SELECT notification_id FROM work_tracks ORDER BY id DESC").get(0)[0]);

        // Tapping the panel hides it and clears the session's alertSpotId.
        panel.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("", session.alertSpotId);
    }

    @Test
    public void alertClearsAfterLeavingTheSpotAndNeverShowsWhenSwitchedOff() throws Exception {
        View panel = activity.findViewById(R.id.llNotifyDialog);
        top.fix(35.4345, 136.7790);
        Web.await(() -> panel.getVisibility() == View.VISIBLE ? true : null);
        // Moving back to the starting fix, away from the spot, hides the panel without a tap.
        top.fix(35.40, 136.70);
        Web.await(() -> panel.getVisibility() == View.GONE ? true : null);

        // With alert_enable false, a fix is given on another spot, time passes and the main looper
        // runs, yet the panel must stay hidden.
        AppSession.putBooleanPref(activity, "alert_enable", false);
        top.fix(35.4290, 136.7870); // at 金華山トンネル東口 (S002)
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takenPhotoIsSavedWithTheFixInExifAndTheWorkDb() throws Exception {
        // Without the camera permission, the photo button requests it, shows a toast and starts no
        // capture.
        Screens.click(activity.findViewById(R.id.llSnowRemoveBody), activity.getString(R.string.snow_take_photo));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("please Allow Camera for this app", ShadowToast.getTextOfLatestToast());
        assertFalse(MediaStore.ACTION_IMAGE_CAPTURE.equals(shadowOf(activity).getNextStartedActivity().getAction()));

        // Granting both permissions and registering an activity for ACTION_IMAGE_CAPTURE lets the
        // second press resolve and start a capture for a result.
        shadowOf(top.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "Camera";
        shadowOf(top.app.getPackageManager()).addResolveInfoForIntent(camera, info);
        Screens.click(activity.findViewById(R.id.llSnowRemoveBody), activity.getString(R.string.snow_take_photo));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        // The capture is told to write to a URI from the app's file provider; its last segment
        // names the file reserved under DCIM/snow_remove_support.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.or.lorvonia.gifu.snowremovesupport.fileprovider", output.getAuthority());
        File[] reserved = new File(Environment.getExternalStorageDirectory(), "DCIM/snow_remove_support").listFiles();
        assertEquals(output.getLastPathSegment(), reserved[0].getName());
        try (OutputStream out = new FileOutputStream(reserved[0])) { // the camera writes the picture there
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with null data, since the picture is already in the reserved file.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The reserved file is registered in MediaStore under its path.
        try (Cursor media = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(media.moveToFirst());
            assertEquals(reserved[0].getPath(), media.getString(0));
        }
        // The photo row is written in the background, so it is polled for.
        Web.await(() -> rows("SELECT id FROM work_photos").isEmpty() ? null : true);

        List<String[]> photo = rows("SELECT latitude, longitude, length(photo) FROM work_photos");
        // The stored position is the fix given in setup, 35.40 and 136.70.
        assertEquals(35.40, Double.parseDouble(photo.get(0)[0]), 1e-9);
        assertEquals(136.70, Double.parseDouble(photo.get(0)[1]), 1e-9);
        // The last entry in session.tags is the file whose EXIF GPS tags are read back.
        ExifInterface saved = new ExifInterface(session.tags.get(session.tags.size() - 1));
        // Both coordinates are positive, so the refs are N and E.
        assertEquals("N E", saved.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) + " " + saved.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        float[] exif = new float[2];
        assertTrue(saved.getLatLong(exif));
        // EXIF keeps the position as degree, minute and second rationals, so these values get a
        // looser tolerance than the database values.
        assertEquals(35.40, exif[0], 1e-5);
        assertEquals(136.70, exif[1], 1e-5);
    }

    @Test
    public void returnToBaseNotifiesTheServerClosesTheWorkAndOpensSending() throws Exception {
        int work = session.workId;
        Screens.click(activity.findViewById(R.id.llSnowRemoveBody), activity.getString(R.string.snow_return_base));
        Screens.answer(true);

        // Polls until the server's first dispatch has a returned time.
        JSONObject dispatch = Web.await(top.server, state -> {
            JSONObject d = state.getJSONArray("dispatches").getJSONObject(0);
            return d.isNull("returned") ? null : d;
        });
        // The server's dispatched time matches session.dispatchDate. Its returned time must appear
        // in the work database and, under the same work id, in works.db3 in the app directory.
        assertEquals(session.dispatchDate, dispatch.getString("dispatched"));
        String returned = dispatch.getString("returned");
        assertEquals(returned, rows("SELECT returned FROM works").get(0)[0]);
        // The open status history row is ended by the return.
        assertNotNull(rows("SELECT ended FROM working_status_histories").get(0)[0]);
        String management = AppSession.getAppDirectory() + "/works.db3";
        assertEquals(returned, Databases.rows(management, "SELECT returned FROM works WHERE id = ?", "" + work).get(0)[0]);
        // The returned API flag in the management database changes to "1" only after the call, so
        // it is polled for.
        Web.await(() -> "1".equals(Databases.rows(management, "SELECT called_returned_api FROM call_api_statuses WHERE work_id = ?", "" + work)
                .get(0)[0]) ? true : null);
        assertEquals(0, session.getOperationType());

        // The next screen is WorkSendActivity, with the returned work's id as workId.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkSendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals(work, send.getIntExtra("workId", -1));
    }

    @Test
    public void satellitesInUseGoIntoTheTrackPoints() throws Exception {
        GnssStatus.Builder sky = new GnssStatus.Builder();
        // Five GPS satellites are added, with the usedInFix argument true only for svid 1 to 3,
        // giving 3 used out of 5.
        for (int svid = 1; svid <= 5; svid++) {
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true, svid <= 3, false, 0f, false, 0f);
        }
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(sky.build());
        // The status callback runs on the main looper, so the looper is idled before the session's
        // counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, session.usedSatelliteCount);
        assertEquals(5, session.satelliteCount);

        // After a second, a status switch writes a new track row, which must carry the 3
        // satellites in use.
        Thread.sleep(1000);
        Screens.click(activity.findViewById(R.id.llWork), activity.getString(R.string.snow_to_rest));
        Screens.answer(true);
        assertEquals("3", rows("SELECT satellites FROM work_tracks ORDER BY id DESC").get(0)[0]);
    }

    @Test
    public void backKeyIsIgnored() {
        // A full back press, down then up, must leave the screen running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    // ---- helpers ----

    /** The location posts the server received. */
    private JSONArray locations() {
        // Keeps only the server's recorded requests on the remover locations path, in the order
        // received.
        try {
            JSONArray out = new JSONArray();
            JSONArray requests = top.server.state().getJSONArray("requests");
            for (int i = 0; i < requests.length(); i++) {
                if (requests.getJSONObject(i).getString("path").equals("/api/removerlocations/")) {
                    out.put(requests.getJSONObject(i));
                }
            }
            return out;
        } catch (Exception e) {
            // Any JSON failure becomes an AssertionError, so callers, lambdas included, need not
            // handle checked exceptions.
            throw new AssertionError(e);
        }
    }

    private List<String[]> rows(String sql) {
        // Queries the dispatched work's own database file.
        return Databases.rows(workDb, sql);
    }
}
