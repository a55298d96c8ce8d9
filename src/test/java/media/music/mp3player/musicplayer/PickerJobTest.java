/*
 * Checks the song picker's result. With storage permission granted, it lists the media store's
 * songs, and choosing one and pressing done returns only that song. When the permission request
 * ends with empty arrays, no list is loaded at all.
 */
package media.music.mp3player.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import media.music.mp3player.musicplayer.activities.MusicPicker;
import media.music.mp3player.musicplayer.model.Song;
import unnamed.TestMediaStore;
import unnamed.TestViews;

@RunWith(RobolectricTestRunner.class)
public class PickerJobTest {

    @Test
    public void returnsTheChosenSongs() {
        // Granting the read permission up front lets the picker load songs at once without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.install();
        store.addSong("Banana", "Zed", "Alpha", 1, 2001, "/sdcard/Music/banana.mp3");
        store.addSong("Apple", "Amy", "Beta", 2, 1999, "/sdcard/Music/apple.mp3");
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = picker.findViewById(R.id.list_view);
        // Rows exist only after layout, and the loop below finds "Apple" by its title without
        // assuming which row it is on.
        TestViews.layOut(list);

        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title.getText().toString().equals("Apple")) list.getChildAt(i).performClick();
        }
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The result carries the chosen songs as Song parcelables under the "ids" key.
        ArrayList<Song> songs = result.getParcelableArrayListExtra("ids");
        assertEquals(1, songs.size());
        assertEquals("Apple", songs.get(0).getTitle());
    }

    @Test
    public void anInterruptedPermissionRequestLoadsNoSongs() {
        // No permission is granted in this test, so the picker has to wait for the result of its
        // request.
        TestMediaStore.install().addSong("Banana", "Zed", "Alpha", 1, 2001, "/sdcard/Music/banana.mp3");
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class, new Intent()).setup().get();
        // Empty permission and result arrays mean the request was interrupted, which is expected
        // to leave the list with no adapter.
        picker.onRequestPermissionsResult(124, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertNull(((RecyclerView) picker.findViewById(R.id.list_view)).getAdapter());
    }
}
