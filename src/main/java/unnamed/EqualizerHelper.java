package unnamed;

import android.content.Context;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.PlaybackService;

/**
 * The equalizer and bass boost on the player's audio session. They are created on first use, on
 * the session of the running PlaybackService (or the global mix when none runs).
 */
public class EqualizerHelper {
    private static Equalizer equalizer;
    private static BassBoost bassBoost;
    private static int currentPreset;

    private static Equalizer equalizer() {
        if (equalizer == null) {
            int session = PlaybackService.getInstance() == null ? 0 : PlaybackService.getInstance().getAudioSessionId();
            equalizer = new Equalizer(0, session);
            bassBoost = new BassBoost(0, session);
        }
        return equalizer;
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

    public static void release(Context context) {
        if (equalizer != null) {
            equalizer.release();
            bassBoost.release();
            equalizer = null;
            bassBoost = null;
        }
    }
}
