// Stand-in: a Robolectric shadow of LocationManager that gives the GpsStatus listener APIs as a
// device has them. Robolectric's own shadow refuses them above API 30 whatever the app targets;
// a device refuses them only for an app whose targetSdk is 31 or higher (the compat change
// BLOCK_GPS_STATUS_USAGE) and otherwise feeds the listeners from the GNSS status, as done here
// for the manifest's targetSdk 30.
// Registered for the tests and the start in src/test/resources/robolectric.properties.
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocationManager.class)
public class DeviceGpsStatusShadow extends ShadowLocationManager {

    /** The last GNSS status and time to first fix, which getGpsStatus reports as a GpsStatus. */
    private GnssStatus lastStatus;
    private int timeToFirstFix;

    /** Each legacy listener with the GNSS callback that feeds it. */
    private final Map<GpsStatus.Listener, GnssStatus.Callback> gpsListeners = new LinkedHashMap<>();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        synchronized (gpsListeners) {
            if (gpsListeners.containsKey(listener)) {
                return true;
            }
            gpsListeners.put(listener, callback);
        }
        // Like a device, the events come on the looper of the thread that registered.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper);
        return registerGnssStatusCallback(handler::post, callback);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback;
        synchronized (gpsListeners) {
            callback = gpsListeners.remove(listener);
        }
        if (callback != null) {
            unregisterGnssStatusCallback(callback);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The status argument is ignored and a new GpsStatus is always returned, unlike
        // LocationManager, which fills in and returns the object passed when there is one.
        GnssStatus gnssStatus = lastStatus != null ? lastStatus : new GnssStatus.Builder().build();
        return GpsStatus.create(gnssStatus, timeToFirstFix);
    }
}
