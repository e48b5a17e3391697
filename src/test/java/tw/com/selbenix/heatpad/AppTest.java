/*
 * Base class for the Robolectric tests. Each test starts the app through HeatPadStart with the pad
 * held in the pad field, and a test may replace that pad or set it to null before calling start.
 * Helpers tap the scan list, post bare events, advance the main looper's clock or wait in real
 * time for commands written from other threads. After each test, resetSingletons posts event type
 * 7 and clears static fields by reflection, so the next test builds fresh app state.
 */
package tw.com.selbenix.heatpad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;

import org.acra.ACRA;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.events.BluetoothEvent;
import tw.com.selbenix.heatpad.fragments.DeviceListFragment;
import tw.com.selbenix.heatpad.standin.HeatPadStart;
import tw.com.selbenix.heatpad.standin.StandInHeatPad;
import tw.com.selbenix.heatpad.widgets.DeviceListAdapter;

/**
 * Runs the app from its own start against the stand-in pad, and resets the singletons that
 * outlive a Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new pad for each test, at ROOM_TEMP, which the tests that check it read as 25°C.
     */
    protected StandInHeatPad pad =
            new StandInHeatPad(HeatPadStart.PAD_NAME, HeatPadStart.PAD_MAC, StandInHeatPad.ROOM_TEMP);
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;

    protected void start(boolean btOn) {
        controller = HeatPadStart.start(pad, btOn);
        screen = controller.get();
    }

    /**
     * Taps the first pad listed in the scan dialog.
     */
    protected void tapPad() {
        // Calls the adapter's click handler directly instead of faking a touch.
        ListView list = DeviceListFragment.getInstance().getView().findViewById(R.id.list);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        adapter.onItemClick(list, adapter.getView(0, null, list), 0, 0);
        // Idling runs the connect work posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void connect() {
        start(true);
        tapPad();
    }

    protected static void post(int eventType) {
        BluetoothEvent e = new BluetoothEvent();
        e.setEventType(eventType);
        EventBus.getDefault().post(e);
    }

    protected static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Waits, in real time, for the pad to receive a command that a timer thread writes.
     */
    protected void awaitReceived(String command) throws InterruptedException {
        // Up to 200 sleeps of 10 ms, about 2 seconds, because the polling thread does not run on
        // the looper that idle drives.
        for (int i = 0; i < 200 && !pad.getReceived().contains(command); i++) {
            Thread.sleep(10);
        }
        // The failure message lists every command the pad did receive.
        assertTrue(pad.getReceived() + " lacks " + command, pad.getReceived().contains(command));
        // Handles the replies that the written command posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetSingletons() throws Exception {
        // Posted while the test's bus still exists; once defaultInstance is cleared, a post would
        // go to a new bus with no subscribers.
        post(7);
        HeatPadApp.isAppActive = false;
        // Each nulled static makes the next getSharedPf, getInstance or getDefault build a new
        // object rather than reuse one tied to the finished test's application.
        reset(HeatPadApp.class, "SP");
        reset(Bluetooth.class, "mBluetooth");
        reset(DeviceListFragment.class, "mFragment");
        reset(EventBus.class, "defaultInstance");
        reset(ACRA.class, "mApplication");
    }

    private static void reset(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        // A null target only works for static fields.
        f.set(null, null);
    }
}
