/*
 * Builds banner AdViews that start loading at once, and moves a shared AdView into whichever
 * container should show it.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Creates ad views and moves a shared one into the screen that shows it.
 */
public class AdHelper {
    public static AdView createBanner(Context context, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void showAd(ViewGroup container, AdView adView) {
        if (container == null || adView == null) {
            return;
        }
        // A view can have only one parent, so addView would throw if the ad were still attached to
        // an earlier screen.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }
}
