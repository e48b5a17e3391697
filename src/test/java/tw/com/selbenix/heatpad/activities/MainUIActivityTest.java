/*
 * Drives the main screen against the pad. It covers start-up defaults and the permission request,
 * replies and unit conversion, the temperature and time bars, heating on and off with its
 * countdown, the 15-minute reminder in foreground and background, the device-label dialogs and a
 * lost link. Countdowns move on through idle(Duration) on the main looper's clock. Commands
 * written by the timer thread and redraws of the ring are awaited in real time.
 */
package tw.com.selbenix.heatpad.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.util.ReflectionHelpers;

import tw.com.selbenix.heatpad.AppTest;
import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.bluetooth.BluetoothCommand;
import tw.com.selbenix.heatpad.events.BluetoothEvent;
import tw.com.selbenix.heatpad.fragments.DeviceListFragment;
import tw.com.selbenix.heatpad.services.MonitorService;
import tw.com.selbenix.heatpad.standin.HeatPadStart;
import tw.com.selbenix.heatpad.standin.StandInHeatPad;

public class MainUIActivityTest extends AppTest {

    private String label(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * GetTemp polls come from a timer thread in counts that vary with timing, so they are removed
     * and only commands from the screen are compared.
     */
    private List<String> padCommands() {
        List<String> commands = new ArrayList<>(pad.getReceived());
        commands.removeIf("GetTemp"::equals);
        return commands;
    }

    /**
     * A drag on a bar: start, move to the progress, let go.
     */
    private void drag(int barId, int progress) {
        SeekBar bar = screen.findViewById(barId);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private void poll() {
        // Sends one reading request by hand instead of waiting for the timer; the pad answers and
        // idle delivers the reply to the screen.
        Bluetooth.getInstance(screen).sendCommand(BluetoothCommand.TEMP_GET.buildCommand());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean vibrated() {
        return shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * The ring is redrawn through a thread of its own, so this waits for it in real time.
     */
    private void assertRingColour(int colour) throws InterruptedException {
        GradientDrawable ring = (GradientDrawable) screen.findViewById(R.id.circle).getBackground();
        ShadowGradientDrawable shadow = (ShadowGradientDrawable) shadowOf(ring);
        // Up to 200 rounds of sleeping 10 ms and idling.
        for (int i = 0; i < 200 && shadow.getStrokeColor() != screen.getColor(colour); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(screen.getColor(colour), shadow.getStrokeColor());
    }

    private AlertDialog clickDeviceLabel() {
        screen.findViewById(R.id.device_name_label).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void mainScreenOpensWithDefaultsAndStartsTheServiceOnceAllowed() {
        // The current reading blinks until a reply arrives, and on current API levels a
        // coarse-location request comes first.
        start(true);
        assertEquals("45°C", label(R.id.temp_setting_label));
        assertEquals("4h", label(R.id.time_setting_label));
        assertNotNull(screen.findViewById(R.id.current_temp_label).getAnimation());
        assertEquals(screen.getColor(R.color.topbar_color), screen.getWindow().getStatusBarColor());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Intent service = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
        assertTrue(DeviceListFragment.getInstance().isVisible());
    }

    @Test
    public void belowApi23TheServiceStartsWithoutARequest() {
        // Lowered only around start, and put back in finally even if start throws, so nothing
        // after it runs at the lowered level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            start(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // Below API 23 no runtime request is made, yet the service still starts and the scan
        // dialog still opens.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        Intent service = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
        assertTrue(DeviceListFragment.getInstance().isVisible());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        start(false);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void padTemperatureShowsInEitherUnitBlinksBelowTheSettingAndColoursTheRing()
            throws InterruptedException {
        // 48 is above the 45 setting: no blinking, and a high ring colour.
        pad = new StandInHeatPad(HeatPadStart.PAD_NAME, HeatPadStart.PAD_MAC, 48);
        connect();
        awaitReceived("GetTemp");
        assertEquals("48°C", label(R.id.current_temp_label));
        assertNull(screen.findViewById(R.id.current_temp_label).getAnimation());
        assertRingColour(R.color.temp_high);

        // The pad is off and cools a degree a reading.
        poll();
        // 47 is still above the setting but colours the ring mid.
        assertEquals("47°C", label(R.id.current_temp_label));
        assertRingColour(R.color.temp_mid);
        ((Switch) screen.findViewById(R.id.temp_unit_switch)).setChecked(true);
        // Four more readings bring it to 43°C, below the 45 setting, so it blinks; 43 × 9 / 5 + 32
        // = 109.4, shown as 109°F.
        for (int i = 0; i < 4; i++) {
            poll();
        }
        assertEquals("109°F", label(R.id.current_temp_label));
        assertRingColour(R.color.temp_mid);
        assertNotNull(screen.findViewById(R.id.current_temp_label).getAnimation());
        poll();
        // 42°C gives 42 × 9 / 5 + 32 = 107.6, rounded to 108°F, and the ring turns low.
        assertEquals("108°F", label(R.id.current_temp_label));
        assertRingColour(R.color.temp_low);
    }

    @Test
    public void padRepliesAreReadByTheirRules() {
        start(true);
        // Cases run in order on one screen, so a reply that is ignored, as with "Other: 40\n",
        // expects the label left by the case before it.
        String[][] cases = {
                {"ReturnTemp: 44\n", "44°C"}, {"Other: 40\n", "44°C"},
                {"ReturnTemp: 5\n", "50°C"}, {"ReturnTemp: 3\n", "35°C"},
                {"ReturnTemp: 4\n", "42°C"}, {"ReturnTemp: 46", "35°C"},
                {"ReturnTemp: 44\n", "44°C"}, {"ReturnTemp: 4x\n", "35°C"}};
        for (String[] c : cases) {
            BluetoothEvent e = new BluetoothEvent();
            e.setEventType(18);
            e.setBleResult(c[0]);
            EventBus.getDefault().post(e);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[0], c[1], label(R.id.current_temp_label));
        }
    }

    @Test
    public void unitSwitchConvertsCurrentAndTargetTemperature() throws InterruptedException {
        connect();
        awaitReceived("GetTemp");
        Switch unit = screen.findViewById(R.id.temp_unit_switch);
        unit.setChecked(true);
        // The pad sits at 25°C: 25 × 9 / 5 + 32 = 77°F, and the 45°C setting gives 45 × 9 / 5 + 32
        // = 113°F; switching back restores both Celsius values.
        assertEquals("77°F", label(R.id.current_temp_label));
        assertEquals("113°F", label(R.id.temp_setting_label));
        unit.setChecked(false);
        assertEquals("25°C", label(R.id.current_temp_label));
        assertEquals("45°C", label(R.id.temp_setting_label));
    }

    @Test
    public void temperatureBarSnapsToWholeDegreesAndSendsWhenTheDragEnds() {
        connect();
        // A drag to 37 settles at progress 30, reads 43°C and sends exactly one command, on
        // release.
        drag(R.id.temp_setting, 37);
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.temp_setting)).getProgress());
        assertEquals("43°C", label(R.id.temp_setting_label));
        assertEquals(List.of("SetTemp:43"), padCommands());
        assertEquals(43, pad.getTargetTemp());
    }

    @Test
    public void timeBarSendsTheTimerAndStartsANewCountdown() {
        connect();
        // Progress 1 reads 2h and sends 2 × 3600 = 7200 seconds as five digits, "SetTimer:07200".
        drag(R.id.time_setting, 1);
        assertEquals("2h", label(R.id.time_setting_label));
        assertEquals(List.of("SetTimer:07200"), padCommands());
        assertEquals(7200, pad.getTimer());
        idle(Duration.ofSeconds(1));
        // Only a prefix is checked, since the countdown may have started a moment before the idled
        // second.
        assertTrue(label(R.id.countdown_time_label).startsWith("1h:59m:5"));
    }

    @Test
    public void heatingOnWritesThePadAndCountsDownAndOffStopsIt() {
        connect();
        Switch onOff = screen.findViewById(R.id.on_off_switch);
        onOff.performClick();
        // Default settings go out on switching on: 45°C and 4h, which is 14400 seconds.
        assertEquals(List.of("SystemOn", "SetTemp:45", "SetTimer:14400", "SetTemp:45"), padCommands());
        assertTrue(pad.isOn());
        idle(Duration.ofSeconds(2));
        assertEquals("3h:59m:58s", label(R.id.countdown_time_label));

        onOff.performClick();
        idle(Duration.ofSeconds(2));
        assertFalse(pad.isOn());
        // Index 4 is the first command after the four sent on switching on.
        assertEquals("SystemOff", padCommands().get(4));
        assertEquals("--", label(R.id.countdown_time_label));
        assertFalse(MonitorService.IS_COUNTING_DOWN);
    }

    @Test
    public void countdownEndNotifiesVibratesAndSwitchesHeatingOff() {
        connect();
        // Progress 0 makes a one-hour countdown, which is why 60 minutes and 1 second reach its
        // end.
        drag(R.id.time_setting, 0);
        Switch onOff = screen.findViewById(R.id.on_off_switch);
        onOff.performClick();
        // The looper clock passes the countdown's end.
        idle(Duration.ofMinutes(60).plusSeconds(1));

        NotificationManager notifications =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(vibrated());
        assertFalse(onOff.isChecked());
        assertFalse(pad.isOn());
        assertEquals("--", label(R.id.countdown_time_label));
    }

    @Test
    public void fifteenMinutesLeftRemindsOnceWithADialogInTheForeground() {
        connect();
        drag(R.id.time_setting, 0);
        screen.findViewById(R.id.on_off_switch).performClick();
        // 45 minutes and 1 second of the hour leaves just under 15 minutes.
        idle(Duration.ofMinutes(45).plusSeconds(1));
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        assertTrue(shadowOf(reminder).getMessage().toString().contains("15 minutes left"));
        reminder.dismiss();
        // Five more minutes pass with no new reminder shown, so it comes only once.
        idle(Duration.ofMinutes(5));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fifteenMinutesLeftNotifiesAndVibratesInTheBackground() {
        connect();
        drag(R.id.time_setting, 0);
        screen.findViewById(R.id.on_off_switch).performClick();
        // Pausing the activity puts the screen in the background, so the reminder goes to a
        // notification with vibration instead of a dialog.
        controller.pause();
        idle(Duration.ofMinutes(45).plusSeconds(1));
        NotificationManager notifications =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(screen.getString(R.string.text_counting_time), shadowOf(notifications)
                .getAllNotifications().get(0).extras.getString("android.text"));
        assertTrue(vibrated());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deviceLabelWhileConnectedDisconnectsOnOkAndCancelKeepsTheLink() {
        connect();
        // Heating is switched on first so the later check shows that disconnecting switches it
        // off.
        screen.findViewById(R.id.on_off_switch).performClick();
        AlertDialog ask = clickDeviceLabel();
        assertEquals(screen.getString(R.string.text_disconnect), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the link and its label as they were.
        assertNotNull(Bluetooth.getInstance(screen).getGatt());
        assertEquals(HeatPadStart.PAD_NAME, label(R.id.device_name_label));

        clickDeviceLabel().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Bluetooth.getInstance(screen).getGatt());
        assertEquals(screen.getString(R.string.text_scan), label(R.id.device_name_label));
        SharedPreferences sp = HeatPadApp.getSharedPf();
        // On OK the saved pad, temperature and unit go back to "", 35 and "C".
        assertEquals("", sp.getString("bt", null));
        assertEquals(35, sp.getInt("temp", 0));
        assertEquals("C", sp.getString("unit", null));
        assertFalse(((Switch) screen.findViewById(R.id.on_off_switch)).isChecked());
        assertTrue(DeviceListFragment.getInstance().isVisible());
    }

    @Test
    public void deviceLabelWhileNotConnectedOpensTheScanOnOk() {
        start(true);
        // The dialog is dismissed so the label asks to open the scan instead of asking to
        // disconnect.
        DeviceListFragment.getInstance().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = clickDeviceLabel();
        assertEquals(screen.getString(R.string.text_scan_open), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceListFragment.getInstance().isVisible());

        View label = screen.findViewById(R.id.device_name_label);
        // The label view subscribes to the bus, and destroying the activity must unregister it.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(label));
    }

    @Test
    public void lostPadVibratesSwitchesHeatingOffAndScansAgain() {
        connect();
        Switch onOff = screen.findViewById(R.id.on_off_switch);
        onOff.performClick();
        // dropLink takes the lost-link path in Bluetooth, which posts 17 with 0, then types 0 and
        // 7; the screen reacts to these.
        pad.dropLink();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(vibrated());
        assertFalse(onOff.isChecked());
        assertNull(Bluetooth.getInstance(screen).getGatt());
        assertEquals(screen.getString(R.string.text_scan), label(R.id.device_name_label));
        assertTrue(DeviceListFragment.getInstance().isVisible());
    }
}
