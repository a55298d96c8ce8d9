/*
 * Searches a two-song fake media store through SearchActivity's toolbar SearchView, with a real
 * PlaybackService bound so that taps and menu picks can be checked on the service's queue. setUp
 * runs AsyncTasks inline, so each typed query is filtered, shown and laid out before a test reads
 * the list.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import media.music.mp3player.musicplayer.activities.PlaybackActivity;
import media.music.mp3player.musicplayer.activities.SearchActivity;
import unnamed.TestMediaStore;
import unnamed.TestViews;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    private PlaybackService service;
    private SearchActivity activity;
    private RecyclerView list;
    private SearchView searchView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaStore store = TestMediaStore.install();
        // Only "Banana Boat" contains "nan"; "Banner" has "an" but not "nan", which the mixed-case
        // query "nAn" below relies on.
        store.addSong("Banana Boat", "Zed", "Alpha", 1, 2001, "/sdcard/Music/banana.mp3");
        store.addSong("Apple", "Banner", "Beta", 2, 1999, "/sdcard/Music/apple.mp3");
        // AsyncTasks run on the calling thread, so search results are ready as soon as the looper
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(PlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(R.id.list_view);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * Passing false changes the text without submitting it; idling lets the change be processed
     * and layOut binds rows so getChildAt finds them.
     */
    private void type(String text) {
        searchView.setQuery(text, false);
        ShadowLooper.idleMainLooper();
        TestViews.layOut(list);
    }

    @Test
    public void findsASongByPartOfItsTitleAndPlaysIt() {
        type("nAn");
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.item_view).performClick();
        assertEquals("Banana Boat", service.getTitle());
        assertEquals(PlaybackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addToQueueAddsTheFoundSongAfterThePlayingOne() {
        type("Apple");
        // Plays Apple first, so the queue holds one song before Banana Boat is added after it.
        list.getChildAt(0).findViewById(R.id.item_view).performClick();
        type("nAn");
        list.getChildAt(0).findViewById(R.id.action_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_add_to_queue));
        assertEquals(2, service.getQueue().size());
        assertEquals("Banana Boat", service.getQueue().get(1).getTitle());
        assertEquals("Apple", service.getTitle());
    }

    @Test
    public void aPausedSearchStopsListeningForNewFiles() {
        // Counts receivers registered for SearchActivity; a second instance taken through pause
        // and stop must leave the count where it was.
        int before = TestViews.receivers(SearchActivity.class);
        Robolectric.buildActivity(SearchActivity.class).setup().pause().stop();
        assertEquals(before, TestViews.receivers(SearchActivity.class));
    }

    @Test
    public void anEmptySearchShowsNothing() {
        // "an" matches both songs, so the empty query that follows has to clear a filled list
        // rather than start from nothing.
        type("an");
        type("");
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.empty_view).isShown());
    }
}
