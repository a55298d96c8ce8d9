/*
 * Checks that equalizer settings reach the audio session of the playing song, survive closing the
 * screen, come back on reopening, and are applied again by a new service. The shadow media player
 * needs registered media info before the service can open the file. Effects are read back through
 * the test equalizer that TestAudioEffects keeps for each session.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.audiofx.Equalizer;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import media.music.mp3player.musicplayer.activities.EqualizerActivity;
import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class EqualizerJobTest {

    @Test
    public void theChoicesReachThePlayingSessionAndLastAfterTheScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        // Without this entry the shadow player cannot prepare the file, and the service would have
        // no audio session for the effects to use.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Song song = new Song(1, "Song", "Artist", "Album", 3, 1, 60000, file.getPath(), true, 1);
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        service.openSong(song, true);

        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity activity = screen.get();
        // Lets the work the screen has posted to the main looper run before its widgets are used.
        ShadowLooper.idleMainLooper();
        ((SwitchCompat) activity.findViewById(R.id.switch_button)).setChecked(true);
        Spinner presets = activity.findViewById(R.id.presets_spinner);
        assertEquals("Custom", presets.getItemAtPosition(0));
        // Position 0 is "Custom", so spinner position 2 is expected to be equalizer preset 1.
        presets.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, equalizer(service).getCurrentPreset());

        ViewGroup bands = activity.findViewById(R.id.equalizer_layout);
        SeekBar first = bands.getChildAt(0).findViewById(R.id.seek_bar);
        assertEquals(3000, first.getMax());
        first.setProgress(2500);
        // The listener is called directly with fromUser set to true, as a drag by the user would
        // do.
        shadowOf(first).getOnSeekBarChangeListener().onProgressChanged(first, 2500, true);
        ShadowLooper.idleMainLooper();
        // The band change must move the spinner back to "Custom".
        assertEquals("a band change makes the setting custom", 0, presets.getSelectedItemPosition());
        SeekBar bass = activity.findViewById(R.id.bassboost_slider);
        bass.setProgress(600);
        shadowOf(bass).getOnSeekBarChangeListener().onProgressChanged(bass, 600, true);
        // Taking the screen through its whole lifecycle shows that the settings don't depend on
        // the activity being alive.
        screen.pause().stop().destroy();

        Equalizer equalizer = equalizer(service);
        assertTrue("the music keeps the equalizer", equalizer.getEnabled());
        // A progress of 2500 out of 3000 is expected as level 1000, which is the progress less
        // half the range.
        assertEquals(1000, equalizer.getBandLevel((short) 0));

        EqualizerActivity reopened = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.switch_button)).isChecked());
        // The saved custom setting must come back on position 0 and not on a preset.
        assertEquals(0, ((Spinner) reopened.findViewById(R.id.presets_spinner)).getSelectedItemPosition());
        ViewGroup reopenedBands = reopened.findViewById(R.id.equalizer_layout);
        assertEquals(2500, ((SeekBar) reopenedBands.getChildAt(0).findViewById(R.id.seek_bar)).getProgress());
        assertEquals(600, ((SeekBar) reopened.findViewById(R.id.bassboost_slider)).getProgress());

        service.onDestroy();
        // A fresh service opening the song must enable the equalizer and set the saved band level
        // with no screen involved.
        PlaybackService restarted = Robolectric.setupService(PlaybackService.class);
        restarted.openSong(song, true);
        assertTrue("a new player session gets the kept choices", equalizer(restarted).getEnabled());
        assertEquals(1000, equalizer(restarted).getBandLevel((short) 0));
    }

    /** The equalizer on the service's audio session. */
    private static Equalizer equalizer(PlaybackService service) {
        // Looked up by audio session id, so the result is whatever equalizer the test effects
        // created for that session.
        return TestAudioEffects.ShadowFlatEqualizer.ON_SESSION.get(service.getAudioSessionId());
    }
}
