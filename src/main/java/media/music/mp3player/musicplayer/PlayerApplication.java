/*
 * Application subclass with multidex support. On process start it stores itself in a static field
 * for getContext and registers the notification channel. It then initializes the sort preferences,
 * the album and artist art loaders and the app initializer, in that order.
 */
package media.music.mp3player.musicplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import unnamed.AlbumArtLoader;
import unnamed.AppInitializer;
import unnamed.ArtistArtLoader;
import unnamed.SortPreferences;

public class PlayerApplication extends MultiDexApplication {

    /**
     * Holds the application object, so it lives as long as the process; it is null until onCreate
     * runs.
     */
    private static Context instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initializers run, so getContext already works for anything they call.
        instance = this;

        createNotificationChannel(this);
        SortPreferences.init(this);
        AlbumArtLoader.init(this);
        ArtistArtLoader.init(this);
        AppInitializer.init(this);

    }

    public static Context getContext() {
        return instance;
    }

    public void createNotificationChannel(Context context) {
        // Channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Notification Channel
            String channelId = "mp3_musicplayer_v6_api26_id";
            CharSequence name = "Mp3 Musicplayer V6 API26 Name";
            // Importance
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // On later starts, creating a channel with an id that already exists does not add a
            // second channel.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            // Description
            channel.setDescription("Mp3 MusicPlayer V6");
            // Sound null
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Register channel with system
            notificationManager.createNotificationChannel(channel);
        }
    }
}
