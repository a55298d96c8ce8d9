package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class TagEditJobTest {

    @Test
    public void editedTagsAreReadBackAndAGenreChangeIsReported() {
        TestMediaStore store = TestMediaStore.install();
        long id = store.addSong("Old title", "Old artist", "Album", 1, 2001, "/sdcard/Music/old.mp3");
        store.addGenre(4, "Jazz", id);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final boolean[] edited = {false};

        Id3TagEditorDialog editor = Id3TagEditorDialog.newInstance(SongRepository.getInstance(activity).getSongById(String.valueOf(id)));
        editor.setTagsEditedListener(() -> edited[0] = true);
        editor.show(activity.getSupportFragmentManager(), "edit_tags");
        ShadowLooper.idleMainLooper();
        Dialog dialog = editor.getDialog();
        assertEquals("Jazz", ((EditText) dialog.findViewById(R.id.genre)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title)).setText("  ");
        dialog.findViewById(R.id.action_ok).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.title)).setText("New title");
        dialog.findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(edited[0]);
        Song song = SongRepository.getInstance(activity).getSongById(String.valueOf(id));
        assertEquals("New title", song.getTitle());
        assertEquals("Old artist", song.getArtist());

        editor = Id3TagEditorDialog.newInstance(song);
        editor.show(activity.getSupportFragmentManager(), "edit_tags");
        ShadowLooper.idleMainLooper();
        ((EditText) editor.getDialog().findViewById(R.id.genre)).setText("Rock");
        editor.getDialog().findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.not_support_change_genre), ShadowToast.getTextOfLatestToast());
    }
}
