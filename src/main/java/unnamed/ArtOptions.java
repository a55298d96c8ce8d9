package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for album art kept in MediaStore's album-art table and for the unknown-art
 * placeholders.
 */
public class ArtOptions {

  public static Uri getAlbumArtUri() {
    return albumArtUri;
  }

  private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
  private static Drawable unknownAlbumDrawable;
  private static Drawable unknownSongDrawable;

  /**
   * Get a mutable copy of the default unknown album art Drawable
   *
   * @param context The {@link Context} to use
   * @return The unknown album Drawable
   */
  public static Drawable getUnknownAlbumDrawable(final Context context) {
    // The base drawable is loaded once, from the first caller's resources. Each call returns a new
    // mutated copy, so changing one copy leaves the others alone.
    if (unknownAlbumDrawable == null) {
      unknownAlbumDrawable = context.getResources().getDrawable(R.drawable.ic_album_unknown);
    }
    return unknownAlbumDrawable.getConstantState().newDrawable(context.getResources()).mutate();
  }

  /**
   * Get a mutable copy of the default unknown song art Drawable
   *
   * @param context The {@link Context} to use
   * @return The unknown song art Drawable
   */
  public static Drawable getUnknownSongDrawable(final Context context) {
    if (unknownSongDrawable == null) {
      unknownSongDrawable = context.getResources().getDrawable(R.drawable.ic_song_unknown);
    }

    return unknownSongDrawable.getConstantState().newDrawable(context.getResources()).mutate();
  }

  /**
   * @param context   The {@link Context} to use
   * @param albumName The name of the album to save
   * @param bitmap    The album art
   */
  static public Uri saveBitmap(Context context, long albumId,
                               String albumName, Bitmap bitmap) throws IOException {
    if (!MusicUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
      return null;
    }

    // First write the file and get its URI
    // albumName must not be null. Runs of non-word characters become underscores. createTempFile
    // adds a unique suffix, so each save writes a new file and this method deletes no earlier
    // file.
    File f = File.createTempFile("album" + albumName.replaceAll("\\W+", "_"), ".png", getArtworkDirectory());
    FileOutputStream fos = new FileOutputStream(f);
    // PNG is lossless, so the quality value of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    fos.flush();
    fos.close();

    // Return the mediastore URI
    return insertAlbumArt(context, albumId, f.getAbsolutePath());
  }

  public static File getArtworkDirectory() {
    File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "artworks");

    // mkdirs also returns false when the directory already exists, so this logs on every call
    // after the first.
    if (!d.mkdirs()) {
      Log.e("ArtworkHelper", "Directory not created");
    }

    return d;
  }

  /**
   * Insert album art into MediaStore
   *
   * @param context    The {@link Context} to use
   * @param albumId    The album id to assign
   * @param albumPath The path of the album art
   * @return The {@link Uri} of the album artwork
   */
  static public Uri insertAlbumArt(Context context, long albumId, String albumPath) {
    // The old row is deleted first, so the album is left with at most the one new art row.
    final ContentResolver contentResolver = context.getContentResolver();

    // Clear old data
    deleteAlbumArt(context, albumId);

    // Insert new data
    final ContentValues values = new ContentValues();
    values.put("album_id", albumId);
    values.put("_data", albumPath);

    return contentResolver.insert(albumArtUri, values);
  }

  /**
   * Deletes the artwork that belongs to an album
   *
   * @param context The {@link Context} to use
   * @param albumId The ID of the album to delete
   * @return True if the albumart got deleted, false otherwise
   */
  static public boolean deleteAlbumArt(final Context context, final long albumId) {
    // Delete old entry for this album
    final ContentResolver contentResolver = context.getContentResolver();
    return contentResolver
            .delete(ContentUris.withAppendedId(albumArtUri, albumId), null, null) > 0;
  }

  /**
   * Returns an empty string when no row matches or the query throws. Returns null only if the
   * stored column value is null.
   */
  static public String getAlbumArtPath(final Context context, final long albumId) {
    String path = "";
    String selection = "album_id=?";
    String[] selectionArgs = {String.valueOf(albumId)};
    final ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = null;
    final Uri artUri = ContentUris.withAppendedId(albumArtUri, albumId);
    try {
      cursor =
              contentResolver.query(
                      artUri,
                      new String[]{MediaStore.Audio.Media.DATA},
                      selection,
                      selectionArgs,
                      null
              );
      if (cursor != null && cursor.moveToFirst()) {
        path = cursor.getString(cursor.getColumnIndex(
                MediaStore.Audio.Media.DATA));
      }
    } catch (final Exception e) {
      ErrorLogger.log(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return path;
  }
}
