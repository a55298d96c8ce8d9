package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Sort choices of the library lists, kept in the default shared preferences. Songs keep their own
 * column; albums and artists share one key, and each query falls back to its name column when the
 * key belongs to the other list.
 */
public class SortPreferences {
    private static final List<String> ALBUM_KEYS = Arrays.asList("album_key", "minyear", "artist", "numsongs");
    private static final List<String> ARTIST_KEYS = Arrays.asList("artist_key", "number_of_tracks", "number_of_albums");
    private static SortPreferences instance;
    private final SharedPreferences prefs;

    private SortPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        instance = new SortPreferences(context);
    }

    public static SortPreferences getInstance() {
        return instance;
    }

    public String getSortBy() {
        return prefs.getString("song_sort_by", "title_key");
    }

    public void setSortBy(String column) {
        prefs.edit().putString("song_sort_by", column).apply();
    }

    /**
     * The song column to order by, as set through setSortBy.
     */
    public String getSortField() {
        return getSortBy();
    }

    public String getSortKey() {
        return prefs.getString("sort_key", "album_key");
    }

    public void setSortKey(String key) {
        prefs.edit().putString("sort_key", key).apply();
    }

    public boolean isAscending() {
        return prefs.getBoolean("sort_ascending", true);
    }

    public void setAscending(boolean ascending) {
        prefs.edit().putBoolean("sort_ascending", ascending).apply();
    }

    public String getAlbumSortOrder() {
        return ALBUM_KEYS.contains(getSortKey()) ? getSortKey() : "album_key";
    }

    public boolean isAlbumSortAscending() {
        return isAscending();
    }

    public String getArtistSortOrder() {
        return ARTIST_KEYS.contains(getSortKey()) ? getSortKey() : "artist_key";
    }

    public boolean isArtistSortAscending() {
        return isAscending();
    }
}
