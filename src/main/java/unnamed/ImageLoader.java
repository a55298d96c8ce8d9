package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Checks the cache on the calling thread, decodes on a fixed pool, and applies the result on the
 * main thread.
 */
public abstract class ImageLoader<K> {

  private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
  private static int poolSize = Runtime.getRuntime().availableProcessors();
  private LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
  /**
   * Core and maximum sizes are equal and the queue is unbounded, so there are never more than
   * poolSize threads; extra tasks wait in the queue.
   */
  private ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 1,
          keepAliveUnit, taskQueue);
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  abstract protected Bitmap decode(final K key, final int width, final int height);

  abstract protected Drawable getPlaceholder(Context context, int width, int height);

  abstract public Bitmap getFromCache(K key, int width, int height);

  abstract public void cache(K key, Bitmap bitmap);

  /**
   * Asynchronously loads the image into the provided {@link ImageView}. If there is a cached image
   * it is loaded immediately. If the cache fails the provided placeholder is used. If the view's
   * tag changed while the image was decoded, the decoded image is not set on the view.
   *
   * @param key         The key to look up the image for caching
   * @param imageView   The {@link View} to load the bitmap into
   * @param width       The requested image width
   * @param height      The requested image height
   * @param placeholder Drawable to use instead of the unknown image drawable
   * @param animate     Whether to cross-fade from the placeholder to the decoded image
   */
  public void load(final K key, final ImageView imageView,
                   final int width, final int height,
                   final Drawable placeholder,
                   final boolean animate) {
    // The view is updated directly here, so this must be called on the main thread.
    if (imageView == null || imageView.getContext() == null) {
      return;
    }

    // Check if we have a cached version of this image
    final Bitmap cachedBitmap = getFromCache(key, width, height);

    if (cachedBitmap != null) {
      // Every cache hit allocates a new rounded copy with a 15px corner radius.
      Bitmap bitmap = ImageLoader.roundCorners(imageView, cachedBitmap, 15);
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setImageBitmap(bitmap);

      // Check if this is large enough to use
      if (isLargeEnough(bitmap, width, height)) {
        return;
      }
    } else {
      if (placeholder != null) {
        imageView.setImageDrawable(placeholder);
      }
    }
    // We have a decent cache of the image, but we still have to
    // potentially scale it up to fit, so try to decode.
    final Object tag = imageView.getTag();
    final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);

    executor.execute(new Runnable() {

      @Override
      public void run() {
        final Bitmap bitmap = decode(key, width, height);
        if (bitmap != null) {
          mainHandler.post(new Runnable() {

            @Override
            public void run() {
              final ImageView view = viewRef.get();
              if (view != null && tag == view.getTag()) {
                // Finally set the image
                setImage(bitmap, view, placeholder, width, height, animate);
              }

              // Cache it!
              if (bitmap != null) {
                // The result is cached even when it was not applied to the view.
                cache(key, bitmap);
              }
            }
          });
        }
      }
    });
  }

  public void load(final K key, final ImageView imageView, final int width, final int height,
                   final Drawable placeholder) {
    load(key, imageView, width, height, placeholder, false);
  }

  public void load(final K key, final ImageView imageView, final int width, final int height) {
    load(key, imageView, width, height, null, false);
  }

  private static boolean isLargeEnough(final Bitmap bitmap, final int width, final int height) {
    if (bitmap != null && bitmap.getWidth() >= width && bitmap.getHeight() >= height) {
      return true;
    }
    return false;
  }

  protected void setImage(final Bitmap bitmap,
                          final ImageView view,
                          final Drawable placeholder,
                          final int width, final int height,
                          final boolean animate) {
    final Context context = view.getContext();
    if (view == null || view.getContext() == null) {
      return;
    }
    if (bitmap == null) {
      view.setScaleType(ImageView.ScaleType.FIT_CENTER);
      view.setImageDrawable(placeholder == null ? getPlaceholder(context, width, height) :
              placeholder);
    } else {
      view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      if (animate) {
        // The cross-fade path does not round corners; only the non-animated path does.
        final Drawable left = placeholder == null ?
                getPlaceholder(context,
                        width, height) : placeholder;
        final Drawable right = BitmapUtils.toDrawable(context, bitmap);
        final CrossFadeDrawable fadeDrawable = new CrossFadeDrawable(left, right);
        view.setImageDrawable(fadeDrawable);
        fadeDrawable.startTransition();
      } else {
        Bitmap bm = ImageLoader.roundCorners(view, bitmap, 15);
        view.setImageBitmap(bm);
      }
    }
  }

  /**
   * Returns a new ARGB_8888 copy with corners of radius px and leaves the source unchanged. On
   * OutOfMemoryError it returns the unknown-song resource as RGB_565 instead, which is not sized
   * to the input.
   */
  public static Bitmap roundCorners(View container, Bitmap bitmap, int px) {
    Bitmap circleBitmap = null;
    try {
      circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
              Bitmap.Config.ARGB_8888);
      Paint paint = new Paint();
      Canvas c = new Canvas(circleBitmap);
      Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      RectF rectF = new RectF(rect);
      float roundPx = px;
      paint.setAntiAlias(true);
      c.drawARGB(0, 0, 0, 0);
      paint.setColor(0xff424242);
      c.drawRoundRect(rectF, roundPx, roundPx, paint);
      // Drawing the shape before the bitmap matters: SRC_IN keeps bitmap pixels only where the
      // opaque rounded rectangle was drawn.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      c.drawBitmap(bitmap, rect, rect, paint);

    } catch (OutOfMemoryError e) {
      ErrorLogger.log(e);
      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inJustDecodeBounds = false;
      bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
      bitmapOptions.inDither = true;
      return BitmapFactory.decodeResource(container.getContext().getResources(),
              R.drawable.ic_song_unknown, bitmapOptions);
    }
    return circleBitmap;
  }
}
