/*
 * Runs the app's start screen: a splash showing the version, a permission request for camera,
 * storage and fine location after two seconds, then the next screen. A first start with all
 * permissions granted goes to the login screen, and a denial closes the app. A start with a saved
 * login picks the next screen by token age. Under a day, the top screen opens with the stored
 * token. At a day or more, a silent login with the saved credentials runs and opens the master
 * download on success, or the login screen on failure.
 */
package jp.or.lorvonia.gifu.snowremovesupport;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.time.Duration;

import app.session.AppSession;
import app.util.KeyStoreManager;
import host.WebApi;
import testsupport.Screens;
import testsupport.Web;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: splash, after 2 s the permission request, then the first screen; with a stored
 * login the token's age decides.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PermissionsRequest splashUntilPermissions(MainActivity splash) {
        assertEquals("Ver.1.0", Screens.text(splash, R.id.textAppVersion));
        // Nothing is requested at 1900 ms, and the request appears 100 ms later, at two seconds,
        // which pins the splash delay between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getLastRequestedPermission());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // All three permissions are asked for in one request, in this order.
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        return asked;
    }

    @Test
    public void firstStartGoesFromTheSplashThroughThePermissionsToTheLoginScreen() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest asked = splashUntilPermissions(splash);

        // Granting in the shadow application as well as passing the results keeps later permission
        // checks consistent with the grant.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Calling the result callback directly takes the place of the system dialog.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.etUserName).isShown());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest asked = splashUntilPermissions(splash);

        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});

        // A single denied permission out of three is enough to show the rejection toast and finish
        // the splash.
        assertEquals(app.getString(R.string.reject_permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("no screen of the app follows", next == null || next.getComponent() == null);
    }

    /** A later start with the login an earlier one left: the permissions were granted at the first one. */
    private Intent startAgain(String password, String token, long ageMs) throws Exception {
        // Saves the user, password, token and token age as an earlier login would have left them.
        Web.storeLogin(app, "sato", password, token, ageMs);
        // The permissions are granted beforehand, so the start moves past the request without
        // waiting for a result.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds cover the splash delay before the next screen is chosen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Web.await(() -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aTokenUnderADayOldOpensTheTopScreenDirectly() throws Exception {
        // A Top screen of an earlier test in this JVM was never closed.
        AppSession.getInstance().topDisplayed = false;

        // At 23 hours, under the one-day limit, the top screen opens even with no server running,
        // using the stored token as it is.
        Intent next = startAgain("snow1234", "token-of-yesterday", 23 * 3600_000L);

        assertEquals(TopActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("token-of-yesterday", AppSession.getInstance().accessToken);
    }

    @Test
    public void aTokenADayOldLogsInAgainSilentlyAndLoadsTheMasterData() throws Exception {
        try (WebApi api = Web.server(app)) {
            // An age of exactly 24 hours already counts as expired, so the boundary is inclusive.
            Intent next = startAgain("snow1234", "token-of-yesterday", 24 * 3600_000L);

            assertEquals(LoadDatabaseActivity.class.getName(), next.getComponent().getClassName());
            String token = AppSession.getInstance().accessToken;
            // The new token is 40 characters, unlike the stored one, and is saved encrypted
            // together with a fresh dateToken.
            assertEquals(40, token.length());
            assertEquals(token, KeyStoreManager.getInstance(app).decryptString(AppSession.getStringPref(app, "userToken", "")));
            assertTrue(System.currentTimeMillis() - AppSession.getLongPref(app, "dateToken", 0) < 60_000);
            JSONArray requests = api.state().getJSONArray("requests");
            // The silent login's username ends in #VENDOR, unlike the #CRCR suffix the login
            // screen sends.
            assertEquals("sato@" + Web.fiscalYear() + "#VENDOR",
                    requests.getJSONObject(1).getJSONObject("form").getString("username"));
            assertEquals(200, requests.getJSONObject(1).getInt("status"));
        }
    }

    @Test
    public void aFailedSilentLoginGoesToTheLoginScreen() throws Exception {
        try (WebApi api = Web.server(app)) {
            // The saved password no longer matches, so the silent login is rejected with HTTP 400.
            Intent next = startAgain("changed-since", "token-of-the-day-before", 25 * 3600_000L);

            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // The http_failed text with (HTTP400) appended is shown before the login screen opens.
            assertEquals(app.getString(R.string.http_failed) + "(HTTP400)", ShadowToast.getTextOfLatestToast());
        }
    }
}
