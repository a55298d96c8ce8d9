/*
 * Background loader that filters MediaUtils.getAllSongs down to songs whose file's parent
 * directory equals folder as a string. Songs in subfolders and songs with no path are left out.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

/**
 * Loads the songs that lie directly in one folder.
 */
public class SongLoader extends AbstractQueryLoader<List<Song>> {
    private final String folder;

    public SongLoader(Context context, String folder) {
        super(context);
        this.folder = folder;
    }

    @Override
    public List<Song> loadInBackground() {
        List<Song> songs = new ArrayList<>();
        for (Song song : MediaUtils.getAllSongs()) {
            // "/music/a.mp3" has parent "/music", so folder must be given without a trailing slash
            // to match.
            if (song.getPath() != null && new File(song.getPath()).getParent().equals(folder)) {
                songs.add(song);
            }
        }
        return songs;
    }
}
