/*
 * Checks the tag editors end to end: one for a single song and one for a whole album, opened from
 * the albums tab. Edits are read back from the mp3 files with mp3agic and from SongRepository, and
 * the latest toast shows the success or failure reported. Each test installs its own media store,
 * runs AsyncTasks inline and idles the main looper after a save, so writes are done before
 * anything is asserted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.EditText;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class TagEditJobTest {

    @Test
    public void editedTagsAreWrittenToTheFileAndTheStoreAndAGenreChangeIsReported() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        String path = TestMediaStore.mp3(new File(Environment.getExternalStorageDirectory(), "Music/old.mp3"));
        long id = store.addSong("Old title", "Old artist", "Album", 1, 2001, path);
        store.addGenre(4, "Jazz", id);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the listener lambda record the call, since a captured local
        // must stay effectively final.
        final boolean[] edited = {false};

        Id3TagEditorDialog editor = Id3TagEditorDialog.newInstance(SongRepository.getInstance(activity).getSongById(String.valueOf(id)));
        editor.setTagsEditedListener(() -> edited[0] = true);
        editor.show(activity.getSupportFragmentManager(), "edit_tags");
        ShadowLooper.idleMainLooper();
        Dialog dialog = editor.getDialog();
        // The genre field starts out filled from the store's Jazz genre.
        assertEquals("Jazz", ((EditText) dialog.findViewById(R.id.genre)).getText().toString());
        ((EditText) dialog.findViewById(R.id.title)).setText("  ");
        dialog.findViewById(R.id.action_ok).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.title)).setText("New title");
        ((EditText) dialog.findViewById(R.id.track_number)).setText("7");
        dialog.findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(edited[0]);
        ID3v2 tag = new Mp3File(path).getId3v2Tag();
        assertEquals("New title", tag.getTitle());
        // Fields left alone in the dialog keep their old values in the file.
        assertEquals("Old artist", tag.getArtist());
        assertEquals("7", tag.getTrack());
        Song song = SongRepository.getInstance(activity).getSongById(String.valueOf(id));
        assertEquals("New title", song.getTitle());
        assertEquals("Old artist", song.getArtist());

        // Changing only the genre is reported as not supported.
        edit(activity, song, R.id.genre, "Rock");
        assertEquals(activity.getString(R.string.not_support_change_genre), ShadowToast.getTextOfLatestToast());

        // Earlier broadcasts are cleared so that entry 0 belongs to the next edit.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        edit(activity, song, R.id.title, "Newer title");
        assertEquals("an editor without a listener still announces the edit", "com.music.mp3player.musicplayer.EDIT_TAGS",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());

        // The .wav file is empty, and its edit must fail with not_support_change and leave the
        // stored title as it was.
        File wav = new File(Environment.getExternalStorageDirectory(), "Music/voice.wav");
        assertTrue(wav.createNewFile());
        long voice = store.addSong("Voice", "Amy", "Notes", 1, 2001, wav.getAbsolutePath());
        edit(activity, SongRepository.getInstance(activity).getSongById(String.valueOf(voice)), R.id.title, "Renamed");
        assertEquals(activity.getString(R.string.not_support_change), ShadowToast.getTextOfLatestToast());
        assertEquals("Voice", SongRepository.getInstance(activity).getSongById(String.valueOf(voice)).getTitle());
    }

    /** Opens the song's tag editor, types the text into the field and saves. */
    private static void edit(MainActivity activity, Song song, int field, String text) {
        // No listener is set here, which is the case checked for the broadcast.
        Id3TagEditorDialog editor = Id3TagEditorDialog.newInstance(song);
        editor.show(activity.getSupportFragmentManager(), "edit_tags");
        ShadowLooper.idleMainLooper();
        ((EditText) editor.getDialog().findViewById(field)).setText(text);
        editor.getDialog().findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void editingAnAlbumRewritesItsSongFilesAndTheStore() throws Exception {
        // Only read permission is granted in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.install();
        String one = TestMediaStore.mp3(new File(Environment.getExternalStorageDirectory(), "Music/one.mp3"));
        String two = TestMediaStore.mp3(new File(Environment.getExternalStorageDirectory(), "Music/two.mp3"));
        long id = store.addSong("One", "Zed", "Alpha", 1, 2001, one);
        store.addSong("Two", "Zed", "Alpha", 2, 2001, two);
        // Other sits in the Beta album, so renaming Alpha to Beta collides with it.
        store.addSong("Other", "Amy", "Beta", 1, 1999, "/sdcard/Music/other.mp3");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(LibraryFragment.TAB_ALBUMS, false);
        ShadowLooper.idleMainLooper();
        AlbumsFragment albums = null;
        // If more than one child is an AlbumsFragment, the last one found is used.
        for (android.support.v4.app.Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            if (fragment instanceof AlbumsFragment) albums = (AlbumsFragment) fragment;
        }
        Dialog dialog = editAlbum(albums, "Alpha");
        ((EditText) dialog.findViewById(R.id.title)).setText("Beta");
        dialog.findViewById(R.id.action_ok).performClick();
        // A name another album already has must keep the dialog open.
        assertTrue("a name another album has is refused", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.title)).setText("Gamma");
        ((EditText) dialog.findViewById(R.id.year)).setText("2020");
        dialog.findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();

        // Both files of the album must carry the new album and year, and keep their artist.
        for (String path : new String[]{one, two}) {
            ID3v2 tag = new Mp3File(path).getId3v2Tag();
            assertEquals("Gamma", tag.getAlbum());
            assertEquals("Zed", tag.getArtist());
            assertEquals("2020", tag.getYear());
        }
        Song song = SongRepository.getInstance(activity).getSongById(String.valueOf(id));
        assertEquals("Gamma", song.getAlbum());
        assertEquals(activity.getString(R.string.tags_edition_success), ShadowToast.getTextOfLatestToast());

        // With two.mp3 gone, renaming the album cannot write every file, so the failure toast is
        // expected.
        assertTrue(new File(two).delete());
        dialog = editAlbum(albums, "Gamma");
        ((EditText) dialog.findViewById(R.id.title)).setText("Delta");
        dialog.findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a file that can't be written is reported", activity.getString(R.string.tags_edition_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the album editor from the menu of the album's tile. */
    private static Dialog editAlbum(AlbumsFragment albums, String name) {
        // The grid is laid out first so its tiles exist to search by album name.
        RecyclerView grid = albums.getView().findViewById(R.id.list_view);
        TestViews.layOut(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.album_name)).getText().toString().equals(name)) {
                // Every tile showing the name gets its menu tapped; the latest popup is then used.
                tile.findViewById(R.id.menu_button).performClick();
            }
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit_tags));
        ShadowLooper.idleMainLooper();
        // The edit dialog is found under the tag edit_album_tags in the albums fragment's child
        // fragment manager.
        return ((DialogFragment) albums.getChildFragmentManager().findFragmentByTag("edit_album_tags")).getDialog();
    }
}
