package unnamed;

import android.content.Context;

/**
 * Start-up work that the application runs once per process.
 */
public class AppInitializer {
    public static void init(Context context) {
        LaunchTracker.countLaunch(context);
    }
}
