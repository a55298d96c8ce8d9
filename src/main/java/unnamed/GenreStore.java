/*
 * Lists audio genres from the media store, sorted by name, and drops those with no member songs.
 * queryAllGenres reads every genre row through the inherited query helper. getNonEmptyGenres then
 * runs one member query per genre, so its cost grows with the number of genres.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class GenreStore extends ContentQuery {
    /**
     * Read by position in queryAllGenres: index 0 is the row id and index 1 is the genre name.
     */
    private static final String[] GENRE_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Genres.NAME};

    public GenreStore(Context context) {
        super(context);
    }

    public static GenreStore create(Context context) {
        return new GenreStore(context);
    }

    public List<Genre> getNonEmptyGenres() {
        List<Genre> genres = queryAllGenres();

        // Walk backwards so that removing a genre keeps the remaining indices valid
        for (int i = genres.size() - 1; i >= 0; i--) {
            Uri songsUri =
                    MediaStore.Audio.Genres.Members.getContentUri("external", genres.get(i).getId());

            Cursor songCursor = query(songsUri, new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID},
                    "", null, null);
            // A null cursor leaves the genre in the list; only a cursor that returns zero members
            // removes it.
            if (songCursor != null && songCursor.getCount() == 0) {
                genres.remove(i);
            }
            if (songCursor != null) {
                songCursor.close();
            }
        }
        return genres;
    }

    private List<Genre> queryAllGenres() {
        List<Genre> genres = new ArrayList<>();

        Cursor cursor = query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_COLUMNS,
                null, null,
                MediaStore.Audio.Genres.NAME);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    genres.add(new Genre(cursor.getLong(0), cursor.getString(1)));
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return genres;
    }
}
