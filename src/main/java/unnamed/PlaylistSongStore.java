/*
 * Keeps playlist membership in the playlist_info table, with one row per song in a playlist. Each
 * row holds a copy of the song's title, artist, album, track, duration and path, so it can be
 * turned back into a Song without another lookup. Methods open the database through openDatabase,
 * run a single statement or loop, and then call closeDatabase. When no database is available,
 * reads return empty lists or false and deletes return -1, so callers can tell that apart from
 * zero rows removed. addSongs skips rows that are already present, while addSong always inserts.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.database.DatabaseUtilsCompat;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

public class PlaylistSongStore extends MusicDatabaseHelper {
    /**
     * This is the projection for every query here. getSongs looks columns up by name, so their
     * order here does not affect it.
     */
    private static final String[] PLAYLIST_SONG_COLUMNS =
            new String[]{
                    "_id",
                    "playlist_id",
                    "song_id",
                    "title",
                    "artist",
                    "album",
                    "album_id",
                    "track",
                    "duration",
                    "_data"
            };

    public PlaylistSongStore(Context context) {
        super(context);
    }

    public static PlaylistSongStore create(Context context) {
        return new PlaylistSongStore(context);
    }

    /**
     * Inserts unconditionally, so calling it twice for the same song gives two rows in the
     * playlist; addSongs is the variant that checks first.
     */
    public void addSong(long playlistId, Song song) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("song_id", song.getId());
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("album", song.getAlbum());
        values.put("album_id", song.getAlbumId());
        values.put("track", song.getTrackNumber());
        values.put("duration", song.getDuration());
        values.put("_data", song.getPath());
        db.insert("playlist_info", null, values);
        closeDatabase();
    }

    public void addSongs(long playlistId, List<Song> songs) {
        SQLiteDatabase db = openDatabase();
        // The null and empty checks come after openDatabase has run, which is why this path closes
        // the database before returning.
        if (db == null || songs == null || songs.size() <= 0) {
            closeDatabase();
            return;
        }
        ContentValues values = new ContentValues();
        Cursor cursor;
        Song song;
        String[] selectionValues;
        for (int i = 0; i < songs.size(); i++) {
            song = songs.get(i);
            // A song counts as present only when playlist, song id and title all match; the same
            // id stored under a different title is inserted again.
            String selection = DatabaseUtilsCompat.concatenateWhere(DatabaseUtilsCompat.concatenateWhere("playlist_id=?",
                    "song_id=?"), "title=?");
            selectionValues = new String[]{String.valueOf(playlistId), String.valueOf(song.getId()), song.getTitle()};

            // The limit of "1" stops at the first match, since only existence matters here.
            cursor = db.query("playlist_info", PLAYLIST_SONG_COLUMNS,
                    selection, selectionValues, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // One ContentValues is reused for the whole loop, so it is cleared before each
                // insert to avoid carrying keys over. Each insert happens before the next lookup,
                // so a song listed twice in songs is stored only once.
                values.clear();
                values.put("playlist_id", playlistId);
                values.put("song_id", song.getId());
                values.put("title", song.getTitle());
                values.put("artist", song.getArtist());
                values.put("album", song.getAlbum());
                values.put("album_id", song.getAlbumId());
                values.put("track", song.getTrackNumber());
                values.put("duration", song.getDuration());
                values.put("_data", song.getPath());
                db.insert("playlist_info", null, values);
            }
        }
        closeDatabase();
    }

    /**
     * Matches on song_id alone, so every playlist row holding that song gets the new metadata.
     * playlist_id is not in values, so memberships stay as they are.
     */
    public void updateSong(long song_id, String title, String artist, String album, long albumId, String track, long length, String mPath) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("song_id", song_id);
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("album_id", albumId);
        values.put("track", track);
        values.put("duration", length);
        values.put("_data", mPath);
        db.update("playlist_info", values, "song_id=?",
                new String[]{String.valueOf(song_id)});
        closeDatabase();
    }

    public List<Song> getSongsInPlaylist(long playlistId) {
        // A limit of -1 selects the unlimited, unordered query in getSongs.
        return getSongs(-1, playlistId);
    }

    public List<Song> getSongs(int limit, long playlistId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return new ArrayList<>();
        }
        Cursor cursor;
        List<Song> songs = new ArrayList<>();
        String selection = "";
        String groupBy = "";
        String[] selectionValues = null;
        // A negative id other than the all-songs id lists every distinct song across all playlists
        if (playlistId < 0 && playlistId != AppConstants.RECENT_PLAYED_ID) {
            // Grouping by song_id collapses a song that sits in several playlists into one row,
            // and the empty selection applies no filter.
            groupBy = "song_id";
        } else {
            // Any other id, including RECENT_PLAYED_ID, is matched exactly against playlist_id.
            selectionValues = new String[]{String.valueOf(playlistId)};
            selection = "playlist_id= ?";
        }
        // A negative limit returns every matching row in storage order. Otherwise rows come
        // newest-inserted first by _id, so a limit of 10 gives the last ten songs added.
        if (limit < 0) {
            cursor = db.query("playlist_info", PLAYLIST_SONG_COLUMNS, selection, selectionValues,
                    groupBy, null, null);
        } else {
            cursor = db.query("playlist_info", PLAYLIST_SONG_COLUMNS, selection,
                    selectionValues, groupBy, null, "_id DESC", String.valueOf(limit));
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The projection has no audio_id column, so this lookup yields -1 and the index
                // falls back to song_id.
                int idIndex = cursor.getColumnIndex("audio_id");
                if (idIndex == -1) {
                    idIndex = cursor.getColumnIndex("song_id");
                }
                int titleIndex = cursor.getColumnIndex("title");
                int artistIndex = cursor.getColumnIndex("artist");
                int albumIndex = cursor.getColumnIndex("album");
                int albumIdIndex = cursor.getColumnIndex("album_id");
                int trackNumberIndex = cursor.getColumnIndex("track");
                int durationIndex = cursor.getColumnIndex("duration");
                int dataIndex = cursor.getColumnIndex("_data");
                do {
                    long id = cursor.getLong(idIndex);
                    String title = cursor.getString(titleIndex);
                    String artist = cursor.getString(artistIndex);
                    String album = cursor.getString(albumIndex);
                    long albumId = cursor.getLong(albumIdIndex);
                    int trackNumber = cursor.getInt(trackNumberIndex);
                    long duration = cursor.getLong(durationIndex);
                    String data = cursor.getString(dataIndex);
                    boolean isValidArtist = true;
                    // Both null and the "<unknown>" placeholder are shown with the localized
                    // unknown-artist string, and the song is flagged as having no valid artist.
                    // Albums get the same text swap but no flag.
                    if (artist == null || artist.equals("<unknown>")) {
                        artist = context.getString(R.string.unknown_artist);
                        isValidArtist = false;
                    }

                    if (album == null || album.equals("<unknown>")) {
                        album = context.getString(R.string.unknown_album);
                    }
                    songs.add(new Song(id, title, artist, album, albumId, trackNumber, duration, data, isValidArtist, 1));

                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();

        return songs;
    }

    /**
     * Checks only playlist and song id, unlike addSongs, which also compares the title.
     */
    public boolean containsSong(long playlistId, long songId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = db.query("playlist_info", PLAYLIST_SONG_COLUMNS,
                "playlist_id =? AND song_id =?",
                new String[]{String.valueOf(playlistId), String.valueOf(songId)}, null, null, null, "1");
        boolean exists = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return exists;
    }

    /**
     * Looks across every playlist; one matching row is enough to return true.
     */
    public boolean isSongInAnyPlaylist(long songId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = db.query("playlist_info", PLAYLIST_SONG_COLUMNS,
                "song_id =?", new String[]{String.valueOf(songId)}, null, null, null, "1");
        boolean exists = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return exists;
    }

    /**
     * Returns the number of rows deleted, which is 0 when the song was not in the playlist.
     */
    public int removeSongFromPlaylist(long playlistId, long songId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int removed = db.delete("playlist_info", "playlist_id = ? AND song_id" +
                " =?", new String[]{String.valueOf(playlistId), String.valueOf(songId)});
        closeDatabase();
        return removed;
    }

    /**
     * Removes the song's rows from every playlist at once and returns how many were deleted.
     */
    public int removeSongFromAllPlaylists(long songId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int removed = db.delete("playlist_info", "song_id" +
                " =?", new String[]{String.valueOf(songId)});
        closeDatabase();
        return removed;
    }

    /**
     * Empties the playlist's song rows but leaves its entry in the playlist table;
     * PlaylistStore.deletePlaylist removes that row.
     */
    public int clearPlaylist(long playlistId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int removed = db.delete("playlist_info", "playlist_id= ?",
                new String[]{String.valueOf(playlistId)});
        closeDatabase();
        return removed;
    }
}
