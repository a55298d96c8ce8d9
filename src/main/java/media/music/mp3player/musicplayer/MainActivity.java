/*
 * Hosts the library screen: onCreate places the library fragment in the container once and wires
 * each drawer item to onClick, and openFragment adds detail screens on top of it so back returns
 * to the library. Playing, queueing, pausing and deleting reach the player through
 * PlaybackServiceBinder.service, and each of these skips the service when it is null. onNewIntent
 * stores the latest intent so that onResume can read its extras and open an album or artist
 * detail. Back closes the drawer first, then goes to the registered event listeners while a folder
 * view is current at the stack root, and otherwise falls to the normal back handling.
 */
package media.music.mp3player.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.activities.BaseMusicActivity;
import media.music.mp3player.musicplayer.activities.PlaybackActivity;
import media.music.mp3player.musicplayer.model.Song;
import unnamed.ActivityNavigator;
import unnamed.AlbumDetailFragment;
import unnamed.AlbumQuery;
import unnamed.ArtistDetailFragment;
import unnamed.ArtistQuery;
import unnamed.BackgroundUtils;
import unnamed.LibraryFragment;
import unnamed.PlaybackServiceBinder;
import unnamed.PlaylistDetailFragment;
import unnamed.ScanScanFragment;
import unnamed.SongRepository;

/**
 * The library screen: the drawer, and LibraryFragment with its tabs in the container. Lists are
 * played through the PlaybackService, and the player screen opens on play.
 */
public class MainActivity extends BaseMusicActivity implements View.OnClickListener {
    /**
     * String resource ids for a notice's title, message and button, defaulting to the no-data
     * texts and the platform OK label; they are static and not final, so any code may reassign
     * them.
     */
    public static int noticeTitle = R.string.no_data_title;
    public static int noticeMessage = R.string.no_data_message;
    public static int noticeOption = android.R.string.ok;

    public interface OnActivityEventListener {
        void onActivityEvent();
    }

    /**
     * Called in registration order by onBackPressed while a folder view is current at the stack
     * root; clearEventListeners empties the list.
     */
    private final List<OnActivityEventListener> eventListeners = new ArrayList<>();
    private DrawerLayout drawerLayout;
    /**
     * Set by fragments through setCurrentFragment; onBackPressed checks whether it is a folder
     * view.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each drawer entry sends its click to onClick, which closes the drawer and branches on
        // the view id.
        for (int id : new int[]{R.id.nav_library, R.id.nav_favorites, R.id.nav_scan, R.id.nav_streams, R.id.nav_equalizer, R.id.nav_settings}) {
            findViewById(id).setOnClickListener(this);
        }
        // Only on first creation: after a recreation the fragment manager restores the library
        // fragment with its "library" tag, and replacing it again would throw that state away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LibraryFragment.newInstance(), "library").commit();
        }
        // Back from a detail screen gives the library its toolbar, drawer button and tab menus again.
        getSupportFragmentManager().addOnBackStackChangedListener(new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment library = getSupportFragmentManager().findFragmentByTag("library");
                // A count of zero means every detail screen is gone and only the library remains.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0 && library != null) {
                    ((LibraryFragment) library).setUpToolbar();
                }
            }
        });
        // Asks for storage read and write on every creation with request code 1; the system does
        // not show the dialog again for permissions already granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would keep returning the launch intent and miss the
        // extras of the new one.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundUtils.applyBackground(this, findViewById(R.id.container));
        openRequestedTab(getIntent());
    }

    /**
     * PlaybackActivity asks for an album or artist by the open_tab extra and the _id extra.
     */
    private void openRequestedTab(Intent intent) {
        String tab = intent.getStringExtra("open_tab");
        // Defaults to -1 when the extra is absent, which the queries are then asked for.
        long id = intent.getLongExtra(BaseColumns._ID, -1);
        // Only the tab extra is removed, which is enough that the next onResume finds no tab and
        // opens nothing again.
        intent.removeExtra("open_tab");
        // The detail opens only when the query finds the album; an unknown id leaves the library
        // as it is.
        if ("open_album".equals(tab) && new AlbumQuery(this, null).getAlbum(id) != null) {
            openFragment(AlbumDetailFragment.newInstance(new AlbumQuery(this, null).getAlbum(id)));
        } else if ("open_artist".equals(tab) && ArtistQuery.create(this).getArtist(id) != null) {
            openFragment(ArtistDetailFragment.newInstance(ArtistQuery.create(this).getArtist(id)));
        }
    }

