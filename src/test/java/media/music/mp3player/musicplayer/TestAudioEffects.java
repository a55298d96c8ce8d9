package media.music.mp3player.musicplayer;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/** Test helper: defaults that Robolectric's audio effects lack, as a device reports them at rest. */
public class TestAudioEffects {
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
            return Optional.of(id == BassBoost.PARAM_STRENGTH ? value(2, 0) : value(4, 1));
        }
    }

    @Implements(Equalizer.class)
    public static class ShadowFlatEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            int id = parameter.order(ByteOrder.nativeOrder()).getInt(0);
            if (id == Equalizer.PARAM_GET_NUM_OF_PRESETS) return Optional.of(value(2, 3));
            if (id == Equalizer.PARAM_GET_PRESET_NAME) {
                return Optional.of(ByteBuffer.wrap(("Preset " + parameter.getInt(4) + "\0").getBytes()));
            }
            return id == Equalizer.PARAM_BAND_LEVEL ? Optional.of(value(2, 0)) : super.getDefaultParameter(parameter);
        }
    }
}
