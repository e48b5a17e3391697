package tw.com.selbenix.heatpad.bluetooth;

/**
 * The commands the heat pad understands. Each is written as its keyword, then its value, then a
 * newline, e.g. "SetTemp:45\n".
 */
public enum BluetoothCommand {
    SYSTEM_ON("SystemOn"),
    SYSTEM_OFF("SystemOff"),
    TEMP_SET("SetTemp:"),
    TEMP_GET("GetTemp"),
    TIMER_SET("SetTimer:");

    private final String keyword;
    private String val = "";

    BluetoothCommand(String keyword) {
        this.keyword = keyword;
    }

    public BluetoothCommand setVal(String val) {
        this.val = val;
        return this;
    }

    public String buildCommand() {
        return keyword + val + "\n";
    }
}
