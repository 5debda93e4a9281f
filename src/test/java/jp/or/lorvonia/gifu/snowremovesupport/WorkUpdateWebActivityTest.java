/*
 * Runs the sent-work edit flow against an in-process web server. setUp starts the server, resets
 * the local databases, logs in and uploads one work file, so the server already holds a sent work
 * with one photo. Each test opens the edit screen the way a user reaches it, from the work-manage
 * list in sent mode, then changes fields, photos or the token and presses update. Web.await polls
 * a lambda until it yields non-null, which covers the background loads and uploads. The server's
 * JSON state is read back afterwards, and the result screen is driven to check where OK and back
 * lead.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.view.MenuItemCompat;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.db.PictureRepository;
import app.model.KeyValue;
import app.model.WorkPictureEntry;
import app.session.AppSession;
import host.WebApi;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Editing a work already sent, from the server list through the update upload and its result. */
@RunWith(RobolectricTestRunner.class)
public class WorkUpdateWebActivityTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test sees a server holding only the
     * work that sendWork uploads.
     */
    private WebApi api;
    private Application app;
    /**
     * The valid bearer token from login. It is kept so a test can restore it after swapping in one
     * the server rejects.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server must be running before login, because Web.login talks to it.
        api = Web.server(app);
        Databases.freshRepository(app);
        Databases.master("sato");
        token = Web.login(api);
        // The screens take the token from the session for their requests.
        AppSession.getInstance().accessToken = token;
        Works.storage(app);
        // The edit database helper is one per process: this test's storage gets a new one.
        Field f = PictureRepository.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The upload comes last because it needs the token obtained above.
        sendWork();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** The server holds one work of sato's with one photo, as a sent work file gives it. */
    private void sendWork() throws Exception {
        // A small work database in the table layout the upload carries: one works row and one
        // work_photos row whose photo column holds a test JPEG.
        File file = new File(app.getCacheDir(), "sent.db3");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE works(work_class_code, dispatched, returned, worker_name, remover_id,"
                    + " weather_code, snow_quality_code, snow_depth)");
            db.execSQL("INSERT INTO works VALUES (1, '2025-01-10T05:00:00', '2025-01-10T08:30:00', '佐藤 一郎', 'R001', 1, 1, 0.3)");
            db.execSQL("CREATE TABLE work_photos(id INTEGER PRIMARY KEY, taken, latitude, longitude, photo BLOB)");
            // The JPEG bytes are bound as a parameter, since a byte array cannot be written inline
            // in the SQL text.
            db.execSQL("INSERT INTO work_photos VALUES (1, '2025-01-10T06:00:00', 35.4, 136.7, ?)", new Object[]{Works.jpeg()});
        }
        // A hand-built multipart POST. The boundary is b0 and the single part is named file.
        HttpURLConnection c = (HttpURLConnection) new URL(api.url() + "api/works/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            // A part opens with --b0 and its headers, then a blank line, then the raw bytes. The
            // trailing CRLF and --b0-- close the body.
            out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"w.db3\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // 201 confirms the server created the work; any other code fails setUp, so no test runs
        // against an empty server.
        assertEquals(201, c.getResponseCode());
    }

    private static JSONObject serverWork(WebApi api) throws Exception {
        // sendWork uploads exactly one work, so index 0 is that work.
        return api.state().getJSONArray("works").getJSONObject(0);
    }

    /** 作業管理 → 送信済 → the row's edit button. */
    private WorkUpdateWebActivity openUpdateScreen() throws Exception {
        // Choosing the sent-work button through the session makes the manage screen list works
        // from the server.
        AppSession.getInstance().unsentButtonId = R.id.btSentWork;
        WorkManageActivity manage = Robolectric.buildActivity(WorkManageActivity.class).setup().get();
        ListView list = manage.findViewById(R.id.lvWorks);
        // Rows appear only after a background fetch. Returning null keeps Web.await polling until
        // a row exists.
        Web.await(() -> list.getChildCount() > 0 ? true : null);
        list.getChildAt(0).findViewById(R.id.ibOparationEdit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(manage).getNextStartedActivityForResult();
        // Robolectric records the started intent without starting the screen, so the test builds
        // the edit screen from that same intent.
        assertEquals(8, edit.requestCode);
        return Robolectric.buildActivity(WorkUpdateWebActivity.class, edit.intent).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI updates are applied before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 写真を追加 → the picker answers with a JPEG that has no EXIF date → the added-photo grid. */
    private void addPhoto(WorkUpdateWebActivity activity, int expected) throws Exception {
        Screens.click(activity, "写真を追加");
        // Works.pick delivers the picker's answer, and the added grid fills off the main thread,
        // so its count is awaited.
        Works.pick(activity);
        GridView added = activity.findViewById(R.id.gvAddPictures);
        Web.await(() -> added.getAdapter() != null && added.getAdapter().getCount() == expected ? true : null);
    }

    private static void update(WorkUpdateWebActivity activity) {
        activity.findViewById(R.id.btUpdateWeb).performClick();
        // The update button asks for confirmation first, and answering yes starts the upload.
        Screens.answer(true);
    }

    @Test
    public void editsTheSentWorkAndItsPhotosAndUploadsTheUpdate() throws Exception {
        // The original photo id is kept to prove later that the server's photo was replaced, not
        // kept.
        int sentPhotoId = serverWork(api).getJSONArray("photos").getJSONObject(0).getInt("id");
        WorkUpdateWebActivity activity = openUpdateScreen();
        assertEquals("除雪", Screens.text(activity, R.id.tvWorkUpdateTypeValue));
        assertEquals("2025-01-10 05:00", Screens.text(activity, R.id.tvWorkUpdateActionValue));
        assertEquals("佐藤 一郎", Screens.text(activity, R.id.tvWorkerName));
        assertEquals("岐阜 800 さ 1001", Screens.text(activity, R.id.text_work_update_car_number));
        // The notice is formatted with the number of photos that can still be sent. It reads 29
        // here and rises to 30 once the sent photo is marked for deletion below.
        assertEquals(app.getString(R.string.sendable_picture_count_notice, 29), Screens.text(activity, R.id.tvSendablePictureCountNotice));
        GridView sent = activity.findViewById(R.id.gvSentPictures);
        // the thumbnail comes from the server off the main thread
        Web.await(() -> ((WorkPictureEntry) sent.getAdapter().getItem(0)).thumbnail);

        ((Spinner) activity.findViewById(R.id.spinnerWeather)).setSelection(2); // 雪
        // The spinner's selection listener runs through the looper, so idling applies it. Position
        // 2 is stored as weather_code 3, as the server check shows.
        idle();
        Screens.click(activity, "除雪機械");
        ShadowActivity.IntentForResult machine = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser receives the current remover R001, and its result then swaps in R002.
        assertEquals("R001", machine.intent.getStringExtra("remover_id"));
        shadowOf(activity).receiveResult(machine.intent, Activity.RESULT_OK, new Intent().putExtra("remover_id", "R002"));
        assertEquals("岐阜 800 さ 1002", Screens.text(activity, R.id.text_work_update_car_number));
        KeyValue worker = new KeyValue();
        worker.value = "鈴木 三郎";
        // The worker is created in the session's repository so the id returned by the chooser
        // resolves to a name.
        int workerId = AppSession.getInstance().getRepository().createWorkerRecord(worker);
        Screens.click(activity, "作業者");
        ShadowActivity.IntentForResult chosen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WorkerEntryActivity.class.getName(), chosen.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(chosen.intent, Activity.RESULT_OK, new Intent().putExtra("workerId", workerId));
        assertEquals("鈴木 三郎", Screens.text(activity, R.id.tvWorkerName));
        // Tapping a sent photo marks it for deletion: its delete mark appears and the sendable
        // count goes up by one.
        sent.performItemClick(sent.getChildAt(0), 0, 0);
        idle();
        assertEquals(View.VISIBLE, sent.getChildAt(0).findViewById(R.id.ivDeletePicture).getVisibility());
        assertEquals(app.getString(R.string.sendable_picture_count_notice, 30), Screens.text(activity, R.id.tvSendablePictureCountNotice));

        // an added photo shown on its own screen and taken back there
        addPhoto(activity, 1);
        GridView added = activity.findViewById(R.id.gvAddPictures);
        added.performItemClick(added.getAdapter().getView(0, null, added), 0, 0);
        ShadowActivity.IntentForResult show = shadowOf(activity).getNextStartedActivityForResult();
        AddWorkPictureDetailActivity detail = Robolectric.buildActivity(AddWorkPictureDetailActivity.class, show.intent).setup().get();
        // The picked JPEG has no EXIF date, so only the shape of the shown date and time is
        // checked, not its value.
        assertTrue(Screens.text(detail, R.id.tvAddPictureTaken).matches("撮影日時: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNotNull(((ImageView) detail.findViewById(R.id.ivAddPictureDetail)).getDrawable());
        Screens.click(detail, "追加を取り消す");
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The detail screen's result intent is handed back by hand, because Robolectric does not
        // link the two screens.
        shadowOf(activity).receiveResult(show.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(0, added.getAdapter().getCount());
        // A photo is added again so that the upload carries exactly one new photo.
        addPhoto(activity, 1);

        update(activity);
        // The upload runs in the background, and the screen finishes once the server has answered.
        Web.await(() -> activity.isFinishing() ? true : null);
        JSONObject work = serverWork(api);
        assertEquals(3, work.getInt("weather_code"));
        assertEquals("R002", work.getString("remover_id"));
        assertEquals("鈴木 三郎", work.getString("worker_name"));
        JSONArray photos = work.getJSONArray("photos");
        assertEquals(1, photos.length());
        // A single photo with a different id shows that the deleted sent photo is gone and the
        // added one took its place.
        assertNotEquals(sentPhotoId, photos.getJSONObject(0).getInt("id"));
        // After a successful upload the local edit database no longer exists.
        assertFalse(new File(AppSession.getWebDirectory(), "work_update.db3").exists());

        // On success the edit screen starts the result screen for a result.
        Intent resultIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        WorkUpdateWebResultActivity result = Robolectric.buildActivity(WorkUpdateWebResultActivity.class, resultIntent).setup().get();
        assertEquals(app.getString(R.string.update_web_success_message), Screens.text(result, R.id.tvUpdateWebResult));
        Screens.click(result, app.getString(R.string.dialog_ok));
        Intent back = shadowOf(result).getNextStartedActivity();
        assertEquals(WorkManageActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP returns to the manage screen already in the stack instead of stacking a new
        // one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aServerErrorShowsItsTextAndTheUpdateIsRetriedFromTheEditScreen() throws Exception {
        WorkUpdateWebActivity activity = openUpdateScreen();
        // The server rejects this token, so the upload fails and the result screen shows the
        // unauthorized text.
        AppSession.getInstance().accessToken = "expired";
        update(activity);
        // Web.await returns the recorded intent as soon as one appears.
        ShadowActivity.IntentForResult shown = Web.await(() -> shadowOf(activity).getNextStartedActivityForResult());
        // After the error the edit screen stays open, so the same edit can be sent again.
        assertFalse(activity.isFinishing());
        WorkUpdateWebResultActivity result = Robolectric.buildActivity(WorkUpdateWebResultActivity.class, shown.intent).setup().get();
        assertEquals(app.getString(R.string.update_web_error_message), Screens.text(result, R.id.tvUpdateWebResult));
        assertEquals(app.getString(R.string.http_unauthorized_to_re_update), Screens.text(result, R.id.tvUpdateWebResultDetail));
        // Back is the action view of the action_acthome item and is clicked directly.
        MenuItemCompat.getActionView(shadowOf(result).getOptionsMenu().findItem(R.id.action_acthome)).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
        // Delivering the CANCELED result to the edit screen leaves the update button enabled for
        // another try.
        shadowOf(activity).receiveResult(shown.intent, Activity.RESULT_CANCELED, shadowOf(result).getResultIntent());
        assertTrue(activity.findViewById(R.id.btUpdateWeb).isEnabled());

        AppSession.getInstance().accessToken = token;
        update(activity);
        Web.await(() -> activity.isFinishing() ? true : null);
        // A non-null updated field shows that the second try, made with the good token, reached
        // the server.
        assertFalse(serverWork(api).isNull("updated"));
    }

    @Test
    public void cancelDiscardsTheEdit() throws Exception {
        WorkUpdateWebActivity activity = openUpdateScreen();
        addPhoto(activity, 1);
        // Cancel is the action view of the action_cancelview item and is clicked directly.
        MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_cancelview)).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling removes the edit database even though a photo had been added.
        assertFalse(new File(AppSession.getWebDirectory(), "work_update.db3").exists());
        // The server's updated field stays null, so nothing was uploaded.
        assertTrue(serverWork(api).isNull("updated"));
    }
}
