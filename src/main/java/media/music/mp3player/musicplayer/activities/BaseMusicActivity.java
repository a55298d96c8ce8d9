/*
 * Binds to the playback service for the activity's lifetime and, while connected, listens for the
 * player's broadcast actions. Connecting calls onPlaybackChanged, which registers a
 * PlaybackReceiver once, and disconnecting calls onPlaybackPaused, which unregisters it. onDestroy
 * unbinds and unregisters. The receiver maps each action onto a hook method that subclasses
 * override, and the four PlaybackListener callbacks also fan out to every non-null entry in
 * listeners. The receiverRegistered flag keeps registration and unregistration paired across these
 * paths.
 */
package media.music.mp3player.musicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.PlaybackListener;
import unnamed.PlaybackServiceBinder;

public class BaseMusicActivity extends BaseActivity implements PlaybackListener {
  private final ArrayList<PlaybackListener> listeners = new ArrayList();
  /**
   * Handle returned by bind; onDestroy passes it back to unbind.
   */
  private PlaybackServiceBinder.ServiceBinding serviceToken;
  private PlaybackReceiver receiver;
  /**
   * Every unregisterReceiver call checks this flag first, because unregistering a receiver that is
   * not registered throws IllegalArgumentException.
   */
  private boolean receiverRegistered;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Connection state drives the receiver: connect leads to registration through
    // onPlaybackChanged, and disconnect leads to unregistration through onPlaybackPaused.
    serviceToken = PlaybackServiceBinder.bind(this, new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        BaseMusicActivity.this.onPlaybackChanged();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        BaseMusicActivity.this.onPlaybackPaused();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    PlaybackServiceBinder.unbind(serviceToken);
    if (receiverRegistered) {
      unregisterReceiver(receiver);
      receiverRegistered = false;
    }
  }

  @Override
  public void onPlaybackChanged() {
    // Registers only on the first call after start or after a pause; later calls go straight to
    // notifying listeners. A fresh PlaybackReceiver is built on each registration.
    if (!receiverRegistered) {
      this.receiver = new PlaybackReceiver(this);
      final IntentFilter filter = new IntentFilter();
      filter.addAction("media.music.mp3player.musicplayer.PLAYSTATE_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.SHUFFLE_MODE_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.REPEAT_MODE_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.META_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.QUEUE_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.MEDIA_STORE_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.POSITION_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.ITEM_ADDED");
      filter.addAction("media.music.mp3player.musicplayer.ORDER_CHANGED");
      filter.addAction("media.music.mp3player.musicplayer.ACTION_STOP");
      registerReceiver(receiver, filter);
      receiverRegistered = true;
    }
    for (final PlaybackListener listener : listeners) {
      if (listener != null) {
        listener.onPlaybackChanged();
      }
    }
  }

  @Override
  public void onPlaybackPaused() {
    // After a disconnect, no broadcasts reach the hooks until onPlaybackChanged registers the
    // receiver again.
    if (receiverRegistered) {
      unregisterReceiver(receiver);
      receiverRegistered = false;
    }

    for (final PlaybackListener listener : listeners) {
      if (listener != null) {
        listener.onPlaybackPaused();
      }
    }
  }

  @Override
  public void onPlaybackResumed() {
    for (final PlaybackListener listener : listeners) {
      if (listener != null) {
        listener.onPlaybackResumed();
      }
    }
  }

  @Override
  public void onPlaybackStopped() {
    for (final PlaybackListener listener : listeners) {
      if (listener != null) {
        listener.onPlaybackStopped();
      }
    }
  }

  /**
   * Empty hooks for subclasses; PlaybackReceiver calls them for the matching broadcast actions.
   */
  public void onPositionChanged() {
  }

  public void onOrderChanged() {

  }

  public void onStopAction() {

  }

  public void onQueueChanged() {

  }

  public void onRepeatModeChanged() {

  }

  public void onShuffleModeChanged() {

  }

  public void onMediaStoreChanged() {

  }

  public void onItemAdded() {

  }

  /**
   * Static and holding only a WeakReference, so the registered receiver does not keep the activity
   * reachable. Once the activity is collected, broadcasts are ignored.
   */
  static final class PlaybackReceiver extends BroadcastReceiver {
    private final WeakReference<BaseMusicActivity> activityRef;

    public PlaybackReceiver(final BaseMusicActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
      final String action = intent.getAction();

      final BaseMusicActivity activity = activityRef.get();
      if (activity == null) return;
      // PLAYSTATE_CHANGED is routed to onPlaybackStopped and META_CHANGED to onPlaybackResumed,
      // and both fan out to listeners. The other listed actions reach the empty hooks, and any
      // action not listed here is ignored.
      switch (action) {
        case "media.music.mp3player.musicplayer.PLAYSTATE_CHANGED":
          activity.onPlaybackStopped();
          break;
        case "media.music.mp3player.musicplayer.META_CHANGED":
          activity.onPlaybackResumed();
          break;
        case "media.music.mp3player.musicplayer.QUEUE_CHANGED":
          activity.onQueueChanged();
          break;
        case "media.music.mp3player.musicplayer.REPEAT_MODE_CHANGED":
          activity.onRepeatModeChanged();
          break;
        case "media.music.mp3player.musicplayer.SHUFFLE_MODE_CHANGED":
          activity.onShuffleModeChanged();
          break;
        case "media.music.mp3player.musicplayer.MEDIA_STORE_CHANGED":
          activity.onMediaStoreChanged();
          break;
        case "media.music.mp3player.musicplayer.ITEM_ADDED":
          activity.onItemAdded();
          break;
        case "media.music.mp3player.musicplayer.POSITION_CHANGED":
          activity.onPositionChanged();
          break;
        case "media.music.mp3player.musicplayer.ORDER_CHANGED":
          activity.onOrderChanged();
          break;
        case "media.music.mp3player.musicplayer.ACTION_STOP":
          activity.onStopAction();
          break;
      }
    }
  }
}
