/*
 * Scans for BLE devices, connects over GATT and links the heat pad to the app through the
 * EventBus. One instance from getInstance holds the adapter, the connected gatt and the pad's
 * characteristic. Each scan report becomes a ScanEvent of type 2. A connection posts type 17 with
 * state 2, then type 1 with the device name, and service discovery posts type 6 once notifications
 * are set up. Each notified value becomes a type 18 event carrying its text. sendCommand writes
 * only after both gatt and characteristic are set, which first happens in discovery. A dropped
 * link posts 17 with 0, then types 0 and 7, while disconnect() clears the fields first so that
 * path stays silent.
 */
package tw.com.selbenix.heatpad.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.util.UUID;

import tw.com.selbenix.heatpad.HeatPadApp;
import tw.com.selbenix.heatpad.events.BluetoothEvent;
import tw.com.selbenix.heatpad.events.ScanEvent;

/**
 * The BLE link to the heat pad: scans, connects, writes commands and reports the pad's replies and
 * the link's state on the event bus.
 */
public class Bluetooth {
    public static final String TAG = Bluetooth.class.getSimpleName();
    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * The pad's serial service and its one characteristic, written to and notified from.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The Client Characteristic Configuration descriptor, written with ENABLE_NOTIFICATION_VALUE
     * so the pad itself starts sending notifications; setCharacteristicNotification alone only
     * turns them on locally.
     */
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static Bluetooth mBluetooth;

    private Context mCtx;
    /**
     * Null on a device without Bluetooth; isBtEnable checks for this before any other use.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Set only once the link reports connected, not in connect(), and cleared on loss or by
     * disconnect(); the disconnected callback compares against it to tell a lost link from one
     * given up on purpose.
     */
    private BluetoothGatt mGatt;
    /**
     * Set during service discovery, so a command sent between connecting and discovery is dropped.
     */
    private BluetoothGattCharacteristic mCharacteristic;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every report is posted with no check for repeats, so one advertising pad can arrive
            // several times; BluetoothTest sees two events for one pad.
            EventBus.getDefault().post(new ScanEvent(2, result.getDevice()));
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                BluetoothDevice device = gatt.getDevice();
                // Stores the MAC of every pad that connects, with an asynchronous apply.
                HeatPadApp.getSharedPf().edit()
                        .putString(HeatPadApp.SP_KEY_BT, device.getAddress()).apply();
                // The state event goes out before the name event, and BluetoothTest checks this
                // order: "17:2" then "1:<name>".
                postConnection(2);
                BluetoothEvent nameEvent = new BluetoothEvent();
                nameEvent.setEventType(1);
                nameEvent.setDevName(device.getName());
                EventBus.getDefault().post(nameEvent);
                // Discovery ends in onServicesDiscovered, which sets mCharacteristic and posts
                // type 6.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                // The link dropped; a disconnect the user asked for has already let go of mGatt.
                gatt.close();
                mGatt = null;
                mCharacteristic = null;
                postConnection(0);
                post(0);
                post(7);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Without the service there is no characteristic, so type 6 is never posted and
            // sendCommand keeps dropping commands.
            if (service == null) {
                Log.w(TAG, "no heat pad service");
                return;
            }
            mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor ccc = mCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
            // If the descriptor is missing, notifications stay enabled only locally, yet type 6 is
            // still posted.
            if (ccc != null) {
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(ccc);
            }
            // Posted as soon as the descriptor write is queued, without waiting for it to
            // complete.
            post(6);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            BluetoothEvent e = new BluetoothEvent();
            e.setEventType(18);
            // Reads the whole value from offset 0 as text, newline included; for example, a
            // GetTemp reply arrives as "ReturnTemp: 25\n".
            e.setBleResult(characteristic.getStringValue(0));
            EventBus.getDefault().post(e);
        }
    };

    private Bluetooth(Context context) {
        // Keeps the application context rather than the caller's, because this singleton outlives
        // any activity that creates it.
        mCtx = context.getApplicationContext();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized so two first calls still build only one instance; the context counts only on
     * the first call.
     */
    public static synchronized Bluetooth getInstance(Context context) {
        if (mBluetooth == null) {
            mBluetooth = new Bluetooth(context);
        }
        return mBluetooth;
    }

    public boolean isBtEnable() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * Does nothing when Bluetooth is off or absent; results arrive in mScanCallback.
     */
    public void enableScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.startScan(mScanCallback);
        }
    }

    public void disableScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    /**
     * Stops scanning first. autoConnect is false, so this is a single direct attempt whose outcome
     * reaches mGattCallback.
     */
    public void connect(BluetoothDevice device) {
        disableScan();
        device.connectGatt(mCtx, false, mGattCallback);
    }

    /**
     * Lets go of the link at once, so no lost-link events follow.
     */
    public void disconnect() {
        // mGatt is cleared before gatt.disconnect(), so when the disconnected callback runs, gatt
        // no longer equals mGatt and no lost-link events are posted.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Synchronized, as the temperature poll writes from a timer thread while the screen writes from
     * the main thread, and both go through the one characteristic.
     */
    public synchronized void sendCommand(String command) {
        // Both fields are read into locals once, so a disconnect() that clears them cannot fall
        // between the null check and the write.
        BluetoothGatt gatt = mGatt;
        BluetoothGattCharacteristic characteristic = mCharacteristic;
        if (gatt == null || characteristic == null) {
            Log.w(TAG, "not connected, dropped " + command);
            return;
        }
        // The whole string, trailing newline included, becomes the value that is written.
        characteristic.setValue(command);
        gatt.writeCharacteristic(characteristic);
    }

    private BluetoothLeScanner scanner() {
        // Null when Bluetooth is off or absent, and both scan methods skip on null.
        return isBtEnable() ? mAdapter.getBluetoothLeScanner() : null;
    }

    /**
     * Event 17: the link's state, 2 connected or 0 lost.
     */
    private void postConnection(int connStat) {
        BluetoothEvent e = new BluetoothEvent();
        e.setEventType(17);
        e.setConnStat(connStat);
        EventBus.getDefault().post(e);
    }

    /**
     * Used for event types that carry nothing but the type.
     */
    private void post(int eventType) {
        BluetoothEvent e = new BluetoothEvent();
        e.setEventType(eventType);
        EventBus.getDefault().post(e);
    }
}
