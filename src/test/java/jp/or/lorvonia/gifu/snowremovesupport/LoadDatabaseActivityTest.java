package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.session.AppSession;
import app.util.KeyStoreManager;
import host.WebApi;
import testsupport.Databases;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

/** The master-data download (issue 6 job 1) against the Web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadDatabaseActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsTheMasterFileStoresTheSettingsAndOpensTop() throws Exception {
        try (WebApi api = new WebApi()) {
            api.connect(context);
            storeToken(login(api));
            Databases.freshRepository(context);
            File master = new File(AppSession.getAppDirectory(), "master.db3");
            master.delete();

            LoadDatabaseActivity activity = start(new Intent(context, LoadDatabaseActivity.class));
            Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
            int bytes = AppSession.getIntPref(context, "bytes", -1);
            assertEquals(bytes, master.length());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(bytes + "/" + bytes + "Byte", ((TextView) activity.findViewById(R.id.tvLoadStatus)).getText().toString());
            assertTrue(AppSession.getStringPref(context, "support_app_notes", "").startsWith("除雪作業中は"));
            assertEquals(300, AppSession.getIntPref(context, "location_post_interval_seconds", 0));
            assertEquals(1.0f, AppSession.getFloatPref(context, "location_stopped_threshold", 0f), 0f);

            TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
            assertEquals("佐藤 一郎", ((TextView) top.findViewById(R.id.tvUserName)).getText().toString());
            assertTrue(((Button) top.findViewById(R.id.btnWorkClass1)).getText().toString().contains("除雪"));
            assertTrue(((Button) top.findViewById(R.id.btnWorkClass2)).getText().toString().contains("散布"));
        }
    }

    @Test
    public void aServerErrorOffersRetryAndNoGoesToTopWithoutANewFile() throws Exception {
        try (WebApi api = new WebApi()) {
            api.connect(context);
            storeToken("no-such-token");
            File master = new File(AppSession.getAppDirectory(), "master.db3");
            master.delete();

            LoadDatabaseActivity first = start(new Intent(context, LoadDatabaseActivity.class));
            AlertDialog retry = await(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals("データのダウンロード", shadowOf(retry).getTitle().toString());
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(first.isFinishing());
            Intent again = shadowOf(first).getNextStartedActivity();
            assertEquals(LoadDatabaseActivity.class.getName(), again.getComponent().getClassName());

            LoadDatabaseActivity second = start(again);
            AlertDialog retry2 = await(() -> ShadowAlertDialog.getLatestAlertDialog() != retry ? ShadowAlertDialog.getLatestAlertDialog() : null);
            retry2.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TopActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
            assertFalse(master.exists());

            JSONArray requests = api.state().getJSONArray("requests");
            int refused = 0;
            for (int i = 0; i < requests.length(); i++) {
                JSONObject r = requests.getJSONObject(i);
                if (r.getString("path").equals("/api/works/master/") && r.getInt("status") == 401) refused++;
            }
            assertEquals(2, refused);
        }
    }

    private LoadDatabaseActivity start(Intent intent) {
        LoadDatabaseActivity activity = Robolectric.buildActivity(LoadDatabaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private void storeToken(String token) {
        AppSession.putStringPref(context, "userToken", KeyStoreManager.getInstance(context).encryptString(token));
    }

    /** Logs "sato" in at the stand-in as the login screen does and returns the token. */
    private static String login(WebApi api) throws Exception {
        String year = new JSONObject(read(new URL(api.url() + "api/configurations/fiscal-year/").openStream())).get("fiscal_year").toString();
        HttpURLConnection c = (HttpURLConnection) new URL(api.url() + "api/auth/login/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=sato%40" + year + "&password=snow1234").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c.getInputStream())).getString("token");
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the value appears (the app's HTTP calls answer on other threads). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
