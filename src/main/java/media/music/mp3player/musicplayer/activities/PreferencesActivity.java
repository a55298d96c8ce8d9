/*
 * Settings screen with a toolbar, a link to the background chooser and a theme picker that saves
 * the choice to the default shared preferences and recreates the activity. A banner ad is set up
 * only when MusicUtils.enabled is set, and it stays hidden until an ad has loaded. The ad view is
 * resumed, paused and destroyed along with the activity's lifecycle whenever it exists.
 */
package media.music.mp3player.musicplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ohftsot.sicmu.playermusic.vplay.R;

import unnamed.BackgroundUtils;
import unnamed.MusicUtils;
import unnamed.ThemeUtils;

public class PreferencesActivity extends BaseActivity implements View.OnClickListener {

    protected Toolbar toolbar;
    AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setupBackgroundClick();

        // Any exception while setting up ads is logged, so the settings screen still opens without
        // the banner.
        try {
            if (MusicUtils.enabled) {
                setupAds();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void setupBackgroundClick() {
        findViewById(R.id.tv_change_background).setOnClickListener(this);
        findViewById(R.id.tv_theme).setOnClickListener(this);
    }

    /**
     * The themes are listed colour by colour, dark before light, as BaseActivity reads them; the
     * choice is saved and the screen restarts in it.
     */
    private void chooseTheme() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Converts the stored theme index and dark flag to a single list position: index × 2, plus
        // 1 for light. For example, theme 3 in light mode gives 7.
        int current = prefs.getInt(getString(R.string.pref_theme_key), 0) * 2 + (ThemeUtils.isDarkTheme(this) ? 0 : 1);
        new AlertDialog.Builder(this)
                .setTitle(R.string.theme)
                .setSingleChoiceItems(R.array.themes, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reverses that mapping: choice 4 stores theme 2 with the dark base, and
                        // choice 5 stores theme 2 with the light base.
                        prefs.edit().putInt(getString(R.string.pref_theme_key), which / 2)
                                .putString(getString(R.string.pref_theme_base_key), getString(which % 2 == 0 ? R.string.dark : R.string.light))
                                .apply();
                        dialog.dismiss();
                        // The activity is recreated so the new theme, read when the activity is
                        // created, is applied right away.
                        recreate();
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_change_background) {
            startActivity(new Intent(this, ChooseBackgroundActivity.class));
        } else if (v.getId() == R.id.tv_theme) {
            chooseTheme();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Ad
    private void setupAds() {
        adView= (AdView) findViewById(R.id.adView);
        // Hidden first so no empty space shows if no ad is ever loaded.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    //AD
    @Override
    public void onResume() {
        // adView is set only by setupAds, so this null check covers launches where ads are turned
        // off or their setup failed.
        if(adView!=null)
            this.adView.resume();
        super.onResume();
        // The background is applied on every resume, so one picked in ChooseBackgroundActivity
        // shows on return.
        BackgroundUtils.applyBackground(this, findViewById(R.id.layout_setting));

    }
    @Override
    public void onPause() {
        if(adView!=null)
            this.adView.pause();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroyed after the superclass so the ad view is released last.
        if(adView!=null)
            this.adView.destroy();
    }
    //endregion
}
