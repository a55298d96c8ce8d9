package unnamed;

import android.animation.Animator;

/**
 * An animation that reports its start and end to AnimationListenerAdapter listeners.
 */
public class BaseAnimation {
    protected final Animator animator;

    protected BaseAnimation(Animator animator) {
        this.animator = animator;
    }

    public void addListener(final AnimationListenerAdapter listener) {
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(BaseAnimation.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(BaseAnimation.this);
            }
        });
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }
}
