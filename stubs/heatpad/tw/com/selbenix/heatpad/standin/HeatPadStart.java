/*
 * The start: runs the app under Robolectric, its host here, against the stand-in heat pad. It does
 * Android's part and no more: Bluetooth on, the pad advertising, the launcher activity, the
 * location permission granted, the service the activity started. Then it prints what the screen
 * shows. Run it with: mvn test -Dtest=HeatPadStart
 */
package tw.com.selbenix.heatpad.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.fragments.DeviceListFragment;
import tw.com.selbenix.heatpad.services.MonitorService;

@RunWith(RobolectricTestRunner.class)
public class HeatPadStart {
    public static final String PAD_NAME = "HeatPad";
    public static final String PAD_MAC = "00:11:22:33:44:55";

    /**
     * Starts the app from the manifest's launcher with Bluetooth on or off and the pad, if any,
     * advertising.
     */
    public static ActivityController<? extends Activity> start(StandInHeatPad pad, boolean btOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(btOn);
        if (btOn && pad != null) {
            pad.advertise();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(launcherClass(launch), launch).setup();
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The permission dialog: granted, then the activity resumes.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            controller.pause();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
        }
        if (shadowOf(app).peekNextStartedService() != null) {
            Robolectric.buildService(MonitorService.class).create();
        }
        // Time for one advertisement of the pad to reach the scan.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Intent launch) {
        try {
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() {
        StandInHeatPad pad = new StandInHeatPad(PAD_NAME, PAD_MAC, StandInHeatPad.ROOM_TEMP);
        Activity screen = start(pad, true).get();
        System.out.println("== main screen");
        for (int id : new int[]{R.id.device_name_label, R.id.current_temp_label,
                R.id.countdown_time_label, R.id.temp_setting_label, R.id.time_setting_label,
                R.id.temp_unit_switch, R.id.on_off_switch}) {
            TextView view = screen.findViewById(id);
            System.out.println(screen.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        System.out.println("== scan dialog");
        ListView list = DeviceListFragment.getInstance().getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            System.out.println("pad found: " + row.getText());
        }
    }
}
