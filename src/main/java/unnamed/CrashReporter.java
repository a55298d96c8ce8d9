/*
 * Gathers keyed notes in memory. On reportCrash it packs them with a key, device info and app
 * version into JSON that HttpSenderService sends. Both methods are synchronized on the class, so a
 * note added from another thread can't slip in between building the report and clearing the notes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import media.music.mp3player.musicplayer.acra.HttpSenderService;

/**
 * Collects notes on unexpected states and sends them, as a JSON report, to the report address
 * (the preference crash_report_url, else the string resource) through HttpSenderService.
 */
public class CrashReporter {
    /**
     * Keeps insertion order; a repeated key replaces its message but keeps its first place.
     */
    private static final Map<String, String> recentEntries = new LinkedHashMap<>();

    public static synchronized void appendRecentEntry(Context context, String key, String message, String level) {
        recentEntries.put(key, level + " " + message);
    }

    public static synchronized void reportCrash(String key, Context context) {
        if (context == null) {
            return;
        }
        JSONObject report = new JSONObject();
        try {
            report.put("key", key);
            report.put("device", MusicUtils.getDeviceInfo());
            report.put("version", MusicUtils.getAppVersion(context));
            // The notes are copied into a new JSONObject here, so the clear below doesn't empty
            // the report.
            report.put("entries", new JSONObject(recentEntries));
        } catch (JSONException e) {
            // After a JSON failure the report is still sent, with whatever fields were put before
            // it.
            ErrorLogger.log(e);
        }
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("crash_report_url", context.getString(R.string.crash_report_url));
        context.startService(new Intent(context, HttpSenderService.class)
                .setAction("com.music.mp3player.musicplayer.acra.ACTION_SEND")
                .putExtra("com.music.mp3player.musicplayer.acra.EXTRA_URL", url)
                .putExtra("com.music.mp3player.musicplayer.acra.EXTRA_CONTENT", report.toString()));
        // Cleared once the service has been asked to send, whether or not the sending later works.
        recentEntries.clear();
    }
}
