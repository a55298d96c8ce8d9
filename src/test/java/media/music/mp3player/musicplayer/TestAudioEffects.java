/*
 * Robolectric shadows that give BassBoost and Equalizer default parameter values and record each
 * Equalizer under the audio session it is built on. Each getDefaultParameter reads the parameter
 * id as a native-order int at offset 0 and answers with a native-order buffer built by value;
 * Equalizer ids it does not handle fall back to the superclass.
 */
package media.music.mp3player.musicplayer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Test helper: defaults that Robolectric's audio effects lack (presets, a band range of +-15 dB) and the audio session each equalizer is made on, as a device reports them at rest. */
public class TestAudioEffects {
    /**
     * Holds number as a short at offset 0 when bytes is 2, otherwise as an int.
     */
    private static ByteBuffer value(int bytes, int number) {
        ByteBuffer value = ByteBuffer.allocate(bytes).order(ByteOrder.nativeOrder());
        if (bytes == 2) value.putShort(0, (short) number); else value.putInt(0, number);
        return value;
    }

    @Implements(BassBoost.class)
    public static class ShadowBassBoost extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int id = parameter.order(ByteOrder.nativeOrder()).getInt(0);
            // Strength answers a 2-byte 0; every other BassBoost parameter answers the int 1.
            return Optional.of(id == BassBoost.PARAM_STRENGTH ? value(2, 0) : value(4, 1));
        }
    }

    @Implements(Equalizer.class)
    public static class ShadowFlatEqualizer extends ShadowEqualizer {
        /** The last equalizer made on each audio session. */
        public static final Map<Integer, Equalizer> ON_SESSION = new HashMap<>();
        @RealObject private Equalizer real;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            // Recorded before the real constructor runs; a later equalizer on the same session
            // replaces the entry.
            ON_SESSION.put(audioSession, real);
            Shadow.invokeConstructor(Equalizer.class, real, ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int id = parameter.order(ByteOrder.nativeOrder()).getInt(0);
            if (id == Equalizer.PARAM_GET_NUM_OF_PRESETS) return Optional.of(value(2, 3));
            // Level range as two shorts, -1500 and 1500 millibels, that is ±15 dB.
            if (id == Equalizer.PARAM_LEVEL_RANGE) return Optional.of(value(4, 0).putShort(0, (short) -1500).putShort(2, (short) 1500));
            if (id == Equalizer.PARAM_GET_PRESET_NAME) {
                // The preset index sits at offset 4, read in the native order set above; the name
                // is NUL-terminated and encoded with the platform default charset.
                return Optional.of(ByteBuffer.wrap(("Preset " + parameter.getInt(4) + "\0").getBytes()));
            }
            return id == Equalizer.PARAM_BAND_LEVEL ? Optional.of(value(2, 0)) : super.getDefaultParameter(parameter);
        }
    }
}