    @Override
    public void onClick(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (v.getId()) {
            case R.id.nav_library:
                // Popping with a null name and the inclusive flag removes every back stack entry,
                // leaving the library, and the back-stack listener then restores its toolbar.
                getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.nav_favorites:
                openFragment(PlaylistDetailFragment.newFavoritesInstance());
                break;
            case R.id.nav_scan:
                openFragment(ScanScanFragment.newInstance());
                break;
            case R.id.nav_streams:
                startActivity(new Intent(this, PlayUrlActivity.class));
                break;
            case R.id.nav_equalizer:
                ActivityNavigator.openEqualizer(this);
                break;
            case R.id.nav_settings:
                ActivityNavigator.openPreferences(this);
                break;
        }
    }

    /**
     * True when the app may change system settings such as the ringtone; otherwise opens the
     * screen where the user grants it and returns false.
     */
    public static boolean canWriteSettings(Activity activity) {
        // Before API 23 the write-settings permission is granted at install, and
        // Settings.System.canWrite exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)) {
            return true;
        }
        // The package: URI opens the settings page for this app rather than the general list.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
        return false;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void openFragment(Fragment fragment) {
        // Adds rather than replaces, so the library stays underneath with its state; the back
        // stack entry lets back remove the detail and fires the back-stack listener.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Like onChildFragmentResumed, only rebuilds the options menu so it matches the screen now
     * shown.
     */
    public void onLibraryShown() {
        refreshMenu();
    }

    public void onChildFragmentResumed() {
        refreshMenu();
    }

    public void addEventListener(OnActivityEventListener listener) {
        eventListeners.add(listener);
    }

    public void clearEventListeners() {
        eventListeners.clear();
    }

    /**
     * Back in the folder tab goes up a folder first; the folder view hands back here at its root.
     */
    @Override
    public void onBackPressed() {
        // An open drawer takes back first, so nothing else is popped or handed on.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && currentFragment instanceof unnamed.FolderFragment && !eventListeners.isEmpty()) {
            // Every listener is called and the activity does not go back itself; a listener calls
            // handleRootBack when the folder view has nothing left to go up to.
            for (OnActivityEventListener listener : eventListeners) {
                listener.onActivityEvent();
            }
        } else {
            handleRootBack();
        }
    }

    /**
     * Calls the base handling directly, skipping the drawer and folder checks of onBackPressed.
     */
    public void handleRootBack() {
        super.onBackPressed();
    }

    /**
     * Pauses playback so the ringtone editor can play the file.
     */
    public void openSongEditor() {
        // Pauses only when something plays, since togglePlayPause on a paused player would start
        // it instead.
        if (PlaybackServiceBinder.service != null && PlaybackServiceBinder.service.isPlaying()) {
            PlaybackServiceBinder.service.togglePlayPause();
        }
    }

    public void playQueue(List<Song> songs, int position) {
        play(songs, position, false);
    }

    public void playAll(List<Song> songs, boolean shuffle) {
        play(songs, 0, shuffle);
    }

    private void play(List<Song> songs, int position, boolean shuffle) {
        // With no service or no songs nothing happens and the player screen is not opened.
        if (PlaybackServiceBinder.service == null || songs == null || songs.isEmpty()) {
            return;
        }
        // When shuffling, the start index is random and position is ignored: Math.random() times
        // the size, truncated, gives 0 to size-1, for example 0.73 x 5 = 3.65, which becomes 3.
        // setShuffle then shuffles only the songs after that start.
        PlaybackServiceBinder.service.setQueue(songs, shuffle ? (int) (Math.random() * songs.size()) : position, true);
        PlaybackServiceBinder.service.setShuffle(shuffle);
        startActivity(new Intent(this, PlaybackActivity.class));
    }

    public void addToQueue(Song song) {
        if (PlaybackServiceBinder.service != null) {
            PlaybackServiceBinder.service.addToQueue(song);
        }
    }

    /**
     * The song leaves the queue before the file is deleted, so the service moves off it if it is
     * the current one.
     */
    public void deleteSong(Song song) {
        if (PlaybackServiceBinder.service != null) {
            PlaybackServiceBinder.service.removeFromQueue(song);
        }
        SongRepository.getInstance(this).deleteSong(song);
    }
}
