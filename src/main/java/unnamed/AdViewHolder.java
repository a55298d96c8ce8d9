package unnamed;

import com.google.android.gms.ads.AdView;

/**
 * The shared ad views, reused by every screen.
 */
public class AdViewHolder {
    public static AdView bannerAd;
    public static AdView scrollAd;
}
