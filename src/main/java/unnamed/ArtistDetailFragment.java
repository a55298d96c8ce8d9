/*
 * Shows one artist's songs in a list under a collapsing toolbar with the artist's image, and lets
 * each row be played or acted on through a popup menu. newInstance packs the artist into
 * arguments, onCreate rebuilds it, and createView wires the list and calls loadData. loadData runs
 * a LoadSongsTask, whose result replaces the SongAdapter's list. That list is the shared state:
 * row taps, the shuffle button and the popup actions all read from it, and a confirmed delete or a
 * file or tag broadcast reloads it. Most actions go through the host MainActivity, kept from
 * onAttach.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.activities.RingtoneEditActivity;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

@SuppressLint("NewApi")
public class ArtistDetailFragment extends BaseAdsFragment {


    private Artist artist;
    private RecyclerView songList;

    private SongAdapter adapter;
    /**
     * Created empty in onCreate; createView hands it to the adapter only when it has entries and
     * otherwise starts a load.
     */
    private List<Song> songs;
    /**
     * Only the newest load is kept, because loadData cancels this task before starting another.
     */
    private LoadSongsTask loadTask;

    private MainActivity mainActivity;
    /**
     * Requested image size in pixels, read from dimension resources in onCreate and passed to the
     * artist image loader in createView.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Called by the tag editor dialog after a save. It only redraws the rows from the adapter's
     * current list and does not query storage again.
     */
    private Id3TagEditorDialog.TagsEditedListener tagsEditListener = new Id3TagEditorDialog.TagsEditedListener() {
        @Override
        public void onTagsEdited() {
            Toast.makeText(getContext(), R.string.tags_edition_success, Toast.LENGTH_SHORT).show();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    /**
     * Hands the adapter's whole list and the chosen index to the host, so the queue is the
     * artist's songs in list order. Without an attached MainActivity nothing happens.
     */
    private void playSongAt(int index){
        if(mainActivity != null)
            mainActivity.playQueue(adapter.songs, index);

    }

    /**
     * The dialog goes into the child fragment manager under the tag edit_tags and reports back
     * through tagsEditListener.
     */
    private void showEditTagsDialog(Song song){
        Id3TagEditorDialog dialog = Id3TagEditorDialog.newInstance(song);
        dialog.setTagsEditedListener(tagsEditListener);

        dialog.show(getChildFragmentManager(), "edit_tags");
    }

    /**
     * The picker is shown in the child fragment manager, and the song is captured for the listener
     * callbacks below.
     */
    private void addToPlaylist(final Song song){
        final PlaylistPickerDialog picker = PlaylistPickerDialog.newInstance();
        picker.setPlaylistPickerListener(new PlaylistPickerDialog.PlaylistPickerListener() {
            @Override
            public void onPlaylistPicked(Playlist playlist) {
                // Any exception from the add, of whatever type, ends in the failure toast rather
                // than propagating.
                try {
                    AppConstants.addSongToPlaylist(getActivity(), playlist.getId(), song);
                    Toast.makeText(getActivity(), getString(R.string.add_to_playlist_success), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.add_to_playlist_fail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNewPlaylistClicked() {
                CreatePlaylistDialog createDialog = CreatePlaylistDialog.newInstance(getActivity());
                createDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                    @Override
                    public void onPlaylistCreated() {
                        // show the picker again
                        picker.show(getChildFragmentManager(), "pick_playlist");
                        getActivity().sendBroadcast(new Intent("com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
                    }
                });
                // This dialog uses the activity's fragment manager, unlike the picker, which uses
                // this fragment's child manager.
                createDialog.show(getActivity().getSupportFragmentManager(), "create_playlist");
            }
        });
        picker.show(getChildFragmentManager(), "pick_playlist");
    }


    /**
     * Row holder: a tap on the row plays that song, and the more button opens a popup of song
     * actions for the row.
     */
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private final TextView titleView;
        private final TextView artistView;
        private final TextView durationView;
        private final ImageView moreButton;
        private final ImageView playingIndicator;


        PopupMenu popupMenu;
        /**
         * True while no popup from this row is showing. Opening sets it false and the dismiss
         * listener sets it back, so a second tap on the more button while the popup is up is
         * ignored.
         */
        boolean menuOpen = true;


        public SongViewHolder(View itemView) {
            super(itemView);


            // The title id comes from the support library's R class, not the app's own R.
            titleView = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            artistView = (TextView) itemView.findViewById(R.id.artist);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            moreButton = (ImageView) itemView.findViewById(R.id.action_more);
            playingIndicator = (ImageView) itemView.findViewById(R.id.item_Playing);

            // Only the item_view child gets this holder as its click listener, which is why
            // onClick switches on that id.
            itemView.findViewById(R.id.item_view).setOnClickListener(this);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!menuOpen) return;

                    // The popup is themed through a wrapper around the host activity and anchored
                    // to the more button.
                    ContextThemeWrapper themeWrapper = new ContextThemeWrapper(ArtistDetailFragment.this.getActivity(), R.style.CustomPopupTheme);
                    popupMenu = new PopupMenu(themeWrapper, moreButton);
                    menuOpen = false;

                    popupMenu.getMenuInflater().inflate(R.menu.menu_option_song, popupMenu.getMenu());

                    popupMenu.show();
                    // Attached right after show() on the same thread, so it is in place before the
                    // popup can close.
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            menuOpen = true;
                        }
                    });
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The song is looked up when the item is clicked, not when the menu
                            // opens, so it reflects the row's current adapter position. getSong
                            // returns null for an empty list or an unknown position (-1) and
                            // clamps a position past the end.
                            final Song song = adapter.getSong(getAdapterPosition());
                            // Null here means the list became empty or was reloaded while the
                            // menu was open; the state is recorded for crash reporting and the
                            // click is not consumed.
                            if (song == null) {
                                int position = getAdapterPosition();
                                CrashReporter.appendRecentEntry(ArtistDetailFragment.this.getContext(), "ArtistFragment_mIconMore_MenuItemClick", "ArtistFragment mIconMore MenuItemClick, getAdapterPosition(): " + position, "[1]");
                                CrashReporter.reportCrash("ArtistFragment_mIconMore_MenuItemClick", ArtistDetailFragment.this.getContext());
                                return false;
                            }


                            switch (item.getItemId()) {

                                case R.id.action_add_to_playlist:

                                    addToPlaylist(song);
                                    break;
                                // The song is captured for the confirm dialog. On confirmation the
                                // host deletes it and loadData reloads the list, so the removed
                                // row goes away.
                                case R.id.action_delete:
                                    if (song != null) {
                                        DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(mainActivity,
                                                getString(R.string.delete_song_title),
                                                getString(R.string.delete_song_content) + " \"" + song.getTitle() + "\"?",
                                                new DeleteConfirmDialog.DeleteConfirmListener() {
                                                    @Override
                                                    public void onConfirmed() {
                                                        mainActivity.deleteSong(song);
                                                        loadData();
                                                    }
                                                });
                                        confirmDialog.show();
                                    }

                                    break;


                                // Uses the activity cast to MainActivity rather than the stored
                                // field. The toast joins the song title and the success text with
                                // a space.
                                case R.id.action_add_to_queue:

                                    ((MainActivity) getActivity()).addToQueue(song);
                                    Toast.makeText(getContext(), song.getTitle() + " " + getActivity().getString(R.string.add_to_nowplaying_success), Toast.LENGTH_SHORT).show();
                                    break;

                                // Calls openSongEditor on the host first, then starts
                                // RingtoneEditActivity explicitly by class name. The intent uses
                                // ACTION_EDIT, the song path parsed as the data URI, and title,
                                // artist and album id as extras, with request code 1.
                                case R.id.action_edit_song:
                                    ((MainActivity) getActivity()).openSongEditor();
                                    Intent intent = new Intent(Intent.ACTION_EDIT,
                                            Uri.parse(song.getPath()));
                                    intent.putExtra("song_name", song.getTitle());
                                    intent.putExtra("artist_name", song.getArtist());
                                    intent.putExtra("album_id", song.getAlbumId());
                                    intent.setClassName(getActivity().getPackageName(), RingtoneEditActivity.class.getName());
                                    startActivityForResult(intent, 1);
                                    break;

                                case R.id.action_edit_tags:

                                    showEditTagsDialog(song);
                                    break;
                                // The properties dialog and the share action both take the stored
                                // mainActivity as their context.
                                case R.id.action_navigation_item_properties:
                                    final SongPropertiesDialog propertiesDialog = new SongPropertiesDialog(mainActivity, song);
                                    propertiesDialog.show();

                                    break;
                                case R.id.action_navigation_item_share:
                                    MusicUtils.shareSong(mainActivity, song);
                                    break;
                                case R.id.action_set_as_default_ringtone:
                                    // When the write-settings check fails, the handler returns
                                    // before setAsRingtone is called.
                                    if (!MainActivity.canWriteSettings(getActivity())) return false;
                                    MediaUtils.setAsRingtone(getActivity(), song);
                                    break;

                            }
                            return false;
                        }
                    });

                }

            });

        }

        /**
         * Reads the row's adapter position at tap time, so a recycled row plays the song it shows
         * now.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.item_view:
                    playSongAt(position);
            }
        }
    }

    /**
     * Holds the list that the rows, the play actions and the popup actions read from. setSongs
     * keeps the list it is given rather than copying it, and redraws every row.
     */
    class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private List<Song> songs = new ArrayList<>();

        public SongAdapter() {

        }

        public void setSongs(List<Song> songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }

        /**
         * Every row uses the same song_list_item layout, so viewType plays no part.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Song song = getSong(position);


            // A song with an id of -1 or below gets the artist text colour for its title, and any
            // other song gets white. The colour is set on every bind, so a recycled row never
            // keeps the previous song's colour.
            if(song.getId() <= -1){
                ((SongViewHolder)holder).titleView.setTextColor(mainActivity.getResources().getColor(R.color.color_text_artist));
            }else ((SongViewHolder)holder).titleView.setTextColor(mainActivity.getResources().getColor(R.color.white));

            SongViewHolder vh = (SongViewHolder) holder;
            vh.titleView.setText(song.getTitle());
            vh.artistView.setText(song.getArtist());
            vh.durationView.setText(MusicUtils.formatDuration(song.getDuration()));


        }

        /**
         * With three songs, position 1 returns index 1, position 7 returns index 2 and position -1
         * returns null. With no songs, every position returns null.
         */
        public Song getSong(final int position){
            if(songs.size() < 1) return null;
            if(position < 0) return null;
            else if(position >= songs.size()) return songs.get(songs.size() -1);
            else return songs.get(position);

        }

        @Override
        public int getItemCount() {
            return songs.size();
        }
    }


    /**
     * Loads the artist's songs off the main thread into a fresh list and hands that list to the
     * adapter. It reads the fragment's artist field, and holds the context and adapter only weakly
     * so a pending task does not keep them reachable.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Void>{

        private WeakReference<Context> contextRef;
        private WeakReference<SongAdapter> adapterRef;

        List<Song> songs;

        public LoadSongsTask(Context context, SongAdapter adapter) {
            this.contextRef = new WeakReference<>(context);
            this.adapterRef = new WeakReference<>(adapter);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The list is created here on the main thread before the background step fills it.
            songs = new ArrayList<>();
            Log.d("SongHelper", "Debug : ");

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Without read permission the list stays empty, and onPostExecute still passes that
            // empty list to the adapter.
            if(!MusicUtils.hasPermission(contextRef.get(), "android.permission.READ_EXTERNAL_STORAGE")) return null;
            songs.clear();


            // An id of 0 or more is looked up by id in SongRepository. A negative id, e.g. -1,
            // falls back to a lookup by artist name in SongDatabase.
            if(artist.getId() > -1){
                songs.addAll(SongRepository.getInstance(contextRef.get()).getSongsByArtist(artist.getId()));
            }else {
                songs.addAll(SongDatabase.getInstance(contextRef.get()).getSongsByArtistName(artist.getName()));
            }

            return null;
        }


        /**
         * A task cancelled by loadData does not reach this method, so only the newest load updates
         * the adapter.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (adapterRef.get() != null && songs != null){
                adapterRef.get().setSongs(songs);
            }

        }


    }

    /**
     * Plays the adapter's full list starting from the first song. The click is ignored unless it
     * comes from the action_shuffle view and a host activity is attached.
     */
    private View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.action_shuffle){
                if (mainActivity != null){
                    mainActivity.playQueue(adapter.songs, 0);
                }
            }
        }
    };


    /**
     * Stores the artist as four argument values (id, name, album count, track count) so onCreate
     * can rebuild it, including after the system recreates the fragment.
     */
    public static ArtistDetailFragment newInstance(Artist artist) {

        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();


        args.putLong("artist_id", artist.getId());
        args.putString("artist_name", artist.getName());
        args.putInt("album_count", artist.getAlbumCount());
        args.putInt("track_count", artist.getTrackCount());

        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Keeps the host as MainActivity for playback, deletion and dialogs. A host of any other type
     * fails the cast, and a ClassCastException is rethrown with the host's description.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mainActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Rebuilds the artist from the arguments, reads the requested image size, and creates the
     * adapter before any view exists so createView can attach it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Set after the base class turned it off, so this fragment's onCreateOptionsMenu is
        // called.
        setHasOptionsMenu(true);

        if (args != null) {
            // Missing keys read as 0, or as null for the name.
            long artistID = args.getLong("artist_id");
            String artistName = args.getString("artist_name");
            int numberOfAlbums = args.getInt("album_count");
            int numberOfTracks = args.getInt("track_count");

            artist = new Artist(artistID, artistName, numberOfAlbums, numberOfTracks);
        }

        imageWidth = getResources().getDimensionPixelSize(R.dimen.artist_image_req_width);
        imageHeight = getResources().getDimensionPixelSize(R.dimen.artist_image_req_height);
        adapter = new SongAdapter();
        songs = new ArrayList<>();
    }

    /**
     * Defers to the base class, which calls createView and then looks up the ad views in the
     * result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_artist, container, false);

        songList = (RecyclerView) rootView.findViewById(R.id.song_list);
        // The adapter is attached at once and fills in later when the load task calls setSongs.
        songList.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        songList.setAdapter(adapter);



        if (songs != null && songs.size() > 0) {
            adapter.setSongs(songs);
        } else {
            loadData();
        }

        ImageView artistArt = (ImageView) rootView.findViewById(R.id.artist_image);
        ArtistArtLoader.getInstance().load(artist.getName(), artistArt, imageWidth, imageHeight);


        FloatingActionButton actionButton = (FloatingActionButton) rootView.findViewById(R.id.action_shuffle);
        actionButton.setPadding(0, 0, 0, 0);
        actionButton.setOnClickListener(shuffleClickListener);


        // The overlay's background must be a GradientDrawable for this cast. Its radius comes from
        // the gradient_radius dimension.
        GradientDrawable gradient = (GradientDrawable) rootView.findViewById(R.id.overlay).getBackground();
        gradient.setGradientRadius(getResources().getDimensionPixelSize(R.dimen.gradient_radius));


        CollapsingToolbarLayout collapsingToolbarLayout =
                (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(artist.getName());
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);


        // The toolbar becomes the activity's support action bar with the up arrow shown, which
        // needs the host to be an AppCompatActivity.
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        return rootView;
    }


    /**
     * Reloads the list when a DETECT_FILE or EDIT_TAGS broadcast arrives; any other action is
     * ignored.
     */
    private BroadcastReceiver fileChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.music.mp3player.musicplayer.DETECT_FILE") || action.equals("com.music.mp3player.musicplayer.EDIT_TAGS")){
                loadData();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.music.mp3player.musicplayer.EDIT_TAGS");
        filter.addAction("com.music.mp3player.musicplayer.DETECT_FILE");
        // Registered on each resume and unregistered in onDestroy, so edits made from another
        // screen still reload the list.
        getActivity().registerReceiver(fileChangeReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here.
        try {
            getActivity().unregisterReceiver(fileChangeReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the super call leaves this screen's options menu empty, removing any
        // items already placed in it.
        menu.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without read permission. Otherwise it cancels any running load and starts a new
     * one with the current activity and the adapter, so the last call decides which list is shown.
     */
    @Override
    public void loadData() {

        if(!MusicUtils.hasPermission(mainActivity, "android.permission.READ_EXTERNAL_STORAGE")) return;


        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadSongsTask(getActivity(), adapter);
        loadTask.execute();
    }
}
