/*
 * Keeps a local SQLite table, my_song_db, of audio files and folders, and reads it back as Song,
 * SongFile, Album and Artist objects. The table uses MediaStore column names plus is_directory,
 * number_media and parent_path. Every method that touches the table opens it through the inherited
 * openDatabase, runs its work, and calls closeDatabase before returning. When the database cannot
 * be opened, these methods return early with an empty list, null, -1 or nothing. Rows go in
 * through insertSongFiles and come out through cursorToSongs or cursorToSongFiles, which negate
 * the stored _ID and drop rows whose path no longer exists on disk.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;
import media.music.mp3player.musicplayer.model.SongFile;

public class SongDatabase extends MusicDatabaseHelper {
    /**
     * Projection passed to every database.query call here. The first nine entries are MediaStore
     * names and the last three hold folder data. Both cursor readers look up indexes by name, so
     * every column they read must stay in this list.
     */
    private static final String[] columns = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            "is_directory",
            "number_media",
            "parent_path"
    };
    public SongDatabase(Context context) {
        super(context);
    }

    /**
     * Builds a fresh helper on every call rather than caching one.
     */
    public static SongDatabase getInstance(Context context) {
        return new SongDatabase(context);
    }

    /**
     * Inserts each SongFile whose path is not yet stored and skips the rest, so path acts as the
     * uniqueness key. The existence check runs against the same open database as the inserts, so
     * duplicates within one list add only one row. For [/a.mp3, /a.mp3], the first lookup finds
     * nothing and inserts, and the second finds that row and skips. _ID is left out of the values.
     */
    public void insertSongFiles(List<SongFile> songs) {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return;
        }

        // One ContentValues is reused for every insert and cleared first, so no field from an
        // earlier song carries into the next row.
        ContentValues values = new ContentValues();

        for (SongFile song : songs) {
            String path = song.getPath();

            // Kiểm tra xem path đã tồn tại trong cơ sở dữ liệu hay chưa
            String selection = MediaStore.Audio.Media.DATA + "=?";
            String[] selectionArgs = {path};
            // A limit of 1 is enough because only whether any row exists matters.
            Cursor cursor = database.query("my_song_db", columns, selection, selectionArgs, null, null, null, "1");

            if (cursor != null && cursor.moveToFirst()) {
                // Nếu đã tồn tại song với path tương ứng, bỏ qua việc chèn
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                // Nếu không tồn tại song với path tương ứng, thực hiện việc chèn vào cơ sở dữ liệu
                values.clear();
                values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
                values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
                values.put(MediaStore.Audio.Media.ALBUM, song.getAlbum());
                values.put(MediaStore.Audio.Media.ALBUM_ID, song.getAlbumId());
                values.put(MediaStore.Audio.Media.ARTIST_ID, song.getArtist());
                values.put(MediaStore.Audio.Media.TRACK, song.getTrackNumber());
                values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
                values.put(MediaStore.Audio.Media.DATA, song.getPath());
                // Written as 1 or 0 because the song queries filter on is_directory = 0 and
                // cursorToSongFiles treats only 1 as a directory.
                values.put("is_directory", song.isDirectory() ? 1 : 0);
                values.put("number_media", song.getMediaCount());
                values.put("parent_path", song.getParentPath());
                database.insert("my_song_db", null, values);
            }
        }
        // Closed once after the whole list, so the loop works on a single open database.
        closeDatabase();
    }

    /**
     * Returns every stored non-directory row whose file still exists, one per path because rows
     * are grouped by DATA.
     */
    public List<Song> getAllSongs() {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return new ArrayList<>();
        }
        String selection = "is_directory" + " = 0";
        Cursor cursor = database.query("my_song_db", columns, selection, null, MediaStore.Audio.Media.DATA, null, null);
        // cursorToSongs closes the cursor itself, so it must not be read after this call.
        List<Song> songs = cursorToSongs(cursor);

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return songs;
    }

    /**
     * Turns each row into a Song. A null or MediaStore-unknown artist or album is replaced with
     * the localized placeholder, and hasArtist is set false in the artist case. Rows whose DATA
     * path no longer exists are left out, so the list can be shorter than the cursor. A null or
     * empty cursor yields an empty list. A non-null cursor is closed before returning.
     */
    public List<Song> cursorToSongs(Cursor cursor) {
        List<Song> songs = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            // Indexes are looked up once by name, so the cursor must carry these columns. Each
            // caller in this class queries with the columns projection.
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int trackIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                String album = cursor.getString(albumIndex);
                long albumId = cursor.getLong(albumIdIndex);
                int trackNumber = cursor.getInt(trackIndex);
                long duration = cursor.getLong(durationIndex);
                String data = cursor.getString(dataIndex);
                boolean hasArtist = true;

                if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                    artist = context.getString(R.string.unknown_artist);
                    hasArtist = false;
                }

                if (album == null || album.equals(MediaStore.UNKNOWN_STRING)) {
                    album = context.getString(R.string.unknown_album);
                }

                // Drops rows whose files were removed outside this table; those rows stay stored
                // and are still counted by getArtists.
                if (new File(data).exists()) {
                    // The stored id is negated, so a row with _ID 7 becomes a Song with id -7.
                    // SongRepository.deleteSong relies on this: a negative id sends deletion to
                    // deleteByPath here instead of to MediaStore. The final 1 fills the slot
                    // SongRepository fills with is_music.
                    Song song = new Song(
                            -id, title, artist, album, albumId, trackNumber, duration, data, hasArtist, 1);
                    songs.add(song);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }

    /**
     * Deletes every row with exactly this path and returns how many were removed. The result is 0
     * when none matched and -1 when the database could not be opened.
     */
    public int deleteByPath(String path) {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return -1;
        }
        int result = database.delete("my_song_db", MediaStore.Audio.Media.DATA + " =?", new String[]{path});
        closeDatabase();
        return result;
    }

    /**
     * Lists one Album per distinct album and artist pair among non-directory rows; for example,
     * rows (A, X), (A, X), (A, Y) give two albums. Names come back as stored, without the unknown
     * placeholders that cursorToSongs applies. The id is fixed at -1 and the last two constructor
     * arguments at 0.
     */
    public List<Album> getAlbums() {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return new ArrayList<>();
        }

        List<Album> albums = new ArrayList<>();

        // query tất cả các album có trong DB
        String query = "SELECT " +
                MediaStore.Audio.Media.ALBUM +
                " , " + MediaStore.Audio.Media.ARTIST + " From " + "my_song_db" + " Where " + "is_directory" + " = 0" +
                " GROUP BY " + MediaStore.Audio.Media.ALBUM + " , " + MediaStore.Audio.Media.ARTIST;
        Cursor cursor = database.rawQuery(query, null);

        // convert item của cursor sang Album object
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                do {
                    String albumName = cursor.getString(albumIndex);
                    String artist = cursor.getString(artistIndex);
                    Album album = new Album(-1, albumName, artist, 0, 0);
                    albums.add(album);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        closeDatabase();
        return albums;
    }

    /**
     * Both columns are matched by exact string equality, so callers need the raw stored values
     * that getAlbums returns, not the localized placeholders from cursorToSongs.
     */
    public List<Song> getSongsByAlbumAndArtist(String album, String artist) {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return new ArrayList<>();
        }

        String selection = MediaStore.Audio.Media.ALBUM + " =? AND " +
                MediaStore.Audio.Media.ARTIST + " =? AND " +
                "is_directory" + " = 0";
        String[] selectionArgs = {album, artist};
        Cursor cursor = database.query("my_song_db", columns, selection, selectionArgs, MediaStore.Audio.Media.DATA, null, null);
        List<Song> song = cursorToSongs(cursor);
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return song;
    }

    /**
     * Lists one Artist per distinct stored artist among non-directory rows, with trackCount taken
     * from COUNT(*). The count includes rows whose file no longer exists, which
     * getSongsByArtistName leaves out. For example, with rows for X at /a.mp3 and at /b.mp3 where
     * /b.mp3 was deleted, trackCount is 2 but getSongsByArtistName returns one song.
     */
    public List<Artist> getArtists() {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return new ArrayList<>();
        }

        List<Artist> artists = new ArrayList<>();

        // Query tất cả các artist có trong DB
        String query = "SELECT " +
                MediaStore.Audio.Media.ARTIST +
                ", COUNT(*) as trackCount" +
                " From " + "my_song_db" +
                " Where " + "is_directory" + " = 0" +
                " GROUP BY " + MediaStore.Audio.Media.ARTIST;
        Cursor cursor = database.rawQuery(query, null);

        // Convert items của cursor sang đối tượng Artist
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                // trackCount is the alias given in the query above and is looked up by that name.
                int trackCountIndex = cursor.getColumnIndex("trackCount");
                do {
                    String artistName = cursor.getString(artistIndex);
                    int trackCount = cursor.getInt(trackCountIndex);
                    Artist artist = new Artist(-1, artistName, 0, trackCount);
                    artists.add(artist);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        closeDatabase();
        return artists;
    }

    @SuppressLint("Range")
    public List<Song> getSongsByArtistName(String artistName) {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return new ArrayList<>();
        }

        // Trực tiếp truy vấn các bài hát của nghệ sĩ có tên artistName
        String selection = MediaStore.Audio.Media.ARTIST + " =? AND " + "is_directory" + " = 0";
        String[] selectionArgs = {artistName};
        Cursor cursor = database.query("my_song_db", columns, selection, selectionArgs, MediaStore.Audio.Media.DATA, null, null);

        List<Song> songs = cursorToSongs(cursor);

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return songs;
    }

    /**
     * Returns files and directories alike, since no is_directory filter is applied, one per path.
     * Ordering by parent_path, then _ID, keeps the entries of one folder together.
     */
    public List<SongFile> getAllSongFiles() {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return new ArrayList<>();
        }

        // Ordered by parent path, then id.
        Cursor cursor = database.query("my_song_db", columns, "", null, MediaStore.Audio.Media.DATA, null, "parent_path" + ", " + MediaStore.Audio.Media._ID);

        List<SongFile> songs = cursorToSongFiles(cursor);

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return songs;
    }

    /**
     * Returns the SongFile stored for this exact path. It returns null when the database cannot be
     * opened, no row matches, or the row's path no longer exists on disk.
     */
    public SongFile getSongFileByPath(String path) {
        SQLiteDatabase database = openDatabase();
        if (database == null) {
            return null;
        }

        String selection = MediaStore.Audio.Media.DATA + " =?";
        String[] selectionArgs = {path};
        Cursor cursor = database.query("my_song_db", columns, selection, selectionArgs, MediaStore.Audio.Media.DATA, null, null);
        List<SongFile> songFiles = cursorToSongFiles(cursor);
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        if (songFiles == null || songFiles.size() == 0) return null;
        return songFiles.get(0);
    }

    /**
     * Same conversion as cursorToSongs, with the three folder columns added and a SongFile built
     * instead. It also negates ids, drops rows whose path is gone and closes the cursor. A
     * directory row survives the existence check because File.exists is true for folders.
     */
    public List<SongFile> cursorToSongFiles(Cursor cursor) {
        List<SongFile> songs = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int trackIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int isDirectoryIndex = cursor.getColumnIndex("is_directory");
            int numberMediaIndex = cursor.getColumnIndex("number_media");
            int parentPathIndex = cursor.getColumnIndex("parent_path");

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                String album = cursor.getString(albumIndex);
                String path = cursor.getString(dataIndex);
                String parentPath = cursor.getString(parentPathIndex);
                long albumId = cursor.getLong(albumIdIndex);
                long duration = cursor.getLong(durationIndex);
                int trackNumber = cursor.getInt(trackIndex);
                int numberMedia = cursor.getInt(numberMediaIndex);
                // Only a stored 1 marks a directory, matching what insertSongFiles writes.
                boolean isDirectory = cursor.getInt(isDirectoryIndex) == 1;
                boolean hasArtist = true;

                if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                    artist = context.getString(R.string.unknown_artist);
                    hasArtist = false;
                }

                if (album == null || album.equals(MediaStore.UNKNOWN_STRING)) {
                    album = context.getString(R.string.unknown_album);
                }

                if (new File(path).exists()) {
                    SongFile song = new SongFile(
                            -id,
                            title,
                            artist,
                            album,
                            albumId,
                            trackNumber,
                            duration,
                            path,
                            hasArtist,
                            parentPath,
                            numberMedia,
                            isDirectory
                    );
                    songs.add(song);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return songs;
    }

}
