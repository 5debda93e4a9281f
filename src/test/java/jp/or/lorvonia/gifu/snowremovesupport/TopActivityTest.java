/*
 * Starts the Top screen against a local Web API server and checks two flows. In the first, a
 * stored token is 25 hours old and a returned work is still unreported. Opening Top must then
 * fetch the fiscal year, log in again and only afterwards send the return, in that order. In the
 * second, logout after confirmation must blank the stored login, log the operation and hand over
 * to the login screen.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.db.ManagementDBHelper;
import app.model.OperationLog;
import app.session.AppSession;
import host.WebApi;
import testsupport.Databases;
import testsupport.Screens;
import testsupport.Web;
import testsupport.Works;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Top screen's re-login and logout against the Web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anExpiredTokenIsRenewedBeforeThePendingReturnIsSent() throws Exception {
        // Try-with-resources closes the server when the test ends.
        try (WebApi api = Web.server(app)) {
            ManagementDBHelper repository = Databases.freshRepository(app);
            Databases.master("sato");
            // The work is registered as dispatched in the call statuses, which leaves its return
            // pending for Top to send.
            repository.addCallApiStatusesDispatched(Works.create(app, repository, "2025-01-10T08:00:00", true, 0));
            // The last argument is the token's age in milliseconds: 25 * 3600_000 is 25 hours.
            Web.storeLogin(app, "sato", "snow1234", "token-of-the-day-before", 25 * 3600_000L);

            Robolectric.buildActivity(TopActivity.class).setup();
            // Polls until exactly three requests are recorded, then checks each in order.
            JSONArray requests = Web.await(api, state -> {
                JSONArray r = state.getJSONArray("requests");
                return r.length() == 3 ? r : null;
            });

            assertEquals("/api/configurations/fiscal-year/", requests.getJSONObject(0).getString("path"));
            JSONObject login = requests.getJSONObject(1);
            // The login name joins the account, the fiscal year and a fixed suffix.
            assertEquals("sato@" + Web.fiscalYear() + "#EXAMPLE", login.getJSONObject("form").getString("username"));
            assertEquals(200, login.getInt("status"));
            JSONObject returned = requests.getJSONObject(2);
            assertEquals("/api/works/returned/", returned.getString("path"));
            assertEquals("sato", returned.getString("account"));
            // The session holds a new token, and dateToken was stored within the last minute.
            assertNotEquals("token-of-the-day-before", AppSession.getInstance().accessToken);
            assertTrue(System.currentTimeMillis() - AppSession.getLongPref(app, "dateToken", 0) < 60_000);
        }
    }

    @Test
    public void logoutAfterConfirmationClearsTheStoredLoginAndOpensTheLoginScreen() throws Exception {
        ManagementDBHelper repository = Databases.freshRepository(app);
        Databases.master("sato");
        // This time the stored token is one hour old.
        Web.storeLogin(app, "sato", "snow1234", "token-of-today", 3600_000L);
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();

        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(top).clickMenuItem(R.id.action_logout));
        Screens.answer(true);

        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(top.isFinishing());
        // The getters' defaults are "x" and -1, so the empty strings and 0 show the values were
        // overwritten, not just missing.
        assertEquals("", AppSession.getStringPref(app, "userName", "x"));
        assertEquals("", AppSession.getStringPref(app, "userPassword", "x"));
        assertEquals("", AppSession.getStringPref(app, "userToken", "x"));
        assertEquals(0L, AppSession.getLongPref(app, "dateToken", -1));
        boolean logged = false;
        // Passes if any operation log entry is named ログアウト.
        for (OperationLog o : repository.getOperationLogs()) logged |= o.operation.equals("ログアウト");
        assertTrue(logged);
    }
}
