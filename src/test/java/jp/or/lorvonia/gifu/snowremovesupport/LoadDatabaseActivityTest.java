/*
 * Runs the master-data download screen against a local Web API from Web.server and, in the last
 * test, against a raw socket that breaks off mid-transfer. A successful run saves master.db3,
 * keeps its byte count and the server's settings in preferences, and opens the top screen. A
 * refused request or a broken transfer raises a retry dialog, and any previous master file must
 * then be left as it was. The activity and the assertions share preferences and the app directory,
 * so each test first sets the token and removes or creates the master file.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import app.session.AppSession;
import app.util.KeyStoreManager;
import host.WebApi;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The master-data download against the Web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadDatabaseActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsTheMasterFileStoresTheSettingsAndOpensTop() throws Exception {
        try (WebApi api = Web.server(context)) {
            // A real token, obtained by logging in to the server, is saved encrypted where the
            // activity reads it.
            storeToken(Web.login(api));
            Databases.freshRepository(context);
            File master = new File(AppSession.getAppDirectory(), "master.db3");
            // Deleting the file first means its later length comes only from this download.
            master.delete();

            LoadDatabaseActivity activity = start(new Intent(context, LoadDatabaseActivity.class));
            // The download completes off the main thread, so the test waits for the next started
            // activity instead of checking at once.
            Intent next = Web.await(() -> shadowOf(activity).getNextStartedActivity());
            assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
            // The saved byte count must equal the size of the file written; the default of -1
            // makes a missing preference fail.
            int bytes = AppSession.getIntPref(context, "bytes", -1);
            assertEquals(bytes, master.length());
            // Running the queued main-thread work lets the final progress text be posted before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Progress reads received/total followed by Byte, and here both equal the full size.
            assertEquals(bytes + "/" + bytes + "Byte", Screens.text(activity, R.id.tvLoadStatus));
            // The notes text, the 300-second interval and the 1.0 threshold come from the server
            // and are stored as string, int and float preferences.
            assertTrue(AppSession.getStringPref(context, "support_app_notes", "").startsWith("除雪作業中は"));
            assertEquals(300, AppSession.getIntPref(context, "location_post_interval_seconds", 0));
            assertEquals(1.0f, AppSession.getFloatPref(context, "location_stopped_threshold", 0f), 0f);

            // The top screen, opened with the same intent, shows the user's name and work class
            // labels taken from the downloaded data.
            TopActivity top = Robolectric.buildActivity(TopActivity.class, next).setup().get();
            assertEquals("佐藤 一郎", Screens.text(top, R.id.tvUserName));
            assertTrue(((Button) top.findViewById(R.id.btnWorkClass1)).getText().toString().contains("除雪"));
            assertTrue(((Button) top.findViewById(R.id.btnWorkClass2)).getText().toString().contains("散布"));
        }
    }

    @Test
    public void aServerErrorOffersRetryAndNoGoesToTopWithoutANewFile() throws Exception {
        try (WebApi api = Web.server(context)) {
            // A token the server does not know makes the master request fail with status 401.
            storeToken("no-such-token");
            File master = new File(AppSession.getAppDirectory(), "master.db3");
            master.delete();

            LoadDatabaseActivity first = start(new Intent(context, LoadDatabaseActivity.class));
            // The test polls until the error dialog exists, since the failed request finishes off
            // the main thread.
            AlertDialog retry = Web.await(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals("データのダウンロード", shadowOf(retry).getTitle().toString());
            // Accepting the retry finishes this instance and starts the same screen again, rather
            // than retrying in place.
            Screens.answer(true);
            assertTrue(first.isFinishing());
            Intent again = shadowOf(first).getNextStartedActivity();
            assertEquals(LoadDatabaseActivity.class.getName(), again.getComponent().getClassName());

            LoadDatabaseActivity second = start(again);
            // The lambda yields null while the latest dialog is still the first one, so the wait
            // lasts until the restarted screen shows its own dialog.
            Web.await(() -> ShadowAlertDialog.getLatestAlertDialog() != retry ? true : null);
            // Declining goes to the top screen even though no master file was written.
            Screens.answer(false);
            assertEquals(TopActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
            assertFalse(master.exists());

            JSONArray requests = api.state().getJSONArray("requests");
            int refused = 0;
            for (int i = 0; i < requests.length(); i++) {
                JSONObject r = requests.getJSONObject(i);
                if (r.getString("path").equals("/api/works/master/") && r.getInt("status") == 401) refused++;
            }
            // The server's request log shows two refused master requests, one for each screen
            // instance.
            assertEquals(2, refused);
        }
    }

    @Test
    public void aDownloadBrokenPartwayOffersRetryAndKeepsThePreviousMasterFile() throws Exception {
        // Creates a master file with known content to compare against after the failed download.
        Databases.master("sato");
        File master = new File(AppSession.getAppDirectory(), "master.db3");
        byte[] before = Files.readAllBytes(master.toPath());
        // Port 0 takes any free port, and the backlog of one on the loopback address serves this
        // test's single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // answers the download with its first 1000 bytes of a promised 4096, then drops the connection
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads request header lines until the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                        // the request's lines
                    }
                    // The header promises 4096 bytes, but only 1000 follow before the try block
                    // closes the socket, so the client sees a short body.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().write(before, 0, 1000);
                } catch (IOException ignored) {
                    // the app's side sees the dropped connection
                }
            }).start();
            LoadDatabaseActivity activity = Robolectric.buildActivity(LoadDatabaseActivity.class).setup().get();
            // Called directly with the socket's URL and an expected size of 4096, the same length
            // the header announces.
            activity.downloadDatabase("http://127.0.0.1:" + server.getLocalPort() + "/media/master/sato.db3", 4096);
            AlertDialog retry = Web.await(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals("データのダウンロード", shadowOf(retry).getTitle().toString());
        }
        // The previous file must be byte-for-byte unchanged after the failed transfer.
        assertArrayEquals(before, Files.readAllBytes(master.toPath()));
    }

    /**
     * Builds and starts the screen, then runs one second of main-thread time so that its startup
     * work begins.
     */
    private LoadDatabaseActivity start(Intent intent) {
        LoadDatabaseActivity activity = Robolectric.buildActivity(LoadDatabaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private void storeToken(String token) {
        // Stores the token under userToken, encrypted with KeyStoreManager, which is the form the
        // activity reads back.
        AppSession.putStringPref(context, "userToken", KeyStoreManager.getInstance(context).encryptString(token));
    }
}
