/*
 * Stores radio streams in table_stream, using SongMetadata as the carrier: its album field holds
 * the stream type or name, its artist field the URL, and its track number the favourite flag.
 * Every method opens the shared connection from MusicDatabaseHelper, returns a neutral value
 * (nothing, false, an empty list or -1) when it cannot be opened, and closes it again when done.
 * Rows are matched by URL for update, removal and favourite changes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class StreamStore extends MusicDatabaseHelper
{
	public StreamStore(Context context) {
		super(context);
		// Seeds one default stream on every construction, and the containsStream check stops it
		// from being inserted twice.
		if (!containsStream("http://live.m2stream.fr/m2hit-128.mp3")) {
			addStream(new SongMetadata("http://live.m2stream.fr/m2hit-128.mp3", "M2 HIT"));
		}
	}

	public void addStream(SongMetadata mStream) {
		SQLiteDatabase db = openDatabase();
		if (db == null) return;

		ContentValues values = new ContentValues();

		// Field mapping used throughout: album to type, artist to url_stream. New rows always
		// start as non-favourites with a flag of 0.
		values.put("type", mStream.getAlbum());
		values.put("url_stream", mStream.getArtist());
		values.put("key_favourites", 0);

		db.insert("table_stream", null, values);

		closeDatabase();
	}

	public boolean containsStream(String mUrlStream) {
		String selectQuery = "SELECT  * FROM table_stream WHERE url_stream LIKE ?";

		SQLiteDatabase db = openDatabase();
		if (db == null) return false;

		// The URL is wrapped in % wildcards, so any stored URL that contains it as a substring
		// counts as a match.
		Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + mUrlStream + "%"});

		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
			closeDatabase();
			return true;
		}

		if (cursor != null) cursor.close();
		closeDatabase();

		return false;
	}

	public ArrayList<SongMetadata> getStreams() {
		ArrayList<SongMetadata> streams = new ArrayList<SongMetadata>();
		String selectQuery = "SELECT  * FROM table_stream";

		SQLiteDatabase db = openDatabase();
		if (db == null) return streams;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				SongMetadata stream = new SongMetadata();
				// Positions follow the column order in the CREATE statement: 0 is id, 1 type, 2
				// url_stream and 3 key_favourites, read back into album, artist and track number.
				stream.setAlbum(cursor.getString(1));
				stream.setArtist(cursor.getString(2));
				stream.setTrackNumber(cursor.getInt(3));
				streams.add(stream);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		closeDatabase();
		return streams;
	}

	public ArrayList<SongMetadata> getFavouriteStreams() {
		ArrayList<SongMetadata> streams = new ArrayList<SongMetadata>();
		// Any stored flag other than the text '0' counts as favourite, so the value 1 written by
		// setFavourite is included.
		String selectQuery = "SELECT  * FROM table_stream WHERE key_favourites NOT LIKE '0'";

		SQLiteDatabase db = openDatabase();
		if (db == null) return streams;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				SongMetadata stream = new SongMetadata();
				stream.setAlbum(cursor.getString(1));
				stream.setArtist(cursor.getString(2));
				stream.setTrackNumber(cursor.getInt(3));
				streams.add(stream);
			}
			while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		closeDatabase();
		return streams;
	}

	public int updateStream(SongMetadata stream) {
		SQLiteDatabase db = openDatabase();
		if (db == null) return -1;

		ContentValues values = new ContentValues();
		values.put("type", stream.getAlbum());
		values.put("url_stream", stream.getArtist());
		values.put("key_favourites", stream.getTrackNumber());

		// Rows are matched by URL, the artist field, and every matching row gets the new type and
		// flag. The return value is the number of rows changed, or -1 if the database could not be
		// opened.
		int _long = db.update("table_stream", values, "url_stream = ?", new String[]{String.valueOf(stream.getArtist())});
		closeDatabase();
		return _long;
	}

	public void removeStream(SongMetadata stream) {
		SQLiteDatabase db = openDatabase();
		if (db == null) return;

		db.delete("table_stream", "url_stream = ?", new String[]{String.valueOf(stream.getArtist())});
		closeDatabase();
	}

	public int setFavourite(String mUrlStream, boolean favourite) {
		SQLiteDatabase db = openDatabase();
		if (db == null) return -1;

		ContentValues values = new ContentValues();
		// The flag is stored as 1 or 0. The return value counts rows whose URL equals mUrlStream,
		// so 0 means no such stream.
		values.put("key_favourites", (favourite) ? 1 : 0);

		int _long = db.update("table_stream", values, "url_stream = ?", new String[]{String.valueOf(mUrlStream)});
		closeDatabase();
		return _long;
	}

	public boolean isFavourite(String mUrlStream) {
		String selectQuery = "SELECT  * FROM table_stream WHERE url_stream LIKE ?";

		SQLiteDatabase db = openDatabase();
		if (db == null) return false;

		// The URL is passed as the LIKE pattern with no added wildcards, unlike containsStream.
		// The method returns true as soon as any matching row has a flag above zero.
		Cursor cursor = db.rawQuery(selectQuery, new String[]{mUrlStream});

		if (cursor.moveToFirst()) {
			do {
				if(cursor.getInt(3)>0){
					Log.d("check favour", ""+cursor.getInt(3));
					cursor.close();
					closeDatabase();
					return true;
				}
			}
			while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		closeDatabase();

		return false;
	}
}
