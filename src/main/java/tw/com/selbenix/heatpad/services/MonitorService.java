/*
 * Runs as a started service that acts on BluetoothEvent types from the event bus. Type 5 starts a
 * countdown of the given seconds, type 19 stops it, types 6 and 7 start and stop a 10-second
 * temperature poll, and type 16 clears the session. While counting, each tick posts a type-4 event
 * with the seconds left, and one reminder is given once fewer than 900 remain. Finishing the
 * countdown, or a type-16 event, zeroes the count, posts a type-9 event and sends SYSTEM_OFF to
 * the device. The count and IS_COUNTING_DOWN are static, so they are shared by every instance.
 */
package tw.com.selbenix.heatpad.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.R;
import tw.com.selbenix.heatpad.bluetooth.Bluetooth;
import tw.com.selbenix.heatpad.bluetooth.BluetoothCommand;
import tw.com.selbenix.heatpad.events.BluetoothEvent;

/**
 * Runs the heating countdown and polls the temperature.
 * Started / stopped via event bus control.
 */
public class MonitorService extends Service {
    /**
     * Temperature poll period in milliseconds, giving one TEMP_GET every 10 seconds.
     */
    private static final long TIME_PERIOD = 10000;
    /**
     * Seconds left in the countdown, kept by onTick and not read from the timer. Zero means no
     * countdown, and countDown posts nothing while it is zero.
     */
    private static int remainingSeconds = 0;
    /**
     * Public flag others can read: true from a start event until onFinish or a stop event.
     */
    public static Boolean IS_COUNTING_DOWN = false;

    public static final String TAG = MonitorService.class.getSimpleName();

    private CountDownTimer mTimer;
    private TimerTask mTempTask;
    /**
     * Limits the reminder to one per countdown. It is reset only when a type-5 event starts a new
     * countdown.
     */
    private Boolean hasReminded = false;

    private Timer mTempTimer = new Timer();

    public MonitorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Creates the Bluetooth singleton with this service's context before any command is sent
        // through it.
        Bluetooth.getInstance(this);
        EventBus.getDefault().register(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mTimer != null) mTimer.cancel();
        mTempTimer.cancel();
    }

    public void onEvent(BluetoothEvent e) {
        switch (e.getEventType()) {
            case 5:
                IS_COUNTING_DOWN = true;
                // Reset before the new timer starts, so a restarted countdown can give its
                // reminder again.
                hasReminded = false;
                startTimer(e.getCountingTime());
                break;

            case 19:
                cancelTimer();
                // Unlike type 16, this stops counting without sending SYSTEM_OFF and without
                // posting the type-9 event.
                if (mTimer != null) mTimer.cancel();
                IS_COUNTING_DOWN = false;
                break;

            case 6:
                try {
                    // Waits 30 ms on the posting thread before the poll starts. Any exception,
                    // including an interrupted sleep, skips starting the poll without a trace.
                    Thread.sleep(30);
                    startTempMonitor();

                } catch (Exception e1) {
                }
                break;

            case 7:
                stopTempMonitor();
                break;

            case 16:
                clearSetting();
                break;
        }
    }


    /**
     * time is in seconds. For example 300 gives a 300000 ms timer ticking every 1000 ms.
     * remainingSeconds counts ticks itself rather than using millisUntilFinished.
     */
    private void startTimer(int time) {

        remainingSeconds = time;
        if (mTimer != null) mTimer.cancel();

        mTimer = new CountDownTimer(remainingSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingSeconds--;
                countDown();
                Log.v("monitor", remainingSeconds + "");
                Log.v("monitor", "hasReminded=" + hasReminded);
                // Example: a 1200-second countdown reminds when the count drops to 899. A
                // 600-second countdown reminds on its first tick, at 599.
                if (!hasReminded && remainingSeconds < 900) {
                    Log.v("monitor", "trigger reminder");
                    showReminder();
                }
            }

            @Override
            public void onFinish() {
                // Uses notification id 1, the same id the background reminder uses, so it replaces
                // a reminder that is still showing.
                notification();
                clearSetting();
                IS_COUNTING_DOWN = false;
            }
        };
        mTimer.start();
    }

    private void clearSetting() {
        remainingSeconds = 0;
        if (mTimer != null) mTimer.cancel();
        BluetoothEvent e = new BluetoothEvent();
        e.setEventType(9);
        EventBus.getDefault().post(e);
        Bluetooth.getInstance(getBaseContext())
                .sendCommand(BluetoothCommand.SYSTEM_OFF.setVal("").buildCommand());
    }

    private void startTempMonitor() {
        // A cancelled Timer cannot be rescheduled, so each start cancels the last one and builds a
        // new one.
        mTempTimer.cancel();
        mTempTimer = new Timer();
        mTempTask = new TimerTask() {
            @Override
            public void run() {
                Bluetooth.getInstance(getBaseContext())
                        .sendCommand(BluetoothCommand.TEMP_GET.buildCommand());
            }
        };
        // The first TEMP_GET goes out at once, then one follows every TIME_PERIOD, all on the
        // Timer's own thread.
        mTempTimer.schedule(mTempTask, 0, TIME_PERIOD);
    }

    private void stopTempMonitor() {
        // Stops polling. Calling it again, or before any start, does no harm because a Timer can
        // be cancelled more than once.
        mTempTimer.cancel();
    }

    private void cancelTimer() {
        remainingSeconds = 0;
    }

    private void countDown() {
        if (remainingSeconds != 0) {
            BluetoothEvent e = new BluetoothEvent();
            e.setEventType(4);
            e.setTime(remainingSeconds);
            EventBus.getDefault().post(e);
        }
    }

    private void notification() {
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder mBuilder =
                new Notification.Builder(getBaseContext())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.text_counting_time))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setAutoCancel(true);

        mgr.notify(1, mBuilder.build());
        long[] pattern = {500, 500, 500};
        Vibrator vrt = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The pattern is off 500 ms, on 500 ms, off 500 ms. A repeat index of -1 plays it once.
        vrt.vibrate(pattern, -1);
    }

    private void showReminder() {
        // While the app is in the foreground, the UI gets a type-20 event. Otherwise a
        // notification with vibration is shown instead.
        if (HeatPadApp.isAppActive) {
            BluetoothEvent e = new BluetoothEvent();
            e.setEventType(20);
            EventBus.getDefault().post(e);

        } else {
            NotificationManager mgr = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder mBuilder =
                    new Notification.Builder(getBaseContext())
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.text_counting_time))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setAutoCancel(true);

            mgr.notify(1, mBuilder.build());
            long[] pattern = {500, 500, 500};
            Vibrator vrt = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vrt.vibrate(pattern, -1);

        }

        // Set on both paths, so onTick does not remind again during this countdown.
        hasReminded = true;
    }
}
