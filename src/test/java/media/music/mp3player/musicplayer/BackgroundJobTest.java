/*
 * Follows the background choice from the settings screen to the relaunched main screen. A click on
 * the change-background row starts the chooser, a picked tile relaunches MainActivity, and its
 * container must then show the matching drawable.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import media.music.mp3player.musicplayer.activities.ChooseBackgroundActivity;
import media.music.mp3player.musicplayer.activities.PreferencesActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    @Test
    public void theChosenBackgroundIsShownAfterTheRelaunch() {
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        preferences.findViewById(R.id.tv_change_background).performClick();
        Intent choose = shadowOf(preferences).getNextStartedActivity();
        ChooseBackgroundActivity chooser = Robolectric.buildActivity(ChooseBackgroundActivity.class, choose).setup().get();
        GridView grid = chooser.findViewById(R.id.gridview_bg_preview);
        assertEquals(6, grid.getAdapter().getCount());

        // Clicking the adapter's view at index 3 is expected to choose bg_4, the fourth of the six
        // previews.
        grid.getAdapter().getView(3, null, grid).performClick();
        // The relaunch intent must be built by the chooser itself, and it is fed straight into a
        // new MainActivity.
        Intent relaunch = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        // Robolectric records which resource a drawable came from, so the background is checked
        // without comparing pixels.
        assertEquals(R.drawable.bg_4, shadowOf(launcher.findViewById(R.id.container).getBackground()).getCreatedFromResId());
    }
}
