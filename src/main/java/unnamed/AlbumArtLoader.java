/*
 * Supplies album-art bitmaps keyed by album id. ImageLoader's getFromCache, decode and cache are
 * routed to lookupCache, decodeBitmap and putInCache, while the five-argument load goes to a Glide
 * request instead. Decoding first reads the MediaStore album-art content URI, then falls back to a
 * Last.fm lookup whose download is written back through ArtOptions.saveBitmap. The LRU caches are
 * static, so all instances share them. getInstance returns null until init has run.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.api.lastfm.AlbumInfo;
import media.music.mp3player.musicplayer.api.lastfm.Image;
import media.music.mp3player.musicplayer.api.lastfm.LastFm;

public class AlbumArtLoader extends ImageLoader<Long> {

  private static AlbumArtLoader instance;
  private static final LruCache<Long, Bitmap> largeCache;
  private static final LruCache<Long, Bitmap> largeCacheBackup;
  private static final LruCache<Long, Bitmap> smallCache;
  private static final LruCache<Long, Bitmap> smallCacheBackup;
  /**
   * Holds album names whose remote image download returned null, so fetchArtwork skips the network
   * for them for the life of this instance.
   */
  private final List<String> missingAlbums = new ArrayList<>();
  private final Context context;
  /**
   * minSize is the size threshold in putInCache, and maxSize is the threshold in lookupCache and
   * getPlaceholder. The constructor reads both from the same dimension.
   */
  private int minSize;
  private int maxSize;

  @Override
  protected Bitmap decode(Long key, int width, int height) {
    return decodeBitmap(key, width, height);
  }

  @Override
  public void cache(Long key, Bitmap bitmap) {
    putInCache(key, bitmap);
  }

  /**
   * Skips ImageLoader's cache lookup and background decode: this overload always hands the view to
   * loadAlbumArt.
   */
  @Override
  public void load(Long key, ImageView imageView, int width, int height, Drawable placeholder) {
    loadAlbumArt(key, imageView, width, height, placeholder);

  }

  @Override
  public Bitmap getFromCache(Long key, int width, int height) {
    return lookupCache(key, width, height);
  }

  public AlbumArtLoader(Context context) {
    this.context = context;

    minSize = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
    maxSize = context.getResources().getDimensionPixelSize(R.dimen.default_padding);
  }

  /**
   * Replaces any earlier instance. The static caches are kept.
   */
  public static void init(Context context) {
    instance = new AlbumArtLoader(context);
  }

  public static AlbumArtLoader getInstance() {
    return instance;
  }

  /**
   * An id of -1 always misses. Example: with maxSize 16, a 200x200 request checks largeCache and
   * then smallCache, while a 10x10 request checks only smallCache.
   */
  public synchronized Bitmap lookupCache(Long key, int width, int height) {
    if (key == -1) {
      return null;
    }
    Bitmap bitmap = null;
    if (width > maxSize || height > maxSize) {
      bitmap = largeCache.get(key);
    }
    if (bitmap == null) {
      bitmap = smallCache.get(key);
    }
    return bitmap;
  }

  /**
   * Load album art for an album into the provided ImageView
   *
   * @param albumId     The id of the album
   * @param imageView   The ImageView to load the image into
   * @param placeholder The placeholder Drawable to load if no local or remote album art was found
   */
  public void loadAlbumArt(final Long albumId, final ImageView imageView, final int width,
                           final int height, final Drawable placeholder) {
    String urlUri = ArtOptions.getAlbumArtPath(context, albumId);
    if (urlUri != null) {
      Uri uri = Uri.fromFile(new File(urlUri));
      Glide.with(context).load(uri)
              .asBitmap().override(width, height)
              .transform(
                      new BitmapTransformation[]{
                              new RoundedCornerTransform(context, 15, 0)
                      }
              ).listener(new RequestListener<Uri, Bitmap>() {
        // When the local file fails to load, remote art is requested from AlbumArtFetcher.
        // Returning false lets Glide go on to show the error drawable.
        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {

          AlbumArtFetcher.getInstance().fetchAlbumArt(context,
                  albumId, width, height, new AlbumArtFetcher.ArtworkCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                      // The bitmap is shown and saved only if the album row still exists. Saving
                      // it writes a file and a MediaStore album-art row for this id.
                      final Album album = new AlbumQuery(context, null).getAlbum(albumId);
                      if (album != null && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        saveArtwork(albumId, album.getName(), bitmap);
                      }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                  });
          return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
          return false;
        }
      }).placeholder(placeholder).error(R.drawable.ic_album_unknown).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

    }
  }

  /**
   * Runs on ImageLoader's executor thread. It returns the first bitmap it gets from the content
   * stream, the MediaStore decoder or the network.
   */
  protected Bitmap decodeBitmap(Long key, int reqWidth, int reqHeight) {
    if (key == -1) {
      return null;
    }
    Bitmap bitmap;

    final Uri uri = ContentUris.withAppendedId(ArtOptions.getAlbumArtUri(), key);
    final ContentResolver res = context.getContentResolver();

    if (uri != null) {
      try {
        // A null decode is returned as it is. Only a thrown exception reaches the fallbacks,
        // including the IOException from reset when the header read goes past the stream mark.
        return BitmapUtils.decodeSampledStream(res.openInputStream(uri), reqWidth, reqHeight);
      } catch (Exception e) {
        try {
          // Fall back to the MediaStore decoder and scale to the requested size
          Bitmap original = MediaStore.Images.Media.getBitmap(res, uri);
          if (original != null) {
            // Scales to exactly reqWidth by reqHeight, without keeping the aspect ratio.
            return Bitmap.createScaledBitmap(original, reqWidth, reqHeight, false);
          }
        } catch (FileNotFoundException e1) {
          e1.printStackTrace();
        } catch (IOException e1) {
          e1.printStackTrace();
        } catch (SecurityException e1) {
          e1.printStackTrace();
        }
      }
    }
    try {
      // This is the last resort, and an IOException from the lookup ends in null.
      bitmap = fetchArtwork(context, key, reqWidth, reqHeight);
      return bitmap;
    } catch (IOException e) {
    }

    return null;
  }

  /**
   * Example: with minSize 16, a 300x300 bitmap goes to largeCache and a 12x300 bitmap goes to
   * smallCache.
   */
  public synchronized void putInCache(Long key, Bitmap bitmap) {
    if (bitmap.getWidth() >= minSize && bitmap.getHeight() >= minSize) {
      largeCache.put(key, bitmap);
    } else {
      smallCache.put(key, bitmap);
    }
  }

  @Override
  protected Drawable getPlaceholder(Context context, int width, int height) {
    // Requests larger than maxSize in either dimension get the album placeholder, and smaller ones
    // get the song placeholder.
    if (width > maxSize || height > maxSize) {
      return ArtOptions.getUnknownAlbumDrawable(context);
    }
    return ArtOptions.getUnknownSongDrawable(context);
  }

  public Bitmap fetchArtwork(Context context, long albumId, int reqWidth, int reqHeight)
          throws IOException {
    // Without a network, or when downloads are not allowed, this returns null and does not record
    // the album as missing.
    if (NetworkUtils.isNetworkAvailable(context)) {

      if (!NetworkUtils.isDownloadAllowed(context)) {
        return null;
      }

      final Album album = new AlbumQuery(context, null).getAlbum(albumId);
      String albumName = null;
      String artistName = null;
      if (album != null) {
        albumName = album.getName();
        artistName = album.getArtist();
      }

      try {
        // albumName is null when no album row is found, and that null can itself be stored in
        // missingAlbums.
        if (missingAlbums.contains(albumName)) {
          return null;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      // The response body is read directly, so this lookup completes on the calling thread.
      AlbumInfo albumInfo =
              LastFm.getAlbumInfo(albumName, artistName).execute()
                      .body();
      if (albumInfo != null) {
        AlbumInfo.Album infoAlbum = albumInfo.getAlbum();
        if (infoAlbum != null) {
          if (infoAlbum.getImageList() != null && infoAlbum.getImageList().size() > 0) {
            String imageUrl = null;

            // Only the image whose size is "mega" is used. If there is none, the method returns
            // null.
            for (Image image : infoAlbum.getImageList()) {
              if (image.getSize().equals("mega")) {
                imageUrl = image.getUrl();
                break;
              }
            }

            if (imageUrl != null) {
              // A blank URL falls through to the final null and is not recorded as missing.
              if (!"".equals(imageUrl.trim())) {

                Bitmap bitmap =
                        AlbumArtFetcher.getInstance()
                                .loadBitmap(
                                        imageUrl, reqWidth, reqHeight
                                );

                if (bitmap == null) {
                  // Recording the failure stops later decodes from asking Last.fm again for this
                  // album name.
                  missingAlbums.add(albumName);
                } else {
                  saveArtwork(albumId, albumName, bitmap);
                  return bitmap;
                }
              }
            } else {
              return null;
            }
          }
        }
      }
    }
    return null;
  }

  public void saveArtwork(long albumId, String albumName, Bitmap bitmap) {
    try {
      ArtOptions.saveBitmap(context, albumId, albumName, bitmap);
    } catch (IOException e) {
      // Saving the artwork is best effort only
    }
  }

  static {
    // The capacity is in kilobytes, matching sizeOf. Example: a 256 MB heap gives 262144 KB, so
    // each cache gets 32768 KB on its own.
    int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // 1/8th of the maximum memory
    int cacheSize = maxSize / 8;
    largeCache = new LruCache<Long, Bitmap>(cacheSize) {

      @Override
      protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
        // This forwards to LruCache's own entryRemoved, so eviction has no extra effect.
        onEntryRemoved(evicted, key, oldValue, newValue);
      }

      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        return kilobytes(key, bitmap);
      }

      protected int kilobytes(Long key, Bitmap bitmap) {
        // Sizes entries by their real allocation in KB, so the cache stays within cacheSize KB and
        // not within an entry count.
        return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
      }

      protected void onEntryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
      }
    };
    largeCacheBackup = new LruCache<Long, Bitmap>(cacheSize) {

      @Override
      protected void entryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
        onEntryRemoved(evicted, key, oldValue, newValue);
      }

      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        return kilobytes(key, bitmap);
      }

      protected int kilobytes(Long key, Bitmap bitmap) {
        return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
      }

      protected void onEntryRemoved(boolean evicted, Long key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
      }
    };
    smallCache = new LruCache<Long, Bitmap>(cacheSize) {

      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        return kilobytes(key, bitmap);
      }

      protected int kilobytes(Long key, Bitmap bitmap) {
        return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
      }
    };
    smallCacheBackup = new LruCache<Long, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        return kilobytes(key, bitmap);
      }

      protected int kilobytes(Long key, Bitmap bitmap) {
        return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
      }
    };
  }
}
