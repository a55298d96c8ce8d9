package unnamed;

/**
 * The cut editor's preview state. A preview of edit mode 1 or 2 plays two parts one after the
 * other on one seek bar; the second part starts at startPos (ms) on that bar.
 */
public class PlaybackState {
    private int startPos;
    private boolean suspended;
    private boolean looping;
    private boolean offsetEnabled;

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    /** True while the second part plays. */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /** True while the first part plays and the second is still to come. */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isLooping() {
        return looping;
    }

    /** Set while a preview plays, so the seek bar follows it and can be dragged. */
    public void setOffsetEnabled(boolean offsetEnabled) {
        this.offsetEnabled = offsetEnabled;
    }

    public boolean isActive() {
        return offsetEnabled;
    }

    /** The player counts from the start of the second part, which lies getOffset() ms into the bar. */
    public boolean hasOffset() {
        return suspended;
    }

    public int getOffset() {
        return startPos;
    }

    /**
     * 0 for a bar position in the first part while the second plays, 2 for one in the second part
     * while the first plays, and 1 for one in the part that is playing.
     */
    public int regionOf(int progress) {
        if (progress < startPos) return suspended ? 0 : 1;
        return suspended ? 1 : 2;
    }
}
