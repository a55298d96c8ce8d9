/*
 * Draws the home-screen playback widget. onUpdate shows a placeholder prompt with no track data.
 * PlaybackService calls updateWidgets to push the current title, artist, cached album art and play
 * or pause icon for each widget id. Both paths attach the same four PendingIntents, which send
 * action strings back to PlaybackService to choose a song, toggle, skip forward or go back. The
 * artwork size is kept in a static field read from a dimension resource.
 */
package media.music.mp3player.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.ohftsot.sicmu.playermusic.vplay.R;

import unnamed.AlbumArtLoader;

public class PlaybackWidget extends AppWidgetProvider {
    /**
     * Pixel size used for the art cache lookup; set by onEnabled and again on every service-driven
     * update.
     */
    private static int artworkSize;

    public static void updateWidgets(PlaybackService svc, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(svc, appWidgetId);
        }
    }

    private static void updateWidget(PlaybackService svc, int appWidgetId) {
        // Without a service it returns at once and leaves the widget as it was.
        if (svc == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(svc);
        // Read here too, since onEnabled runs only when the first widget is added, not after a
        // process restart.
        artworkSize = svc.getResources().getDimensionPixelSize(R.dimen.widget_art_size);
        RemoteViews rv = new RemoteViews(svc.getPackageName(), R.layout.playback_widget);
        rv.setTextViewText(R.id.title, svc.getTitle());
        rv.setTextViewText(R.id.artist, svc.getArtist());
        // Only a cache lookup, with nothing loaded here; a miss shows the default artwork.
        Bitmap bitmap = AlbumArtLoader.getInstance().lookupCache(svc.getAlbumId(), artworkSize, artworkSize);
        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.album_artwork, bitmap);
        } else {
            rv.setImageViewResource(R.id.album_artwork, R.drawable.default_artwork);
        }
        if (svc.isPlaying()) {
            rv.setImageViewResource(R.id.play_pause_toggle, R.drawable.ic_pause_notifi);
        } else {
            rv.setImageViewResource(R.id.play_pause_toggle, R.drawable.ic_play_small);
        }
        bindClickIntents(svc, rv);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // System-driven updates get only the placeholder text, since no service is available
            // on this path.
            showDefaultWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        artworkSize = context.getResources().getDimensionPixelSize(R.dimen.widget_art_size);
    }

    private static void showDefaultWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.playback_widget);
        rv.setTextViewText(R.id.title, context.getResources().getString(R.string.touch_to_select_a_song));
        bindClickIntents(context, rv);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    private static void bindClickIntents(Context context, RemoteViews rv) {
        // All four share request code 0 but differ in action, so each maps to its own
        // PendingIntent; flags 0 reuse an existing matching one.
        rv.setOnClickPendingIntent(R.id.song_info, PendingIntent.getService(context, 0, new Intent(context, PlaybackService.class).setAction("media.music.mp3player.musicplayer.ACTION_CHOOSE_SONG"), 0));
        rv.setOnClickPendingIntent(R.id.play_pause_toggle, PendingIntent.getService(context, 0, new Intent(context, PlaybackService.class).setAction("media.music.mp3player.musicplayer.ACTION_TOGGLE"), 0));
        rv.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, new Intent(context, PlaybackService.class).setAction("media.music.mp3player.musicplayer.ACTION_NEXT"), 0));
        rv.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(context, 0, new Intent(context, PlaybackService.class).setAction("media.music.mp3player.musicplayer.ACTION_PREVIOUS"), 0));
    }

    @Override
    public void onDisabled(Context context) {
    }
}
