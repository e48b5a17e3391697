/*
 * Lays out a NickCircle at 100 by 100 pixels and draws it onto a bitmap canvas. The canvas shadow
 * then shows the text drawn for progress 40 of max 100. A double above max is checked to wrap.
 */
package tw.com.selbenix.heatpad.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NickCircleTest {
    @Test
    public void drawsItsProgressAndWrapsADoubleAboveMax() {
        NickCircle circle = new NickCircle(RuntimeEnvironment.getApplication());
        circle.setMax(100);
        circle.setProgress(40);
        // EXACTLY fixes the size at 100 whatever the view's own minimum, and layout gives it the
        // same bounds to draw in.
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        circle.measure(size, size);
        circle.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        circle.draw(canvas);
        // Index 0 is the first drawText call made on this canvas.
        assertEquals("40%", shadowOf(canvas).getDrawnTextEvent(0).text);

        // 250 is above max 100 and wraps to the remainder 250 % 100 = 50.
        circle.setProgress(250.0);
        assertEquals(50, circle.getProgress());
    }
}
