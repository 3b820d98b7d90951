/*
 * The start: stands in for the host that launches the app. It runs MainActivity under Robolectric
 * on the Device stand-in, answers the permission request as a user tapping allow, prints each
 * screen that the app shows and ends when the app hands the package to the installer. It asserts
 * nothing: it is the start, not a test.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.coloros.phoneclonedownloader.MainActivity;
import com.coloros.phoneclonedownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("[asks for] " + Arrays.toString(request.requestedPermissions) + " -> allow");
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        String last = "";
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = screen(activity);
            if (!screen.equals(last)) {
                System.out.println("[screen] " + screen);
                last = screen;
            }
            // Robolectric only records started activities: the intent is printed but never run, so
            // no installer opens as it would on a device.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("[starts] " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
            if (activity.isFinishing()) {
                System.out.println("[finished]");
                return;
            }
        }
        System.out.println("[still on screen after two minutes]");
    }

    private static String screen(MainActivity activity) {
        StringBuilder screen = new StringBuilder();
        for (int id : new int[] {R.id.progress_bar, R.id.progress_text, R.id.progress, R.id.app_version, R.id.app_size, R.id.launch_button}) {
            View view = activity.findViewById(id);
            if (view.isShown()) {
                screen.append(view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "(loading)").append(' ');
            }
        }
        return screen.toString().trim();
    }
}
