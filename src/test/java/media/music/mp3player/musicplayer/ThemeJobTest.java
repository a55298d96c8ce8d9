/*
 * Picks a theme in PreferencesActivity's theme dialog and checks that the choice is saved and that
 * an activity created afterwards resolves the new theme's attributes.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import media.music.mp3player.musicplayer.activities.PreferencesActivity;
import unnamed.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class ThemeJobTest {

    /**
     * Resolves the attribute through the activity's theme, following references, and returns its
     * raw data, such as a colour, or 0 for false.
     */
    private static int attr(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void theChosenThemeIsSavedAndApplied() {
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertTrue(attr(preferences, R.attr.isLightTheme) != 0);
        preferences.findViewById(R.id.tv_theme).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is expected to be a dark theme; idling lets the click's saving and dialog
        // handling finish.
        dialog.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();

        assertTrue(ThemeUtils.isDarkTheme(preferences));
        // A fresh activity shows whether the saved choice is applied when a theme is set up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFF607D8B, attr(main, R.attr.colorPrimary));
        assertEquals(0, attr(main, R.attr.isLightTheme));
    }
}
