/*
 * Stores artist images as blobs in the artist_images table and reads them back by artist name,
 * opening the database through ArtistImageDatabaseHelper on every call. An SQLException on either
 * path is swallowed, so a failed write is simply lost and a failed read returns null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

public class ArtistImageCache {

    private static final String[] COLUMNS = {"_id", "artist_name", "artist_image"};

    private final ArtistImageDatabaseHelper mDbHelper;

    public ArtistImageCache(Context context) {
        mDbHelper = new ArtistImageDatabaseHelper(context);
    }

    /**
     * A null bitmap stores nothing. Otherwise the bitmap is encoded with BitmapUtils.toPngBytes
     * and inserted with CONFLICT_REPLACE, so a row that clashes on a unique constraint is replaced
     * instead of failing the insert.
     */
    public void saveArtistImage(String mbid, String artistName, Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("mbid", mbid);
            values.put("artist_name", artistName);
            values.put("artist_image", BitmapUtils.toPngBytes(bitmap));
            db.insertWithOnConflict("artist_images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
        }
    }

    /**
     * Returns the artist_image blob, index 2 in COLUMNS, of the first row whose artist_name
     * matches exactly. Returns null when no row matches or the cursor is null.
     */
    public byte[] getArtistImage(String artistName) {
        try {
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            Cursor c = db.query("artist_images", COLUMNS,
                    "artist_name= ?", new String[]{artistName},
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                byte[] image = c.getBlob(2);
                c.close();
                return image;
            }
            //finished reading database, close database cursor
            if (c != null) {
                c.close();
            }
        } catch (SQLException e) {
        }
        return null;
    }
}
