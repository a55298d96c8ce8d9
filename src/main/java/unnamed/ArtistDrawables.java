/*
 * Hands out the placeholder artist image as a drawable. Each method loads it from resources once
 * into its own static field, then gives every caller a separate mutable instance built from that
 * cached drawable's constant state.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ohftsot.sicmu.playermusic.vplay.R;

public class ArtistDrawables {

    private static Drawable unknownArtistDrawable;
    private static Drawable unknownArtistDrawableAlt;

    public static Drawable getUnknownArtistDrawable(Context context) {
        // load picture
        if (unknownArtistDrawable == null) {
            unknownArtistDrawable = context.getResources().getDrawable(R.drawable.ic_artist_unknown);
        }
        // Return a separate mutable copy of the cached drawable
        Drawable.ConstantState state = unknownArtistDrawable.getConstantState();
        // Because mutate() is applied to a fresh instance, a caller that changes tint, alpha or
        // bounds leaves the cached drawable and other callers' copies untouched.
        return state.newDrawable(context.getResources()).mutate();
    }

    public static Drawable getUnknownArtistDrawableAlt(Context context) {
        if (unknownArtistDrawableAlt == null) {
            unknownArtistDrawableAlt = context.getResources().getDrawable(R.drawable.ic_artist_unknown);
        }
        // Return a separate mutable copy of the cached drawable
        Drawable.ConstantState state = unknownArtistDrawableAlt.getConstantState();
        return state.newDrawable(context.getResources()).mutate();
    }

}
