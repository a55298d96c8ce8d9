/*
 * Owns the play queue and one MediaPlayer: setQueue or playQueueItem load a song, completion and
 * the skip methods choose the next index, and togglePlayPause, seekTo and stop act on the loaded
 * song. The prepared flag is the shared state that decides whether the player may be queried or
 * controlled; the getters return 0, -1 or null while it is false. Every change goes through
 * notifyChange, which broadcasts the change name with the package prefix, refreshes the widgets
 * and, for song or play-state changes, rebuilds the foreground notification. The notification's
 * buttons return as start commands with the same prefixed action names and are dispatched in
 * onStartCommand.
 */
package media.music.mp3player.musicplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import media.music.mp3player.musicplayer.activities.PlaybackActivity;
import media.music.mp3player.musicplayer.model.Song;
import unnamed.AppConstants;
import unnamed.EqualizerHelper;
import unnamed.MediaUtils;

/**
 * Plays the queue with a MediaPlayer, tells the screens of each change by broadcast, shows the
 * playback notification and answers its actions and the widget's.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * The three modes are consecutive numbers, so getNextRepeatMode can step them by adding one.
     */
    public static final int REPEAT_NONE = 20;
    public static final int REPEAT_ALL = 21;
    public static final int REPEAT_CURRENT = 22;
    /**
     * Prefixed to every broadcast name and every notification action, so onStartCommand matches
     * the same strings that action() builds.
     */
    private static final String PREFIX = "media.music.mp3player.musicplayer.";
    private static final String CHANNEL_ID = "mp3_musicplayer_v6_api26_id";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static PlaybackService instance;

    private final MediaPlayer player = new MediaPlayer();
    private List<Song> queue = new ArrayList<>();
    /**
     * Non-null exactly while shuffling, holding the order the queue had before it was shuffled;
     * isShuffling reads only this.
     */
    private List<Song> originalQueue;
    /**
     * -1 means no song has been chosen, which makes hasPlaylist false and getCurrentSong null.
     */
    private int position = -1;
    /**
     * True only after a successful prepare and false again after stop, completion at the end or a
     * failed load.
     */
    private boolean prepared;
    private boolean paused;
    private int repeatMode = REPEAT_NONE;
    private String caller;

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    public static PlaybackService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and still returns normally.
        String action = intent == null ? null : intent.getAction();
        if ((PREFIX + "ACTION_TOGGLE").equals(action)) {
            togglePlayPause();
        } else if ((PREFIX + "ACTION_NEXT").equals(action)) {
            skipToNext(true);
        } else if ((PREFIX + "ACTION_PREVIOUS").equals(action)) {
            skipToPrevious(true);
        } else if ((PREFIX + "ACTION_STOP").equals(action)) {
            stop();
        } else if ((PREFIX + "ACTION_CHOOSE_SONG").equals(action)) {
            // A tap on the notification opens the player screen when a song is chosen, else the
            // library; NEW_TASK is needed to start an activity from a service.
            startActivity(new Intent(this, hasPlaylist() ? PlaybackActivity.class : MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        player.release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // REPEAT_CURRENT replays the same index; otherwise the queue advances while songs remain
        // or wraps under REPEAT_ALL, for example position 2 of 3 goes to (2 + 1) % 3 = 0. At the
        // end with REPEAT_NONE the song is marked unloaded, so togglePlayPause reloads it.
        if (repeatMode == REPEAT_CURRENT) {
            playQueueItem(position, true);
        } else if (position + 1 < queue.size() || repeatMode == REPEAT_ALL) {
            skipToNext(true);
        } else {
            paused = false;
            prepared = false;
            notifyChange("PLAYSTATE_CHANGED");
        }
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setQueue(List<Song> songs, int start, boolean play) {
        // The list is copied, so later changes to the caller's list do not reach the queue, and
        // any shuffle state is dropped.
        queue = new ArrayList<>(songs);
        originalQueue = null;
        notifyChange("QUEUE_CHANGED");
        playQueueItem(start, play);
    }

    public void addToQueue(Song song) {
        queue.add(song);
        notifyChange("ITEM_ADDED");
    }

    public void removeFromQueue(Song song) {
        // indexOf matches by equals and finds the first equal song.
        int index = queue.indexOf(song);
        if (index < 0) {
            return;
        }
        queue.remove(index);
        // A removal before the current song shifts it down one: at position 4, removing index 1
        // leaves the same song at position 3.
        if (index < position) {
            position--;
        } else if (index == position) {
            if (queue.isEmpty()) {
                stop();
            } else {
                // Removing the current song loads the one that moved into its index, or the new
                // last one: in a queue of 3 at position 2, min(2, 1) = 1. isPlaying is read before
                // the reload, so play or pause carries over.
                playQueueItem(Math.min(position, queue.size() - 1), isPlaying());
            }
        }
        notifyChange("QUEUE_CHANGED");
    }

    /**
     * Swaps two queue rows, as a drag in the queue does; the playing song stays the current one.
     */
    public void moveQueueItem(int from, int to) {
        // Two rows trade places rather than one being shifted: swapping 1 and 3 in A B C D gives A
        // D C B.
        Collections.swap(queue, from, to);
        if (position == from) {
            position = to;
        } else if (position == to) {
            position = from;
        }
    }

    public List<Song> getQueue() {
        return queue;
    }

    public int getQueuePosition() {
        return position;
    }

    public boolean hasPlaylist() {
        return !queue.isEmpty() && position >= 0;
    }

    public void playSong(Song song) {
        openSong(song, true);
    }

    /**
     * Makes the song the whole queue.
     */
    public void openSong(Song song, boolean play) {
        List<Song> single = new ArrayList<>();
        single.add(song);
        setQueue(single, 0, play);
    }

    public void playQueueItem(int index, boolean play) {
        // An index outside the queue is ignored and leaves position and the player as they were.
        if (index < 0 || index >= queue.size()) {
            return;
        }
        position = index;
        Song song = queue.get(index);
        try {
            // A MediaPlayer that already held a source must be reset before setDataSource takes
            // another; prepare loads the file synchronously.
            player.reset();
            player.setDataSource(song.getPath());
            player.prepare();
            prepared = true;
            paused = !play;
            if (play) {
                player.start();
            }
            // Reached only when the file loaded, so failed songs are not recorded as played.
            AppConstants.addRecentlyPlayed(this, song);
        } catch (Exception e) {
            // position already points at the failed song, and the change broadcasts below still go
            // out.
            prepared = false;
            unnamed.ErrorLogger.log(e);
        }
        try {
            // The music plays on where the device has no equalizer.
            EqualizerHelper.applyTo(player.getAudioSessionId());
        } catch (RuntimeException e) {
            unnamed.ErrorLogger.log(e);
        }
        notifyChange("META_CHANGED");
        notifyChange("PLAYSTATE_CHANGED");
    }

    public void skipToNext(boolean play) {
        if (queue.isEmpty()) {
            return;
        }
        // Wraps at the end: position 3 in a queue of 4 gives (3 + 1) % 4 = 0, and position -1
        // gives 0.
        playQueueItem((position + 1) % queue.size(), play);
    }

    /**
     * Past the first three seconds, restarts the song instead.
     */
    public void skipToPrevious(boolean play) {
        if (queue.isEmpty()) {
            return;
        }
        // getPosition is in milliseconds, so 3000 is three seconds; it is 0 while unprepared,
        // which skips back instead.
        if (getPosition() > 3000) {
            seekTo(0);
            return;
        }
        // Adding the size keeps the value non-negative: position 0 in a queue of 4 gives (0 - 1 +
        // 4) % 4 = 3.
        playQueueItem((position - 1 + queue.size()) % queue.size(), play);
    }

    public void togglePlayPause() {
        if (!prepared) {
            // With nothing loaded, the current song is reloaded and played, or the first song when
            // none was chosen.
            playQueueItem(Math.max(position, 0), true);
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            paused = true;
        } else {
            player.start();
            paused = false;
        }
        notifyChange("PLAYSTATE_CHANGED");
    }

    public void stop() {
        if (prepared) {
            // stop is called only on a prepared player, where MediaPlayer allows it.
            player.stop();
        }
        prepared = false;
        paused = false;
        notifyChange("PLAYSTATE_CHANGED");
        // Must follow the PLAYSTATE_CHANGED notice: that notice can rebuild the notification
        // through startForeground, and this then removes it.
        stopForeground(true);
        notifyChange("ACTION_STOP");
    }

    public void seekTo(int msec) {
        if (prepared) {
            // Clamped to the song: asking 500000 ms of a 200000 ms song seeks to 200000, and a
            // negative time seeks to 0.
            player.seekTo(Math.max(0, Math.min(msec, getDuration())));
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public boolean isPaused() {
        return prepared && paused;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public Song getCurrentSong() {
        return hasPlaylist() ? queue.get(position) : null;
    }

    public String getTitle() {
        return getCurrentSong() == null ? null : getCurrentSong().getTitle();
    }

    public String getArtist() {
        return getCurrentSong() == null ? null : getCurrentSong().getArtist();
    }

    public String getAlbum() {
        return getCurrentSong() == null ? null : getCurrentSong().getAlbum();
    }

    public long getAlbumId() {
        return getCurrentSong() == null ? -1 : getCurrentSong().getAlbumId();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getNextRepeatMode() {
        // Cycles 20, 21, 22 and back to 20.
        return repeatMode == REPEAT_CURRENT ? REPEAT_NONE : repeatMode + 1;
    }

    public void setRepeatMode(int mode) {
        repeatMode = mode;
        notifyChange("REPEAT_MODE_CHANGED");
    }

    public boolean isShuffling() {
        return originalQueue != null;
    }

    /**
     * Shuffles the songs after the current one; turning it off restores the order.
     */
    public void setShuffle(boolean shuffle) {
        Song current = getCurrentSong();
        if (shuffle && originalQueue == null) {
            originalQueue = new ArrayList<>(queue);
            // subList is a view, so the shuffle happens in place and only after the current song:
            // at position 2 of 6, indexes 3 to 5 are mixed; at position -1 the whole queue is.
            Collections.shuffle(queue.subList(position + 1, queue.size()));
        } else if (!shuffle && originalQueue != null) {
            queue = originalQueue;
            originalQueue = null;
            // The current song is found again in the old order; with no current song, indexOf
            // gives -1.
            position = queue.indexOf(current);
        }
        notifyChange("SHUFFLE_MODE_CHANGED");
        notifyChange("ORDER_CHANGED");
    }

    public void setAsDefaultRingtone() {
        if (getCurrentSong() != null) {
            MediaUtils.setAsDefaultRingtone(this, getCurrentSong());
        }
    }

    private void notifyChange(String what) {
        // Every change name goes out as a broadcast and refreshes every placed widget.
        sendBroadcast(new Intent(PREFIX + what));
        PlaybackWidget.updateWidgets(this, AppWidgetManager.getInstance(this)
                .getAppWidgetIds(new ComponentName(this, PlaybackWidget.class)));
        // The notification is rebuilt only for a song or play-state change and only while a song
        // is chosen.
        if (hasPlaylist() && ("META_CHANGED".equals(what) || "PLAYSTATE_CHANGED".equals(what))) {
            updateNotification();
        }
    }

    private void updateNotification() {
        // From API 26 a notification needs a channel id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_play_small)
                .setContentTitle(getTitle())
                .setContentText(getArtist())
                .setContentIntent(action("ACTION_CHOOSE_SONG"))
                .addAction(R.drawable.ic_play_small, getString(R.string.previous), action("ACTION_PREVIOUS"))
                .addAction(isPlaying() ? R.drawable.ic_pause_notifi : R.drawable.ic_play_small,
                        getString(isPlaying() ? R.string.pause : R.string.play), action("ACTION_TOGGLE"))
                .addAction(R.drawable.ic_play_small, getString(R.string.next), action("ACTION_NEXT"))
                .setDeleteIntent(action("ACTION_STOP"));
        // Called on each rebuild, which both keeps the service in the foreground and replaces the
        // shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private PendingIntent action(String name) {
        // Each action name gets its own request code, so the actions keep separate PendingIntents;
        // FLAG_IMMUTABLE keeps their intents from being changed by the receiver.
        return PendingIntent.getService(this, name.hashCode(),
                new Intent(this, PlaybackService.class).setAction(PREFIX + name), PendingIntent.FLAG_IMMUTABLE);
    }
}
