package unnamed;

/**
 * Told of the player's changes by BaseMusicActivity.
 */
public interface PlaybackListener {
    void onPlaybackChanged();

    void onPlaybackPaused();

    void onPlaybackResumed();

    void onPlaybackStopped();
}
