package unnamed;

import android.animation.ValueAnimator;

/**
 * Animates a float between two values and reports each frame.
 */
public class ValueAnimation extends BaseAnimation {
    public interface UpdateListener {
        void onAnimationUpdate(ValueAnimation animation);
    }

    private ValueAnimation(ValueAnimator animator) {
        super(animator);
    }

    public static ValueAnimation ofFloat(float from, float to) {
        return new ValueAnimation(ValueAnimator.ofFloat(from, to));
    }

    public void addUpdateListener(final UpdateListener listener) {
        ((ValueAnimator) animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                listener.onAnimationUpdate(ValueAnimation.this);
            }
        });
    }

    public Object getAnimatedValue() {
        return ((ValueAnimator) animator).getAnimatedValue();
    }
}
