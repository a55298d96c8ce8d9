/*
 * Reads the saved base theme preference to tell whether the dark theme is selected.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ohftsot.sicmu.playermusic.vplay.R;

public class ThemeUtils {

    /**
     * Compares the stored value with the localized dark string. With no saved value, it defaults
     * to the light string and returns false.
     */
    public static boolean isDarkTheme(Context context) {
        String lightTheme = context.getResources().getString(R.string.light);
        String darkTheme = context.getResources().getString(R.string.dark);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString(context.getString(R.string.pref_theme_base_key), lightTheme);
        return theme.equals(darkTheme);
    }
}
