/*
 * Base for the app's AppCompat screens: before the window is built it picks one of six themes from
 * a stored preference and the dark-mode flag, and it offers a banner helper. The banner view is
 * cached in the static AdViewHolder.bannerAd, so it is created once and later showBanner calls
 * only show it again. Subclasses override loadBanner to call showBanner with their own container.
 */
package media.music.mp3player.musicplayer.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.ohftsot.sicmu.playermusic.vplay.R;

import unnamed.AdHelper;
import unnamed.AdViewHolder;
import unnamed.MusicUtils;
import unnamed.ThemeUtils;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the chosen theme is in place before any views are created.
        applyTheme();
        super.onCreate(savedInstanceState);
    }

    protected void applyTheme() {
        Context context = this;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDark = ThemeUtils.isDarkTheme(context);

        // The stored value picks the palette and isDark picks the variant: a stored 1 with dark on
        // gives AppThemeBlueGreyDark. A missing value reads as 0, and values outside 0 to 2 match
        // no case and leave the theme unchanged.
        switch (sp.getInt(getString(R.string.pref_theme_key), 0)) {
            case 0:
                if (isDark) {
                    setTheme(R.style.AppThemeDarkBlueGreyDark);
                } else {
                    setTheme(R.style.AppThemeDarkBlueGreyLight);
                }
                break;
            case 1:
                if (isDark) {
                    setTheme(R.style.AppThemeBlueGreyDark);
                } else {
                    setTheme(R.style.AppThemeBlueGreyLight);
                }
                break;
            case 2:
                if (isDark) {
                    setTheme(R.style.AppThemeBlueDark);
                } else {
                    setTheme(R.style.AppThemeBlueLight);
                }
                break;
        }
    }

    protected void loadBanner() {
    }

    /**
     * Shows nothing while MusicUtils.enabled is false. Otherwise it reuses the cached banner, or
     * creates one, caches it and then shows it in viewGroup.
     */
    protected void showBanner(ViewGroup viewGroup, String bannerId) {
        if (MusicUtils.enabled) {
            if (AdViewHolder.bannerAd != null) {
                AdHelper.showAd(viewGroup, AdViewHolder.bannerAd);
            } else {
                AdViewHolder.bannerAd = AdHelper.createBanner(this, bannerId, new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // The callbacks read the static holder when they fire, so they act on
                        // whichever banner is cached at that time. The view becomes visible once
                        // loaded and is taken out of the layout on failure.
                        if (AdViewHolder.bannerAd != null) {
                            AdViewHolder.bannerAd.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (AdViewHolder.bannerAd != null) {
                            AdViewHolder.bannerAd.setVisibility(View.GONE);
                        }
                    }
                });
                AdHelper.showAd(viewGroup, AdViewHolder.bannerAd);
            }
        }
    }

    public void onLoadComplete() {
    }
}
