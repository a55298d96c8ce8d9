/*
 * Fetches bitmaps over the network. loadBitmap blocks the calling thread and returns null on any
 * I/O error, while fetchAlbumArt runs AlbumArtLoader's fetch on a new thread and posts the result
 * or exception to the main thread. One shared instance serves the app.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads album art: a bitmap from a URL, or the art AlbumArtLoader finds for an album online.
 */
public class AlbumArtFetcher {
    public interface ArtworkCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Throwable throwable);
    }

    private static final AlbumArtFetcher instance = new AlbumArtFetcher();
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static AlbumArtFetcher getInstance() {
        return instance;
    }

    /**
     * Opens a network connection, so it must not be called on the main thread.
     */
    public Bitmap loadBitmap(String url, int width, int height) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                // Decodes straight from the stream, sampled down toward width and height.
                return BitmapUtils.decodeSampledStream(in, width, height);
            } finally {
                // Runs whether decoding returns or throws; an IOException from connecting or
                // closing is caught below and gives null.
                in.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void fetchAlbumArt(final Context context, final long albumId, final int width, final int height,
                              final ArtworkCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null bitmap still goes to onSuccess. Only an IOException reaches onError;
                    // other exceptions are not caught here.
                    final Bitmap bitmap = AlbumArtLoader.getInstance().fetchArtwork(context, albumId, width, height);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(bitmap);
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
