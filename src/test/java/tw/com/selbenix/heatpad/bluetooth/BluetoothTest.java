/*
 * Exercises Bluetooth alone, with this test subscribed to the bus. Each event is recorded as a
 * short string, and take() idles the main looper and then drains the list. One test follows scan,
 * connect, a GetTemp reply and a lost link; the other checks that a disconnect the user asked for
 * is silent and stops further writes.
 */
package tw.com.selbenix.heatpad.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tw.com.selbenix.heatpad.AppTest;
import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.events.BluetoothEvent;
import tw.com.selbenix.heatpad.events.ScanEvent;
import tw.com.selbenix.heatpad.standin.HeatPadStart;

public class BluetoothTest extends AppTest {
    private final List<String> events = new ArrayList<>();

    /**
     * The bus finds subscriber methods by the name onEvent and the event's class.
     */
    public void onEvent(BluetoothEvent e) {
        switch (e.getEventType()) {
            // Types with a payload carry it after a colon, for example "17:2" or "1:<name>".
            case 17:
                events.add("17:" + e.getConnStat());
                break;
            case 1:
                events.add("1:" + e.getDevName());
                break;
            case 18:
                events.add("18:" + e.getBleResult());
                break;
            default:
                events.add(String.valueOf(e.getEventType()));
        }
    }

    public void onEvent(ScanEvent e) {
        events.add(e.getEventType() + ":" + e.getDevice().getAddress());
    }

    private List<String> take() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void scanConnectRepliesAndLinkLossReachTheBus() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EventBus.getDefault().register(this);
        Bluetooth bt = Bluetooth.getInstance(RuntimeEnvironment.getApplication());
        bt.enableScan();
        pad.advertise();
        // 1.5 seconds of scanning gives two reports for the one pad, both posted, since Bluetooth
        // does not drop repeats.
        idle(Duration.ofMillis(1500));
        bt.disableScan();
        // Two more seconds after stopping add nothing.
        idle(Duration.ofSeconds(2));
        assertEquals(List.of("2:" + HeatPadStart.PAD_MAC, "2:" + HeatPadStart.PAD_MAC), take());

        bt.connect(pad.getDevice());
        // The order follows the callbacks: connected, then the name, then type 6 after discovery.
        assertEquals(List.of("17:2", "1:" + HeatPadStart.PAD_NAME, "6"), take());
        assertEquals(HeatPadStart.PAD_MAC, HeatPadApp.getSharedPf().getString(HeatPadApp.SP_KEY_BT, ""));

        bt.sendCommand(BluetoothCommand.TEMP_GET.buildCommand());
        // The reply comes back as a notification with its newline kept.
        assertEquals(List.of("18:ReturnTemp: 25\n"), take());

        pad.dropLink();
        // The lost link also clears the gatt, so getGatt turns null.
        assertEquals(List.of("17:0", "0", "7"), take());
        assertNull(bt.getGatt());
    }

    @Test
    public void disconnectAskedForPostsNothing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Bluetooth bt = Bluetooth.getInstance(RuntimeEnvironment.getApplication());
        bt.connect(pad.getDevice());
        // Lets the connect callbacks run before subscribing, so only what disconnect() causes is
        // recorded.
        take();
        EventBus.getDefault().register(this);
        bt.disconnect();
        assertEquals(List.of(), take());
        assertNull(bt.getGatt());
        bt.sendCommand(BluetoothCommand.SYSTEM_ON.setVal("").buildCommand());
        // With gatt and characteristic cleared, the command is dropped before it reaches the pad.
        assertEquals(List.of(), pad.getReceived());
    }
}
