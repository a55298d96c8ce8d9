/*
 * Static helpers for a music player: formatting times and sizes, reading tag metadata from audio
 * files into Song or SongFile objects, sharing a song or a bitmap through the system chooser, and
 * small string, screen, permission and device-identity utilities. Apart from removeSpaces passing
 * its result through removeSeparators, the methods do not call each other. The two metadata
 * readers use the same fallbacks. They differ only in what they do when a file has no title tag.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import media.music.mp3player.musicplayer.model.Song;
import media.music.mp3player.musicplayer.model.SongFile;

public class MusicUtils {
    public static boolean enabled;
    public static int mode;


    /**
     * Returns the time of the song, in the format of 0:00
     * @param duration The duration of the song, in milliseconds
     * @return the formatted duration string
     */
    public static String formatDuration(long duration) {
        // Minutes are not wrapped into hours, and seconds are the remainder after whole minutes.
        // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, printed "2:05", and
        // 3723000 ms prints "62:03".
        return String.format(Locale.getDefault(), "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                (TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
    }

    /**
     * Math.max raises value to low, then Math.min lowers it to high, so 1.5 in [0, 1] gives 1. If
     * low exceeds high, the result is always high.
     */
    public static float clamp(float value, float low, float high) {
        return Math.min(high, Math.max(low, value));
    }

    /**
     * Returns false for a null context and true on any API below 23, where permissions are granted
     * at install time. From API 23 on, it asks ContextCompat for the runtime grant.
     */
    public static boolean hasPermission(Context mContext, String permission) {
        if (mContext == null) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(mContext, permission) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, so 16 dp on a 480 dpi screen becomes 16 * 3
     * = 48 px. The float result is not rounded.
     */
    public static float dpToPx(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi
                / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Width in pixels of the activity's default display, read through Display.getSize into a fresh
     * Point.
     */
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return width;
    }

    /**
     * Leading space characters are dropped, and once the first other character appears, every
     * later space is kept. The result then loses every path separator, so "  My/Song " becomes
     * "MySong " with its trailing space. Character.isSpaceChar does not match tabs or newlines, so
     * those are kept anywhere.
     */
    public static String removeSpaces(String str) {

        String header = "";
        boolean wasSpace = false;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isSpaceChar(str.charAt(i))) {
                header = header + str.charAt(i);
                wasSpace = true;
            } else if (wasSpace) {
                header = header + str.charAt(i);
            }
        }
        header = removeSeparators(header);
        return header;
    }

    /**
     * Copies every character except File.separatorChar, which is '/' on Android, so "Music/Rock"
     * becomes "MusicRock".
     */
    public static String removeSeparators(String str) {

        String header = "";
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != File.separatorChar) {
                header = header + str.charAt(i);
            }
        }
        return header;
    }

    /**
     * Only the plain space character counts as blank. An empty string or "   " gives true, while a
     * tab or any other character gives false. The loop keeps running after the first non-space,
     * but the result cannot switch back to true.
     */
    @SuppressLint("UseValueOf")
    public static boolean isBlank(String string) {
        int length = string.length();
        boolean result = true;
        for (int i = 0; i < length; i++) {
            String character = Character.toString(new Character(string.charAt(i)).charValue());
            if (!character.equals(" ")) {
                result = false;
            }
        }
        return result;
    }

    public static void hideKeyboard(Activity activity) {
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Nothing happens when no view in the activity has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard whether it was shown explicitly or implicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sends the song's file as audio/mpeg through a chooser titled with the share string. A
     * missing file returns without showing anything, and any exception is logged instead of
     * thrown.
     */
    public static void shareSong(Context c, Song song) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            final File file = new File(song.getPath());

            if (!file.exists()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(c, "com.myfileprovider.com.ohftsot.sicmu.playermusic.vplay", file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("audio/mpeg");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Older versions pass the raw file URI, which the receiving app opens directly
                // from storage.
                share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.setType("audio/mpeg");
            }
            c.startActivity(Intent.createChooser(share, c.getResources().getString(R.string.navigation_item_share)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Writes the bitmap as a PNG to a fixed file name in the external cache, so each call replaces
     * the previous image. It then offers the file as image/png through the chooser.
     */
    public static void shareBitmap(Context c, Bitmap bitmap) {
        try {
            File file = new File(c.getExternalCacheDir(), "logicchip.png");
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            }
            // Makes the cache file readable by all apps, which the plain file URI branch below
            // depends on.
            file.setReadable(true, false);

            Intent share = new Intent(Intent.ACTION_SEND);

            share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            // Same version split as shareSong: a FileProvider content URI with a read grant on API
            // 24 and up, and a file URI below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(c, "com.myfileprovider.com.ohftsot.sicmu.playermusic.vplay", file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setType("image/png");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else {
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.setType("image/png");
            }
            c.startActivity(Intent.createChooser(share, c.getResources().getString(R.string.navigation_item_share)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds a Song from the file's embedded tags, or returns null if the retriever cannot open
     * the path. The retriever is released before any fallback runs, and a failure during release
     * is ignored.
     */
    public static Song songFromFile(Context context, String dataPath) {

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(dataPath);
        } catch (Exception e) {
            return null;
        }

        String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String numTracks = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
        try {
            mmr.release();
        } catch (Exception ignored) {
        }

        boolean hasArtist = false;

        // A missing or non-numeric track count or duration stays 0, because Integer.valueOf throws
        // on null as well as on text such as "abc".
        int tracks = 0;
        int d = 0;
        try {
            tracks = Integer.valueOf(numTracks);
        } catch (Exception ignored) {
        }
        try {
            d = Integer.valueOf(duration);
        } catch (Exception ignored) {
        }

        // A literal "<unknown>" tag counts as absent. hasArtist becomes true only when a real
        // artist tag was read, which lets callers tell a placeholder name from a tag.
        if (artist == null || artist.equals("<unknown>")) {
            artist = context.getString(R.string.unknown_artist);
        } else {
            hasArtist = true;
        }

        if (album == null || album.equals("<unknown>")) {
            album = context.getString(R.string.unknown_album);
        }

        // Without a title tag, the last path segment is used with its extension, so
        // "/sdcard/Music/intro.mp3" becomes "intro.mp3".
        if (title == null) {
            String[] parts = dataPath.split("/");
            title = parts[parts.length - 1];
        }

        return new Song(-1, title, artist, album, -1, tracks, d, dataPath, hasArtist, 1);
    }

    /**
     * Reads the same metadata with the same fallbacks as songFromFile and passes the extra path
     * value into the SongFile. Unlike songFromFile, a file with no title tag yields null rather
     * than a name taken from its path.
     */
    public static SongFile songFileFromPath(Context context, String dataPath, String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(dataPath);
        } catch (Exception e) {
            return null;
        }

        String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String numTracks = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
        try {
            mmr.release();
        } catch (Exception ignored) {
        }

        boolean hasArtist = false;

        int tracks = 0;
        int d = 0;
        try {
            tracks = Integer.valueOf(numTracks);
        } catch (Exception ignored) {
        }
        try {
            d = Integer.valueOf(duration);
        } catch (Exception ignored) {
        }

        if (artist == null || artist.equals("<unknown>")) {
            artist = context.getString(R.string.unknown_artist);
        } else {
            hasArtist = true;
        }

        if (album == null || album.equals("<unknown>")) {
            album = context.getString(R.string.unknown_album);
        }

        if (title == null) {
            return null;
        }
        return new SongFile(-1, title, artist, album, -1, tracks, d, dataPath, hasArtist, path, 0, false);
    }

    /**
     * Case-insensitive check of the path's extension against six audio types, so "Track.MP3"
     * passes but "track.mp3.bak" does not. Locale.US keeps the lower-casing independent of the
     * device language. File content is never inspected, and an exception here is logged and gives
     * false.
     */
    public static boolean isAudioFile(File file) {
        try {
            return (file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".ogg")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".mp3")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".wav")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".m4a")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".flac")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".aac"));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }


    /**
     * Returns the versionName from the app's own package info, or an empty string if the lookup
     * fails.
     */
    public static String getAppVersion(Context c) {
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    /**
     * Returns null for null input and s unchanged when sep does not occur; otherwise it returns
     * the last piece of the split. Because split treats sep as a regular expression and drops
     * trailing empty pieces, ("a/b/c", "/") gives "c" and ("a/b/", "/") gives "b".
     */
    public static String substringAfterLast(String s, String sep) {
        if (s == null) {
            return s;
        }
        if (!s.contains(sep)) {
            return s;
        }
        String[] arr = s.split(sep);
        if (arr.length > 0) {
            return arr[arr.length - 1];
        }
        return s;
    }

    public static String getDeviceInfo() {
        // The fields are joined in the order SDK level, model, manufacturer, product, with a dash
        // between each pair.
        return new StringBuilder().append(Build.VERSION.SDK).append("-").append(Build.MODEL).append("-").append(Build.MANUFACTURER).append("-").append(Build.PRODUCT).toString();
    }

    /**
     * Hashes the ANDROID_ID setting with MD5 and returns the 16 digest bytes as 32 upper-case hex
     * characters. The empty string is returned only when MD5 is unavailable.
     */
    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            digest.update(id.getBytes());
            StringBuffer hexString = new StringBuffer();

            byte[] digestBytes = digest.digest();
            for (int i = 0; i < digestBytes.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" rather
                // than a sign-extended "ffffffff".
                String hex = Integer.toHexString(0xff & digestBytes[i]);
                // Pads single hex digits, so the byte 0x0A becomes "0a" and keeps every byte
                // exactly two characters wide.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
