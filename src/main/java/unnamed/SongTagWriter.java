package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.HashMap;

import media.music.mp3player.musicplayer.model.Song;

/**
 * Writes edited song and album tags into the MP3 files' ID3v2 tags, then the media store.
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
     * Sets the given fields (null ones are left as they are) in the file's ID3v2 tag, adding one
     * when the file has none. False when the file is not an MP3 that can be read and rewritten.
     */
    private static boolean writeFileTags(String path, String title, String artist, String album, String track, String year) {
        try {
            Mp3File mp3 = new Mp3File(path);
            ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
            mp3.setId3v2Tag(tag);
            if (title != null) tag.setTitle(title);
            if (artist != null) tag.setArtist(artist);
            if (album != null) tag.setAlbum(album);
            if (track != null) tag.setTrack(track);
            if (year != null) tag.setYear(year);
            File written = new File(path + ".tagged");
            mp3.save(written.getPath());
            return written.renameTo(new File(path));
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Returns the editor's result code: 125 when the file and the row were written, 120 when they
     * were but the genre, which the media store keeps apart, was changed too, and 126 when the
     * file's tags can't be written (not an MP3, or unreadable) or no row was written.
     */
    public static int updateSongTags(Context context, Song song, HashMap<String, String> tags) {
        if (!writeFileTags(song.getPath(), tags.get("title"), tags.get("artist"), tags.get("album"), tags.get("track"), null)) {
            return 126;
        }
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

    /**
     * Writes album, artist and year into each of the album's files, then the media store. False
     * when a file can't be written or no row was.
     */
    public static boolean updateAlbumTags(Context context, Album album, HashMap<String, String> tags) {
        boolean written = true;
        for (Song song : SongRepository.getInstance(context).getSongsByAlbum(album.getId())) {
            written &= writeFileTags(song.getPath(), null, tags.get("artist_name"), tags.get("album_name"), null, tags.get("year"));
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.ALBUM, tags.get("album_name"));
        values.put(MediaStore.Audio.Media.ARTIST, tags.get("artist_name"));
        values.put(MediaStore.Audio.Media.YEAR, tags.get("year"));
        return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(album.getId())}) > 0 && written;
    }
}
