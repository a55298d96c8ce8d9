/*
 * Builds one message with a labelled line each for title, artist, album, duration and path, and
 * wraps it in a dialog with only an OK button. The text is fixed at construction, so later changes
 * to the song do not show.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.model.Song;

/**
 * Shows a song's title, artist, album, length and file path.
 */
public class SongPropertiesDialog {
    private final AlertDialog dialog;

    public SongPropertiesDialog(Context context, Song song) {
        // Duration goes through MusicUtils.formatDuration; the other values are joined as they
        // are, so a null one appears as "null".
        String message = context.getString(R.string.title) + ": " + song.getTitle() + "\n"
                + context.getString(R.string.artist) + ": " + song.getArtist() + "\n"
                + context.getString(R.string.album) + ": " + song.getAlbum() + "\n"
                + context.getString(R.string.duration) + ": " + MusicUtils.formatDuration(song.getDuration()) + "\n"
                + context.getString(R.string.path) + ": " + song.getPath();
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.navigation_item_properties)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
