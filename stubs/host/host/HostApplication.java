/*
 * STAND-IN: the Application Robolectric starts (robolectric.properties "application="), for the
 * tests and for the start. It installs what a device has and Robolectric lacks: the
 * "AndroidKeyStore" security provider (AndroidKeyStoreProvider) and the sticky battery-status
 * broadcast (a full battery) that a device keeps and the app's logger reads, the legacy media store,
 * and the external storage's DCIM folder that a device already has.
 */
package host;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.security.Provider;
import java.security.Security;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each Robolectric sandbox loads its own copy of the provider class: replace one from
        // another class loader so the KeyGenParameterSpec it receives is of its own kind.
        Provider installed = Security.getProvider(AndroidKeyStoreProvider.NAME);
        if (installed == null || installed.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // Only level and scale are set. A device's broadcast also carries extras such as status
        // and plugged, which read as absent here.
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
    }
}
