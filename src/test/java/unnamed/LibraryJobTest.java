/*
 * Drives MainActivity under Robolectric against a media store filled in setUp and checks the
 * library: its tabs, its album, artist, genre and playlist screens, the song row menus, playlist
 * editing and the favorites screen. setUp runs before each test and rebuilds every field, so tests
 * share only app-wide stores, such as the playlist store that named reads. The helpers tab, open,
 * songRow and songMenu switch pager pages, tap rows by their text and return the texts on screen.
 * Most of them idle the main looper after acting, so posted work has finished before a test
 * asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import media.music.mp3player.musicplayer.PlaybackService;
import media.music.mp3player.musicplayer.activities.MusicPicker;
import media.music.mp3player.musicplayer.activities.PlaybackActivity;
import media.music.mp3player.musicplayer.activities.SearchActivity;
import media.music.mp3player.musicplayer.model.Song;
import media.music.mp3player.musicplayer.model.SongFile;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobTest {
    /**
     * Kept so a test can pause, stop and destroy the activity and see what it releases.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The real service instance that binds are routed to in setUp; tests read its shuffle flag,
     * queue and current title.
     */
    private PlaybackService service;
    private ViewPager pager;
    /**
     * The only media-store song with a real file behind it, so sharing, properties, ringtone and
     * delete have something on disk to act on.
     */
    private File dates;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before any screen is built, so the app sees them as
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work runs inline on the calling thread, so loaders finish before the looper is
        // idled and no test has to wait or poll.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestMediaStore store = TestMediaStore.install();
        // Banana's id is kept to tie the Rock genre to it; Banana is the only song in Rock, which
        // the genre check relies on.
        long banana = store.addSong("Banana", "Zed", "Alpha", 3, 2001, "/sdcard/Music/banana.mp3");
        // The lower-case title is deliberate: the songs tab is expected to list apple before
        // Banana, which a plain case-sensitive compare would reverse, since 'B' is 66 and 'a' is
        // 97.
        store.addSong("apple", "Amy", "Beta", 1, 1999, "/sdcard/Music/apple.mp3");
        store.addSong("Cherry", "Amy", "Beta", 2, 1999, "/sdcard/Music/cherry.mp3");
        store.addGenre(5, "Rock", banana);
        // The Music folder is made first because File.createNewFile throws when the parent
        // directory is missing; the assert also fails setUp if the file is already there.
        dates = new File(Environment.getExternalStorageDirectory(), "Music/Dates.mp3");
        dates.getParentFile().mkdirs();
        assertTrue(dates.createNewFile());
        store.addSong("Dates", "Zed", "Alpha", 4, 2001, dates.getAbsolutePath());
        File fig = new File(dates.getParentFile(), "fig.mp3");
        assertTrue(fig.createNewFile());
        // Fig goes only into SongDatabase, not into the media store; the tests still expect it in
        // the songs tab and under a Scanned album, so the library must combine both sources.
        SongDatabase.getInstance(app).insertSongFiles(List.of(new SongFile(-1, "Fig", "Yan", "Scanned", -1, 1, 1000,
                fig.getAbsolutePath(), true, fig.getParent(), 0, false)));
        // The service is registered before the activity is built, so any bind the activity makes
        // to PlaybackService during setup gets this instance's binder.
        service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        // setup() takes the activity through create, start and resume, so its views exist once
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        pager = activity.findViewById(R.id.pager);
    }

    /**
     * Returns the texts of the pager page at the index; it throws rather than returning an empty
     * list when no visible page is found.
     */
    private List<String> tab(int index) {
        // Passing false skips smooth scrolling, so the page switch is immediate and needs no
        // animation time.
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            // The page must sit directly in the pager and carry the user-visible hint, which the
            // pager adapter sets only on its current page; this skips off-screen pages that still
            // have views.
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
        // Switching the tab also lays out its page, so the RecyclerView has child rows to search.
        tab(index);
        for (Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list_view);
            // Every row whose texts contain the text is clicked, so a text shown on two rows taps
            // both; hidden pages and pages without a list are passed over.
            for (int i = 0; list != null && fragment.getUserVisibleHint() && i < list.getChildCount(); i++) {
                if (TestViews.texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
            }
        }
        // Idling lets the fragment transaction started by the tap commit before the container is
        // read.
        ShadowLooper.idleMainLooper();
        // Detail screens are expected in R.id.container, so the result is whatever fragment the
        // tap put there.
        return shown(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView());
    }


    @Test
    public void eachTabListsTheMediaStore() {
        List<String> songs = tab(LibraryFragment.TAB_SONGS);
        // apple must be present and come before Banana; an index of -1 for Banana would fail the
        // first compare.
        assertTrue(songs.toString(), songs.indexOf("apple") < songs.indexOf("Banana") && songs.indexOf("apple") >= 0);
        // This also needs Cherry present, since a missing Cherry gives -1 and no index is below
        // that.
        assertTrue(songs.indexOf("Banana") < songs.indexOf("Cherry"));
        assertTrue(tab(LibraryFragment.TAB_ALBUMS).containsAll(List.of("Alpha", "Beta")));
        assertTrue(tab(LibraryFragment.TAB_ARTISTS).containsAll(List.of("Zed", "Amy")));
        assertTrue(tab(LibraryFragment.TAB_GENRES).contains("Rock"));
    }

    @Test
    public void sortingSongsByTrackChangesTheOrder() {
        tab(LibraryFragment.TAB_SONGS);
        // The sort handler is called directly with a RoboMenuItem, without opening the options
        // menu.
        activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_sort_by_track));
        List<String> songs = tab(LibraryFragment.TAB_SONGS);
        // retainAll drops the header, Dates and any artist or album texts, leaving only the four
        // titles being ordered.
        songs.retainAll(List.of("apple", "Banana", "Cherry", "Fig"));
        // With apple at track 1, Cherry at 2 and Banana at 3, the expectation places the scanned
        // Fig directly after apple.
        assertEquals("the scanned song sorts in too", List.of("apple", "Fig", "Cherry", "Banana"), songs);
    }

    @Test
    public void closedScreensStopListeningForFileChanges() {
        open(LibraryFragment.TAB_ARTISTS, "Zed");
        // TestViews.receivers is read per fragment class; after the artist screen opens, its count
        // must be above zero.
        assertTrue(0 < TestViews.receivers(ArtistDetailFragment.class));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Going back from the artist screen must leave that class's count at zero.
        assertEquals(0, TestViews.receivers(ArtistDetailFragment.class));
        assertTrue(0 < TestViews.receivers(SongListFragment.class));
        // The songs list keeps its count until the whole activity is paused, stopped and
        // destroyed.
        controller.pause().stop().destroy();
        assertEquals(0, TestViews.receivers(SongListFragment.class));
    }

    @Test
    public void anAlbumAnArtistAndAGenreOpenWithTheirSongs() {
        List<String> album = open(LibraryFragment.TAB_ALBUMS, "Beta");
        assertTrue(album.toString(), album.containsAll(List.of("Beta", "apple", "Cherry")) && !album.contains("Banana"));
        activity.onBackPressed();
        // Scanned is the album of the Fig song that setUp put only into SongDatabase.
        List<String> scanned = open(LibraryFragment.TAB_ALBUMS, "Scanned");
        assertTrue(scanned.toString(), scanned.containsAll(List.of("Scanned", "Fig")));
        activity.onBackPressed();
        // This moves the main looper's clock forward one second, so tasks posted with a delay of
        // up to that long also run, not only those already due.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        tab(LibraryFragment.TAB_ARTISTS);
        Menu menu = ((Toolbar) LibraryFragment.getInstance().getView().findViewById(R.id.toolbar)).getMenu();
        // The sort is chosen through the toolbar menu; the test then expects the matching _select
        // item to turn visible.
        menu.performIdentifierAction(R.id.action_sort_by_number_of_songs, 0);
        assertTrue(menu.findItem(R.id.action_sort_by_number_of_songs_select).isVisible());
        // The artist row is found by its text, so it still opens after the sort has reordered the
        // list.
        List<String> artist = open(LibraryFragment.TAB_ARTISTS, "Zed");
        assertTrue(artist.toString(), artist.contains("Banana") && !artist.contains("apple"));
        activity.onBackPressed();
        List<String> genre = open(LibraryFragment.TAB_GENRES, "Rock");
        assertTrue(genre.toString(), genre.contains("Banana") && !genre.contains("Cherry"));
    }

    @Test
    public void theSongsTabShufflesFromItsHeaderAndOpensSearch() {
        List<String> songs = tab(LibraryFragment.TAB_SONGS);
        RecyclerView list = LibraryFragment.getInstance().getView().findViewById(R.id.list_view);
        // The shuffle header takes one adapter position, so the song count is the item count minus
        // one; with setUp's five songs there are six items and the header reads "Shuffle - 5
        // songs".
        int count = list.getAdapter().getItemCount() - 1;
        // The header is the text just before apple, which is the first song in title order.
        assertEquals("Shuffle - " + count + " songs", songs.get(songs.indexOf("apple") - 1));
        // Child 0 is the header row, so this click starts the shuffle.
        list.getChildAt(0).performClick();
        assertTrue(service.isShuffling());
        assertEquals(count, service.getQueue().size());

        ((Toolbar) LibraryFragment.getInstance().getView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_search, 0);
        Intent search;
        // Other activities may have been started first, so started intents are drained until
        // SearchActivity turns up; if none does, the queue runs dry and a null intent makes the
        // test fail.
        do {
            search = shadowOf(activity).getNextStartedActivity();
        } while (!SearchActivity.class.getName().equals(search.getComponent().getClassName()));
    }

    /** Taps the view with the given id in the songs tab's row showing the title. */
    private void songRow(String title, int id) {
        // If more than one child fragment is a SongListFragment, the last one found is used.
        RecyclerView list = null;
        for (Fragment fragment : LibraryFragment.getInstance().getChildFragmentManager().getFragments()) {
            if (fragment instanceof SongListFragment) list = fragment.getView().findViewById(R.id.list_view);
        }
        // Called only to lay out the list, so its rows exist before they are searched.
        shown(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.title);
            // Rows are matched on the exact title text, and every matching row gets the click on
            // the view with the id.
            if (row != null && row.getText().toString().equals(title)) list.getChildAt(i).findViewById(id).performClick();
        }
    }

    @Test
    public void aSongTappedAfterTheNowPlayingScreenClosedPlays() {
        tab(LibraryFragment.TAB_SONGS);
        // Tapping a row is expected to start PlaybackActivity; that intent is read next.
        songRow("Banana", R.id.item_view);
        Intent nowPlaying = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), nowPlaying.getComponent().getClassName());
        // The now playing screen is built from that intent and then destroyed, which closes it
        // before the second tap.
        Robolectric.buildActivity(PlaybackActivity.class, nowPlaying).setup().destroy();
        ShadowLooper.idleMainLooper();
        songRow("Cherry", R.id.item_view);
        assertEquals("Cherry", service.getTitle());
    }

    private void songMenu(String title, int item) {
        // The row's more button opens a popup, which Robolectric records as the latest one.
        songRow(title, R.id.action_more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item listener is called directly with the chosen item, as a tap on that popup entry
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss();
        // Idling lets whatever the menu action posted (dialogs, deletes, list reloads) run before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSongIsSharedShownMadeTheRingtoneAndDeletedFromItsMenu() {
        tab(LibraryFragment.TAB_SONGS);
        songMenu("Dates", R.id.action_navigation_item_share);
        // The started activity is a chooser, and Intent.createChooser keeps the real send intent
        // under EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file is shared as a content URI rather than as a plain file path.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        songMenu("Dates", R.id.action_navigation_item_properties);
        // The properties dialog is expected to show the song's full file path.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(dates.getAbsolutePath()));

        songMenu("Dates", R.id.action_set_as_default_ringtone);
        // The ringtone URI's last segment is used as the media id, and that id must lead back to
        // Dates.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Dates", SongRepository.getInstance(activity).getSongById(ringtone.getLastPathSegment()).getTitle());

        songMenu("Dates", R.id.action_delete);
        // The delete needs the dialog's positive button to be confirmed; after that both the file
        // and the list entry must be gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dates.exists());
        assertFalse(tab(LibraryFragment.TAB_SONGS).contains("Dates"));
    }

    @Test
    public void aSongGoesIntoANewPlaylistThatThePlaylistTabOpens() {
        // This picker is shown with no listener set, so its new-playlist button can only close it.
        PlaylistPickerDialog.newInstance().show(activity.getSupportFragmentManager(), "pick_playlist");
        ShadowLooper.idleMainLooper();
        Dialog recreated = ShadowDialog.getLatestDialog();
        recreated.findViewById(R.id.new_playlist).performClick();
        assertFalse("a picker without a listener just closes", recreated.isShowing());
        tab(LibraryFragment.TAB_SONGS);
        songMenu("Banana", R.id.action_add_to_playlist);
        // From the song menu, the picker's new-playlist button opens the create dialog, which
        // becomes the latest dialog once the looper is idled.
        ShadowDialog.getLatestDialog().findViewById(R.id.new_playlist).performClick();
        ShadowLooper.idleMainLooper();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.playlist_name)).setText(" ");
        create.findViewById(R.id.action_ok).performClick();
        assertTrue("a blank name is refused", create.isShowing());
        ((EditText) create.findViewById(R.id.playlist_name)).setText("Road");
        create.findViewById(R.id.action_ok).performClick();
        ShadowLooper.idleMainLooper();
        // After Road is created, the latest dialog is the picker again, listing playlists that
        // include Road.
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        shown(picker);
        for (int i = 0; i < picker.getChildCount(); i++) {
            assertFalse("the picker's rows have no menu", picker.getChildAt(i).findViewById(R.id.action_more).isShown());
        }
        for (int i = 0; i < picker.getChildCount(); i++) {
            // Tapping the Road row adds Banana, the song whose menu opened the picker.
            if (TestViews.texts(picker.getChildAt(i)).contains("Road")) picker.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper();

        List<String> playlist = open(LibraryFragment.TAB_PLAYLISTS, "Road");
        assertTrue(playlist.toString(), playlist.contains("Banana") && !playlist.contains("apple"));

        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The detail screen's add-song action is expected to start MusicPicker; its result is then
        // fed back by hand.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_song));
        assertEquals(MusicPicker.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ArrayList<Parcelable> picked = new ArrayList<>();
        picked.add(SongRepository.getInstance(activity).getSongByPathLike("apple.mp3"));
        picked.add(SongRepository.getInstance(activity).getSongByPathLike("cherry.mp3"));
        // The picker's result is delivered straight to the fragment with request code 22 and the
        // songs under the "ids" key.
        detail.onActivityResult(22, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ids", picked));
        ShadowLooper.idleMainLooper();
        RecyclerView songs = detail.getView().findViewById(R.id.list_view);
        assertTrue(shown(songs).containsAll(List.of("Banana", "apple", "Cherry")));
        // Row 0 is Banana, added first; removing it leaves apple then Cherry.
        songs.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ShadowLooper.idleMainLooper();
        TestViews.layOut(songs);
        // The drag handle gets a press first, as a real drag would, before the move is applied
        // through the adapter.
        songs.getChildAt(0).findViewById(R.id.img_drag).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((SongListAdapter) songs.getAdapter()).moveItem(0, 1);
        shown(songs);
        // Position 0 now holds Cherry, so tapping it must play Cherry.
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.song_info).performClick();
        assertEquals("the moved song plays", "Cherry", service.getTitle());
        // Leaving the screen is when the order is expected to reach the store, which the next
        // lines read back.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        List<Song> saved = PlaylistSongStore.create(activity).getSongsInPlaylist(named("Road"));
        assertEquals("the order is saved, without the removed song", 2, saved.size());
        assertEquals("Cherry", saved.get(0).getTitle());
        assertEquals("apple", saved.get(1).getTitle());
    }

    @Test
    public void aRenameDialogRecreatedByTheSystemStillRenames() {
        AppConstants.createPlaylist(activity, "Night");
        CreatePlaylistDialog rename = CreatePlaylistDialog.newInstance(activity);
        // The rename target is given only to this first dialog; the recreated one gets nothing but
        // its saved state.
        rename.setRenameTarget(true, new Playlist(named("Night"), "Night"));
        rename.show(activity.getSupportFragmentManager(), "rename_playlist");
        ShadowLooper.idleMainLooper();
        // Saving the dialog's state, dismissing it and showing a new one with that state mimics
        // the system recreating it.
        Fragment.SavedState state = activity.getSupportFragmentManager().saveFragmentInstanceState(rename);
        rename.dismiss();
        CreatePlaylistDialog recreated = CreatePlaylistDialog.newInstance(activity);
        recreated.setInitialSavedState(state);
        recreated.show(activity.getSupportFragmentManager(), "rename_playlist");
        ShadowLooper.idleMainLooper();
        ((EditText) recreated.getDialog().findViewById(R.id.playlist_name)).setText("Late night");
        recreated.getDialog().findViewById(R.id.action_ok).performClick();
        // After the rename, the old name must no longer match any playlist.
        assertEquals(-1, named("Night"));
        assertTrue(named("Late night") != -1);
    }

    @Test
    public void theDrawerOpensTheFavorites() {
        FavoritesFacade.addFavorite(activity, SongRepository.getInstance(activity).getSongByPathLike("apple.mp3"));
        // The favorites entry in the drawer must open a screen showing only favorited songs.
        activity.findViewById(R.id.nav_favorites).performClick();
        ShadowLooper.idleMainLooper();
        List<String> favorites = shown(activity.getSupportFragmentManager().findFragmentById(R.id.container).getView());
        assertTrue(favorites.toString(), favorites.containsAll(List.of("Favorites", "apple")) && !favorites.contains("Banana"));
    }

    /**
     * Returns the id of the first playlist with exactly this title, or -1 when none matches; it
     * reads the app-wide store, so playlists made earlier in the same run can match.
     */
    private static long named(String name) {
        for (Playlist playlist : PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).getPlaylists(-1)) {
            if (playlist.getTitle().equals(name)) return playlist.getId();
        }
        return -1;
    }

}
