package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.LibraryFragment;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void launcherShowsLibraryWithItsTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PlayerApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("library") instanceof LibraryFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(6, tabs.getTabCount());
    }
}
