package unnamed;

import android.util.Log;

/**
 * Writes caught errors and trace messages to the system log.
 */
public class ErrorLogger {
    private static final String TAG = "MusicPlayer";

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
