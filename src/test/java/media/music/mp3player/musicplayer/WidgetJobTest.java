/*
 * Creates a PlaybackWidget with Robolectric's widget manager and checks that it shows a prompt
 * before any song, then the current song once PlaybackService has a queue, and that its next and
 * play/pause buttons send intents the service carries out. Those intents are handed to
 * onStartCommand by hand, since starting a service here only records the intent.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheSongAndItsButtonsReachTheService() {
        Application app = RuntimeEnvironment.getApplication();
        List<Song> songs = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            String path = "/sdcard/Music/song" + i + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
            songs.add(new Song(i, "Song " + i, "Singer " + i, "Album", 3, i, 5000, path, true, 1));
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(PlaybackWidget.class, R.layout.playback_widget);
        // Before any service exists the title shows the touch-to-select prompt.
        assertEquals(app.getString(R.string.touch_to_select_a_song), text(widgets.getViewFor(id), R.id.title));

        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        service.setQueue(songs, 0, true);
        // The widget view is fetched again after each change, so it reflects the latest update.
        View widget = widgets.getViewFor(id);
        assertEquals("Song 1", text(widget, R.id.title));
        assertEquals("Singer 1", text(widget, R.id.artist));

        // Next moves to Song 2, then the toggle leaves the service not playing, as the last
        // assertions expect.
        for (int button : new int[]{R.id.next, R.id.play_pause_toggle}) {
            widgets.getViewFor(id).findViewById(button).performClick();
            Intent sent = shadowOf(app).getNextStartedService();
            // The click must target PlaybackService itself.
            assertEquals(PlaybackService.class.getName(), sent.getComponent().getClassName());
            service.onStartCommand(sent, 0, 0);
        }
        assertEquals("Song 2", text(widgets.getViewFor(id), R.id.title));
        assertFalse(service.isPlaying());
    }
}
