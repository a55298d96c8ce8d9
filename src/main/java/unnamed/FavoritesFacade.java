/*
 * Stores favourite songs as rows of the favorites table, reached through the database helper this
 * class extends. Each static call builds its own helper, opens the database, runs one query,
 * insert or delete, and closes it again, so calls share no open handle. getAll, the one instance
 * method, does the same on its own helper. When openDatabase gives null, each call does nothing or
 * returns false or an empty list. Rows are read back into Song objects by the column order of
 * COLUMNS.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.model.Song;

/**
 * The favourite songs, kept in the favorites table.
 */
public class FavoritesFacade extends MusicDatabaseHelper {
    /**
     * getAll reads the cursor by this order: index 0 is song_id and index 7 is path, so reordering
     * these names breaks the Song mapping.
     */
    private static final String[] COLUMNS = {"song_id", "title", "artist", "album", "album_id", "number", "duration", "path"};

    public FavoritesFacade(Context context) {
        super(context);
    }

    public static FavoritesFacade create(Context context) {
        return new FavoritesFacade(context);
    }

    public List<Song> getAll() {
        List<Song> songs = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return songs;
        }
        // Rows come back by ascending _id, so the list follows the table's row-id order.
        Cursor cursor = db.query("favorites", COLUMNS, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getLong(4), cursor.getInt(5), cursor.getLong(6), cursor.getString(7), true, 1));
        }
        cursor.close();
        closeDatabase();
        return songs;
    }

    public static boolean isFavorite(Context context, String path) {
        FavoritesFacade helper = create(context);
        SQLiteDatabase db = helper.openDatabase();
        if (db == null || path == null) {
            return false;
        }
        Cursor cursor = db.query("favorites", COLUMNS, "path = ?", new String[]{path}, null, null, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        helper.closeDatabase();
        return found;
    }

    public static void addFavorite(Context context, Song song) {
        FavoritesFacade helper = create(context);
        SQLiteDatabase db = helper.openDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("song_id", song.getId());
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("album", song.getAlbum());
        values.put("album_id", song.getAlbumId());
        values.put("number", song.getTrackNumber());
        values.put("duration", song.getDuration());
        values.put("path", song.getPath());
        // If the insert would break a unique or primary-key constraint of the table,
        // CONFLICT_REPLACE deletes the clashing row and inserts this one instead of failing.
        db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        helper.closeDatabase();
    }

    /**
     * Each song opens and closes the database on its own, and an empty list does nothing.
     */
    public static void addFavorites(Context context, List<Song> songs) {
        for (Song song : songs) {
            addFavorite(context, song);
        }
    }

    public static void removeFavoriteByPath(Context context, String path) {
        delete(context, "path = ?", path);
    }

    public static void removeFavoriteById(Context context, long songId) {
        delete(context, "song_id = ?", String.valueOf(songId));
    }

    public static void clearFavorites(Context context) {
        delete(context, null, null);
    }

    private static void delete(Context context, String where, String value) {
        FavoritesFacade helper = create(context);
        SQLiteDatabase db = helper.openDatabase();
        if (db == null) {
            return;
        }
        // A null where clause deletes every row, which is how clearFavorites empties the table;
        // ids are passed as text arguments.
        db.delete("favorites", where, value == null ? null : new String[]{value});
        helper.closeDatabase();
    }
}
