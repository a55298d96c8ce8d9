/*
 * Starts MainActivity, opens the scan screen from the drawer and checks that the scan finds only
 * the audio file the media store lacks. The folder under ScanScanFragment.storageRoot holds an mp3
 * the store already knows, an unknown mp3 and a text file. The Robolectric metadata retriever is
 * given a title and duration for the unknown file's path, and AsyncTasks run inline, so the scan
 * is finished once the main looper has idled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    @Test
    public void scanFindsAudioFilesTheMediaStoreMissesAndTheSongListShowsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaStore store = TestMediaStore.install();
        File folder = new File(ScanScanFragment.storageRoot, "Hidden");
        // The assert fails if the folder already exists, which keeps files from an earlier run out
        // of the count.
        assertTrue(folder.mkdirs());
        File known = new File(folder, "known.mp3");
        File hidden = new File(folder, "hidden.mp3");
        // notes.txt is not audio and must be skipped, so it adds nothing to the result.
        assertTrue(known.createNewFile() && hidden.createNewFile() && new File(folder, "notes.txt").createNewFile());
        store.addSong("Known", "Zed", "Alpha", 1, 2001, known.getAbsolutePath());
        // Metadata is keyed by the file's path, so the retriever returns this title and duration
        // only when opened on hidden.mp3.
        DataSource source = DataSource.toDataSource(hidden.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hidden song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_scan).performClick();
        ShadowLooper.idleMainLooper();

        String results = ((TextView) activity.findViewById(R.id.tv_results)).getText().toString();
        // Exactly one file counts as found: known.mp3 is already in the store and notes.txt is not
        // audio.
        assertTrue(results, results.startsWith(app.getString(R.string.found) + " 1 "));
        List<Song> songs = MediaUtils.getAllSongs();
        // Two songs in all: Known from the store and Hidden song from the scan.
        assertEquals(2, songs.size());
        assertTrue(songs.stream().anyMatch(song -> song.getTitle().equals("Hidden song") && song.getPath().equals(hidden.getAbsolutePath())));
    }
}
