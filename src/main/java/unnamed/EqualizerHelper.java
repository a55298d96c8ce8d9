package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.PlaybackService;
import media.music.mp3player.musicplayer.PlayerApplication;

/**
 * The equalizer and bass boost on the player's audio session. PlaybackService puts them on its
 * session whenever it plays; before that they are created on first use on the global mix. The
 * choices (on/off, preset, band levels, bass boost) are kept in the preferences by release and
 * applied again whenever the effects are created.
 */
public class EqualizerHelper {
    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static int session;
    private static int currentPreset;

    private static Equalizer equalizer() {
        if (equalizer == null) {
            applyTo(PlaybackService.getInstance() == null ? 0 : PlaybackService.getInstance().getAudioSessionId());
        }
        return equalizer;
    }

    /**
     * Puts the effects on the audio session with the kept choices; effects on another session
     * first have their choices kept and are released.
     */
    public static void applyTo(int audioSession) {
        if (equalizer != null && session == audioSession) {
            return;
        }
        Context context = PlayerApplication.getContext();
        release(context);
        session = audioSession;
        equalizer = new Equalizer(0, audioSession);
        bassBoost = new BassBoost(0, audioSession);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            if (prefs.contains("equalizer_band_" + band)) {
                equalizer.setBandLevel(band, (short) prefs.getInt("equalizer_band_" + band, 0));
            }
        }
        currentPreset = prefs.getInt("equalizer_preset", 0);
        if (bassBoost.getStrengthSupported()) {
            bassBoost.setStrength((short) prefs.getInt("equalizer_bass_boost", 0));
        }
        setEnabled(prefs.getBoolean("equalizer_enabled", false));
    }

    public static boolean isEnabled() {
        return equalizer().getEnabled();
    }

    public static void setEnabled(boolean enabled) {
        equalizer().setEnabled(enabled);
        bassBoost.setEnabled(enabled);
    }

    /**
     * The custom setting first, then the device's presets.
     */
    public static String[] getPresetNames(Context context) {
        short count = equalizer().getNumberOfPresets();
        String[] names = new String[count + 1];
        names[0] = context.getString(R.string.custom);
        for (short i = 0; i < count; i++) {
            names[i + 1] = equalizer.getPresetName(i);
        }
        return names;
    }

    /**
     * The spinner position of the chosen setting: 0 for custom, a preset's index plus one.
     */
    public static int getCurrentPreset() {
        return currentPreset;
    }

    public static void setPreset(short preset) {
        equalizer().usePreset(preset);
        currentPreset = preset + 1;
    }

    public static short getNumberOfBands() {
        return equalizer().getNumberOfBands();
    }

    public static short[] getBandRange() {
        return equalizer().getBandLevelRange();
    }

    public static int getCenterFrequency(short band) {
        return equalizer().getCenterFreq(band);
    }

    public static short getBandLevel(short band) {
        return equalizer().getBandLevel(band);
    }

    public static void setBandLevel(short band, short level) {
        equalizer().setBandLevel(band, level);
        currentPreset = 0;
    }

    public static int getBassBoost() {
        equalizer();
        return bassBoost.getRoundedStrength();
    }

    /**
     * False when the device has no adjustable bass boost.
     */
    public static boolean setBassBoost(short strength) {
        equalizer();
        if (!bassBoost.getStrengthSupported()) {
            return false;
        }
        bassBoost.setStrength(strength);
        return true;
    }

    /**
     * Keeps the choices in the preferences. The effects stay on the running player's session, so
     * the music keeps them; on any other session they are released.
     */
    public static void release(Context context) {
        if (equalizer == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("equalizer_enabled", equalizer.getEnabled())
                .putInt("equalizer_preset", currentPreset)
                .putInt("equalizer_bass_boost", bassBoost.getRoundedStrength());
        for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
            editor.putInt("equalizer_band_" + band, equalizer.getBandLevel(band));
        }
        editor.apply();
        PlaybackService service = PlaybackService.getInstance();
        if (service == null || service.getAudioSessionId() != session) {
            equalizer.release();
            bassBoost.release();
            equalizer = null;
            bassBoost = null;
        }
    }
}
