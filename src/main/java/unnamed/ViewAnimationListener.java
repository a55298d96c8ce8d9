package unnamed;

/**
 * A ViewAnimation.Callback that overrides only what it needs.
 */
public abstract class ViewAnimationListener implements ViewAnimation.Callback {
    @Override
    public void onAnimationStart(ViewAnimation animation) {
    }

    @Override
    public void onAnimationEnd(ViewAnimation animation) {
    }
}
