package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import media.music.mp3player.musicplayer.activities.EqualizerActivity;
import unnamed.EqualizerHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestAudioEffects.ShadowBassBoost.class, TestAudioEffects.ShadowFlatEqualizer.class})
public class EqualizerJobTest {

    @Test
    public void choosingAPresetAppliesItAndMovingABandMakesItCustom() {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        Spinner presets = activity.findViewById(R.id.presets_spinner);
        assertEquals("Custom", presets.getItemAtPosition(0));
        assertTrue(presets.getCount() > 2);

        presets.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(2, EqualizerHelper.getCurrentPreset());

        ViewGroup bands = activity.findViewById(R.id.equalizer_layout);
        assertEquals(EqualizerHelper.getNumberOfBands(), bands.getChildCount());
        SeekBar first = bands.getChildAt(0).findViewById(R.id.seek_bar);
        short min = EqualizerHelper.getBandRange()[0];
        first.setProgress(first.getMax());
        shadowOf(first).getOnSeekBarChangeListener().onProgressChanged(first, first.getMax(), true);
        ShadowLooper.idleMainLooper();
        assertEquals(min + first.getMax(), EqualizerHelper.getBandLevel((short) 0));
        assertEquals(0, EqualizerHelper.getCurrentPreset());
        assertEquals(0, presets.getSelectedItemPosition());
    }
}
