/*
 * Stand-in for the device that the app runs on, under Robolectric: Wi-Fi connected, a writable,
 * mounted storage volume with a Download folder, and the update service's stand-in up.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

public class Device {
    public static File prepare() throws Exception {
        UpdateServiceStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        File volume = new File(app.getCacheDir(), "storage");
        // Only a Download folder is made; other shared folders a device has, such as Pictures or
        // DCIM, are absent from this volume.
        new File(volume, "Download").mkdirs();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", volume, "Internal storage", UserHandle.of(0), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(false).setIsEmulated(true).build());
        return volume;
    }

    /** TYPE_WIFI, TYPE_MOBILE, or -1 for no network. */
    public static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
