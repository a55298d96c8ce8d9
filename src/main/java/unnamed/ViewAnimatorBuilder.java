package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Builds a fade of a view: animate(view).duration(ms).alpha(a).listener(cb).start().
 */
public class ViewAnimatorBuilder {
    private final ViewAnimation animation;

    private ViewAnimatorBuilder(View view) {
        animation = new ViewAnimation(view.animate());
    }

    public static ViewAnimatorBuilder animate(View view) {
        return new ViewAnimatorBuilder(view);
    }

    public ViewAnimatorBuilder duration(long millis) {
        animation.animator.setDuration(millis);
        return this;
    }

    public ViewAnimatorBuilder alpha(float alpha) {
        animation.animator.alpha(alpha);
        return this;
    }

    public ViewAnimatorBuilder listener(final ViewAnimation.Callback callback) {
        animation.animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                callback.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator a) {
                callback.onAnimationEnd(animation);
            }
        });
        return this;
    }

    public void start() {
        animation.animator.start();
    }
}
