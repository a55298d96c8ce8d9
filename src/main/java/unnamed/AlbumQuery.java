/*
 * Reads album rows from the device's media store and turns them into Album objects, either as a
 * full list, optionally limited to one artist, or as a single album looked up by id. It can also
 * map an album title back to its id and test whether a title exists. Each query goes through the
 * inherited query method on the shared Context, and the list and single-album lookups use the
 * album sort column and direction from SortPreferences. Media-store placeholders for unknown
 * values become localized labels, and getAlbumId reverses that mapping for the unknown-album label
 * so titles shown to users can be looked up again.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.database.DatabaseUtilsCompat;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumQuery extends ContentQuery {
	/**
	 * Projection shared by every query here; each column index is found by name, so reordering
	 * this array does not break the readers.
	 */
	private static final String[] albumColumns = new String[] {
			MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM, 
			MediaStore.Audio.Albums.ARTIST,
			MediaStore.Audio.Albums.FIRST_YEAR,
			MediaStore.Audio.Albums.NUMBER_OF_SONGS};
	
	/**
	 * A null or empty value means no artist restriction, so getAlbums returns albums of every
	 * artist.
	 */
	private String artistFilter = null;
	
	public AlbumQuery(Context context, String artistFilter) {
		super(context);
		
		this.artistFilter = artistFilter;
	}
	
	public static AlbumQuery forArtist(Context context, String artistFilter) {
		return new AlbumQuery(context, artistFilter);
	}

	public List<Album> getAlbums() {
		List<Album> albums = new ArrayList<Album>();

		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

		String[] selectionArgs = new String[]{};
		// The column comes from the sort preference, and " DESC" is appended only when descending
		// order is chosen, so a column string "x" becomes "x DESC".
		String orderIn = SortPreferences.getInstance().getAlbumSortOrder(); 
		String sortOrderIn = (SortPreferences.getInstance().isAlbumSortAscending()) ? orderIn : orderIn + " DESC";

		// add the selection
		String selection = "";
		// The artist filter is added as a bound "?" argument, not spliced into the SQL. Starting
		// from the empty selection and empty argument array, the result is one ARTIST clause with
		// one argument.
		if ((this.artistFilter != null) && !this.artistFilter.equals("")) {
			selection = DatabaseUtilsCompat.concatenateWhere(selection, MediaStore.Audio.Albums.ARTIST + " = ?");
			selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs, new String[]{this.artistFilter});
		}

		Cursor cursor = null;
		try {
			cursor = query(uri, albumColumns, selection, selectionArgs, sortOrderIn);
			
			// A null cursor or an empty result skips reading, so the method returns an empty list
			// rather than null.
			if ((cursor != null) && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
				int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
				int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
				int yearIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
				int songCountIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
				
				do {
					long id = cursor.getLong(idIndex);
					
					String album = cursor.getString(albumIndex);
					String artist = cursor.getString(artistIndex);
					
					// Missing names and the media store's unknown placeholder are both shown as
					// the localized unknown label; getAlbumId turns that label back for album
					// titles.
					album = (album != null && !album.equals(MediaStore.UNKNOWN_STRING)) ? album : context.getString(R.string.unknown_album);
					artist = (artist != null && !artist.equals(MediaStore.UNKNOWN_STRING)) ? artist : context.getString(R.string.unknown_artist);

					int year = cursor.getInt(yearIndex);
					int songCount = cursor.getInt(songCountIndex);
					
					// Rows with a negative id are left out of the list.
					if (id >= 0) {
						albums.add(new Album(id, album, artist, year, songCount));
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			// Any failure during the query or reading is printed, and the rows already read are
			// still returned; finally closes the cursor on every path.
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return albums;
	}
	
	/**
	 * Looks up one album by media-store id. Each row read overwrites the result, so with several
	 * rows the last one in sort order wins; with no row or on failure it returns null.
	 */
	public Album getAlbum(long albumId) {
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

		String[] selectionArgs = new String[] {String.valueOf(albumId)};

		String orderIn = SortPreferences.getInstance().getAlbumSortOrder(); 
		String sortOrderIn = (SortPreferences.getInstance().isAlbumSortAscending()) ? orderIn : orderIn + " DESC";

		Album album = null;
		Cursor cursor = null;

		try {
			String _select = MediaStore.Audio.Albums._ID + "=?"; 
			cursor = query(uri, albumColumns, _select, selectionArgs, sortOrderIn);

			if ((cursor != null) && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
				int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
				int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
				int yearIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
				int songCountIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
				
				do {
					long id = cursor.getLong(idIndex);
					
					String name = cursor.getString(albumIndex);
					String artist = cursor.getString(artistIndex);
					
					name = (name != null && !name.equals(MediaStore.UNKNOWN_STRING)) ? name : context.getString(R.string.unknown_album);
					artist = (artist != null && !artist.equals(MediaStore.UNKNOWN_STRING)) ? artist : context.getString(R.string.unknown_artist);

					int year = cursor.getInt(yearIndex);
					int songCount = cursor.getInt(songCountIndex);
					
					album = new Album(id, name, artist, year, songCount);
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return album;
	}
	
	public long getAlbumId(String albumTitle) {
		// Reverses the substitution done by getAlbums and getAlbum, so a title shown as the
		// unknown label matches rows stored with MediaStore.UNKNOWN_STRING. The title must not be
		// null, because equals is called on it.
		if (albumTitle.equals(context.getString(R.string.unknown_album))) {
			albumTitle = MediaStore.UNKNOWN_STRING;
		}

		// Stays 0 when no album matches or the query fails, so callers cannot tell "not found"
		// from a lookup error.
		long id = 0;

		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

		String[] selectionArgs = new String[] {String.valueOf(albumTitle)};

		String orderIn = SortPreferences.getInstance().getAlbumSortOrder(); 
		String sortOrderIn = (SortPreferences.getInstance().isAlbumSortAscending()) ? orderIn : orderIn + " DESC";
		
		Cursor cursor = null;
		try {
			String _select = MediaStore.Audio.Albums.ALBUM + "=?"; 
			cursor = query(uri, albumColumns, _select, selectionArgs, sortOrderIn);
			
			// Only the first row is read, so when several albums share a title, the one first in
			// the preferred sort order is returned.
			if ((cursor != null) && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
				id = cursor.getLong(idIndex);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return id;
	}
	
	/**
	 * Matches the title as passed, with no mapping of the unknown label. A query exception or a
	 * null cursor gives false, as does an empty result. The cursor is closed on both the true and
	 * false paths.
	 */
	public boolean hasAlbum(String albumTitle) {
		Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

		String[] selectionArgs = new String[] {albumTitle};
		String _select = MediaStore.Audio.Albums.ALBUM + "=?"; 

		Cursor cursor;
		try {
			cursor = query(uri, albumColumns, _select, selectionArgs, null);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		if (cursor == null) {
			return false;
		}

		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}
		cursor.close();
		
		return false;
	}
}
