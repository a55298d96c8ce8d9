/*
 * Exercises the playlist helpers in AppConstants against the app-wide stores, with no screen
 * involved: creating, renaming, adding, removing and deleting a playlist, and keeping the recently
 * played list. song builds Song objects with a fixed album id of 7 and a duration of 180000, which
 * the first test checks after reading them back from the store. named looks playlists up by title
 * and returns null when no title matches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Song song(long id, String title) {
        // Album id 7 and duration 180000 are set here so the round trip through the store can be
        // checked on those fields.
        return new Song(id, title, "Artist", "Album", 7, 1, 180000, "/music/" + title + ".mp3", true, 1);
    }

    /** The playlist with the name, or null; stores are app-wide, so other tests' lists may show. */
    private Playlist named(String name) {
        for (Playlist playlist : PlaylistStore.getInstance(context).getPlaylists(-1)) {
            if (playlist.getTitle().equals(name)) return playlist;
        }
        return null;
    }

    @Test
    public void createRenameAddRemoveAndDeletePlaylist() {
        AppConstants.createPlaylist(context, "Morning");
        // The rename takes the Playlist object found by its old name, so Morning must exist at
        // this point.
        AppConstants.renamePlaylist(context, "Evening", named("Morning"));
        Playlist playlist = named("Evening");
        assertNull(named("Morning"));

        AppConstants.addSongsToPlaylist(context, playlist.getId(), Arrays.asList(song(1, "One"), song(2, "Two")));
        // Adding One a second time must not add a duplicate row; the count stays at two.
        AppConstants.addSongToPlaylist(context, playlist.getId(), song(1, "One"));
        List<Song> songs = PlaylistSongStore.create(context).getSongsInPlaylist(playlist.getId());
        assertEquals(2, songs.size());
        assertEquals(7, songs.get(0).getAlbumId());
        assertEquals(180000, songs.get(0).getDuration());

        AppConstants.removeSongFromPlaylist(context, playlist.getId(), 1);
        // After the removal Two comes first, so the entry removed was One's.
        assertEquals("Two", PlaylistSongStore.create(context).getSongsInPlaylist(playlist.getId()).get(0).getTitle());

        AppConstants.deletePlaylist(context, playlist.getId());
        assertNull(named("Evening"));
        // Deleting the playlist also empties its song list, not just its name.
        assertTrue(PlaylistSongStore.create(context).getSongsInPlaylist(playlist.getId()).isEmpty());
    }

    @Test
    public void recentlyPlayedKeepsOneEntryPerSongNewestFirst() {
        AppConstants.addRecentlyPlayed(context, song(1, "One"));
        AppConstants.addRecentlyPlayed(context, song(2, "Two"));
        // Playing One again moves it to the front rather than adding a second entry: two entries,
        // with One first.
        AppConstants.addRecentlyPlayed(context, song(1, "One"));
        List<Song> recent = PlaylistSongStore.create(context).getSongs(15, AppConstants.RECENT_PLAYED_ID);
        assertEquals(2, recent.size());
        assertEquals("One", recent.get(0).getTitle());
    }
}
