/*
 * Checks the monitor service by what the pad records and what the screen shows. One test counts
 * the GetTemp polls: one on connecting, one more per ten-second period, and none after post(7).
 * The other clicks the on/off switch, then calls post(16) and expects the switch off, the pad off
 * and the countdown label reading "--".
 */
package tw.com.selbenix.heatpad.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import tw.com.selbenix.heatpad.AppTest;
import tw.com.selbenix.heatpad.R;

public class MonitorServiceTest extends AppTest {
    /**
     * Counts only exact GetTemp entries, so other commands the pad received do not count.
     */
    private long polls() {
        return pad.getReceived().stream().filter("GetTemp"::equals).count();
    }

    @Test
    public void pollsTheTemperatureEvery10SecondsUntilStopped() throws InterruptedException {
        connect();
        awaitReceived("GetTemp");
        assertEquals(1, polls());
        // 10.3 seconds is one 10-second period plus a margin, so exactly one more poll fits and
        // the count goes from 1 to 2.
        Thread.sleep(10300);
        assertEquals(2, polls());
        post(7);
        Thread.sleep(10300);
        // Still 2 after another full period, so no poll followed post(7).
        assertEquals(2, polls());
    }

    @Test
    public void clearingTheSettingStopsTheCountdownAndHeating() throws InterruptedException {
        connect();
        post(16);
        awaitReceived("SystemOff");
        Switch onOff = screen.findViewById(R.id.on_off_switch);
        onOff.performClick();
        post(16);
        idle(Duration.ofSeconds(3));
        assertFalse(onOff.isChecked());
        assertFalse(pad.isOn());
        assertEquals("--", ((TextView) screen.findViewById(R.id.countdown_time_label)).getText());
    }
}
