/*
 * Checks the app's start: the launcher activity shows the library fragment with its six tabs and
 * the songs list current, and NavigationDrawerToggle opens the drawer on the side where a drawer
 * view was placed.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.LibraryFragment;
import unnamed.NavigationDrawerToggle;
import unnamed.SongListFragment;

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
        assertTrue("the songs tab is the current fragment", activity.getCurrentFragment() instanceof SongListFragment);
    }

    @Test
    public void aToggleForEverySideOpensTheDrawerThereIs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Integer> opened = new ArrayList<>();
        // Records each gravity the toggle asks to open, after the real open has run.
        DrawerLayout drawer = new DrawerLayout(activity) {
            @Override
            public void openDrawer(int gravity) {
                super.openDrawer(gravity);
                opened.add(gravity);
            }
        };
        // A single START drawer child, 240 wide and MATCH_PARENT (-1) tall.
        drawer.addView(new View(activity), new DrawerLayout.LayoutParams(240, -1, Gravity.START));
        Toolbar toolbar = new Toolbar(activity);
        new NavigationDrawerToggle(activity, drawer, toolbar, null);
        // The toolbar's first child is taken to be the navigation button the toggle installs.
        toolbar.getChildAt(0).performClick();
        // START is expected to come through resolved to the absolute LEFT, as in a left-to-right
        // layout, and exactly once.
        assertEquals(List.of(Gravity.LEFT), opened);
    }


}
