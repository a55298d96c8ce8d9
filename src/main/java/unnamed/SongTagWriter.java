package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;

import media.music.mp3player.musicplayer.model.Song;

/**
 * Writes edited song and album tags to the media store.
 */
public class SongTagWriter {

    public static String getGenreNameForSong(Context context, long songId) {
        if (songId < 0) {
            return "";
        }
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) songId),
                new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
        String name = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Returns the editor's result code: 125 when the row was written, 120 when it was but the
     * genre, which the media store keeps apart, was changed too, and 126 when nothing was written.
     */
    public static int updateSongTags(Context context, Song song, HashMap<String, String> tags) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, tags.get("title"));
        values.put(MediaStore.Audio.Media.ARTIST, tags.get("artist"));
        values.put(MediaStore.Audio.Media.ALBUM, tags.get("album"));
        values.put(MediaStore.Audio.Media.TRACK, tags.get("track"));
        int rows = context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        if (rows == 0) {
            return 126;
        }
        String genre = tags.get("genre");
        return genre == null || genre.equals(getGenreNameForSong(context, song.getId())) ? 125 : 120;
    }

    public static boolean updateAlbumTags(Context context, Album album, HashMap<String, String> tags) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, tags.get("album_name"));
        values.put(MediaStore.Audio.Media.ARTIST, tags.get("artist_name"));
        values.put(MediaStore.Audio.Media.YEAR, tags.get("year"));
        return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(album.getId())}) > 0;
    }
}
