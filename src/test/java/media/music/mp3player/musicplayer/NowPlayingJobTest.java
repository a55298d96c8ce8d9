/*
 * Drives the now-playing screen against a real service bound in Robolectric: title and progress,
 * shuffle, repeat, favourite, queue edits, the sleep timer, and the link to the album. Songs come
 * from a test media store, each with shadow media info so the player can prepare it. Service
 * intents are only recorded, so the test delivers the stop intent itself.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import media.music.mp3player.musicplayer.activities.PlaybackActivity;
import unnamed.AlbumDetailFragment;
import unnamed.FavoritesFacade;
import unnamed.SongListAdapter;
import unnamed.SongRepository;
import unnamed.TestMediaStore;
import unnamed.TestViews;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingJobTest {

    @Test
    public void nowPlayingControlsTheServiceAndOpensTheAlbum() {
        Application app = RuntimeEnvironment.getApplication();
        // Installs the fake media store that SongRepository reads, so getSongById finds the songs
        // added below.
        TestMediaStore store = TestMediaStore.install();
        List<media.music.mp3player.musicplayer.model.Song> songs = new ArrayList<>();
        for (String title : new String[]{"One", "Two", "Three"}) {
            String path = "/sdcard/Music/" + title + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            songs.add(SongRepository.getInstance(app).getSongById(String.valueOf(store.addSong(title, "Zed", "Alpha", 1, 2001, path))));
        }
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        // Any bind to PlaybackService returns this instance's binder, so the activity controls the
        // same service the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        // Starts playing the queue from index 0, which is why "One" is shown first.
        service.setQueue(songs, 0, true);
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("One", ((TextView) activity.findViewById(R.id.song_title)).getText().toString());
        // Moving the clock 3.5 seconds must show 0:03, because the shown progress drops the
        // fraction of a second.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("the progress runs", "0:03", ((TextView) activity.findViewById(R.id.tv_atwork_currentTime)).getText().toString());

        activity.findViewById(R.id.shuffle).performClick();
        assertTrue(service.isShuffling());
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(PlaybackService.REPEAT_ALL, service.getRepeatMode());
        activity.findViewById(R.id.action_favorite).performClick();
        assertTrue(FavoritesFacade.isFavorite(activity, songs.get(0).getPath()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_queue));
        ShadowLooper.idleMainLooper();
        RecyclerView queue = activity.findViewById(R.id.queue_view);
        // RecyclerView makes no child views until it is measured and laid out.
        TestViews.layOut(queue);
        assertEquals(3, queue.getAdapter().getItemCount());
        // Deletes the third row, "Three", from the service's queue.
        queue.getChildAt(2).findViewById(R.id.delete_button).performClick();
        assertEquals(2, service.getQueue().size());
        ((SongListAdapter) queue.getAdapter()).moveItem(0, 1);
        assertEquals("One", service.getQueue().get(1).getTitle());
        assertEquals("a drag keeps the playing song current", "One", service.getCurrentSong().getTitle());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sleep_timer));
        // Picks the first timer choice, and five minutes later the app must have asked for the
        // stop action.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        Intent stop;
        // Other started-service intents, such as the ones that start playback, are skipped until
        // the stop action appears.
        do {
            stop = shadowOf(app).getNextStartedService();
        } while (!"media.music.mp3player.musicplayer.ACTION_STOP".equals(stop.getAction()));
        // Robolectric only records started services, so the recorded stop intent is passed to the
        // service by hand.
        service.onStartCommand(stop, 0, 0);
        assertFalse(service.isPlaying());
        assertTrue("the notification goes", shadowOf(service).isForegroundStopped());
        ShadowLooper.idleMainLooper();
        // The play/pause button must show the play icon once the service has stopped.
        assertEquals(R.drawable.btn_play_big, shadowOf(((ImageView) activity.findViewById(R.id.play_pause_toggle)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.song_album).performClick();
        // The album link opens MainActivity, which must show the album detail fragment in its
        // container.
        Intent open = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlbumDetailFragment);
    }
}
