/*
 * Reads artist rows from the device's media store into Artist objects, either all artists in the
 * preferred order or one artist by id. Both public methods build a query through the inherited
 * ContentQuery.query and hand the cursor to readArtists, which converts rows and closes the
 * cursor. Unknown names are replaced with the localized unknown-artist label.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

public class ArtistQuery extends ContentQuery {
	private static final String[] artistColumns = new String[] {
			MediaStore.Audio.Artists._ID,
			MediaStore.Audio.Artists.ARTIST,
			MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
			MediaStore.Audio.Artists.NUMBER_OF_TRACKS
	};
	
	public ArtistQuery(Context context) {
		super(context);
	}
	
	public static ArtistQuery create(Context context) {
		return new ArtistQuery(context);
	}
	
	/**
	 * Converts every row of the cursor into an Artist, skipping negative ids, and closes the
	 * cursor itself. A null or empty cursor yields an empty list.
	 */
	private List<Artist> readArtists(Cursor cursor) {
		List<Artist> artists = new ArrayList<Artist>();
		
		if ((cursor != null) && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
			int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
			int albumCountIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
			int trackCountIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
			
			do {
				long id = cursor.getLong(idIndex);
				
				String artistName = cursor.getString(artistIndex);
				// A missing name or the media store's unknown placeholder becomes the localized
				// label, matching what AlbumQuery does for album artists.
				artistName = (artistName != null && !artistName.equals(MediaStore.UNKNOWN_STRING)) ? artistName : context.getString(R.string.unknown_artist);
				
				int numAlbums = cursor.getInt(albumCountIndex);
				int numTracks = cursor.getInt(trackCountIndex);
				
				if (id >= 0) {
					artists.add(new Artist(id, artistName, numAlbums, numTracks));
				}
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		
		return artists;
	}

	public List<Artist> getArtists() {
		List<Artist> artists = new ArrayList<Artist>();
		
		Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		
		String orderIn = SortPreferences.getInstance().getArtistSortOrder(); 
		String sortOrderIn = (SortPreferences.getInstance().isArtistSortAscending()) ? orderIn : orderIn + " DESC";

		Cursor cursor = null;
		try {
			// Null selection and arguments ask for every artist; only the sort order from
			// SortPreferences is applied.
			cursor = query(uri, artistColumns, null, null, sortOrderIn);
			
			artists = readArtists(cursor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return artists;
	}
	
	public Artist getArtist(long artistId) {
		Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		
		String[] selectionArgs = new String[] {String.valueOf(artistId)};
		
		String orderIn = SortPreferences.getInstance().getArtistSortOrder(); 
		String sortOrderIn = (SortPreferences.getInstance().isArtistSortAscending()) ? orderIn : orderIn + " DESC";

		Artist artist = null;
		
		Cursor cursor = null;
		try {
			String _select = MediaStore.Audio.Artists._ID + "=?";
			cursor = query(uri, artistColumns, _select, selectionArgs, sortOrderIn);
			
			// When no artist has this id, get(0) on the empty list throws. The catch below prints
			// it and the method returns null.
			artist = readArtists(cursor).get(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return artist;
	}
}
