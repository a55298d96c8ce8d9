package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import media.music.mp3player.musicplayer.PlaybackService;
import media.music.mp3player.musicplayer.model.Song;

/**
 * Binds activities to the PlaybackService; service is the bound instance, or null before the
 * first connection and after the service has gone.
 */
public class PlaybackServiceBinder {
    public static PlaybackService service;

    public static class ServiceBinding {
        final Context context;
        final ServiceConnection connection;

        ServiceBinding(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    public static ServiceBinding bind(Activity activity, final ServiceConnection callback) {
        Context context = activity.getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = binder instanceof PlaybackService.LocalBinder
                        ? ((PlaybackService.LocalBinder) binder).getService() : PlaybackService.getInstance();
                callback.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onServiceDisconnected(name);
                service = PlaybackService.getInstance();
            }
        };
        Intent intent = new Intent(context, PlaybackService.class);
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        return new ServiceBinding(context, connection);
    }

    public static void unbind(ServiceBinding binding) {
        if (binding != null) {
            binding.context.unbindService(binding.connection);
        }
    }

    public static Song getCurrentSong() {
        return service == null ? null : service.getCurrentSong();
    }

    /**
     * Adds the song to the end of the queue. False when no service is bound.
     */
    public static boolean playSong(Song song) {
        if (service == null) {
            return false;
        }
        service.addToQueue(song);
        return true;
    }

    /**
     * Plays the song alone; with play false it is queued without starting. False when no
     * service is bound.
     */
    public static boolean playSongWithFlag(Song song, boolean play) {
        if (service == null) {
            return false;
        }
        service.openSong(song, play);
        return true;
    }

    public static void setRepeat(boolean repeat) {
        if (service != null) {
            service.setRepeatMode(repeat ? PlaybackService.REPEAT_ALL : PlaybackService.REPEAT_NONE);
        }
    }
}
