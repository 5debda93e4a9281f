package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.db.ManagementDBHelper;
import app.model.KeyValue;
import app.session.AppSession;
import host.WebApi;
import jp.or.lorvonia.gifu.snowremovesupport.R;
import jp.or.lorvonia.gifu.snowremovesupport.TopActivity;
import jp.or.lorvonia.gifu.snowremovesupport.service.GPSService;

/**
 * The Top screen as a logged-in user "sato" sees it, with worker "山田 太郎" and machine R001 chosen, the
 * Web API stand-in running, and the GPS service TopActivity starts; {@link #dispatch} presses 出動.
 */
public final class Dispatch implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final WebApi server;
    public final TopActivity top;
    public final ServiceController<GPSService> gps;

    public Dispatch() throws Exception {
        // Both location permissions are granted before TopActivity is built, so the screen and the
        // service start with them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = Web.server(app);
        // Unlike Databases.forUser, freshRepository runs before master here, and loadSettings is
        // not called.
        ManagementDBHelper repo = Databases.freshRepository(app);
        Databases.master("sato");
        String token = Web.login(server);
        // kept as LoginActivity keeps it, so TopActivity.onResume finds a valid login
        AppSession.getInstance().accessToken = token;
        // An age of 0 stores the token as just issued.
        Web.storeLogin(app, "sato", "snow1234", token, 0);
        KeyValue worker = new KeyValue();
        worker.value = "山田 太郎";
        // The worker row is created in the fresh repository, and its id becomes use_worker_id.
        AppSession.putIntPref(app, "use_worker_id", repo.createWorkerRecord(worker));
        AppSession.putStringPref(app, "target_remover_id", "R001");
        top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // This takes the service Intent that TopActivity's setup started. The assertion fails the
        // setup if it was some other service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSService.class.getName(), service.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1 to the service created from that same Intent.
        gps = Robolectric.buildService(GPSService.class, service).create().startCommand(0, 1);
    }

    /** 出動 and Yes: returns the screen it opens (an Intent for SnowRemoveActivity). */
    public Intent dispatch() {
        Screens.click(top, app.getString(R.string.top_action_now));
        Screens.answer(true);
        // This is null when the answer started no screen.
        return shadowOf(top).getNextStartedActivity();
    }

    /** A fix as the device's GPS gives it, a second (the update interval) after the one before. */
    public void fix(double latitude, double longitude) {
        // The looper's clock moves a second before each fix, so consecutive calls give fixes a
        // second apart, each with a 10 m accuracy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(latitude, longitude, 10f);
    }

    /** A fix with the given accuracy (m). */
    public void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from SystemClock, which idleFor above moves forward.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the registered listeners. idle then runs whatever they
        // posted to the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        // Only the server is stopped; the activity and the service are left as they are.
        server.stop();
    }
}
