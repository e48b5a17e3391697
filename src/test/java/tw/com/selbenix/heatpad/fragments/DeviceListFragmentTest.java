/*
 * Tests the scan dialog that opens on start. It lists each pad once by name, or by MAC when the
 * pad has none, and shows an empty panel after 20 seconds without a pad. Back finishes the app. A
 * tap connects, and a scan that finds the saved MAC connects without a tap, closing the dialog and
 * taking it off the bus.
 */
package tw.com.selbenix.heatpad.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.time.Duration;

import org.junit.Test;

import tw.com.selbenix.heatpad.AppTest;
import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.standin.HeatPadStart;
import tw.com.selbenix.heatpad.standin.StandInHeatPad;

public class DeviceListFragmentTest extends AppTest {
    private DeviceListFragment dialog() {
        return DeviceListFragment.getInstance();
    }

    @Test
    public void scanListsEachPadOnceByNameOrMac() {
        // A pad with no name shows as its MAC.
        StandInHeatPad nameless = new StandInHeatPad(null, "66:77:88:99:AA:BB", 30);
        nameless.advertise();
        start(true);
        // Three seconds bring repeated reports for both pads, yet each is listed once.
        idle(Duration.ofSeconds(3));

        View root = dialog().getView();
        ListView list = root.findViewById(R.id.list);
        // The nameless pad started advertising first, so it is listed first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("66:77:88:99:AA:BB",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(HeatPadStart.PAD_NAME,
                ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Once a pad is listed the loading panel hides.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.loading_panel).getVisibility());
    }

    @Test
    public void noPadFor20SecondsShowsTheEmptyPanel() throws InterruptedException {
        // With no pad, the scan never finds anything.
        pad = null;
        start(true);
        View root = dialog().getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.loading_panel).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.empty_list_panel).getVisibility());

        // The 20-second wait runs on real time, not on the looper clock, so the test sleeps past
        // it before idling.
        Thread.sleep(20500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, root.findViewById(R.id.loading_panel).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_list_panel).getVisibility());
    }

    @Test
    public void backClosesTheApp() {
        start(true);
        // Back on the dialog finishes the activity, not just the dialog.
        dialog().getDialog().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapOnAPadConnectsAndClosesTheDialog() throws InterruptedException {
        start(true);
        assertTrue(dialog().isVisible());
        tapPad();

        assertFalse(dialog().isAdded());
        assertEquals(HeatPadStart.PAD_NAME,
                ((TextView) screen.findViewById(R.id.device_name_label)).getText().toString());
        assertEquals(HeatPadStart.PAD_MAC,
                HeatPadApp.getSharedPf().getString(HeatPadApp.SP_KEY_BT, ""));
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        // Connecting vibrates, and the first temperature poll follows.
        assertTrue(shadowOf(vibrator).isVibrating());
        awaitReceived("GetTemp");
    }

    @Test
    public void scanThatFindsTheSavedPadConnectsWithoutATap() {
        // Committed before start so the scan's first match is already the saved pad.
        HeatPadApp.getSharedPf().edit().putString(HeatPadApp.SP_KEY_BT, HeatPadStart.PAD_MAC).commit();
        start(true);

        assertNotNull(Bluetooth.getInstance(screen).getGatt());
        assertFalse(dialog().isAdded());
        // The closed dialog is also off the bus, so later scan events don't reach it.
        assertFalse(EventBus.getDefault().isRegistered(dialog()));
        assertEquals(HeatPadStart.PAD_NAME,
                ((TextView) screen.findViewById(R.id.device_name_label)).getText().toString());
    }
}
