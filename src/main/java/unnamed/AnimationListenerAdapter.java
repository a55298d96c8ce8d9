package unnamed;

/**
 * Empty callbacks of a BaseAnimation; override the ones needed.
 */
public abstract class AnimationListenerAdapter {
    public void onAnimationStart(BaseAnimation animation) {
    }

    public void onAnimationEnd(BaseAnimation animation) {
    }
}
