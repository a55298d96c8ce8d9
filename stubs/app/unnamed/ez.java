/*
 * Stand-in for the obfuscated image-loading library that AlbumArtLoader calls (ez, ge, ft, lm,
 * mf). It decodes a local image file on a worker thread, applies the transforms, shows it, and
 * falls back to the error image and the listener when the file can't be read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ez {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Uri uri;
    private int width;
    private int height;
    private ft[] transforms = new ft[0];
    private lm<Uri, Bitmap> listener;
    private Drawable placeholder;
    private int errorResource;

    public static ez b(Context context) {
        return new ez();
    }

    public ez a(Uri uri) {
        this.uri = uri;
        return this;
    }

    /** Asks for a bitmap result; this stand-in always decodes bitmaps. */
    public ez h() {
        return this;
    }

    public ez a(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ez a(ft[] transforms) {
        this.transforms = transforms;
        return this;
    }

    public ez a(lm<Uri, Bitmap> listener) {
        this.listener = listener;
        return this;
    }

    public ez a(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public ez a(int errorResource) {
        this.errorResource = errorResource;
        return this;
    }

    /** Caching is left to the caller's own caches. */
    public ez a(ge strategy) {
        return this;
    }

    public void a(final ImageView view) {
        if (placeholder != null) {
            view.setImageDrawable(placeholder);
        }
        final mf<Bitmap> target = new mf<Bitmap>() {
        };
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    bitmap = BitmapUtils.decodeSampledStream(new FileInputStream(uri.getPath()), width, height);
                    for (ft transform : transforms) {
                        bitmap = transform.a(bitmap);
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Exception failure = error != null ? error : (bitmap == null ? new Exception("no image") : null);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            if (listener == null || !listener.a(result, uri, target, false, true)) {
                                view.setImageBitmap(result);
                            }
                        } else if (listener == null || !listener.a(failure, uri, target, true)) {
                            if (errorResource != 0) {
                                view.setImageResource(errorResource);
                            }
                        }
                    }
                });
            }
        });
    }
}
