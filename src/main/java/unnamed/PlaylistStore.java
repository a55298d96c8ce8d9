/*
 * Manages the playlist table of ids and names: creating, renaming, listing, looking up by name and
 * deleting playlists. A shared instance is built lazily from the application context. Operations
 * open the database, run one statement and close it again. Song membership lives in a separate
 * table that these methods do not touch.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PlaylistStore extends MusicDatabaseHelper {
    private static final String[] PLAYLIST_COLUMNS =
            new String[]{"playlist_id",
                    "playlist_name"};
    /**
     * Held for the life of the process. It is built from the application context so it does not
     * keep an Activity alive.
     */
    private static PlaylistStore instance;

    public PlaylistStore(Context context) {
        super(context);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     * The constructor stays public, so other instances can still be made directly.
     */
    public static synchronized PlaylistStore getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * No duplicate-name check is made here; callers that need one ask playlistExists first.
     */
    public void createPlaylist(String playlistName) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("playlist_name", playlistName);
        db.insert("playlist", null, values);
        closeDatabase();
    }

    /**
     * Only the name changes; the playlist is found by its id, so songs stored under that id keep
     * belonging to it.
     */
    public void renamePlaylist(Playlist playlist, String playlistName) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return;
        }
        String[] selectionValues = new String[]{String.valueOf(playlist.getId())};
        ContentValues values = new ContentValues();
        values.put("playlist_name", playlistName);
        db.update("playlist", values,
                "playlist_id = ?", selectionValues);

        closeDatabase();
    }

    /**
     * A negative limit lists all playlists, oldest id first. Any other limit lists the newest ids
     * first, up to limit rows, so 1 returns only the latest and 0 returns none. Grouping by
     * playlist_id yields one row per id.
     */
    public List<Playlist> getPlaylists(int limit) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return new ArrayList<>();
        }
        Cursor cursor;
        List<Playlist> playlists = new ArrayList<>();
        if (limit < 0) {
            cursor = db.query("playlist", PLAYLIST_COLUMNS, "",
                    null, "playlist_id", null,
                    "playlist_id");
        } else if (limit == 1) {
            cursor = db.query("playlist", PLAYLIST_COLUMNS, "",
                    null, "playlist_id", null,
                    "playlist_id DESC",
                    String.valueOf(limit));
        } else {
            cursor = db.query("playlist", PLAYLIST_COLUMNS, "",
                    null, "playlist_id", null,
                    "playlist_id DESC", String.valueOf(limit));
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int playlistIdIndex = cursor.getColumnIndex("playlist_id");
                int playlistNameIndex = cursor.getColumnIndex("playlist_name");
                do {
                    long id = cursor.getLong(playlistIdIndex);
                    String name = cursor.getString(playlistNameIndex);
                    playlists.add(new Playlist(id, name));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();

        return playlists;
     }

    /**
     * Compares names exactly and stops at the first match.
     */
    public boolean playlistExists(String playlistName) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return false;
        }
        Cursor cursor = db.query("playlist", PLAYLIST_COLUMNS,
                "playlist_name= ?", new String[]{playlistName}, null, null, null, "1");
        boolean exists = cursor != null && cursor.moveToFirst();
        if (cursor != null) {
            cursor.close();
        }

        closeDatabase();
        return exists;
    }

    /**
     * Returns the count of deleted rows, or -1 when no database could be opened.
     */
    public int deletePlaylist(long playlistId) {
        SQLiteDatabase db = openDatabase();
        if (db == null) {
            return -1;
        }
        int mypool = db.delete("playlist", "playlist_id" +
                "= ?", new String[]{String.valueOf(playlistId)});
        closeDatabase();
        return mypool;
    }
}
