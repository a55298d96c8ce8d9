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
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.PlaybackService;

@RunWith(RobolectricTestRunner.class)
public class FolderJobTest {
    private RecyclerView list;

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
        TestViews.await(() -> row(name) != null);
        row(name).performClick();
    }

    @Test
    public void tappingASongInAFolderPlaysTheFolderFromIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.install();
        File folder = new File(FolderFragment.externalRootPath, "Music/Alpha");
        assertTrue(folder.mkdirs());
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
        TestViews.await(() -> service.getQueue().size() == 2);
        assertEquals("Second", service.getTitle());
        assertTrue(service.isPlaying());
    }
}
