/*
 * Shows the songs of one playlist, or of the favorites list, and lets the user play, reorder,
 * delete and add songs. onCreate reads the factory arguments, builds an empty adapter and starts
 * LoadSongsTask, which reads songs off the main thread and pushes them into that adapter. The
 * adapter's list is the one copy used for playback, removal and saving. Songs are added by going
 * through MusicPicker and onActivityResult into AddSongsTask, which writes them and then reloads.
 * Deletions are written at once, but a reorder only sets songsChanged, and onDestroy then rewrites
 * the whole list through SaveSongsTask.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.activities.MusicPicker;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.custom.dragrecyclerview.DragRecyclerView;
import media.music.mp3player.musicplayer.model.Song;
import media.music.mp3player.musicplayer.widgets.FastScroller;

/**
 * The host must be a MainActivity, which onAttach enforces; playback and fragment work go through
 * it.
 */
public class PlaylistDetailFragment extends BaseAdsFragment {
    /**
     * Cached in onAttach and cleared in onDetach, so every use must allow for null once the
     * fragment is detached.
     */
    private MainActivity activity;
    private PlaylistSongAdapter songAdapter;

    private DragRecyclerView songList;

    private LoadSongsTask loadTask;

    private ProgressDialog loadingDialog;

    /**
     * Null in favorites mode, because onCreate only builds it when the arguments carry no
     * favorites flag; code that can run for favorites must not dereference it.
     */
    private Playlist playlist;

    private boolean favorites = false;
    /**
     * Set only when a drag starts on a row's handle; when true, onDestroy rewrites the stored
     * order from the adapter's list.
     */
    private boolean songsChanged = false;

    public PlaylistDetailFragment() {
    }

