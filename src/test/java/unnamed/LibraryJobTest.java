package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.activities.MusicPicker;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobTest {
    private MainActivity activity;
    private ViewPager pager;
    private File dates;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestMediaStore store = TestMediaStore.install();
        long banana = store.addSong("Banana", "Zed", "Alpha", 3, 2001, "/sdcard/Music/banana.mp3");
        store.addSong("apple", "Amy", "Beta", 1, 1999, "/sdcard/Music/apple.mp3");
        store.addSong("Cherry", "Amy", "Beta", 2, 1999, "/sdcard/Music/cherry.mp3");
        store.addGenre(5, "Rock", banana);
        dates = new File(Environment.getExternalStorageDirectory(), "Music/Dates.mp3");
        dates.getParentFile().mkdirs();
        assertTrue(dates.createNewFile());
        store.addSong("Dates", "Zed", "Alpha", 4, 2001, dates.getAbsolutePath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        pager = activity.findViewById(R.id.pager);
    }

    private List<String> tab(int index) {
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            if (fragment.getView() != null && fragment.getView().getParent() == pager.getChildAt(0).getParent()
                    && fragment.getUserVisibleHint()) {
                return shown(fragment.getView());
            }
        }
        throw new AssertionError("no fragment shown for tab " + index);
    }

    private static List<String> shown(View view) {
        return TestViews.texts(TestViews.layOut(view));
    }

    /** Taps the list row showing the text in the given tab, and returns what the opened screen lists. */
    private List<String> open(int index, String text) {
        tab(index);
        for (Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list_view);
            for (int i = 0; list != null && fragment.getUserVisibleHint() && i < list.getChildCount(); i++) {
                if (TestViews.texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        return shown(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView());
    }


    @Test
    public void eachTabListsTheMediaStore() {
        List<String> songs = tab(LibraryFragment.TAB_SONGS);
        assertTrue(songs.toString(), songs.indexOf("apple") < songs.indexOf("Banana") && songs.indexOf("apple") >= 0);
        assertTrue(songs.indexOf("Banana") < songs.indexOf("Cherry"));
        assertTrue(tab(LibraryFragment.TAB_ALBUMS).containsAll(List.of("Alpha", "Beta")));
        assertTrue(tab(LibraryFragment.TAB_ARTISTS).containsAll(List.of("Zed", "Amy")));
        assertTrue(tab(LibraryFragment.TAB_GENRES).contains("Rock"));
    }

    @Test
    public void sortingSongsByTrackChangesTheOrder() {
        tab(LibraryFragment.TAB_SONGS);
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_sort_by_track));
        List<String> songs = tab(LibraryFragment.TAB_SONGS);
        songs.retainAll(List.of("apple", "Banana", "Cherry"));
        assertEquals(List.of("apple", "Cherry", "Banana"), songs);
    }

    @Test
    public void anAlbumAnArtistAndAGenreOpenWithTheirSongs() {
        List<String> album = open(LibraryFragment.TAB_ALBUMS, "Beta");
        assertTrue(album.toString(), album.containsAll(List.of("apple", "Cherry")) && !album.contains("Banana"));
        activity.onBackPressed();
        List<String> artist = open(LibraryFragment.TAB_ARTISTS, "Zed");
        assertTrue(artist.toString(), artist.contains("Banana") && !artist.contains("apple"));
        activity.onBackPressed();
        List<String> genre = open(LibraryFragment.TAB_GENRES, "Rock");
        assertTrue(genre.toString(), genre.contains("Banana") && !genre.contains("Cherry"));
    }

    private void songMenu(String title, int item) {
        RecyclerView list = null;
        for (Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            if (fragment instanceof SongListFragment) list = fragment.getView().findViewById(R.id.list_view);
        }
        shown(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.title);
            if (row != null && row.getText().toString().equals(title)) list.getChildAt(i).findViewById(R.id.action_more).performClick();
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSongIsSharedShownMadeTheRingtoneAndDeletedFromItsMenu() {
        tab(LibraryFragment.TAB_SONGS);
        songMenu("Dates", R.id.action_navigation_item_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        songMenu("Dates", R.id.action_navigation_item_properties);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(dates.getAbsolutePath()));

        songMenu("Dates", R.id.action_set_as_default_ringtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Dates", SongRepository.getInstance(activity).getSongById(ringtone.getLastPathSegment()).getTitle());

        songMenu("Dates", R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dates.exists());
        assertFalse(tab(LibraryFragment.TAB_SONGS).contains("Dates"));
    }

    @Test
    public void aSongGoesIntoANewPlaylistThatThePlaylistTabOpens() {
        tab(LibraryFragment.TAB_SONGS);
        songMenu("Banana", R.id.action_add_to_playlist);
        ShadowDialog.getLatestDialog().findViewById(R.id.new_playlist).performClick();
        ShadowLooper.idleMainLooper();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.playlist_name)).setText(" ");
        create.findViewById(R.id.action_ok).performClick();
        assertTrue("a blank name is refused", create.isShowing());
        ((EditText) create.findViewById(R.id.playlist_name)).setText("Road");
        create.findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        shown(picker);
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (TestViews.texts(picker.getChildAt(i)).contains("Road")) picker.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();

        List<String> playlist = open(LibraryFragment.TAB_PLAYLISTS, "Road");
        assertTrue(playlist.toString(), playlist.contains("Banana") && !playlist.contains("apple"));

        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_song));
        assertEquals(MusicPicker.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ArrayList<Parcelable> picked = new ArrayList<>();
        picked.add(SongRepository.getInstance(activity).getSongByPathLike("apple.mp3"));
        detail.onActivityResult(22, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ids", picked));
        ShadowLooper.idleMainLooper();
        RecyclerView songs = detail.getView().findViewById(R.id.list_view);
        assertTrue(shown(songs).containsAll(List.of("Banana", "apple")));
        songs.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        List<media.music.mp3player.musicplayer.model.Song> left = PlaylistSongStore.create(activity).getSongsInPlaylist(named("Road"));
        assertEquals(1, left.size());
        assertEquals("apple", left.get(0).getTitle());
    }

    private static long named(String name) {
        for (Playlist playlist : PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).getPlaylists(-1)) {
            if (playlist.getTitle().equals(name)) return playlist.getId();
        }
        return -1;
    }

}
