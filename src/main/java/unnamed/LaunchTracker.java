/*
 * Keeps a launch counter and a rated flag in the default shared preferences. countLaunch reads the
 * stored count and writes it back one higher, and the readers fall back to 0 and false when
 * nothing is stored.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Counts app launches and remembers whether the user has rated the app.
 */
public class LaunchTracker {
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_RATED = "is_rated";

    public static void countLaunch(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(KEY_LAUNCHES, launchCount(context) + 1).apply();
    }

    public static int launchCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_LAUNCHES, 0);
    }

    public static boolean isRated(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_RATED, false);
    }
}
