/*
 * Browses a folder on a fake external root through the library's folders tab and checks what
 * tapping and row menus do: tapping a song queues its whole folder from that song, adding a song
 * to a playlist stores that song, and playing a folder starts at its first song. Rows are found by
 * their file-name text after a forced layout, and AsyncTasks run inline. The test ends by checking
 * that a restarted SongLoader delivers its kept result at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.PlaybackService;
import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class FolderJobTest {
    /**
     * The folder browser list, set once the internal-storage entry is opened; row, open and menu
     * all read it.
     */
    private RecyclerView list;

    /**
     * Lays the list out so children exist, then returns the first row whose file name equals name,
     * or null if no laid-out row shows it.
     */
    private View row(String name) {
        TestViews.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void open(String name) throws InterruptedException {
        // Waits for the row, since a folder's contents may appear only after the click that opened
        // it.
        TestViews.await(() -> row(name) != null);
        row(name).performClick();
    }

    /** Picks the caption from the menu of the row showing the name. */
    private void menu(String name, int caption) {
        TestViews.layOut(list);
        row(name).findViewById(R.id.action_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        String title = list.getContext().getString(caption);
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // Every item whose title equals the caption is clicked; the menu is then dismissed and
            // the looper idled so the click's work completes.
            if (menu.getMenu().getItem(i).getTitle().toString().equals(title)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
        menu.dismiss();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappingASongInAFolderPlaysTheFolderFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.install();
        File folder = new File(FolderFragment.externalRootPath, "Music/Alpha");
        // mkdirs returns false when the folder already exists, so this also checks the fake root
        // starts without it; the subfolder Live sits beside the two songs.
        assertTrue(new File(folder, "Live").mkdirs());
        for (String title : new String[]{"First", "Second"}) {
            File file = new File(folder, title + ".mp3");
            assertTrue(file.createNewFile());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            store.addSong(title, "Zed", "Alpha", 1, 2001, file.getAbsolutePath());
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(LibraryFragment.TAB_FOLDERS, false);
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.ll_internal).performClick();
        list = activity.findViewById(R.id.browser_list);
        open("Music");
        open("Alpha");
        open("Second");
        // Both songs of Alpha end up queued, with playback starting at the tapped one.
        TestViews.await(() -> service.getQueue().size() == 2);
        assertEquals("Second", service.getTitle());
        assertTrue(service.isPlaying());

        AppConstants.createPlaylist(activity, "Folder picks");
        menu("Second", R.string.add_to_playlist);
        TestViews.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView picker = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        TestViews.layOut(picker);
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (TestViews.texts(picker.getChildAt(i)).contains("Folder picks")) picker.getChildAt(i).performClick();
        }
        long picks = -1;
        // Looks up the new playlist's id by title; picks stays -1 if none matches.
        for (Playlist playlist : PlaylistStore.getInstance(activity).getPlaylists(-1)) {
            if (playlist.getTitle().equals("Folder picks")) picks = playlist.getId();
        }
        assertEquals("the row's own song, beside a subfolder", "Second",
                PlaylistSongStore.create(activity).getSongsInPlaylist(picks).get(0).getTitle());

        activity.onBackPressed();
        TestViews.await(() -> row("Alpha") != null);
        // Play on a folder's row starts its songs from First.
        menu("Alpha", R.string.play);
        TestViews.await(() -> "First".equals(service.getTitle()));

        List<List<Song>> delivered = new ArrayList<>();
        SongLoader loader = new SongLoader(activity, folder.getAbsolutePath());
        loader.registerListener(0, (done, songs) -> delivered.add(songs));
        loader.startLoading();
        TestViews.await(() -> delivered.size() == 1);
        loader.stopLoading();
        loader.startLoading();
        // No wait here: after stop and start, the listener must already hold its second delivery,
        // carrying both songs.
        assertEquals("a restarted loader hands back its result at once", 2, delivered.size());
        assertEquals(2, delivered.get(1).size());
    }
}
