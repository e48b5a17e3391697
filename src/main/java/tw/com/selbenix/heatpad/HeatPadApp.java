/*
 * Holds process-wide state for the app. On creation it reads the app's version name once, opens
 * the private preferences store named by SP_KEY and starts crash reporting. Both values are then
 * served through static getters.
 */
package tw.com.selbenix.heatpad;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mailTo = "", mode = ReportingInteractionMode.TOAST, resToastText = R.string.text_fc)
public class HeatPadApp extends Application {
    /**
     * The main activity sets this true in onResume and false in onPause, so it reads true only
     * while that screen is in the foreground.
     */
    public static boolean isAppActive;
    private static SharedPreferences SP;
    private static String APP_VER = "";

    // App flag
    public static final Boolean DEBUG = true;

    // Shared preference data
    public static final String SP_KEY = "int_sp";
    public static final String SP_KEY_BT = "bt";
    public static final String SP_KEY_TIME = "time";
    public static final String SP_KEY_TEMP = "temp";
    public static final String SP_KEY_UNIT = "unit";

    @Override
    public void onCreate() {
        super.onCreate();
        if (SP == null) {
            try {
                // If the package lookup fails, the exception is only printed and APP_VER keeps its
                // empty default.
                APP_VER = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SP = getSharedPreferences(SP_KEY, MODE_PRIVATE);
        }
        ACRA.init(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static SharedPreferences getSharedPf() {
        return  SP;
    }

    public static String getAppVer() {return APP_VER;}
}
