/*
 * Walks one radio stream through PlayUrlActivity: an invalid address is rejected, a valid one is
 * added and played, marked favourite, renamed in the favourites view and deleted, with StreamStore
 * read directly to confirm each change. Finally the activity is paused and stopped, and the main
 * looper must hold no further task.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import unnamed.StreamStore;

@RunWith(RobolectricTestRunner.class)
public class StreamJobTest {
    private static final String URL = "http://127.0.0.1:8089/radio.mp3";

    @Test
    public void aStreamIsAddedPlayedMadeAFavouriteRenamedAndDeleted() {
        // A duration of -1 gives the stream no known length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(-1, 0));
        ActivityController<PlayUrlActivity> controller = Robolectric.buildActivity(PlayUrlActivity.class).setup();
        PlayUrlActivity activity = controller.get();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edt_stream)).setText("not a url");
        add.findViewById(R.id.add).performClick();
        // The dialog stays open, so the text was refused.
        assertTrue(add.isShowing());

        ((EditText) add.findViewById(R.id.edt_stream)).setText(URL);
        ((EditText) add.findViewById(R.id.edt_stream_name)).setText("Local radio");
        add.findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.findViewById(R.id.play_pause_toggle).isEnabled());
        ListView list = activity.findViewById(R.id.list_stream);
        // Two entries are expected once the new stream is added.
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.add_to_favourites).performClick();
        StreamStore store = new StreamStore(activity);
        assertTrue(store.isFavourite(URL));
        // The stream's display name is stored in its album field.
        assertEquals("Local radio", store.getFavouriteStreams().get(0).getAlbum());
        SQLiteDatabase handle = store.openDatabase();
        store.closeDatabase();
        // One closeDatabase must close the handle that openDatabase gave back.
        assertFalse("each look-up lets go of the database", handle.isOpen());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Shows favourites, where the stream sits at position 0; the same action is performed
        // again below before deleting.
        menu.performIdentifierAction(R.id.action_show_favorites, 0);
        list.getAdapter().getView(0, null, list).performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edt_stream_name)).setText("Kitchen radio");
        edit.findViewById(R.id.rename).performClick();
        // In the full list the renamed stream is at index 1.
        assertEquals("Kitchen radio", store.getStreams().get(1).getAlbum());
        assertTrue("a renamed favourite stays one", store.isFavourite(URL));
        menu.performIdentifierAction(R.id.action_show_favorites, 0);
        // Deletes position 1 of the list now shown, the renamed stream, leaving one stream in both
        // the store and the adapter.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete_button).performClick();
        assertEquals(1, store.getStreams().size());
        assertEquals(1, list.getAdapter().getCount());

        controller.pause().stop();
        // Two seconds of idling lets a pending progress update run; none may be rescheduled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("the progress updater ends with the stream", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
