package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import media.music.mp3player.musicplayer.PlayerApplication;
import media.music.mp3player.musicplayer.model.Song;

/**
 * Song list helpers and ringtone setting.
 */
public class MediaUtils {

    /**
     * Every song of the media store and of the app's own table.
     */
    public static List<Song> getAllSongs() {
        Context context = PlayerApplication.getContext();
        List<Song> songs = new ArrayList<>(SongRepository.getInstance(context).getSongsByGenre(-1));
        songs.addAll(SongDatabase.getInstance(context).getAllSongs());
        cleanSongs(songs);
        return songs;
    }

    public static List<Song> loadSongs() {
        return getAllSongs();
    }

    /**
     * Orders songs by the chosen sort key (track, album, artist, else title) and direction, text
     * the way a reader expects, ignoring case.
     */
    public static void sortSongs(List<Song> songs) {
        final String sortBy = SortPreferences.getInstance().getSortBy();
        Comparator<Song> byKey = new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                switch (sortBy) {
                    case "track": return Integer.compare(a.getTrackNumber(), b.getTrackNumber());
                    case "album": return a.getAlbum().compareToIgnoreCase(b.getAlbum());
                    case "artist": return a.getArtist().compareToIgnoreCase(b.getArtist());
                    default: return a.getTitle().compareToIgnoreCase(b.getTitle());
                }
            }
        };
        Collections.sort(songs, SortPreferences.getInstance().isAscending() ? byKey : Collections.reverseOrder(byKey));
    }

    /**
     * Drops songs whose path is listed earlier, so a file found by both tables shows once.
     */
    public static void cleanSongs(List<Song> songs) {
        Set<String> paths = new HashSet<>();
        for (Iterator<Song> it = songs.iterator(); it.hasNext(); ) {
            String path = it.next().getPath();
            if (path != null && !paths.add(path)) {
                it.remove();
            }
        }
    }

    public static void setAsRingtone(Context context, Song song) {
        setAsDefaultRingtone(context, song);
    }

    /**
     * Marks the song's media store row as a ringtone and makes it the default ringtone.
     */
    public static void setAsDefaultRingtone(Context context, Song song) {
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
        Uri songUri;
        if (song.getId() > -1) {
            songUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(song.getId()));
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, new File(song.getPath()).getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            songUri = context.getContentResolver().insert(uri, values);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        context.getContentResolver().update(songUri, values, null, null);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, songUri);
        Toast.makeText(context, context.getString(R.string.ringtone_set_success, song.getTitle()), Toast.LENGTH_SHORT).show();
    }
}
