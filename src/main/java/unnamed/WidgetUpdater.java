/*
 * Sends the service's current state to each placed PlaybackWidget, found through the widget
 * manager by component; a null service does nothing.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import media.music.mp3player.musicplayer.PlaybackService;
import media.music.mp3player.musicplayer.PlaybackWidget;

/**
 * Redraws every home-screen widget from the service's state.
 */
public class WidgetUpdater {
    public static void updateWidgets(PlaybackService service) {
        if (service == null) {
            return;
        }
        PlaybackWidget.updateWidgets(service, AppWidgetManager.getInstance(service)
                .getAppWidgetIds(new ComponentName(service, PlaybackWidget.class)));
    }
}
