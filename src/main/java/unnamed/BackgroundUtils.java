/*
 * Stores the chosen background's index in the default preferences and sets the matching drawable
 * on a view.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.ohftsot.sicmu.playermusic.vplay.R;

/**
 * The screens' background image, chosen in ChooseBackgroundActivity.
 */
public class BackgroundUtils {
    private static final int[] BACKGROUNDS = {R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3,
            R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6};

    public static void saveBackground(Context context, int index) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("background", index).apply();
    }

    public static void applyBackground(Context context, View view) {
        int index = PreferenceManager.getDefaultSharedPreferences(context).getInt("background", 0);
        if (view != null) {
            // The index is clamped to 0..5, so a stored 9 gives bg_6 and -1 gives bg_1; with
            // nothing stored, the default 0 gives bg_1.
            view.setBackgroundResource(BACKGROUNDS[Math.max(0, Math.min(index, BACKGROUNDS.length - 1))]);
        }
    }
}
