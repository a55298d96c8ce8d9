/*
 * Answers two checks. Whether the active network is connected, which is false when there is no
 * connectivity service or no active network. And whether the download_art preference allows
 * downloads, which is true until false is stored.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state, and whether the user lets the app download art.
 */
public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_art", true);
    }
}
