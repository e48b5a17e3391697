package tw.com.selbenix.heatpad.widgets;

public class Utils {
    /**
     * Converts a Celsius temperature to the given unit: "F" gives Fahrenheit rounded to a whole
     * degree, anything else the Celsius value as it is.
     */
    public static int convertTempUnit(int celsius, String unit) {
        if ("F".equals(unit)) {
            return Math.round(celsius * 9 / 5f + 32);
        }
        return celsius;
    }
}
