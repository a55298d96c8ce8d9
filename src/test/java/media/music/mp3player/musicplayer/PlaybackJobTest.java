/*
 * Drives one playback session through a real PlaybackService bound to MainActivity: three empty
 * files, registered with ShadowMediaPlayer as 5-second media, are queued from the activity and
 * then steered through the notification, start-command intents and direct calls. Every assertion
 * reads the same service, so each step depends on the queue position the previous one left.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.activities.PlaybackActivity;
import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest {
    private static final String PREFIX = "media.music.mp3player.musicplayer.";

    @Test
    public void queueOfFilesPlaysSkipsFromTheNotificationRepeatsAndShuffles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Song> songs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            File file = new File(app.getFilesDir(), "song" + i + ".mp3");
            assertTrue(file.createNewFile());
            // MediaInfo(5000, 0) gives each path a 5000 ms duration and no preparation delay, so
            // the empty file only has to exist.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            songs.add(new Song(i, "Song " + i, "Artist", "Album", 3, i, 5000, file.getPath(), true, 1));
        }
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        // Binding hands back this same service instance, so what the activity starts through its
        // binding is what the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.playQueue(songs, 0);
        assertTrue(service.isPlaying());
        assertEquals("Song 1", service.getTitle());
        assertEquals(PlaybackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> (PREFIX + "META_CHANGED").equals(i.getAction())));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song 1", notification.extras.getString(Notification.EXTRA_TITLE));
        // The third action is expected to be next; sending it only records a started-service
        // intent, which the test then passes to onStartCommand itself.
        notification.actions[2].actionIntent.send();
        Intent next;
        // Started-service intents recorded before it are skipped until the ACTION_NEXT one comes
        // up.
        do {
            next = shadowOf(app).getNextStartedService();
        } while (!(PREFIX + "ACTION_NEXT").equals(next.getAction()));
        service.onStartCommand(next, 0, 0);
        assertEquals("Song 2", service.getTitle());
        service.onStartCommand(new Intent(PREFIX + "ACTION_TOGGLE"), 0, 0);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(PREFIX + "ACTION_TOGGLE"), 0, 0);
        assertTrue(service.isPlaying());

        // From Song 2 this reaches Song 3, the last item, so the completion below finds no next
        // song.
        service.skipToNext(true);
        service.onCompletion(null);
        assertFalse("the queue ends without repeat", service.isPlaying());
        service.setRepeatMode(PlaybackService.REPEAT_ALL);
        // Under REPEAT_ALL, completing index 2 (Song 3) wraps to index 0, Song 1; under
        // REPEAT_CURRENT the next completion keeps Song 1.
        service.playQueueItem(2, true);
        service.onCompletion(null);
        assertEquals("Song 1", service.getTitle());
        service.setRepeatMode(PlaybackService.REPEAT_CURRENT);
        service.onCompletion(null);
        assertEquals("Song 1", service.getTitle());

        // Shuffling keeps the playing song at the head of the queue, and switching it off restores
        // the original order, so the queue equals the list passed in.
        service.setShuffle(true);
        assertTrue(service.isShuffling());
        assertEquals("Song 1", service.getQueue().get(0).getTitle());
        service.setShuffle(false);
        assertEquals(songs, service.getQueue());
    }
}
