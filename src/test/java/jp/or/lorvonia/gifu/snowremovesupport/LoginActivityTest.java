/*
 * Runs the login screen against a local Web API from Web.server. A valid login first asks the
 * server for the fiscal year, then posts the credentials. It stores the token, user ID and
 * password encrypted, with a timestamp, logs the request and the tap, and opens the master
 * download. Empty fields stop the login before any request is made, and a rejected login or an
 * unreachable server shows a toast and re-enables the button. The eye button and the options menu
 * are checked on their own.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.db.ManagementDBHelper;
import app.model.OperationLog;
import app.model.WebCommunicatingLog;
import app.session.AppSession;
import app.util.KeyStoreManager;
import host.WebApi;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The login screen against the Web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private LoginActivity typeAndSend(String user, String password) {
        // Each call builds a fresh screen, so field contents and button state never carry over
        // between attempts.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etUserPassword)).setText(password);
        // Pressing the labelled button starts the attempt; for server calls the outcome arrives
        // later, off the main thread.
        Screens.click(login, "ログイン");
        return login;
    }

    /** The button under the fields (the layout names only the views the code looks up). */
    private static Button loginButton(LoginActivity login) {
        // The button is taken as the last child of the user-name field's parent, so moving it
        // within the form breaks this lookup.
        ViewGroup form = (ViewGroup) login.findViewById(R.id.etUserName).getParent();
        return (Button) form.getChildAt(form.getChildCount() - 1);
    }

    @Test
    public void typedCredentialsLogInKeepTheTokenAndOpenTheMasterDownload() throws Exception {
        try (WebApi api = Web.server(context)) {
            ManagementDBHelper repository = Databases.freshRepository(context);

            LoginActivity login = typeAndSend("sato", "snow1234");
            // The test waits because the login request completes off the main thread.
            Intent next = Web.await(() -> shadowOf(login).getNextStartedActivity());

            assertEquals(LoadDatabaseActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertEquals("ログインしました。", ShadowToast.getTextOfLatestToast());
            KeyStoreManager keys = KeyStoreManager.getInstance(context);
            String token = AppSession.getInstance().accessToken;
            String stored = AppSession.getStringPref(context, "userToken", "");
            // The in-memory token is plain, while the stored value differs from it yet decrypts to
            // it, so only the encrypted form is kept in preferences.
            assertNotEquals(token, stored);
            assertEquals(token, keys.decryptString(stored));
            // dateToken holds the save time in milliseconds; being within a minute of now shows
            // that this login set it.
            assertTrue(System.currentTimeMillis() - AppSession.getLongPref(context, "dateToken", 0) < 60_000);
            // The user ID and password are likewise stored only in encrypted form.
            assertNotEquals("sato", AppSession.getStringPref(context, "userName", ""));
            assertEquals("sato", keys.decryptString(AppSession.getStringPref(context, "userName", "")));
            assertEquals("snow1234", keys.decryptString(AppSession.getStringPref(context, "userPassword", "")));
            // The fiscal year received in the first request is saved as an int preference.
            assertEquals(Web.fiscalYear(), AppSession.getIntPref(context, "fiscal_year", 0));

            JSONObject state = api.state();
            JSONArray requests = state.getJSONArray("requests");
            // Exactly two requests are made: the fiscal year first, then the login.
            assertEquals(2, requests.length());
            assertEquals("/api/configurations/fiscal-year/", requests.getJSONObject(0).getString("path"));
            JSONObject sent = requests.getJSONObject(1);
            assertEquals("/api/auth/login/", sent.getString("path"));
            assertEquals(200, sent.getInt("status"));
            // The typed ID is not sent alone; the server receives it as ID@fiscalYear#CRCR.
            assertEquals("sato@" + Web.fiscalYear() + "#CRCR", sent.getJSONObject("form").getString("username"));
            // Only one token was issued, so the login was posted only once.
            assertEquals(1, state.getJSONArray("tokens").length());

            // The first communication log row records the full login URL, the status and the user
            // ID.
            WebCommunicatingLog logged = repository.getWebCommunicatingLogs().get(0);
            assertEquals(api.url() + "api/auth/login/", logged.url);
            assertEquals(200, logged.responseStatusCode);
            assertEquals("sato", logged.userId);
            boolean tapped = false;
            // The send-button tap is written to the operation log under its label.
            for (OperationLog o : repository.getOperationLogs()) tapped |= o.operation.equals("ログイン.送信ボタンタップ");
            assertTrue(tapped);
        }
    }

    @Test
    public void anEmptyFieldIsAskedForAndNothingIsSent() throws Exception {
        try (WebApi api = Web.server(context)) {
            typeAndSend("", "snow1234");
            // Each empty field has its own message and is checked before anything is sent, which
            // is why the server logs no requests.
            assertEquals("ユーザーＩＤを入力してください。", ShadowToast.getTextOfLatestToast());
            typeAndSend("sato", "");
            assertEquals("パスワードを入力してください。", ShadowToast.getTextOfLatestToast());
            assertEquals(0, api.state().getJSONArray("requests").length());
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndEnablesTheButtonAgain() throws Exception {
        try (WebApi api = Web.server(context)) {
            LoginActivity login = typeAndSend("sato", "wrong");
            String toast = Web.await(ShadowToast::getTextOfLatestToast);

            // The server's message is shown with (HTTP400) appended.
            assertEquals("ユーザー名またはパスワードが正しくありません。(HTTP400)", toast);
            // The button is enabled again, so the user can retry on the same screen.
            assertTrue(loginButton(login).isEnabled());
            assertFalse(login.isFinishing());
            // A failed login leaves no token saved.
            assertEquals("", AppSession.getStringPref(context, "userToken", ""));
        }
    }

    @Test
    public void anUnreachableServerShowsTheNetworkMessage() throws Exception {
        int closed;
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // login's connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Pointing api_url at that port sends the login there instead of to Web.server.
        AppSession.putStringPref(context, "api_url", "http://127.0.0.1:" + closed + "/");
        LoginActivity login = typeAndSend("sato", "snow1234");
        String toast = Web.await(ShadowToast::getTextOfLatestToast);

        // A connection failure shows the network_failed text, with no HTTP code added.
        assertEquals(context.getString(R.string.network_failed), toast);
        assertTrue(loginButton(login).isEnabled());
    }

    @Test
    public void theEyeButtonShowsAndHidesThePassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.etUserPassword);
        login.findViewById(R.id.btnShowPassword).performClick();
        // The first tap drops the password variation so the text becomes visible, and the second
        // tap restores it.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        login.findViewById(R.id.btnShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void theMenuOpensTheSettings() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // clickMenuItem returns true only when the settings item is handled; the handler then
        // starts SettingsActivity.
        assertTrue(shadowOf(login).clickMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
