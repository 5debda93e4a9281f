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
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, after 2 s the permission request, then the first screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PermissionsRequest splashUntilPermissions(MainActivity splash) {
        assertEquals("Ver.1.0", ((TextView) splash.findViewById(R.id.textAppVersion)).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getLastRequestedPermission());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        return asked;
    }

    @Test
    public void firstStartGoesFromTheSplashThroughThePermissionsToTheLoginScreen() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionsRequest asked = splashUntilPermissions(splash);

        shadowOf(app).grantPermissions(asked.requestedPermissions);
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

        assertEquals(app.getString(R.string.reject_permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertTrue("no screen of the app follows", next == null || next.getComponent() == null);
    }
}
