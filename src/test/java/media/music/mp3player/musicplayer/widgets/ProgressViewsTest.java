/*
 * Checks drawing of the two progress widgets with a Canvas that records the colour of the last
 * drawRect: a ProgressBar must draw in the colour set last, and a ProgressTextView must draw its
 * progress overlay without setting it as its background.
 */
package media.music.mp3player.musicplayer.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressViewsTest {

    @Test
    public void aBarDrawsInItsNewColourAndATextOverlayKeepsItsBackground() {
        // An array, so the anonymous Canvas can write the colour back.
        final int[] drawn = {0};
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn[0] = paint.getColor();
            }
        };
        ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication());
        bar.setColor(Color.RED);
        bar.draw(canvas);
        assertEquals(Color.RED, drawn[0]);

        ProgressTextView text = new ProgressTextView(RuntimeEnvironment.getApplication());
        text.setProgress(0.4f);
        text.draw(canvas);
        assertNull("the overlay colour is drawn, not set as the background", text.getBackground());
    }
}
