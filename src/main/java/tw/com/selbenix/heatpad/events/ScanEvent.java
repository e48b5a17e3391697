package tw.com.selbenix.heatpad.events;

import android.bluetooth.BluetoothDevice;

/**
 * Posted by the BLE scan, type 2 for each device found.
 */
public class ScanEvent {
    private int eventType;
    private BluetoothDevice device;

    public ScanEvent(int eventType, BluetoothDevice device) {
        this.eventType = eventType;
        this.device = device;
    }

    public int getEventType() {
        return eventType;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