    /**
     * Only the id and title go into the arguments, so onCreate rebuilds a fresh Playlist from just
     * these two values.
     */
    public static PlaylistDetailFragment newInstance(Playlist playlist) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong("playlist_id", playlist.getId());
        args.putString("playlist_name", playlist.getTitle());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No playlist id is stored, so onCreate sees the favorites flag and leaves playlist null.
     */
    public static PlaylistDetailFragment newFavoritesInstance() {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("favorites", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * position indexes the adapter's list, and the whole list is handed over with it so playback
     * can go on past the tapped song.
     */
    private void openPlayer(int position) {
        if(activity != null) {
            activity.playQueue(songAdapter.getSongs(), position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 22 is the request code used when MusicPicker is started from onOptionsItemSelected; a
        // cancelled pick returns a different result code and is ignored.
        if(requestCode == 22 && resultCode == Activity.RESULT_OK) {
            ArrayList<Song> results = data.getParcelableArrayListExtra("ids");
            addSongsToPlaylist(results);
        }
    }

    /**
     * A null or empty pick starts no task, so no progress dialog, write or reload happens.
     */
    private void addSongsToPlaylist(ArrayList<Song> songs) {
        if(songs != null && songs.size() > 0) {
            new AddSongsTask(activity, playlist, songs).execute();
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casting here makes a host that is not a MainActivity fail on attach rather than
            // later in openPlayer or the tasks.
            this.activity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setHasOptionsMenu(true);

        // With no arguments neither branch runs, so favorites stays false and playlist stays null.
        if(args != null) {
            if(args.getBoolean("favorites")) {
                favorites = true;
            } else {
                long id = args.getLong("playlist_id");
                String name = args.getString("playlist_name");
                playlist = new Playlist(id, name);
            }
        }

        // The adapter is made before any view exists so LoadSongsTask can fill it now, and
        // createView later attaches this same instance to the list.
        songAdapter = new PlaylistSongAdapter(new ArrayList<Song>());

        // The fragment is already attached here, so getActivity is non-null and loadData does
        // start the task.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        songList = (DragRecyclerView) rootView.findViewById(R.id.list_view);
        songList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        songList.setAdapter(songAdapter);

        // The list's own drag and swipe are switched off; a drag starts only from the handle
        // listener set in onBindViewHolder.
        songAdapter.setDragEnabled(false);
        songAdapter.setSwipeEnabled(false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        // In favorites mode playlist is null, so the title must come from a string resource
        // instead.
        if(favorites) {
            toolbar.setTitle(getString(R.string.favorites));
        } else {
            toolbar.setTitle(playlist.getTitle());
        }

        // The toolbar becomes the host's action bar so the items from onCreateOptionsMenu and the
        // up arrow appear on it.
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on getHostContext falls back to getActivity.
        activity = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is cleared in both modes so items added by the host or other fragments don't
        // show; favorites and the recent-played list get no add-song action.
        if(favorites) {
            menu.clear();
        } else {
            menu.clear();
            if (playlist.getId() != AppConstants.RECENT_PLAYED_ID) {
                inflater.inflate(R.menu.menu_playlist, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The pick comes back through onActivityResult with the same request code 22.
        if(item.getItemId() == R.id.action_add_song) {
            Intent pickMusic = new Intent(getActivity(), MusicPicker.class);
            startActivityForResult(pickMusic, 22);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadData() {
        // Any running load is cancelled first so only the newest task writes into the adapter.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Without a host there is no context for the dialog or the stores, so no task is started.
        if(getActivity() == null) {
            return;
        }

        loadTask = new LoadSongsTask(this, songAdapter);
        loadTask.execute();
    }

    /**
     * The dialog is built once and reused; hideLoading nulls it after dismissal, so the next call
     * builds a fresh one on the current context.
     */
    private void showLoading() {
        if(loadingDialog == null) {
            loadingDialog = new ProgressDialog(getHostContext());
            loadingDialog.setMessage(getHostContext().getResources().getString(R.string.loading_list));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCanceledOnTouchOutside(true);
        }

        loadingDialog.show();
    }

    private void hideLoading() {

        if(getHostContext() == null) {
            return;
        }

        // Dismissing a dialog whose activity is already destroyed can throw, so the dialog is left
        // alone in that case.
        if(activity != null && activity.isDestroyed()) {
            return;
        }

        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

    }

    /**
     * Prefers the host cached in onAttach and falls back to getActivity, so it returns null only
     * when both are null.
     */
    public Context getHostContext() {
        if (activity != null) {
            return activity;
        }

        return getActivity();
    }

    @Override
    public void onDestroy() {
        // The dialog is closed and the load cancelled before saving, so no late load result lands
        // in the adapter during teardown.
        hideLoading();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Only a reorder sets songsChanged; deletions were already written by removeSong, so this
        // rewrite is what keeps the dragged order.
        if(songsChanged) {
            // Favorites pass 0 because SaveSongsTask's favorites branch never reads the id.
            long id = favorites ? 0 : playlist.getId();
            new SaveSongsTask(activity, songAdapter, id).execute();
        }
        super.onDestroy();
    }

    /**
     * Loads songs data in a background thread
     */
    class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {
        /**
         * Weak references keep the running task from holding the fragment and adapter alive after
         * the screen is gone.
         */
        private WeakReference<PlaylistDetailFragment> fragmentRef;
        private WeakReference<PlaylistSongAdapter> adapterRef;

        public LoadSongsTask(PlaylistDetailFragment fragment, PlaylistSongAdapter adapterRef) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.adapterRef = new WeakReference<>(adapterRef);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the loading dialog is up before
            // any reading starts.
            fragmentRef.get().showLoading();
        }

        @Override
        protected List<Song> doInBackground(Void... params) {
            return loadInBackground();
        }

        protected List<Song> loadInBackground() {
            final List<Song> songs = new ArrayList<>();

            try {
                // favorites and playlist are read from the enclosing fragment, since this is an
                // inner class.
                if (favorites) {
                    Context context = fragmentRef.get().getHostContext();

                    FavoritesFacade db = FavoritesFacade.create(context);
                    songs.addAll(db.getAll());
                } else {
                    // Every playlist other than recent-played passes -1 as the limit.
                    int limit = -1;
                    // Load only 15 most recent songs if we're in "Recently Played"
                    if(playlist.getId() == AppConstants.RECENT_PLAYED_ID) {
                        limit = 15;
                    }
                    PlaylistSongStore db = PlaylistSongStore.create(fragmentRef.get().getHostContext());
                    songs.addAll(db.getSongs(limit, playlist.getId()));
                }
            } catch (NullPointerException e) {
                // pass
            }


            // If a NullPointerException was caught above, for example from a cleared fragment
            // reference, the list returned here may be empty and is still delivered to onLoaded.
            return songs;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            onLoaded(songs);
        }

        /**
         * Hands the loaded list to the adapter, tags the adapter with the playlist id so
         * onBindViewHolder can hide controls for recent-played, then hides the dialog.
         */
        protected void onLoaded(List<Song> songs) {
            super.onPostExecute(songs);

            if (adapterRef != null) {
                adapterRef.get().replaceSongs(songs);
                // Favorites have no playlist, so the adapter keeps its initial id of 0.
                if(!favorites) {
                    adapterRef.get().setPlaylistId(playlist.getId());
                }
            }

            fragmentRef.get().hideLoading();
        }
    }

    class AddSongsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        private Playlist playlist;
        private List<Song> songs;
        /**
         * Created in onPreExecute and nulled in finishAdding, so it lives only for one add.
         */
        private ProgressDialog progressDialog;

        public AddSongsTask(Context context, Playlist playlist, List<Song> songs) {
            this.contextRef = new WeakReference<>(context);
            this.playlist = playlist;
            this.songs = songs;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return addInBackground();
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the write starts; finishAdding dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                    getString(R.string.adding_songs_to_playlist), true);
            progressDialog.setCanceledOnTouchOutside(true);
        }

        @Override
        protected void onPostExecute(Void param) {
            finishAdding(param);
        }

        protected Void addInBackground(Void... nothing) {
            // If the context has been collected nothing is written, but onPostExecute still runs,
            // shows the toast and reloads.
            if(contextRef.get() == null) {
                return null;
            }

            if(playlist != null) {
                AppConstants.addSongsToPlaylist(contextRef.get(), playlist.getId(), songs);
            }

            return null;
        }

        /**
         * Dismisses the dialog and shows a toast, swallowing any exception such as one from a
         * detached fragment, then reloads so the new songs appear.
         */
        protected void finishAdding(Void nothing) {

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(getActivity(),
                        getString(R.string.add_to_playlist_success),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // pass
            } finally {
                progressDialog = null;
            }

            // This is the fragment's loadData, which cancels any running load and does nothing if
            // the fragment has no host.
            loadData();
        }


    }

    class SaveSongsTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        private WeakReference<PlaylistSongAdapter> adapterRef;
        /**
         * Holds the playlist id captured in onDestroy; the favorites branch never reads it.
         */
        private long playlistId;

        public SaveSongsTask(Context context, PlaylistSongAdapter adapter, long playlistId) {
            this.contextRef = new WeakReference<>(context);
            this.adapterRef = new WeakReference<>(adapter);
            this.playlistId = playlistId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return saveInBackground();
        }

        /**
         * Clears the stored list and re-adds the adapter's songs in their current order, so the
         * stored order follows what was on screen.
         */
        protected Void saveInBackground(Void... nothing) {
            try {
                // The songs are read before anything is cleared, so a collected adapter throws
                // here and nothing is deleted.
                List<Song> songs = adapterRef.get().getSongs();
                if (favorites) {
                    FavoritesFacade.clearFavorites(contextRef.get());
                } else {
                    // Delete all and re-add
                    PlaylistSongStore db = PlaylistSongStore.create(contextRef.get());
                    db.clearPlaylist(playlistId);
                }

                if (favorites) {
                    FavoritesFacade.addFavorites(contextRef.get(), songs);
                } else {
                    AppConstants.addSongsToPlaylist(contextRef.get(), playlistId, songs);
                }
            } catch (NullPointerException e) {
                // pass
            }
            return null;
        }
    }



    class PlaylistSongAdapter extends SongListAdapter implements FastScroller.SectionIndexer {
        /**
         * The base class gets the same list in its constructor; replaceSongs updates both, and
         * onBindViewHolder, getItemCount and removeSong read this field.
         */
        private List<Song> songs;
        private long playlistId;

        public PlaylistSongAdapter(List<Song> songs) {
            super(songs);

            // The same list object that was passed in, which the fragment created empty in
            // onCreate.
            this.songs = songs;
            // Stays 0 until LoadSongsTask sets the real id; favorites keep 0.
            this.playlistId = 0;
        }

        public List<Song> getSongs() {
            return songs;
        }

        @Override
        public void replaceSongs(List songs) {
            super.replaceSongs(songs);
            // Clearing and refilling keeps the same list object, so a list obtained earlier from
            // getSongs sees the new contents.
            this.songs.clear();
            this.songs.addAll(songs);
            notifyDataSetChanged();
        }

        public void setPlaylistId(long id) {
            this.playlistId = id;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SongViewHolder viewHolder = (SongViewHolder) holder;

            Song song = songs.get(position);

            viewHolder.titleText.setText(song.getTitle());
            viewHolder.artistText.setText(song.getArtist());
            viewHolder.durationText.setText(MusicUtils.formatDuration(song.getDuration()));

            final SongViewHolder fViewHolder = viewHolder;
            // setOnTouchListener replaces any earlier listener, so a recycled holder keeps just
            // one.
            fViewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the first touch-down on the handle starts a drag; returning false
                    // leaves the event to the view's own handling.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        // Order changed
                        songsChanged = true;

                        // Initiate a drag
                        songList.getItemTouchHelper().startDrag(fViewHolder);
                    }
                    return false;
                }
            });

            // Can't delete from recent plays
            if(playlistId == AppConstants.RECENT_PLAYED_ID) {
                // Hiding the handle as well means a drag, and so songsChanged, can't come from the
                // recent-played list.
                fViewHolder.dragHandle.setVisibility(View.GONE);
                fViewHolder.deleteButton.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        /**
         * Writes the removal to storage at once, so deletions don't depend on songsChanged or
         * onDestroy; for example, removing position 2 of 5 leaves 4 songs and animates only that
         * row.
         */
        public void removeSong(int position) {
            Song song = songs.remove(position);
            if(favorites) {
                FavoritesFacade.removeFavoriteById(getActivity(), song.getId());
            } else {
                AppConstants.removeSongFromPlaylist(getActivity(), playlist.getId(), song.getId());
            }
            notifyItemRemoved(position);
        }

        /**
         * Gives the fast scroller the first character of the title at position. On any failure,
         * such as an empty title or an out-of-range position, it falls back to the last song's
         * first character, or to an empty string when there are fewer than two songs.
         */
        @Override
        public String getSectionText(int position) {
            try {
                return songs.get(position).getTitle().substring(0, 1);
            } catch(Exception e) {
                if(songs.size() - 1 > 0) {
                    return songs.get(songs.size() - 1).getTitle().substring(0, 1);
                } else {
                    return "";
                }
            }
        }
    }

    public class SongViewHolder extends DragItemViewHolder implements View.OnClickListener, View.OnTouchListener {
        View itemView;
        TextView titleText;
        TextView artistText;
        ImageView dragHandle;
        TextView durationText;
        ImageView deleteButton;

        public SongViewHolder(View view) {
            super(view);
            itemView = view;

            titleText = (TextView) view.findViewById(android.support.v4.R.id.title);
            artistText = (TextView) view.findViewById(R.id.artist);
            dragHandle = (ImageView) view.findViewById(R.id.img_drag);
            durationText = (TextView) view.findViewById(R.id.duration);
            deleteButton = (ImageView) view.findViewById(R.id.delete_button);

            // Taps on the info area play and taps on the delete icon remove; both go through
            // onClick, which tells them apart by view id.
            view.findViewById(R.id.song_info).setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time because rows shift after removals; a holder with
            // no adapter position is ignored.
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) {
                return;
            }

            switch(v.getId()) {
                case R.id.song_info:
                    openPlayer(position);
                    break;
                case R.id.delete_button:
                    songAdapter.removeSong(position);
                    break;
            }
        }

        /**
         * Always returns false, so it never consumes an event.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }
}
