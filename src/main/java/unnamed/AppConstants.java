package unnamed;

import android.content.Context;

import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

/**
 * Playlist operations shared by the screens, and the id of the recently played list.
 */
public class AppConstants {
    /**
     * The recently played list lives in playlist_info under this id, below every stored id.
     */
    public static final long RECENT_PLAYED_ID = -2;
    public static void createPlaylist(Context context, String name) {
        PlaylistStore.getInstance(context).createPlaylist(name);
    }

    public static void renamePlaylist(Context context, String name, Playlist playlist) {
        PlaylistStore.getInstance(context).renamePlaylist(playlist, name);
    }

    /**
     * Removes the playlist and its song rows.
     */
    public static void deletePlaylist(Context context, long playlistId) {
        PlaylistStore.getInstance(context).deletePlaylist(playlistId);
        PlaylistSongStore.create(context).clearPlaylist(playlistId);
    }

    public static void addSongToPlaylist(Context context, long playlistId, Song song) {
        PlaylistSongStore store = PlaylistSongStore.create(context);
        if (!store.containsSong(playlistId, song.getId())) {
            store.addSong(playlistId, song);
        }
    }

    public static void addSongsToPlaylist(Context context, long playlistId, List<Song> songs) {
        PlaylistSongStore.create(context).addSongs(playlistId, songs);
    }

    public static void addAlbumToPlaylist(Context context, long playlistId, long albumId) {
        addSongsToPlaylist(context, playlistId, SongRepository.getInstance(context).getSongsByAlbum(albumId));
    }

    public static void removeSongFromPlaylist(Context context, long playlistId, long songId) {
        PlaylistSongStore.create(context).removeSongFromPlaylist(playlistId, songId);
    }

    /**
     * Moves the song to the newest row of the recently played list; the list screen shows the
     * newest rows first.
     */
    public static void addRecentlyPlayed(Context context, Song song) {
        PlaylistSongStore store = PlaylistSongStore.create(context);
        store.removeSongFromPlaylist(RECENT_PLAYED_ID, song.getId());
        store.addSong(RECENT_PLAYED_ID, song);
    }
}
