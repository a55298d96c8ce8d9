/*
 * Manages the app's local SQLite schema: playlists and their entries, streams, favorites, the play
 * queue, artist images and a song table. onCreate builds every table, and onUpgrade migrates older
 * files up to the version given in the constructor. openDatabase and closeDatabase share one
 * writable connection through a reference count: the first open creates the connection, later
 * opens reuse it, and the last close releases it. Subclasses such as StreamStore pair these two
 * calls around each operation.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class MusicDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Number of callers currently holding the shared connection; every successful openDatabase
	 * must be matched by exactly one closeDatabase.
	 */
	private final AtomicInteger openCount = new AtomicInteger();
	private SQLiteDatabase database;

	protected Context context;
	
	public MusicDatabaseHelper(Context context) {
		// Schema version 4. A file stored at a lower version runs onUpgrade with the stored
		// version as oldVersion.
		super(context, "media.music.mp3player.musicplayer.database.music.db", null, 4);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS playlist (playlist_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_name TEXT )");
		db.execSQL("CREATE TABLE IF NOT EXISTS playlist_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, song_id INTEGER, title TEXT, artist TEXT, album TEXT, album_id INTEGER, track TEXT, _data TEXT, duration INTEGER )");
		db.execSQL("CREATE TABLE table_stream(id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,type TEXT,url_stream TEXT, key_favourites INTERGER NOT NULL)");
		db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY,song_id INTEGER UNIQUE,title TEXT,artist TEXT,album TEXT,path TEXT,number INTEGER,album_id INTEGER,genre TEXT,duration INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS queue (_id INTEGER PRIMARY KEY,song_id INTEGER UNIQUE,title TEXT,artist TEXT,album TEXT,number INTEGER,album_id INTEGER,genre TEXT,duration INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS artist_images (_id INTEGER PRIMARY KEY,mbid CHAR(36),artist_name TEXT UNIQUE,artist_image BLOB )");
		db.execSQL("CREATE TABLE IF NOT EXISTS my_song_db (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, track TEXT, is_directory INTEGER, number_media INTEGER, parent_path TEXT, duration INTEGER )");
	}
	
	/**
	 * An empty override leaves a newer schema as it is when the helper's version is lower, instead
	 * of SQLiteOpenHelper's default of throwing.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Files at version 2 or below get rebuilt tables. A stored version of 3 skips this block
		// and only runs the IF NOT EXISTS creates below.
		if (oldVersion <= 2) {
			// Queue contents are discarded here; the table is recreated empty near the end of the
			// method.
			db.execSQL("DROP TABLE IF EXISTS queue");
			// playlist_info is copied out through a temporary table and recreated with an
			// autoincrement _id. The copy omits _id, so each entry gets a new id on reinsertion.
			db.execSQL("CREATE TEMP TABLE playlist_info_bk (playlist_id INTEGER, song_id INTEGER, title TEXT, artist TEXT, album TEXT, album_id INTEGER, track TEXT, _data TEXT, duration INTEGER )");
			db.execSQL("INSERT INTO playlist_info_bk SELECT playlist_id, song_id, title, artist, album, album_id, track, _data, duration FROM playlist_info");
			db.execSQL("DROP TABLE IF EXISTS playlist_info");
			db.execSQL("CREATE TABLE IF NOT EXISTS playlist_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, song_id INTEGER, title TEXT, artist TEXT, album TEXT, album_id INTEGER, track TEXT, _data TEXT, duration INTEGER )");
			db.execSQL("INSERT INTO playlist_info(playlist_id, song_id, title, artist, album, album_id, track, _data, duration) SELECT playlist_id, song_id, title, artist, album, album_id, track, _data, duration FROM playlist_info_bk");
			db.execSQL("DROP TABLE IF EXISTS playlist_info_bk");

			db.execSQL("CREATE TEMP TABLE favorites_bk (song_id INTEGER ,title TEXT,artist TEXT,album TEXT,path TEXT,number INTEGER,album_id INTEGER,genre TEXT,duration INTEGER )");
			try {
				db.execSQL("INSERT INTO favorites_bk(song_id,title,artist,album,path,number,album_id,genre,duration) SELECT song_id,title,artist,album,path,number,album_id,genre,duration FROM favorites");
			}
			catch (SQLiteException e) {
				if (e.getMessage().contains("no such column") || e.toString().contains("no such column")) {
					db.execSQL("INSERT INTO favorites_bk(song_id,title,artist,album,path,number,album_id,genre,duration) SELECT song_id,title,artist,album,_data,number,album_id,genre,duration FROM favorites");
				}
			}
			// favorites is recreated with song_id UNIQUE and refilled from the backup. Since the
			// backup's song_id has no UNIQUE constraint, repeated song ids there would make this
			// insert fail.
			db.execSQL("DROP TABLE IF EXISTS favorites");
			db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY,song_id INTEGER UNIQUE,title TEXT,artist TEXT,album TEXT,path TEXT,number INTEGER,album_id INTEGER,genre TEXT,duration INTEGER )");
			db.execSQL("INSERT INTO favorites(song_id,title,artist,album,path,number,album_id,genre,duration) SELECT song_id,title,artist,album,path,number,album_id,genre,duration FROM favorites_bk");
			db.execSQL("DROP TABLE IF EXISTS favorites_bk");
		}

		// These creates run for every upgrade, so any older file gains the tables added in later
		// versions without touching existing ones.
		db.execSQL("CREATE TABLE IF NOT EXISTS queue (_id INTEGER PRIMARY KEY,song_id INTEGER UNIQUE,title TEXT,artist TEXT,album TEXT,number INTEGER,album_id INTEGER,genre TEXT,duration INTEGER )");
		db.execSQL("CREATE TABLE IF NOT EXISTS artist_images (_id INTEGER PRIMARY KEY,mbid CHAR(36),artist_name TEXT UNIQUE,artist_image BLOB )");
		db.execSQL("CREATE TABLE IF NOT EXISTS my_song_db (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, track TEXT, is_directory INTEGER, number_media INTEGER, parent_path TEXT, duration INTEGER )");
	}

	public synchronized SQLiteDatabase openDatabase()
	{
		// Only the caller that raises the count from 0 to 1 opens the connection. Later callers
		// get the same object while the count stays above zero.
		if (openCount.incrementAndGet() == 1) {
			try {
				database = getWritableDatabase();
			}
			catch (SQLiteException ex) {
				// the database could not be opened; the next caller tries again
				openCount.decrementAndGet();
				// Undoing the increment keeps the count at zero, so the next openDatabase retries
				// the open; the caller must not call closeDatabase after getting null.
				return null;
			}
		}

		return database;
	}

	public synchronized void closeDatabase() {
		// The connection closes only when the last holder releases it; a closeDatabase without a
		// matching successful open would bring the count below the number of real holders.
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}
}
