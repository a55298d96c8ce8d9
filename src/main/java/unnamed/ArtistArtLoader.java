/*
 * Supplies ImageLoader with artist bitmaps keyed by name, a placeholder for unknown artists, and
 * an in-memory cache. decode first tries the image bytes stored in ArtistImageCache, and otherwise
 * takes the first album's art from AlbumArtLoader and stores it for later. init must run before
 * getInstance returns anything but null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import java.util.List;

/**
 * Loads artist art keyed by artist name: the stored image from ArtistImageCache, or else the art
 * of the artist's first album, which is then stored for the next time.
 */
public class ArtistArtLoader extends ImageLoader<String> {
    private static ArtistArtLoader instance;
    /**
     * LruCache counts entries here, not bytes, since sizeOf is not overridden: at most 32 bitmaps
     * of any size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);
    private final Context context;
    private final ArtistImageCache imageCache;

    public ArtistArtLoader(Context context) {
        this.context = context;
        this.imageCache = new ArtistImageCache(context);
    }

    public static void init(Context context) {
        instance = new ArtistArtLoader(context);
    }

    public static ArtistArtLoader getInstance() {
        return instance;
    }

    @Override
    protected Bitmap decode(String name, int width, int height) {
        byte[] bytes = imageCache.getArtistImage(name);
        if (bytes != null) {
            return BitmapUtils.decodeSampledBytes(bytes, width, height);
        }
        // Reached only when nothing is stored for the name; the first album in the query's order
        // supplies the art.
        List<Album> albums = AlbumQuery.forArtist(context, name).getAlbums();
        // Returns null when the artist has no albums or AlbumArtLoader was never set up.
        if (albums.isEmpty() || AlbumArtLoader.getInstance() == null) {
            return null;
        }
        Bitmap bitmap = AlbumArtLoader.getInstance().decodeBitmap(albums.get(0).getId(), width, height);
        // Stores the album art under the artist's name, so later decodes skip the album query.
        imageCache.saveArtistImage(null, name, bitmap);
        return bitmap;
    }

    @Override
    protected Drawable getPlaceholder(Context context, int width, int height) {
        return ArtistDrawables.getUnknownArtistDrawable(context);
    }

    @Override
    public Bitmap getFromCache(String key, int width, int height) {
        // Width and height are ignored, so each name has one cached bitmap whatever size is asked.
        return cache.get(key);
    }

    @Override
    public void cache(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
