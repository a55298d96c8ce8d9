package unnamed;

import android.graphics.Color;

/**
 * Colour arithmetic.
 */
public class ColorUtils {
    /**
     * Scales the colour's alpha by the factor, from 0 (clear) to 1 (unchanged).
     */
    public static int applyAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }
}
