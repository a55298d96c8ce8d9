/*
 * Filters the song library by title as the user types into a toolbar search box, and shows the
 * matches in a list with play and per-song actions. onResume loads the whole library into songs.
 * Each text change stores the query and calls search, which clears results and starts a
 * SearchTask. The task scans a copy of the song titles in the background, then appends its
 * matches to the activity's results list and notifies SongAdapter. SongAdapter reads results
 * directly, and a data observer swaps the list for an empty view whenever results is empty. A
 * broadcast receiver, plus the delete and tag-edit callbacks, reload or rerun the current query so
 * the list follows changes in storage.
 */
package media.music.mp3player.musicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.PlaybackService;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

import unnamed.AppConstants;
import unnamed.CrashReporter;
import unnamed.CreatePlaylistDialog;
import unnamed.DeleteConfirmDialog;
import unnamed.Id3TagEditorDialog;
import unnamed.BackgroundUtils;
import unnamed.MediaUtils;
import unnamed.MusicUtils;
import unnamed.Playlist;
import unnamed.PlaybackServiceBinder;
import unnamed.PlaylistPickerDialog;
import unnamed.SongPropertiesDialog;
import unnamed.SongRepository;

public class SearchActivity extends BaseMusicActivity {
    private RecyclerView listView;
    private View emptyView;
    /**
     * Holds at most one running search. search and onStop cancel it and set it to null before
     * anything replaces it.
     */
    private SearchTask searchTask;
    /**
     * Holds the last text seen by onQueryTextChange and stays null until the user types.
     * SearchTask, the receiver and the delete and tag callbacks read it to rerun the same search.
     */
    private String query;

    private SearchView searchView;
    /**
     * Holds the matches the adapter shows. getItem, getItemCount and bindHolder all read this
     * list, so each change here is followed by notifyDataSetChanged.
     */
    private List<Song> results = new ArrayList<>();

    private SongAdapter songAdapter;
    /**
     * Holds the full library snapshot searched by SearchTask, which keeps a reference to this same
     * list object. onResume and the receiver refill it.
     */
    private List<Song> songs = new ArrayList<>();
    private RelativeLayout bannerLayout;

