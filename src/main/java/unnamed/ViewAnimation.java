package unnamed;

import android.view.ViewPropertyAnimator;

/**
 * A running view animation, handed to its Callback.
 */
public class ViewAnimation {
    public interface Callback {
        void onAnimationStart(ViewAnimation animation);

        void onAnimationEnd(ViewAnimation animation);
    }

    final ViewPropertyAnimator animator;

    ViewAnimation(ViewPropertyAnimator animator) {
        this.animator = animator;
    }
}
