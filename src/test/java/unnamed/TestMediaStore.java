/*
 * Imitates the device's media content provider for Robolectric tests: install registers it,
 * addSong and addGenre fill one in-memory database, and app code then reaches that database
 * through a content resolver. Every query, insert, update and delete first maps the URI to a
 * table, view or join subquery with table, while where adds an id filter for single-item URIs.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Test helper: the device's media provider ("media" authority) as an SQLite database with the
 * audio, album, artist and genre tables the app queries; and small MP3 files for its songs.
 */
public class TestMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /**
     * Registers a new instance under the media authority and runs onCreate, so each call starts
     * with empty tables.
     */
    public static TestMediaStore install() {
        return Robolectric.buildContentProvider(TestMediaStore.class).create("media").get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT, artist_key TEXT,"
                + " album TEXT, album_key TEXT, album_id INTEGER, artist_id INTEGER, track INTEGER, duration INTEGER,"
                + " _data TEXT, is_music INTEGER DEFAULT 1, year INTEGER, mime_type TEXT, date_added INTEGER, _size INTEGER,"
                + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
        // The albums and artists views are computed from audio, so they need no rows of their own;
        // a song counts toward the album and artist ids that addSong derived.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, MIN(year) AS minyear,"
                + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    /** Writes a small MP3 file: an empty ID3v2.3 tag, then 100 silent 128 kbps frames. */
    public static String mp3(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ID3 header: version 3, revision 0, no flags, then four size bytes giving a tag body
            // of 10 bytes, which the next line writes as zeros.
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 10});
            out.write(new byte[10]);
            for (int i = 0; i < 100; i++) {
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                out.write(frame);
            }
        }
        return file.getAbsolutePath();
    }

    /** Adds a song; ids of album and artist follow their names. */
    public long addSong(String title, String artist, String album, int track, int year, String path) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("title_key", title.toLowerCase());
        values.put("artist", artist);
        values.put("artist_key", artist.toLowerCase());
        values.put("album", album);
        values.put("album_key", album.toLowerCase());
        // The same name always gives the same id, from 0 to 999, though different names can share
        // one. Abs is taken after the remainder, so the result stays non-negative: a hash of -1234
        // gives -234, then 234.
        values.put("album_id", Math.abs(album.hashCode() % 1000));
        values.put("artist_id", Math.abs(artist.hashCode() % 1000));
        values.put("track", track);
        values.put("year", year);
        values.put("duration", 60000);
        values.put("_data", path);
        // Returns the new row id, which media URIs and genre members refer to, or -1 if the insert
        // fails.
        return db.insert("audio", null, values);
    }

    public void addGenre(long id, String name, long... songIds) {
        // The caller picks the genre id; reusing one breaks the primary key, and execSQL throws.
        db.execSQL("INSERT INTO genres VALUES (?, ?)", new Object[]{id, name});
        for (long songId : songIds) {
            db.execSQL("INSERT INTO genre_members VALUES (?, ?)", new Object[]{id, songId});
        }
    }

    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        // For .../audio/genres/5/members the segments are external, audio, genres, 5, members, so
        // index 3 is the genre id; the subquery yields that genre's songs with an audio_id column.
        if (path.size() >= 5 && "members".equals(path.get(4))) {
            return "(SELECT audio.*, audio._id AS audio_id FROM audio JOIN genre_members ON audio._id = audio_id"
                    + " AND genre_id = " + Long.parseLong(path.get(3)) + ")";
        }
        // For .../audio/media/7/genres this yields the genres of song 7; parsing the id as a long
        // rejects anything that is not a number.
        if (path.size() >= 5 && "genres".equals(path.get(4))) {
            return "(SELECT genres.* FROM genres JOIN genre_members ON genres._id = genre_id AND audio_id = "
                    + Long.parseLong(path.get(3)) + ")";
        }
        // Index 2 names the collection; media and any unknown name fall back to the audio table.
        switch (path.get(2)) {
            case "albums": return "albums";
            case "artists": return "artists";
            case "genres": return "genres";
            case "albumart": return "album_art";
            default: return "audio";
        }
    }

    private String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 4 && ("media".equals(path.get(2)) || "albumart".equals(path.get(2)))) {
            String byId = ("media".equals(path.get(2)) ? "_id = " : "album_id = ") + Long.parseLong(path.get(3));
            // The parentheses keep an OR in the selection from bypassing the id: a=1 OR b=2 with
            // id 7 becomes (a=1 OR b=2) AND _id = 7.
            return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "audio/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the URI given, so an insert that fails yields an id of -1.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }
}
