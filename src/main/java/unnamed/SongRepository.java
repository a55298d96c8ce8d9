/*
 * Reads audio from the device's MediaStore through the inherited query call and turns the rows
 * into Song objects. One shared instance is kept by getInstance. Most lookups order results by the
 * field and direction from SortPreferences; getSongsByArtist and hasSongWithPath pass no sort
 * order. Each query closes its cursor in a finally block and turns an exception into an empty
 * list, null, -1 or false. deleteSong removes the file first, then the record, from MediaStore or
 * from SongDatabase depending on the sign of the id, plus the song's playlist entries.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

public class SongRepository extends ContentQuery {

    /**
     * Created lazily by getInstance and kept for later calls.
     */
    private static SongRepository instance;
    /**
     * Projection for every MediaStore query here. IS_MUSIC must stay in it because readSongs
     * filters on it, and ARTIST_ID because getArtistId reads it.
     */
    private static final String[] columns = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_MUSIC
    };
    private static final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    public SongRepository(Context context) {
        super(context);
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static SongRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SongRepository(context);
        }
        return instance;
    }

    /**
     * Returns the songs of one genre when id is zero or more, and every external audio song when
     * id is negative, sorted per SortPreferences. Any exception is printed and an empty list is
     * returned.
     */
    public List<Song> getSongsByGenre(long id) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {};
            // The sort clause is the stored field, with DESC appended when not ascending; for
            // example, field title in descending order gives "title DESC".
            String sortOrderColumn = SortPreferences.getInstance().getSortField();
            String sortOrder = null;
            if (!SortPreferences.getInstance().isAscending()) {
                sortOrder = sortOrderColumn + " DESC";
            } else {
                sortOrder = sortOrderColumn;
            }

            Uri uri = null;
            String[] queryColumns = columns;
            // Genre member rows expose the song id as "audio_id", which is asked for here and
            // which readSongs checks for first.
            if (id > -1) {
                uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
                // Copying leaves the shared columns array unchanged, so later queries do not pick
                // up audio_id.
                queryColumns = Arrays.copyOf(columns, columns.length + 1);
                queryColumns[columns.length] = MediaStore.Audio.Genres.Members.AUDIO_ID;
            } else {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            // There is no selection, so the empty argument array binds nothing.
            cursor = query(uri, queryColumns, null, selectionArgs, sortOrder);
            songs = readSongs(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songs;
    }

    @SuppressLint("Range")
    public Song getSongById(String id) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {id};
            String sortOrderColumn = SortPreferences.getInstance().getSortField();
            String sortOrder = null;
            if (!SortPreferences.getInstance().isAscending()) {
                sortOrder = sortOrderColumn + " DESC";
            } else {
                sortOrder = sortOrderColumn;
            }
            cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media._ID + "=?", selectionArgs, sortOrder);
            songs = readSongs(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (songs != null && songs.size() > 0) {
            return songs.get(0);
        }
        return null;
    }

    @SuppressLint("Range")
    public Song getSongByPathLike(String path) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {"%" + path + "%"};
            String sortOrderColumn = SortPreferences.getInstance().getSortField();
            String sortOrder = null;
            if (!SortPreferences.getInstance().isAscending()) {
                sortOrder = sortOrderColumn + " DESC";
            } else {
                sortOrder = sortOrderColumn;
            }
            cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.DATA + " LIKE ? ", selectionArgs, sortOrder);
            songs = readSongs(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (songs != null && songs.size() > 0) {
            return songs.get(0);
        }
        return null;
    }

    @SuppressLint("Range")
    public long getArtistId(long id) {
        long artistId = -1;
        Cursor cursor = null;
        try {
            String[] selectionArgs = {String.valueOf(id)};
            String sortOrderColumn = SortPreferences.getInstance().getSortField();
            String sortOrder = null;
            if (!SortPreferences.getInstance().isAscending()) {
                sortOrder = sortOrderColumn + " DESC";
            } else {
                sortOrder = sortOrderColumn;
            }
            cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media._ID + "=?", selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return artistId;
    }

    @SuppressLint("Range")
    public long getAlbumId(long id) {
        long albumId = -1;
        Cursor cursor = null;
        try {
            String[] selectionArgs = {String.valueOf(id)};
            String sortOrderColumn = SortPreferences.getInstance().getSortField();
            String sortOrder = null;
            if (!SortPreferences.getInstance().isAscending()) {
                sortOrder = sortOrderColumn + " DESC";
            } else {
                sortOrder = sortOrderColumn;
            }
            cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media._ID + "=?", selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return albumId;
    }

    public List<Song> getSongsByAlbum(long albumId) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {Long.toString(albumId)};
            String sortOrderColumn = SortPreferences.getInstance().getSortField();
            String sortOrder = null;
            if (!SortPreferences.getInstance().isAscending()) {
                sortOrder = sortOrderColumn + " DESC";
            } else {
                sortOrder = sortOrderColumn;
            }
            // contentUri holds the same external audio URI that the other methods name directly.
            cursor = query(contentUri, columns, MediaStore.Audio.Media.ALBUM_ID + "=?", selectionArgs, sortOrder);
            songs = readSongs(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songs;
    }

    /**
     * Passes no sort order, so rows come in the provider's default order instead of the
     * SortPreferences order.
     */
    public List<Song> getSongsByArtist(long artistId) {
        List<Song> songs = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] selectionArgs = {Long.toString(artistId)};
            cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.ARTIST_ID + "=?", selectionArgs, null);
            songs = readSongs(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return songs;
    }

    @SuppressLint("Range")
    private List<Song> readSongs(Cursor cursor) {
        List<Song> songs = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            // genre member cursors carry the song id in "audio_id"
            int idIndex = cursor.getColumnIndex("audio_id");

            // A cursor without audio_id falls back to _ID, which covers every query here except
            // the genre-member one.
            if (idIndex == -1) {
                idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            }
            int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int trackIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
            int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int isMusicIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);

            do {
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String artist = cursor.getString(artistIndex);
                String album = cursor.getString(albumIndex);
                long albumId = cursor.getLong(albumIdIndex);
                int trackNumber = cursor.getInt(trackIndex);
                long duration = cursor.getLong(durationIndex);
                String data = cursor.getString(dataIndex);
                int isMusic = cursor.getInt(isMusicIndex);
                boolean hasArtist = true;

                // MediaStore's unknown marker and null both become the localized placeholder, and
                // hasArtist records that no real artist was known.
                if (artist == null || artist.equals(MediaStore.UNKNOWN_STRING)) {
                    artist = context.getString(R.string.unknown_artist);
                    hasArtist = false;
                }

                if (album == null || album.equals(MediaStore.UNKNOWN_STRING)) {
                    album = context.getString(R.string.unknown_album);
                }

                // Keeps only rows with a non-negative id, is_music equal to 1 and a positive
                // duration. For example, a row with is_music 1 and duration 0 is skipped. Unlike
                // SongDatabase, the id is kept as is and file existence is not checked.
                if (id >= 0 && isMusic == 1 && duration > 0) {
                    Song song = new Song(
                            id,
                            title,
                            artist,
                            album,
                            albumId,
                            trackNumber,
                            duration,
                            data,
                            hasArtist,
                            isMusic
                    );
                    songs.add(song);
                }

            } while (cursor.moveToNext());
        }
        return songs;
    }

    /**
     * Deletes the file first and returns false, touching no record, when the path is null or
     * empty, the file is missing or not a regular file, or deletion fails. After that it returns
     * true regardless of the record deletions. Ids above -1 are removed from MediaStore. Negative
     * ids come from SongDatabase, which negates its row ids, so that row is removed by path.
     * Playlist entries for the id are removed in both cases.
     */
    public boolean deleteSong(Song song) {
        if (song.getPath() == null || song.getPath().equals("")) {
            return false;
        }
        File file = new File(song.getPath());
        if (file == null || !file.exists() || !file.isFile() || !file.delete()) {
            return false;
        }
        if (song.getId() > -1) {
            long id = song.getId();
            // The id is a long, so concatenating it into the IN clause yields a plain number.
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " IN (" + id + ")", null);
            PlaylistSongStore.create(context).removeSongFromAllPlaylists(song.getId());
        } else {
            SongDatabase.getInstance(context).deleteByPath(song.getPath());
            PlaylistSongStore.create(context).removeSongFromAllPlaylists(song.getId());
        }
        return true;
    }

    @SuppressLint("Range")
    public boolean hasSongWithPath(String path) {
        Cursor cursor = null;
        try {
            String where = MediaStore.Audio.Media.DATA + "=?";
            String[] selectionArgs = {path};
            cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }
}