    /**
     * Only onChanged is overridden, so only notifyDataSetChanged toggles the views. Every notify
     * call in this class is of that kind, which keeps the empty view in step with the list.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (songAdapter.getItemCount() == 0) {
               emptyView.setVisibility(View.VISIBLE);
               listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Reloads the library and reruns the stored query when a file is detected or cut. If no query
     * has been typed, search only clears the list.
     */
    private BroadcastReceiver fileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.music.mp3player.musicplayer.DETECT_FILE")
                    || action.equals("com.music.mp3player.musicplayer.CUT_FILE")) {
                songs.clear();
                songs.addAll(MediaUtils.loadSongs());
                search(query);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Reads only the bounds of the placeholder artwork; the result is not used.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_song_unknown, options);

        emptyView = findViewById(R.id.empty_view);
        listView = (RecyclerView) findViewById(R.id.list_view);
        bannerLayout = (RelativeLayout) findViewById(R.id.ll_banner_bottom);

        // The observer is registered right after the adapter is set, so the first
        // notifyDataSetChanged already decides between the list and the empty view.
        songAdapter = new SongAdapter();
        listView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        listView.setAdapter(songAdapter);
        songAdapter.registerAdapterDataObserver(dataObserver);
        loadBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the list before reloading so songs are not doubled on each resume, and so files
        // added while the screen was away become searchable.
        songs.clear();
        songs.addAll(MediaUtils.loadSongs());

        BackgroundUtils.applyBackground(this, findViewById(R.id.layout_search));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.music.mp3player.musicplayer.DETECT_FILE");
        intentFilter.addAction("com.music.mp3player.musicplayer.CUT_FILE");
        registerReceiver(fileReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled task never reaches onPostExecute, so its matches never reach results.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Lifts the default width cap so the expanded search box can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only hides the keyboard; the search already ran on each text change.
                MusicUtils.hideKeyboard(SearchActivity.this);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is stored before search runs because the SearchTask constructor reads
                // activity.query, not the parameter passed to search.
                query = newText;
                search(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                clearSearch();
                // Returning false lets SearchView carry out its default close handling after the
                // list is cleared.
                return false;
            }
        });
        return true;
    }

    /**
     * Clears results and notifies before checking the query, so old matches vanish at once. For
     * example, typing "ab" and then deleting back to "" leaves an empty list and shows the empty
     * view, with no task started.
     */
    private void search(String query){
        results.clear();
        songAdapter.notifyDataSetChanged();
        if (query == null || query.equals("")) {
            return;
        }

        // Cancels the previous keystroke's task with interruption, so only the newest query is
        // meant to fill results.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }

        searchTask = new SearchTask(this);
        searchTask.execute();
    }

    private void clearSearch() {
        search(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(fileReceiver);
    }

    /**
     * On a null song or a failed repository delete, only a failure toast is shown. On success, the
     * song is removed from both results and songs via List.remove, which relies on Song equality,
     * and the list is refreshed.
     */
    public void deleteSong(Song song) {
        if (song == null) {
            Toast.makeText(this, getString(R.string.cannot_delete_file), Toast.LENGTH_SHORT).show();
            return;
        }

        if (SongRepository.getInstance(this).deleteSong(song)) {
            // Matches the loaded track by id rather than by object, and sets the binder's repeat
            // flag when the deleted song is that track.
            if (PlaybackServiceBinder.getCurrentSong() != null && song.getId() == PlaybackServiceBinder.getCurrentSong().getId()) {
                PlaybackServiceBinder.setRepeat(true);
            }
            results.remove(song);
            songs.remove(song);
            songAdapter.notifyDataSetChanged();
            Toast.makeText(this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.cannot_delete_file), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void loadBanner() {
        showBanner(bannerLayout, getString(R.string.banner_id));
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView artistView;
        private final ImageView moreButton;
        /**
         * True while no popup from this row is showing. It is cleared when a popup opens and
         * restored by the dismiss listener, so repeated taps do not stack menus.
         */
        boolean menuOpen = true;
        PopupMenu popupMenu;
        /**
         * Reruns the stored query after tags are saved, so an edited title is filtered again
         * against the same text.
         */
        private Id3TagEditorDialog.TagsEditedListener tagListener = new Id3TagEditorDialog.TagsEditedListener() {
            @Override
            public void onTagsEdited() {
                search(query);
            }
        };

        public SongViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            artistView = (TextView) itemView.findViewById(R.id.artist);
            moreButton = (ImageView) itemView.findViewById(R.id.action_more);
            // The row's click target is the item_view child, and onClick dispatches on that same
            // id.
            itemView.findViewById(R.id.item_view).setOnClickListener(this);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!menuOpen) return;

                    popupMenu = new PopupMenu(SearchActivity.this, moreButton);
                    menuOpen = false;
                    popupMenu.getMenuInflater().inflate(R.menu.menu_option_song, popupMenu.getMenu());

                    popupMenu.show();
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            menuOpen = true;
                        }
                    });

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read when the item is clicked rather than when it
                            // was bound, so the action reflects the row's current place. getItem
                            // returns null for an unbound position of -1, which ends the handler.
                            int position = getAdapterPosition();
                            final Song song = songAdapter.getItem(position);

                            if (song == null) return false;

                            switch (item.getItemId()) {
                                case R.id.action_edit_song:
                                    PlaybackService service = PlaybackService.getInstance();
                                    // Tags the service with this screen as caller, then opens
                                    // RingtoneEditActivity with the song's file path as the data
                                    // URI and request code 1.
                                    service.setCaller("SearchActivity");
                                    Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(song.getPath()));
                                    intent.putExtra("song_name", song.getTitle());
                                    intent.putExtra("artist_name", song.getArtist());
                                    intent.putExtra("album_id", song.getAlbumId());
                                    intent.setClassName(SearchActivity.this.getPackageName(), RingtoneEditActivity.class.getName());
                                    startActivityForResult(intent, 1);
                                    break;
                                case R.id.action_delete:
                                    if (song != null) {
                                        new DeleteConfirmDialog(SearchActivity.this,
                                                getString(R.string.delete_song_title),
                                                getString(R.string.delete_song_content) + " \"" + song.getTitle() + "\"?",
                                                new DeleteConfirmDialog.DeleteConfirmListener() {
                                                    @Override
                                                    public void onConfirmed() {
                                                        deleteSong(song);
                                                        // deleteSong has already removed the song from
                                                        // songs, so rerunning the query rebuilds results
                                                        // without it.
                                                        search(query);
                                                    }
                                                }).show();
                                    }
                                    break;
                                case R.id.action_edit_tags:
                                    editTags(song);
                                    break;
                                case R.id.action_add_to_playlist:
                                    addToPlaylist(song);
                                    break;
                                case R.id.action_navigation_item_properties:
                                    new SongPropertiesDialog(SearchActivity.this, song).show();
                                    break;
                                case R.id.action_navigation_item_share:
                                    MusicUtils.shareSong(SearchActivity.this, song);
                                    break;
                                case R.id.action_set_as_default_ringtone:
                                    // The ringtone is set only when MainActivity.canWriteSettings
                                    // returns true; otherwise the item does nothing here.
                                    if (MainActivity.canWriteSettings(SearchActivity.this))
                                        MediaUtils.setAsRingtone(SearchActivity.this, song);
                                    break;
                                case R.id.action_add_to_queue:
                                    // The confirmation toast appears only when
                                    // PlaybackServiceBinder.playSong reports success.
                                    if (PlaybackServiceBinder.playSong(song))
                                        Toast.makeText(SearchActivity.this, song.getTitle() + " " + getString(R.string.add_to_nowplaying_success), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Returns false for every item, handled or not.
                            return false;
                        }
                    });
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Drops focus from the search box before acting on the row.
            searchView.clearFocus();
            int position = getAdapterPosition();
            Song song = songAdapter.getItem(position);
            if (song == null)
                return;

            switch (v.getId()) {
                case R.id.item_view:
                    playSong(song);
                    break;
            }
        }

        private void editTags(final Song song) {
            Id3TagEditorDialog tagEditorDialog = Id3TagEditorDialog.newInstance(song);
            tagEditorDialog.setTagsEditedListener(tagListener);
            tagEditorDialog.show(getSupportFragmentManager(), "edit_tags");
        }

        /**
         * Opens a playlist picker. Picking a playlist adds the song, and any exception from that
         * call turns into a failure toast instead of a crash. Choosing a new playlist opens the
         * create dialog, and once it reports a change the picker is shown again so the user can
         * pick the new entry.
         */
        private void addToPlaylist(final Song song) {
            final PlaylistPickerDialog playlistPickerDialog = PlaylistPickerDialog.newInstance();
            playlistPickerDialog.setPlaylistPickerListener(new PlaylistPickerDialog.PlaylistPickerListener() {
                @Override
                public void onPlaylistPicked(Playlist playlist) {
                    try {
                        AppConstants.addSongToPlaylist(SearchActivity.this, playlist.getId(), song);
                        Toast.makeText(SearchActivity.this, getString(R.string.add_to_playlist_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(SearchActivity.this, getString(R.string.add_to_playlist_fail), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNewPlaylistClicked() {
                    CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance(SearchActivity.this);
                    createPlaylistDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                        @Override
                        public void onPlaylistCreated() {
                            playlistPickerDialog.show(getSupportFragmentManager(), "pick_playlist");
                            // Announces the playlist change by broadcast after the picker is
                            // reopened.
                            sendBroadcast(new Intent("com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
                        }
                    });
                    createPlaylistDialog.show(getSupportFragmentManager(), "create_playlist");
                }
            });
            playlistPickerDialog.show(getSupportFragmentManager(), "pick_playlist");
        }

        private void playSong(final Song song) {
            // The playback screen opens only when playSongWithFlag returns true.
            if (PlaybackServiceBinder.playSongWithFlag(song, true))
                startActivity(new Intent(SearchActivity.this, PlaybackActivity.class));
        }
    }

    class SongAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemViewType(int position) {
            // All rows share one layout, so there is a single view type.
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SongViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Returns null for any index outside results, including -1. Callers treat null as "no
         * song" and stop.
         */
        public Song getItem(int position) {
            if (position >= 0 && position < results.size())
                return results.get(position);
            else return null;
        }

        public SongViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item_search, parent, false);
            return new SongViewHolder(view);
        }

        public void bindHolder(SongViewHolder holder, int position) {
            // No bounds check is done here because RecyclerView binds only positions below
            // getItemCount. A null entry is reported and the holder keeps whatever text it showed
            // before.
            Song item = results.get(position);
            if (item == null) {
                CrashReporter.appendRecentEntry(getApplicationContext(), "SearchAdapter_onBindViewHolder", "onBindViewHolder, song null at postion: " + position, "[1]");
                CrashReporter.reportCrash("SearchAdapter_onBindViewHolder", getApplicationContext());
                return;
            }

            try {
                holder.titleView.setText(item.getTitle());
                holder.artistView.setText(item.getArtist());
                // Songs with an id of -1 or lower get the artist text colour in the title; all
                // others get white.
                if (item.getId() <= -1L)
                    holder.titleView.setTextColor(SearchActivity.this.getResources().getColor(R.color.color_text_artist));
                else
                    holder.titleView.setTextColor(SearchActivity.this.getResources().getColor(R.color.white));
            } catch (NullPointerException e) {
                CrashReporter.appendRecentEntry(getApplicationContext(), "SearchAdapter_onBindViewHolder", "onBindViewHolder, NullPointerException postion: " + position, "[1]");
                CrashReporter.reportCrash("SearchAdapter_onBindViewHolder", getApplicationContext());
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }

    /**
     * Runs one title scan. The constructor captures the activity, the query and a copy of the songs
     * list; onPreExecute clears the activity's results, doInBackground collects the matches, and
     * onPostExecute adds them and refreshes the adapter.
     */
    static class SearchTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SearchActivity> activityRef;

        private SearchActivity activity;
        private String query;
        private List<Song> songs;
        private List<Song> matches = new ArrayList<>();

        public SearchTask(SearchActivity activity) {
            activityRef = new WeakReference<>(activity);
            // The weak reference is dereferenced at once into a strong field. The caller passes
            // this, so the activity is present at construction.
            this.activity = activityRef.get();
            // The query string and a copy of the songs are fixed for this task's lifetime, so a
            // reload while the task runs does not change what it scans.
            this.query = this.activity.query;
            this.songs = new ArrayList<>(this.activity.songs);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears results again just before the scan, since search cleared them before the
            // previous task was cancelled.
            activity.results.clear();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                // A null entry ends the whole scan. Songs after it are not checked, but matches
                // found so far remain.
                if (song == null) {
                    return null;
                }
                // Matching is a case-insensitive substring test on the title only. For example,
                // the query "LoVe" becomes "love", which is found in "lovely day", so a song
                // titled "Lovely Day" matches.
                if (song.getTitle().toLowerCase().contains(query.toLowerCase())) {
                    // Adding at index size appends, so matches keep the library's order. They reach
                    // the activity's results only in onPostExecute, so a cancelled task adds none.
                    matches.add(matches.size(), song);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread only when the task was not cancelled. This is the single
            // notify that shows the finished matches.
            activity.results.addAll(matches);
            activity.songAdapter.notifyDataSetChanged();
            // Scrolls the list to the last match.
            activity.listView.scrollToPosition(activity.results.size() - 1);
        }
    }
}
