/*
 * Stand-in for the heat pad, a Bluetooth LE device that these machines lack. It plays the pad on
 * Robolectric's Bluetooth shadows: it advertises in the app's BLE scan, accepts the app's GATT
 * connection with the pad's one service and characteristic, keeps its state from the commands the
 * app writes, answers GetTemp with its own temperature and can drop the link. It is no part of the
 * app.
 */
package tw.com.selbenix.heatpad.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import tw.com.selbenix.heatpad.bluetooth.Bluetooth;

public class StandInHeatPad {
    /**
     * What the pad cools down to while it is off.
     */
    public static final int ROOM_TEMP = 25;

    private final BluetoothDevice device;
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The radio delivers everything to the app later, on the main thread, as a real link would.
     */
    private final Handler radio = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    private final Runnable beacon = new Runnable() {
        @Override
        public void run() {
            if (!advertising) {
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            radio.postDelayed(this, 1000);
        }
    };

    private boolean advertising;
    private boolean on;
    private int targetTemp;
    private int timer;
    private int temperature;

    public StandInHeatPad(String name, String mac, int temperature) {
        this.temperature = temperature;
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /**
     * Sends an advertisement every second to the scans that run then, until a phone connects.
     */
    public void advertise() {
        advertising = true;
        radio.post(beacon);
    }

    /**
     * The pad is switched off or carried away.
     */
    public void dropLink() {
        final BluetoothGatt lost = gatt;
        gatt = null;
        radio.post(() -> shadowOf(lost).notifyDisconnection(device.getAddress()));
    }

    public List<String> getReceived() {
        return new ArrayList<>(received);
    }

    public boolean isOn() {
        return on;
    }

    public int getTargetTemp() {
        return targetTemp;
    }

    public int getTimer() {
        return timer;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private void accept(BluetoothGatt newGatt) {
        advertising = false;
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(Bluetooth.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(Bluetooth.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(Bluetooth.CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != null) {
                    // The phone let go: free again for a phone to find.
                    gatt = null;
                    advertise();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(new String(c.getValue(), StandardCharsets.UTF_8));
                app.onCharacteristicWrite(g, c, status);
            }
        });
        radio.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private synchronized void receive(String command) {
        String line = command.trim();
        received.add(line);
        if (line.equals("SystemOn")) {
            on = true;
        } else if (line.equals("SystemOff")) {
            on = false;
        } else if (line.startsWith("SetTemp:")) {
            targetTemp = Integer.parseInt(line.substring(8));
        } else if (line.startsWith("SetTimer:")) {
            timer = Integer.parseInt(line.substring(9));
        } else if (line.equals("GetTemp")) {
            notifyApp("ReturnTemp: " + temperature + "\n");
            // A step toward the target while heating, back toward the room while off.
            int goal = on ? targetTemp : ROOM_TEMP;
            temperature += Integer.signum(goal - temperature);
        }
    }

    private void notifyApp(String reply) {
        final BluetoothGatt current = gatt;
        BluetoothGattDescriptor ccc = characteristic.getDescriptor(Bluetooth.CCC_DESCRIPTOR_UUID);
        if (current == null
                || !Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        final byte[] value = reply.getBytes(StandardCharsets.UTF_8);
        radio.post(() -> {
            characteristic.setValue(value);
            app.onCharacteristicChanged(current, characteristic, value);
        });
    }
}
