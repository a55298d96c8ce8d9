/*
 * Starts the search, equalizer and preferences screens with explicit intents and swaps fragments
 * in R.id.container. Both fragment methods hide the current fragment rather than remove it, then
 * add the next one under the tag and put it on the back stack. Pressing back therefore pops the
 * new fragment and shows the hidden one again with its state kept.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.View;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.activities.EqualizerActivity;
import media.music.mp3player.musicplayer.activities.PreferencesActivity;
import media.music.mp3player.musicplayer.activities.SearchActivity;

/**
 * Opens the app's other screens, and swaps fragments in the main container.
 */
public class ActivityNavigator {
    public static void openSearchForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SearchActivity.class), requestCode);
    }

    public static void openEqualizer(Activity activity) {
        activity.startActivity(new Intent(activity, EqualizerActivity.class));
    }

    public static void openPreferences(Activity activity) {
        activity.startActivity(new Intent(activity, PreferencesActivity.class));
    }

    /**
     * Shows the new fragment in place of the current one; back returns to it.
     */
    public static void replaceFragment(FragmentActivity activity, Fragment current, Fragment next, String tag) {
        // When current sits inside a parent fragment, the parent is hidden, since hiding only the
        // child would leave the parent on screen.
        activity.getSupportFragmentManager().beginTransaction()
                .hide(current.getParentFragment() != null ? current.getParentFragment() : current)
                .add(R.id.container, next, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void replaceFragmentWithTransition(FragmentActivity activity, Fragment current, Fragment next,
                                                     String tag, Pair<View, String> sharedElement) {
        // Unlike replaceFragment, this always hides current itself, even when it is a child. The
        // shared element pairs a view with its transition name for the animation.
        activity.getSupportFragmentManager().beginTransaction()
                .addSharedElement(sharedElement.first, sharedElement.second)
                .hide(current)
                .add(R.id.container, next, tag)
                .addToBackStack(tag)
                .commit();
    }
}
