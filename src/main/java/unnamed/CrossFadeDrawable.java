/*
 * Wraps two drawables in a TransitionDrawable with cross-fading on, so the first fades out as the
 * second fades in.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Fades from the first drawable to the second.
 */
public class CrossFadeDrawable extends TransitionDrawable {
    public CrossFadeDrawable(Drawable from, Drawable to) {
        super(new Drawable[]{from, to});
        setCrossFadeEnabled(true);
    }

    public void startTransition() {
        // A 300-millisecond fade.
        startTransition(300);
    }
}
