/*
 * Shows the device's albums in a list, lets the user sort them, add an album to a playlist or edit
 * its tags, and opens an album's detail screen on tap. Album loading runs in AlbumLoadTask, which
 * is started from onCreate, after every sort change, on either media-scan broadcast and after tags
 * are saved; each new run cancels the previous one. The loaded albums go into the shared adapter,
 * and then onUserVisible decides whether the empty-state views and the ad show. Tag edits come
 * back from AlbumEditDialog through onAlbumEdited and are written in TagSaveTask, which calls
 * loadData once it finishes.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

public class AlbumsFragment extends BaseAdsFragment implements AlbumEditDialog.AlbumEditListener {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private AlbumLoadTask loadTask;
    private Menu optionsMenu;
    private ImageView noDataImage;
    private TextView noDataText;
    private LinearLayout adsContainer;
    /**
     * A tap on the row's menu button opens the popup menu. Any other tap opens the album detail
     * screen with a shared-element transition on the artwork. Both sides use the name
     * "album_artwork", so the detail screen can match the image. A null album means the position
     * no longer maps to an item, and the tap is ignored.
     */
    private BaseClickAdapter.OnItemClickListener itemClickListener = new BaseClickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, View view) {
            Album album = adapter.getAlbum(position);
            if (album == null) {
                return;
            }

            if (view.getId() == R.id.menu_button) {
                showPopupMenu( position, view);
            }  else {
                // Navigation failures are only printed, so a failed transition leaves the list on
                // screen instead of crashing the fragment.
                try {
                    AlbumDetailFragment fragment = AlbumDetailFragment.newInstance(album);
                    ImageView imageView = (ImageView) view.findViewById(R.id.album_artwork);
                    ViewCompat.setTransitionName(imageView, "album_artwork");
                    ActivityNavigator.replaceFragmentWithTransition(getActivity(), LibraryFragment.getInstance(), fragment, "album_fragment_tag", Pair.create((View)imageView, "album_artwork"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    PopupMenu popupMenu;
    /**
     * Guards against a second popup opening while one is already showing. It is cleared in
     * showPopupMenu and set again only by the popup's dismiss listener.
     */
    boolean menuAvailable = true;
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showPopupMenu(final int position, View view) {
        if (!menuAvailable) {
            return;
        }
        final Album album = adapter.getAlbum(position);
        if (album == null) {
            return;
        }

        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.CustomPopupTheme);
        popupMenu = new PopupMenu(wrapper, view);
        // Set before show(), so a fast second tap arriving while this popup is up returns early at
        // the check above.
        menuAvailable = false;
        popupMenu.getMenuInflater().inflate(R.menu.album_list_item, popupMenu.getMenu());
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_to_playlist:
                        showPlaylistPicker(album);
                        return true;
                    case R.id.action_edit_tags:
                        showEditTagsDialog(album);
                        return true;
                }

                // Returning false for unknown item ids lets the popup fall back to its default
                // handling.
                return false;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                menuAvailable = true;
            }
        });
    }
    private void showEditTagsDialog(Album album) {
        AlbumEditDialog editDialog = AlbumEditDialog.newInstance(album);
        editDialog.setListener(this);
        editDialog.show(getChildFragmentManager(), "edit_album_tags");
    }
    /**
     * Shows the playlist picker and adds the album's songs to the chosen playlist. Albums with an
     * id of -1 or lower have no media-store id, so their songs are looked up in SongDatabase by
     * album name plus artist. For example, an album with id 42 is added by id, while one with id
     * -1 goes through the database query.
     */
    private void showPlaylistPicker(final Album album) {
        final PlaylistPickerDialog playlistPickerDialog = PlaylistPickerDialog.newInstance();
        playlistPickerDialog.setPlaylistPickerListener(new PlaylistPickerDialog.PlaylistPickerListener() {
            @Override
            public void onPlaylistPicked(Playlist playlist) {
                try {
                    if (album.getId() > -1) {
                        AppConstants.addAlbumToPlaylist(getActivity(), playlist.getId(), album.getId());
                    } else {
                        SongDatabase mediaDatabase = SongDatabase.getInstance(getActivity());
                        List<Song> songs = mediaDatabase.getSongsByAlbumAndArtist(album.getName(), album.getArtist());
                        AppConstants.addSongsToPlaylist(getActivity(), playlist.getId(), songs);
                    }
                    Toast.makeText(getActivity(), getString(R.string.add_to_playlist_success), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.add_to_playlist_fail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNewPlaylistClicked() {
                final CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance(getActivity());
                createPlaylistDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                    @Override
                    public void onPlaylistCreated() {
                        // After a new playlist is created, the same picker instance is shown again
                        // so the user can pick the new playlist. The broadcast then tells other
                        // listeners about the new playlist.
                        playlistPickerDialog.show(getChildFragmentManager(), "pick_playlist");
                        getActivity().sendBroadcast(new Intent("com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
                    }
                });
                createPlaylistDialog.show(getActivity().getSupportFragmentManager(), "create_playlist");
            }
        });
        playlistPickerDialog.show(getChildFragmentManager(), "pick_playlist");
    }

    /**
     * Called by AlbumEditDialog on the main thread. The write is handed to TagSaveTask so file and
     * database work stays off the UI thread.
     */
    @Override
    public void onAlbumEdited(Album album, String title, String artist, String year, String genre) {

        new TagSaveTask(getActivity(), this, album, title, artist, year, genre).execute();
    }

    /**
     * Puts three values under the keys "album_name", "artist_name" and "year" and passes the map
     * to SongTagWriter. The return value is that writer's success flag.
     */
    private static boolean writeTags(Context context, Album album, String albumName, String artistName, String year) {
        HashMap<String, String> tags = new HashMap<>();
        tags.put("album_name", albumName);
        tags.put("artist_name", artistName);
        tags.put("year", year);
        return SongTagWriter.updateAlbumTags(context, album, tags);
    }

    /**
     * Copies artwork to newAlbumId. A null or empty albumArt falls back to the path stored for
     * oldAlbumId. If no path is found either way, nothing is inserted. For example, albumArt ""
     * with an old id that has art moves that art to the new id, while an old id without art leaves
     * the new id with none.
     */
    private static void updateAlbumArt(Activity activity, String albumArt, long oldAlbumId, long newAlbumId) {
        String albumArtPath = albumArt;
        if(albumArtPath == null || albumArtPath.equals("")) {
            albumArtPath = ArtOptions.getAlbumArtPath(activity, oldAlbumId);
        }
        if (albumArtPath != null) {
            ArtOptions.insertAlbumArt(activity, newAlbumId, albumArtPath);
        }
    }
    /**
     * A static nested class that holds every input through a WeakReference, so the task does not
     * keep the activity, fragment or album reachable while it runs. Any of them may therefore be
     * null by the time a method reads it.
     */
    static class TagSaveTask extends AsyncTask<Object, Void, Boolean> {
        WeakReference<Album> albumRef;
        WeakReference<String> artistRef;
        WeakReference<String> yearRef;
        WeakReference<String> genreRef;
        WeakReference<Activity> activityRef;
        WeakReference<BaseAdsFragment> fragmentRef;
        WeakReference<String> titleRef;
        @Override
        protected Boolean doInBackground(Object... params) {
            return saveTags(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onTagsSaved(success);
        }

        /**
         * The seven inputs are only wrapped here. Nothing is read until doInBackground, and the
         * params passed to execute() are ignored by saveTags.
         */
        public TagSaveTask(Activity activity, BaseAdsFragment fragment, Album album, String title, String artist, String year, String genre) {
            activityRef = new WeakReference<>(activity);
            titleRef = new WeakReference<>(title);
            albumRef = new WeakReference<>(album);
            artistRef = new WeakReference<>(artist);
            yearRef = new WeakReference<>(year);
            genreRef = new WeakReference<>(genre);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Returns false without writing if the album or activity was collected before the task
         * ran. A thrown write error is recorded as false, but the artwork step still runs
         * afterwards.
         */
        protected Boolean saveTags(Object... tags) {
            if (albumRef.get() != null && activityRef.get() != null) {
                long newAlbumId;
                boolean success = false;
                try {
                    success = AlbumsFragment.writeTags(activityRef.get(), albumRef.get(), artistRef.get(), yearRef.get(), genreRef.get());
                } catch (Exception e) {
                    success = false;
                }

                // When the value in artistRef differs from the album's current name, the album id
                // is looked up again through AlbumQuery using that value, and the artwork is moved
                // from the old id to the result. Otherwise the artwork is written back under the
                // same id.
                if(artistRef.get() != null && !artistRef.get().equals(albumRef.get().getName())){
                    newAlbumId =  AlbumQuery.forArtist(activityRef.get(), "").getAlbumId(artistRef.get());

                    AlbumsFragment.updateAlbumArt(activityRef.get(), titleRef.get(), albumRef.get().getId(), newAlbumId);
                } else {
                    AlbumsFragment.updateAlbumArt(activityRef.get(), titleRef.get(), albumRef.get().getId(), albumRef.get().getId());
                }
                return success;
            } else {
                return false;
            }
        }

        /**
         * Runs on the main thread after saveTags. The toast duration 0 equals Toast.LENGTH_SHORT.
         * Reloading through the fragment makes the list show the rewritten tags, and the reload is
         * skipped if the fragment was collected.
         */
        protected void onTagsSaved(Boolean success) {
            super.onPostExecute(success);
            if (activityRef.get() != null) {
                Toast.makeText(activityRef.get(), success ? R.string.tags_edition_success : R.string.tags_edition_failed, 0).show();
            }
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadData();
            }
        }
    }

    /**
     * A null artist produces a fragment with no arguments. Otherwise the artist name and an
     * "artist_album" flag are stored in the arguments bundle.
     */
    public static AlbumsFragment newInstance(Artist artist) {
        AlbumsFragment albumsFragment = new AlbumsFragment();
        if (artist != null) {
            Bundle bundle = new Bundle();
            bundle.putString("artist", artist.getName());
            bundle.putBoolean("artist_album", true);
            albumsFragment.setArguments(bundle);
        }

        return albumsFragment;
    }

    /**
     * The adapter must exist before loadData, because AlbumLoadTask captures it. Loading starts
     * here, before any view exists, and the adapter is attached to the RecyclerView later in
     * createView.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new AlbumAdapter(getActivity());
        loadData();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflates the list layout and keeps the empty-state views that setEmptyViewsVisible and
     * onUserVisible toggle. The adapter, created in onCreate, may already hold albums when it is
     * attached here.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        adsContainer = (LinearLayout) view.findViewById(R.id.ll_ads_container_empty);
        noDataImage = (ImageView) view.findViewById(R.id.iv_no_data);
        noDataText = (TextView) view.findViewById(R.id.tv_no_data);
        noDataText.setText(R.string.tab_no_album);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Cancels any running load before starting a new one. A cancelled AsyncTask does not get
     * onPostExecute, so an older, slower load cannot overwrite newer results, and at most one task
     * is tracked at a time.
     */
    @Override
    public void loadData() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new AlbumLoadTask(getActivity(), this, adapter);
        loadTask.execute();
    }

    /**
     * Stops the pending load so it doesn't deliver results after the fragment is gone.
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, and
     * that case is ignored here.
     */
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        try {
            getActivity().unregisterReceiver(mediaScanReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Registers for the two media-scan actions each time the fragment resumes, so newly found
     * files trigger a reload.
     */
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.music.mp3player.musicplayer.DETECT_FILE");
        intentFilter.addAction("com.music.mp3player.musicplayer.SCAN_FILE");
        getActivity().registerReceiver(mediaScanReceiver, intentFilter);
    }

    /**
     * Both actions lead to the same full reload. The nested check only limits the reload to these
     * two actions.
     */
    private BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.music.mp3player.musicplayer.DETECT_FILE")) {
                loadData();
            } else {
                if (action.equals("com.music.mp3player.musicplayer.SCAN_FILE")) {
                    loadData();
                }
            }
        }
    };

    /**
     * The menu is kept in optionsMenu so onOptionsItemSelected can refresh it later. It is cleared
     * before inflating so items from other fragments or earlier calls don't pile up.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        optionsMenu = menu;
        super.onCreateOptionsMenu(optionsMenu, menuInflater);
        optionsMenu.clear();
        menuInflater.inflate(R.menu.album_sort_by, optionsMenu);
        updateSortMenu(optionsMenu);
    }

    /**
     * The ascending and descending items both flip the stored direction; only one of them is
     * visible at a time. Each sort key string is saved in the SortPreferences singleton before
     * reloading, so the load and updateSortMenu both read the new value.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        SortPreferences sortPreferences = SortPreferences.getInstance();
        switch (item.getItemId()) {
            case R.id.action_sort_ascending:
            case R.id.action_sort_descending:
                sortPreferences.setAscending(!sortPreferences.isAscending());
                updateSortMenu(optionsMenu);
                loadData();
                break;
            case R.id.action_sort_by_artist:
                sortPreferences.setSortKey("artist");
                updateSortMenu(optionsMenu);
                loadData();
                break;
            case R.id.action_sort_by_number_of_songs:
                sortPreferences.setSortKey("numsongs");
                updateSortMenu(optionsMenu);
                loadData();
                break;
            case R.id.action_sort_by_title:
                sortPreferences.setSortKey("album_key");
                updateSortMenu(optionsMenu);
                loadData();
                break;
            case R.id.action_sort_by_year:
                sortPreferences.setSortKey("minyear");
                updateSortMenu(optionsMenu);
                loadData();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * First shows every plain sort item and hides every "_select" variant, then swaps the pair
     * matching the current key. For example, key "minyear" hides the plain year item and shows the
     * year select item. An unrecognised key leaves all four plain items visible. Exactly one of
     * the ascending or descending items is visible, following isAscending.
     */
    private void updateSortMenu(Menu menu) {
        if(menu !=null) {
            menu.findItem(R.id.action_sort_by_title).setVisible(true);
            menu.findItem(R.id.action_sort_by_year).setVisible(true);
            menu.findItem(R.id.action_sort_by_artist).setVisible(true);
            menu.findItem(R.id.action_sort_by_number_of_songs).setVisible(true);

            menu.findItem(R.id.action_sort_by_artist_select).setVisible(false);
            menu.findItem(R.id.action_sort_by_title_select).setVisible(false);
            menu.findItem(R.id.action_sort_by_year_select).setVisible(false);
            menu.findItem(R.id.action_sort_by_number_of_songs_select).setVisible(false);
            if (SortPreferences.getInstance().getSortKey().equals("album_key")) {
                menu.findItem(R.id.action_sort_by_title).setVisible(false);
                menu.findItem(R.id.action_sort_by_title_select).setVisible(true);
            } else if (SortPreferences.getInstance().getSortKey().equals("minyear")) {
                menu.findItem(R.id.action_sort_by_year).setVisible(false);
                menu.findItem(R.id.action_sort_by_year_select).setVisible(true);
            } else if (SortPreferences.getInstance().getSortKey().equals("artist")) {
                menu.findItem(R.id.action_sort_by_artist).setVisible(false);
                menu.findItem(R.id.action_sort_by_artist_select).setVisible(true);
            } else if (SortPreferences.getInstance().getSortKey().equals("numsongs")) {
                menu.findItem(R.id.action_sort_by_number_of_songs).setVisible(false);
                menu.findItem(R.id.action_sort_by_number_of_songs_select).setVisible(true);
            }
            menu.findItem(R.id.action_sort_ascending).setVisible(SortPreferences.getInstance().isAscending());
            menu.findItem(R.id.action_sort_descending).setVisible(!SortPreferences.getInstance().isAscending());
        }
    }

    /**
     * Runs after each load as well as on visibility changes. Views are only touched when
     * MusicUtils.enabled is set and the fragment is visible to the user. Exceptions are caught,
     * which covers calls that arrive before createView has set the view fields.
     */
    @Override
    public void onUserVisible() {
        super.onUserVisible();
        try {
            if(MusicUtils.enabled && getUserVisibleHint()){
                // Inside this branch adapter.isEmpty() is true, so the empty views are always
                // shown here. The no-data image is then hidden again only when the scroll ad is
                // present and visible.
                if(adapter.isEmpty()) {
                    setEmptyViewsVisible(adapter.isEmpty());
                    AdHelper.showAd(adsContainer, AdViewHolder.scrollAd);
                    if (AdViewHolder.scrollAd != null && AdViewHolder.scrollAd.getVisibility() == View.VISIBLE) {
                        noDataImage.setVisibility(View.GONE);
                    } else {
                        noDataImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    setEmptyViewsVisible(false);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Toggles the message, the image and the ad container together. onUserVisible may still change
     * the image afterwards, depending on the ad.
     */
    private void setEmptyViewsVisible(boolean visible) {
        if(visible) {
            noDataText.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Loads albums from two sources and hands them to the adapter on the main thread. The context,
     * adapter and fragment are held weakly, so a collected one makes the matching step a no-op.
     */
    class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
        List<Album> albums;
        private WeakReference<Context> contextRef;
        private WeakReference<AlbumAdapter> adapterRef;
        private WeakReference<AlbumsFragment> fragmentRef;

        public AlbumLoadTask(Context context, AlbumsFragment fragment, AlbumAdapter adapter) {
            contextRef = new WeakReference<>(context);
            adapterRef = new WeakReference<>(adapter);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is created on the main thread before doInBackground fills it. onPostExecute
            // later reads the same list.
            albums = new ArrayList<>();
        }

        /**
         * Without READ_EXTERNAL_STORAGE, or with the context gone, the list stays empty. Otherwise
         * the AlbumQuery results come first and SongDatabase albums are appended after them,
         * without merging.
         */
        protected Void loadAlbums(Void... voids) {
            if (contextRef.get() != null && MusicUtils.hasPermission(contextRef.get(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                albums.clear();
                albums.addAll(AlbumQuery.forArtist(contextRef.get(), "").getAlbums());
                SongDatabase songDatabase = SongDatabase.getInstance(contextRef.get());
                albums.addAll(songDatabase.getAlbums());
            }

            return null;
        }

        /**
         * An empty result leaves the adapter's previous albums in place rather than clearing them.
         * onUserVisible still runs in every case, so the empty-state views are re-evaluated
         * against the adapter's current contents.
         */
        protected void deliverResults(Void aVoid) {
            super.onPostExecute(aVoid);
            if(adapterRef.get() != null && albums != null && albums.size() > 0) {
                adapterRef.get().setAlbums(albums);
            }

            if(fragmentRef.get() != null){
                fragmentRef.get().onUserVisible();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadAlbums(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deliverResults(aVoid);
        }
    }

}
