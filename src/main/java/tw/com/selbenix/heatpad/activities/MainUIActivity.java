/*
 * Drives the heating pad's single screen. Seek bar moves become a target temperature of MIN_TEMP
 * plus one degree per PROGRESS_STEP and a timer of whole hours, sent as BluetoothCommand strings
 * through the Bluetooth singleton. The on/off switch starts or stops heating and posts countdown
 * start or stop BluetoothEvents on the default EventBus. Incoming BluetoothEvents reach
 * onEventMainThread, which updates the temperature readout, circle colour, countdown text and
 * switch, or reopens device scanning. Location permission gates the MonitorService start, the scan
 * dialog and EventBus registration. Temperatures are kept in Celsius and converted only for
 * display when the unit switch is checked.
 */
package tw.com.selbenix.heatpad.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.bluetooth.BluetoothCommand;
import tw.com.selbenix.heatpad.events.BluetoothEvent;
import tw.com.selbenix.heatpad.fragments.DeviceListFragment;
import tw.com.selbenix.heatpad.services.MonitorService;
import tw.com.selbenix.heatpad.widgets.Utils;

/**
 * The activity itself listens to the unit switch; the other widgets get anonymous listeners in
 * onCreate.
 */
public class MainUIActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "MainUIActivity";

    private final static String UNIT_C = "C";
    private final static String UNIT_F = "F";
    private final static int DEFAULT_TEMP = 45;
    /**
     * Four hours in seconds, used only to derive the default settingTime of 4 hours.
     */
    private static final int DEFAULT_TIME = 60*60*4; // seconds
    private final static int MAX_TEMP = 50;
    private final static int MIN_TEMP = 40;
    private final static int MAX_TIME = 8;
    private final static int MIN_TIME = 1;
    /**
     * Seek bar units per degree: a progress of 30 means MIN_TEMP + 3 = 43 degrees.
     */
    private final static int PROGRESS_STEP = 10;

    private TextView deviceNameTextView;
    private Switch tempUnitSwitch;
    private LinearLayout circleView;
    private TextView currentTempTextView;
    private TextView countdownTimeTextView;
    private TextView tempSettingTextView;
    private TextView timeSettingTextView;
    private SeekBar tempSettingSeekBar;
    private SeekBar timeSettingSeekBar;
    private Switch onOffSwitch;
    private Animation blinkAnim;

    private Handler backgroundChangingHandler;
    private Handler tempHandler;

    /**
     * Mirrors the on/off switch; the switch listener flips this flag instead of reading the
     * checked state.
     */
    private boolean isStarted = false;
    /**
     * Colour band last painted on the circle (1 low, 2 mid, 3 high), compared in
     * changeCircleColorByTemp to skip repaints.
     */
    private int tempRange = 1;
    /**
     * Last reported device temperature in Celsius, 0 until the first ReturnTemp result arrives.
     */
    private int currentTemp = 0;
    private int settingTemp = DEFAULT_TEMP;
    /**
     * Timer length in whole hours, 4 by default, set from the time seek bar.
     */
    private int settingTime = DEFAULT_TIME / 60 / 60;
    /**
     * Countdown in seconds; 0 means not set, which makes startTimer fall back to settingTime.
     */
    private int totalTime = 0;

    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;

    // check permission
    private boolean hasPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        setWindowStatusBar();

        bindViews();

        backgroundChangingHandler = new Handler();
        tempHandler = new Handler();

        tempUnitSwitch.setOnCheckedChangeListener(this);

        tempSettingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // progress / PROGRESS_STEP is integer division, so the remainder is dropped
                    // before rounding: 47 becomes 40. That value is written back so the thumb
                    // snaps to a whole degree, and the write fires this listener again with
                    // fromUser false.
                    progress = Math.round(progress / PROGRESS_STEP) * PROGRESS_STEP;
                    tempSettingSeekBar.setProgress(progress);
                }
                // Runs for programmatic changes too; for example, progress 40 gives 44. The value
                // is stored in Celsius whatever unit is shown.
                settingTemp = progress / PROGRESS_STEP + MIN_TEMP;
                int showTemp = settingTemp;
                CharSequence unit = getText(R.string.temp_unit_c);

                // F
                if (getCurrentUnit().equals(UNIT_F)) {
                    showTemp = Utils.convertTempUnit(settingTemp, UNIT_F);
                    unit = getText(R.string.temp_unit_f);
                }
                tempSettingTextView.setText(String.format("%d%s", showTemp, unit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The temperature is sent only when the finger lifts, not on every drag step.
                updateSettingTempToDevice();
            }
        });

        timeSettingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is zero-based, so progress 0 means 1 hour, and progress 2 puts 10800
                // seconds (3 hours) on the countdown.
                ++progress;
                setTime(progress*60*60);
                changeTimeSettingText(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the new totalTime to the device and posts it, whether or not heating is
                // on.
                updateTimer();
            }
        });

        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Branches on isStarted, not on b. A setChecked(false) from the event handler
                // while heating therefore also takes the stop path here.
                if (isStarted) {
                    // This Handler uses the main looper, so resetTime runs after this callback
                    // returns, once the stop command and event have gone out.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            resetTime();
                        }
                    });
                    stopHeating();
                    isStarted = false;
                    return;
                }
                startHeating();
                isStarted = true;
            }
        });

        initBlinkAnimation();
        // Blinks the current temperature until a reading reaches the setting; updateCurrentTemp
        // controls it from then on.
        currentTempTextView.startAnimation(blinkAnim);

        // Location permission is requested on API 23+. The monitor service starts and scanning is
        // enabled only once it is granted; below 23 it is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_COARSE_LOCATION);
        } else {
            hasPermission = true;
            startBluetoothService();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            // A denied or cancelled request leaves hasPermission false, so onResume neither scans
            // nor registers for events.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
                // ready to go
                startBluetoothService();
            }
        }
    }

    @Override
    protected void onResume() {
        HeatPadApp.isAppActive = true;
        super.onResume();
        // Scanning and event delivery wait for the permission, granted in onCreate below API 23
        // or in onRequestPermissionsResult.
        if (hasPermission) {
            // With no GATT connection yet, the user is asked to pick a device or to enable
            // Bluetooth.
            if (Bluetooth.getInstance(this).getGatt() == null) {
                openScanDialog();
            }
            // Paired with the unregister in onPause, so events posted while paused are not
            // delivered here.
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        HeatPadApp.isAppActive = false;
        super.onPause();
        EventBus.getDefault().unregister(this);
        DeviceListFragment deviceListFragment = DeviceListFragment.getInstance();
        if (deviceListFragment.isVisible()) {
            // Allowing state loss avoids the exception a plain dismiss throws once the activity
            // state has been saved.
            deviceListFragment.dismissAllowingStateLoss();
        }
    }


    /**
     * Generic helper so the findViewById results need no casts at the call sites.
     */
    private <E extends View> E getView(int id) {
        return findViewById(id);
    }

    private void bindViews() {
        deviceNameTextView = getView(R.id.device_name_label);
        tempUnitSwitch = getView(R.id.temp_unit_switch);
        circleView = getView(R.id.circle);
        currentTempTextView = getView(R.id.current_temp_label);
        countdownTimeTextView = getView(R.id.countdown_time_label);
        tempSettingTextView = getView(R.id.temp_setting_label);
        timeSettingTextView = getView(R.id.time_setting_label);
        tempSettingSeekBar = getView(R.id.temp_setting);
        timeSettingSeekBar = getView(R.id.time_setting);
        onOffSwitch = getView(R.id.on_off_switch);
    }

    private void setWindowStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The translucent flag is cleared and bar-background drawing is enabled first, so this
        // colour is actually painted.
        window.setStatusBarColor(getResources().getColor(R.color.topbar_color));
    }

    private void startBluetoothService() {
        Intent serviceIntent = new Intent(this, MonitorService.class);
        startService(serviceIntent);
    }

    private void openScanDialog() {
        // Shows the device list when Bluetooth is on; otherwise asks the system to enable it,
        // using REQUEST_ENABLE_BT as the request code.
        if (Bluetooth.getInstance(this).isBtEnable()) {
            // open dialog
            DeviceListFragment.getInstance().show(getFragmentManager(), "list");
        } else {
            // open bt setting page
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT, Bluetooth.REQUEST_ENABLE_BT);
        }
    }

    private void initBlinkAnimation() {
        // Fades between invisible and fully visible over 500 ms, reversing forever, so the text
        // blinks.
        blinkAnim = new AlphaAnimation(0.0f, 1.0f);
        blinkAnim.setDuration(500);
        blinkAnim.setStartOffset(20);
        blinkAnim.setRepeatMode(Animation.REVERSE);
        blinkAnim.setRepeatCount(Animation.INFINITE);
    }

    private void changeCircleColorByTemp(final int currentTemp) {
        // Bands are: below 43 is 1, 43 to 47 is 2, above 47 is 3; for example, 45 gives 2 and the
        // mid colour. Because tempRange starts at 1, readings below 43 cause no repaint until
        // another band has been painted.
        int prevTempRange = tempRange;
        final int color;
        if (currentTemp < 43) {
            tempRange = 1;
            color = R.color.temp_low;
        } else if (currentTemp <= 47) {
            tempRange = 2;
            color = R.color.temp_mid;
        } else {
            tempRange = 3;
            color = R.color.temp_high;
        }
        if (prevTempRange == tempRange) {
            return;
        }
        // The worker thread only posts to backgroundChangingHandler, which was created on the main
        // thread, so the stroke change itself runs on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                backgroundChangingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.stroke_width);
                        // Relies on the circle's background being a GradientDrawable, since the
                        // cast throws otherwise.
                        GradientDrawable drawable = (GradientDrawable) circleView.getBackground();
                        drawable.setStroke(strokeWidth, getResources().getColor(color));
                    }
                });
            }
        }).start();
    }

    private void showLast15MinutesReminder() {
        new AlertDialog.Builder(this)
                .setTitle("Countdown Reminder 倒數提醒")
                .setMessage("剩下 15 分鐘！15 minutes left!\n")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void changeAllTempUnit(String unit) {
        // These locals shadow the fields, so the fields stay in Celsius and only the displayed
        // values are converted.
        CharSequence temperatureUnit;
        int currentTemp, settingTemp;
        if (unit.equals(UNIT_C)) {
            temperatureUnit = getText(R.string.temp_unit_c);
            currentTemp = this.currentTemp;
            settingTemp = this.settingTemp;
        } else {
            temperatureUnit = getText(R.string.temp_unit_f);
            // Reached only with UNIT_F, because the sole caller passes getCurrentUnit().
            currentTemp = Utils.convertTempUnit(this.currentTemp, unit);
            settingTemp = Utils.convertTempUnit(this.settingTemp, unit);
        }
        currentTempTextView.setText(String.format("%d%s", currentTemp, temperatureUnit));
        tempSettingTextView.setText(String.format("%d%s", settingTemp, temperatureUnit));
    }

    private String getCurrentUnit() {
        // A checked unit switch means Fahrenheit.
        return tempUnitSwitch.isChecked()? UNIT_F : UNIT_C;
    }

    private void resetTime() {
        totalTime = 0;
        countdownTimeTextView.setText("--");
    }

    private void changeTimeSettingText(int hour) {
        settingTime = hour;
        timeSettingTextView.setText(String.format("%dh", hour));
    }

    private void setTime(int time) {
        totalTime = time;
        changeTime(totalTime);
    }

    private void changeTime(int totalTime) {
        // Splits seconds into parts; for example, 5025 gives 1h:23m:45s.
        int hours = totalTime / 60 / 60;
        int minutes = totalTime % (60*60) / 60;
        int seconds = totalTime % 60;
        countdownTimeTextView.setText(String.format("%dh:%02dm:%02ds", hours, minutes, seconds));
    }

    private void startTimer() {
        // A zero totalTime, after a fresh start or resetTime, restarts from the chosen hours;
        // otherwise the value last set by the time seek bar is reused.
        if (totalTime == 0) {
            totalTime = settingTime * 60 * 60;
            setTime(totalTime);
        }
        // Zero-padded to five digits, so 3600 becomes "03600"; 8 hours is 28800, which still fits.
        String time = String.format("%05d", totalTime);
        Bluetooth.getInstance(this).sendCommand(BluetoothCommand.TIMER_SET.setVal(time).buildCommand());
        updateSettingTempToDevice();
        // post the countdown time (event type 5)
        BluetoothEvent be = new BluetoothEvent();
        be.setEventType(5);
        be.setCountingTime(totalTime);
        EventBus.getDefault().post(be);
    }

    private void updateTimer() {
        // Unlike startTimer, there is no fallback to settingTime: whatever totalTime holds is
        // sent.
        String time = String.format("%05d", totalTime);
        Bluetooth.getInstance(this).sendCommand(BluetoothCommand.TIMER_SET.setVal(time).buildCommand());
        // post the countdown time (event type 5)
        BluetoothEvent be = new BluetoothEvent();
        be.setEventType(5);
        be.setCountingTime(totalTime);
        EventBus.getDefault().post(be);
    }

    private void stopTimer() {
        // post timer stop (event type 19)
        BluetoothEvent be = new BluetoothEvent();
        be.setEventType(19);
        EventBus.getDefault().post(be);
        Log.v("debug", "stop timer");
    }

    private void updateCurrentTemp(int temp) {
        CharSequence unit = getText(R.string.temp_unit_c);
        // Stored in Celsius before any conversion, so the blink check and colour band compare
        // Celsius values.
        currentTemp = temp;

        Log.v("debug", "currentTemp=" + currentTemp + " settingTemp=" + settingTemp);

        // blinking
        if (currentTemp >= settingTemp && currentTempTextView.getAnimation() != null) {
            // Stops blinking once the reading reaches the target, and the next branch restarts it
            // when the reading drops below. The animation checks keep a running blink from being
            // restarted.
            currentTempTextView.setAnimation(null);
        } else if (currentTemp < settingTemp && currentTempTextView.getAnimation() == null) {
            currentTempTextView.startAnimation(blinkAnim);
        }

        // F
        if (getCurrentUnit().equals(UNIT_F)) {
            temp = Utils.convertTempUnit(temp, UNIT_F);
            unit = getText(R.string.temp_unit_f);
        }
        currentTempTextView.setText(String.format("%d%s", temp, unit));
        // Passes the Celsius field, not the converted temp, so the bands stay in Celsius.
        changeCircleColorByTemp(currentTemp);
    }

    private void updateSettingTempToDevice() {
        Bluetooth.getInstance(this).sendCommand(BluetoothCommand.TEMP_SET.setVal(String.valueOf(settingTemp)).buildCommand());
    }

    private void startHeating() {
        Bluetooth bluetooth = Bluetooth.getInstance(this);
        // Power on goes first, then the target temperature, then the timer through startTimer.
        bluetooth.sendCommand(BluetoothCommand.SYSTEM_ON.setVal("").buildCommand());
        bluetooth.sendCommand(BluetoothCommand.TEMP_SET.setVal(String.valueOf(settingTemp)).buildCommand());
        startTimer();
    }

    private void stopHeating() {
        Bluetooth bluetooth = Bluetooth.getInstance(this);
        bluetooth.sendCommand(BluetoothCommand.SYSTEM_OFF.setVal("").buildCommand());
        stopTimer();
    }

    private void vibrate() {
        // The entries are wait, vibrate, wait, each 500 ms; the -1 plays the pattern once without
        // repeating.
        long[] pattern = {500, 500, 500};
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }
    }

    private int parseTemp(String tempStr) {
        // A two-character input is emptied, so the substring below throws and the default 35 is
        // returned.
        if (tempStr.length() == 2) {
            tempStr = "";
        }
        int position = 0;
        // Finds the first newline. If there is none, position stays 0, the substring below throws,
        // and the catch returns 35.
        for (int i = 0; i < tempStr.length(); ++i) {
            if (tempStr.charAt(i) == '\n') {
                position = i;
                break;
            }
        }
        int temp;
        try {
            // Skips the first character and keeps the text up to the newline; for example, "T45\n"
            // gives "45".
            String tempStrInt = tempStr.substring(1, position);
            // The single-digit readings "5", "3" and "4" are mapped to 50, 35 and 42 before
            // parsing.
            if (tempStrInt.equals("5")) {
                tempStrInt = "50";
            }
            if (tempStrInt.equals("3")) {
                tempStrInt = "35";
            }
            if (tempStrInt.equals("4")) {
                tempStrInt = "42";
            }
            temp = Integer.parseInt(tempStrInt);
        } catch (Exception e) {
            // default if error occurred
            temp = 35;
        }
        return temp;
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Redraws both readouts from the Celsius fields in the newly chosen unit.
        changeAllTempUnit(getCurrentUnit());
    }

    /**
     * EventBus calls this on the main thread because of its method name, and only while registered
     * in onResume.
     */
    public void onEventMainThread(final BluetoothEvent be) {
        switch (be.getEventType()) {
            case 1:
                be.getDevName();
                break;

            case 3:
                // a new scan asked for from the device label
                openScanDialog();
                break;

            case 17:
                // BLE connection changed
                switch (be.getConnStat()) {
                    case 2:
                        // Connection state 2 only triggers a vibration.
                        vibrate();
                        break;
                    case 0:
                        // disconnected
                        Log.v(TAG, "ble disconnected");
                        vibrate();
                        // Unchecking the switch runs its listener, which sends power off, stops
                        // the countdown and resets the time.
                        if (isStarted) {
                            // force disconnect
                            onOffSwitch.setChecked(false);
                        }
                        // The scan dialog reopens only if the Bluetooth helper no longer holds a
                        // GATT.
                        if (Bluetooth.getInstance(this).getGatt() == null) {
                            // not connected, start to scan again
                            openScanDialog();
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 18:
                // BLE transmission result
                tempHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through tempHandler, so parsing runs after this dispatch returns,
                        // still on the main thread. The result is split on colons, and only a
                        // first part of ReturnTemp is handled, with the second part parsed as the
                        // temperature.
                        final String[] result = be.getBleResult().split(":");
                        if (result[0].equals("ReturnTemp")) {
                            // update temperature
                            int temp = parseTemp(result[1]);
                            updateCurrentTemp(temp);
                        }
                    }
                });
                break;

            // The device's remaining time is shown without changing totalTime.
            case 4:
                // BLE time changed
                changeTime(be.getTime());
                break;

            case 9:
                // turn the switch off if heating
                if (isStarted) {
                    // Takes the same switch path as a disconnect, so the listener sends power off.
                    onOffSwitch.setChecked(false);
                }
                break;

            case 20:
                // BLE last 15 minutes reminder
                showLast15MinutesReminder();

                break;

            default:
                break;
        }
    }

}
