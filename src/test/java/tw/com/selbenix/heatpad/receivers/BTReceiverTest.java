/*
 * Checks that a Bluetooth ACL-disconnected broadcast naming the pad's device makes the app start
 * MainUIActivity, with the pad's name in the extra deviceName and the new-task flag set.
 */
package tw.com.selbenix.heatpad.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.com.selbenix.heatpad.AppTest;
import tw.com.selbenix.heatpad.activities.MainUIActivity;
import tw.com.selbenix.heatpad.standin.HeatPadStart;

public class BTReceiverTest extends AppTest {
    @Test
    public void lostLinkBroadcastOpensTheMainScreenWithThePadsName() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pad.getDevice()));
        // Robolectric delivers the broadcast through the main looper, so the looper must run idle
        // before any started activity can be seen.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainUIActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(HeatPadStart.PAD_NAME, opened.getStringExtra("deviceName"));
        // Only the NEW_TASK bit is tested, so other flags set with it do not fail the check.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
