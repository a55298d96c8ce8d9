/*
 * Decodes images at reduced resolution to save memory, turns bitmaps into independent drawables or
 * PNG bytes, and rescales while keeping the aspect ratio. Both sampled decoders make two passes: a
 * bounds-only decode reads the dimensions, calculateSampleSize picks a power-of-two factor, and a
 * second decode applies it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

  public static Drawable toDrawable(final Context context, final Bitmap bitmap) {
    // newDrawable followed by mutate gives a drawable whose state changes don't reach other
    // drawables made from the same constant state.
    final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    //Do a mutate to make sure the results won't affect other drawables
    return drawable.getConstantState().newDrawable(context.getResources()).mutate();
  }

  public static Bitmap decodeSampledBytes(
          byte[] buf,
          int reqWidth, int reqHeight) {
    // First decode with inJustDecodeBounds=true to check dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    // The bounds pass allocates no pixels and only fills outWidth and outHeight.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(buf, 0, buf.length, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
  }

  /**
   * Example: for a 2000x1000 image and a 300x300 request, the halves are 1000 and 500. Size 1
   * passes (500>300 and 1000>300) and becomes 2, then 250>300 fails, so the result is 2.
   */
  public static int calculateSampleSize(final BitmapFactory.Options options,
                                        final int reqWidth,
                                        final int reqHeight) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int sampleSize = 1;

    // The result stays 1 when the image already fits within the request.
    if (height > reqHeight || width > reqWidth) {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;
      // Calculate the largest inSampleSize value that is a power of 2
      // and keeps both height and width larger than the requested height
      // and width.
      while ((halfHeight / sampleSize) > reqHeight &&
              (halfWidth / sampleSize) > reqWidth) {
        sampleSize *= 2;
      }
    }
    return sampleSize;
  }

  public static Bitmap decodeSampledStream(
          InputStream is,
          int reqWidth,
          int reqHeight) throws IOException {
    final BufferedInputStream bis = new BufferedInputStream(is);

    // Get dimensions
    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    // The mark lets the same stream be read twice. If the bounds pass reads more than 0x10000
    // bytes, the mark is lost and reset throws IOException.
    bis.mark(0x10000);
    BitmapFactory.decodeStream(bis, null, options);
    bis.reset();

    // Calculate inSampleSize
    options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    return BitmapFactory.decodeStream(bis, null, options);
  }
  
  public static byte[] toPngBytes(Bitmap bitmap) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    return baos.toByteArray();
  }
  
  public static Bitmap resizeToAspect(Bitmap bitmap,int width, int height)
  {
    Matrix m = new Matrix();
    // The shorter side keeps its requested size and the other side follows the bitmap's ratio.
    // Example: a 400x200 bitmap with 100x100 becomes a 200x100 target.
    if (bitmap.getWidth() > bitmap.getHeight()) width = (int)(height * (1.0D * bitmap.getWidth() / bitmap.getHeight()));
    else height = (int)(width * (1.0D * bitmap.getHeight() / bitmap.getWidth()));
    m.setRectToRect(new RectF(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight()), new RectF(0.0F, 0.0F, width, height), Matrix.ScaleToFit.CENTER);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
  }
}
