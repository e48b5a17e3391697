/*
 * A plain mutable holder posted on the bus; one class serves every event type, and a field a type
 * does not set stays null or 0.
 */
package tw.com.selbenix.heatpad.events;

/**
 * Posted on the event bus between Bluetooth, MonitorService and the UI. The event type says which
 * of the other fields it carries.
 */
public class BluetoothEvent {
    private int eventType;
    /**
     * Set for type 1, taken from the connected device's name.
     */
    private String devName;
    /**
     * Set for type 17: 2 after connecting, 0 after a lost link.
     */
    private int connStat;
    /**
     * Set for type 18: the raw reply text from the pad, trailing newline included.
     */
    private String bleResult;
    private int time;
    private int countingTime;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public int getConnStat() {
        return connStat;
    }

    public void setConnStat(int connStat) {
        this.connStat = connStat;
    }

    public String getBleResult() {
        return bleResult;
    }

    public void setBleResult(String bleResult) {
        this.bleResult = bleResult;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getCountingTime() {
        return countingTime;
    }

    public void setCountingTime(int countingTime) {
        this.countingTime = countingTime;
    }
}
