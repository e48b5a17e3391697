/*
 * Checks the app's version string, that getSharedPf writes the "int_sp" preferences with SP_KEY_BT
 * stored as "bt", and that a crash reported through ACRA shows the text_fc toast.
 */
package tw.com.selbenix.heatpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HeatPadAppTest extends AppTest {
    @Test
    public void appReadsItsVersionOpensItsPreferencesAndShowsCrashes() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("1.0", HeatPadApp.getAppVer());
        HeatPadApp.getSharedPf().edit().putString(HeatPadApp.SP_KEY_BT, "mac").commit();
        assertEquals("mac", app.getSharedPreferences("int_sp", Context.MODE_PRIVATE).getString("bt", ""));

        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"));
        // The toast appears from another thread, so this sleeps and idles up to 300 times, about 3
        // seconds, until one shows.
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.text_fc), ShadowToast.getTextOfLatestToast());
    }
}
