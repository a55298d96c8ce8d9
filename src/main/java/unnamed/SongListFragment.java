/*
 * Lists songs in a fast-scroll recycler view with a shuffle header that shows the song count, and
 * offers per-song actions through a popup menu. loadData refills the shared songs list from the
 * repository for sourceId and from the song database, cleans and sorts it, pushes it into the
 * adapter and refreshes the empty state. It runs on create, when the view is built with no songs,
 * after tag edits and deletes, after sort changes and on scan broadcasts. Sort choices live in
 * SortPreferences and are mirrored into the options menu by updateSortMenu. The host must be a
 * MainActivity, held in activity from onAttach until onDetach.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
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

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.activities.RingtoneEditActivity;
import media.music.mp3player.musicplayer.alphabetfastscroll.FastScrollRecyclerView;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

/**
 * Implements PlaybackListener only so that a resumed playback redraws the rows; the other playback
 * callbacks do nothing.
 */
public class SongListFragment extends BaseAdsFragment implements PlaybackListener {

    public static SongListFragment newInstance() {
        SongListFragment fragment = new SongListFragment();
        return fragment;
    }

    protected FastScrollRecyclerView recyclerView;
    protected SongListAdapter songAdapter;
    protected MainActivity activity;
    protected TextView headerText;
    /**
     * Owned list that loadData clears and refills in place; updateSongCount hands this same
     * instance to the adapter.
     */
    protected List<Song> songs;
    /**
     * Id passed to getSongsByGenre; onCreate sets it to -1 and nothing in this class changes it
     * afterwards.
     */
    protected long sourceId;

    /**
     * Header text reads shuffle, " - ", the count, then the plural string when the count is above
     * 1 and the singular one otherwise: 3 songs gives the plural, while 1 or 0 gives the singular.
     * A null list changes neither the adapter nor the header.
     */
    protected void updateSongCount(List<Song> songs) {
        if (songs != null) {
            songAdapter.setSongs(songs);
            if (headerText != null) {
                StringBuffer stringBuffer = new StringBuffer();
                headerText.setText(stringBuffer.append(getActivity().getResources().getString(R.string.shuffle)).append(" - ").
                        append(String.valueOf(songs.size())).append(" ")
                        .append((songs.size() > 1) ? getActivity().getResources().getString(R.string.songs) :
                        getActivity().getResources().getString(R.string.song)).toString());
            }
        }
    }

    protected Toolbar toolbar;
    private LinearLayout emptyContainer;
    private ImageView noDataImage;
    private TextView noDataText;
    private View shuffleHeader;
    /**
     * Read in createView, so setToolbarEnabled must be called before the view is built to take
     * effect.
     */
    private boolean showToolbar = false;
    private boolean showFastScroller = true;


    private Menu menu;

    /**
     * Opens the tag editor in the child fragment manager; tagEditListener reloads the list once
     * tags are saved.
     */
    private void showTagEditor(Song song) {
        Id3TagEditorDialog dialog = Id3TagEditorDialog.newInstance(song);
        dialog.setTagsEditedListener(tagEditListener);
        dialog.show(getChildFragmentManager(), "edit_tags");
    }

    private Id3TagEditorDialog.TagsEditedListener tagEditListener = new Id3TagEditorDialog.TagsEditedListener() {

        @Override
        public void onTagsEdited() {
            Toast.makeText(getContext(), R.string.tags_edition_success, Toast.LENGTH_SHORT).show();
            // Reloads so the edited tags appear in the rows and the sort order.
            loadData();
        }
    };

    /**
     * Shows the playlist picker for one song; a failed add shows the failure toast instead of the
     * success one.
     */
    private void addToPlaylist(final Song song) {
        final PlaylistPickerDialog dialog = PlaylistPickerDialog.newInstance();

        dialog.setPlaylistPickerListener(new PlaylistPickerDialog.PlaylistPickerListener() {
            @Override
            public void onPlaylistPicked(Playlist playlist) {
                try {
                    AppConstants.addSongToPlaylist(getActivity(), playlist.getId(), song);
                    Toast.makeText(getActivity(), getString(R.string.add_to_playlist_success), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.add_to_playlist_fail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNewPlaylistClicked() {
                CreatePlaylistDialog createPlaylistDialog = CreatePlaylistDialog.newInstance(getActivity());
                createPlaylistDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                    @Override
                    public void onPlaylistCreated() {
                        // Reopens the same picker dialog once the new playlist exists so it can be
                        // chosen, and broadcasts the creation so other screens can refresh.
                        dialog.show(getChildFragmentManager(), "pick_playlist");
                        getActivity().sendBroadcast(new Intent("com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
                    }
                });
                createPlaylistDialog.show(getActivity().getSupportFragmentManager(), "create_playlist");

            }
        });

        dialog.show(getChildFragmentManager(), "pick_playlist");
    }

    /**
     * Returns this for chaining, as in newInstance().setToolbarEnabled(true).
     */
    public SongListFragment setToolbarEnabled(boolean show) {
        showToolbar = show;
        return this;
    }

    /**
     * Cleared when a popup opens and set again on its dismiss, so repeated taps on the more button
     * cannot stack popups.
     */
    boolean canShowPopup = true;
    PopupMenu popupMenu;
    private BaseClickAdapter.OnItemClickListener itemClickListener = new BaseClickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final int position, final View v) {
            // Negative positions, such as a row that is no longer bound, are ignored.
            if (position < 0) {
                return;
            }
            switch (v.getId()) {
                case R.id.action_more:
                    if (!canShowPopup) {
                        return;
                    }
                    ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CustomPopupTheme);
                    popupMenu = new PopupMenu(ctw, v);
                    canShowPopup = false;
                    popupMenu.getMenuInflater().inflate(R.menu.menu_option_song, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            canShowPopup = true;
                        }
                    });
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The song is looked up when a menu item is tapped, from the position
                            // captured when the popup opened.
                            final Song song = songAdapter.getItem(position);
                            switch (item.getItemId()) {
                                // Switches MainActivity to its song editor, then starts the
                                // editing activity for this song.
                                case R.id.action_edit_song:
                                    ((MainActivity) getActivity()).openSongEditor();
                                    editSong(song);
                                    break;
                                case R.id.action_delete:
                                    if (song != null) {
                                        // Deletion goes through a confirmation dialog; only on
                                        // confirm is the song deleted and the list reloaded.
                                        DeleteConfirmDialog dialogConfirm = new DeleteConfirmDialog(activity,
                                                getActivity().getResources().getString(R.string.delete_song_title),
                                                getActivity().getResources().getString(R.string.delete_song_content) + " \"" + song.getTitle() + "\"?",
                                                new DeleteConfirmDialog.DeleteConfirmListener() {
                                                    @Override
                                                    public void onConfirmed() {
                                                        activity.deleteSong(song);
                                                        loadData();
                                                    }
                                                });
                                        dialogConfirm.show();
                                    }
                                    break;
                                case R.id.action_edit_tags:
                                    showTagEditor(song);
                                    break;
                                case R.id.action_set_as_default_ringtone:
                                    // Sets the ringtone only when canWriteSettings allows it;
                                    // otherwise this item does nothing here.
                                    if (MainActivity.canWriteSettings(getActivity())) {
                                        MediaUtils.setAsRingtone(getActivity(), song);
                                    }
                                    break;
                                case R.id.action_add_to_playlist:
                                    addToPlaylist(song);
                                    break;
                                case R.id.action_add_to_queue:
                                    ((MainActivity) getActivity()).addToQueue(song);
                                    Toast.makeText(getContext(), song.getTitle() + " " +
                                            getActivity().getResources().getString(R.string.add_to_nowplaying_success), Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.action_navigation_item_properties:
                                    new SongPropertiesDialog(activity, song).show();
                                    break;
                                case R.id.action_navigation_item_share:
                                    MusicUtils.shareSong(activity, song);
                                    break;
                            }
                            // Returns false for every item, handled or not.
                            return false;
                        }
                    });
                    break;
                case R.id.item_view:
                    // A row tap queues the adapter's whole list and starts at the tapped position.
                    playSong(position);
                    break;
                default:
                    break;
            }
        }
    };

    private HeaderRecyclerAdapter.OnHeaderClickListener shuffleListener = new HeaderRecyclerAdapter.OnHeaderClickListener() {
        @Override
        public void onHeaderClick() {
            if (activity != null) {
                // The header tap passes the adapter's full list to playAll with true.
                activity.playAll(songAdapter.getSongs(), true);
            }
        }
    };

    private void playSong(int position) {
        if (activity != null) {
            activity.playQueue(songAdapter.getSongs(), position);
            // Redraws every row after the queue changes.
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the list on any of the three scan, detect or cut broadcasts registered in onResume.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.music.mp3player.musicplayer.DETECT_FILE")
                    || action.equals("com.music.mp3player.musicplayer.SCAN_FILE")
                    || action.equals("com.music.mp3player.musicplayer.CUT_FILE")) {
                loadData();
            }
        }
    };

    @Override
    public void loadData() {
        // Without read storage permission the list is left as it was and the empty state is not
        // refreshed.
        if (!MusicUtils.hasPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        songs.clear();
        songs.addAll(SongRepository.getInstance(activity).getSongsByGenre(sourceId));
        // Rows from SongDatabase are appended and cleanSongs drops the files already listed, then
        // the sort covers the combined list.
        songs.addAll(SongDatabase.getInstance(activity).getAllSongs());
        MediaUtils.cleanSongs(songs);
        MediaUtils.sortSongs(songs);
        // Pushes the result into the adapter and header only once the adapter exists.
        if (songAdapter != null && songs != null) {
            updateSongCount(songs);
        }
        // Refreshes the empty state and ad after every load.
        onUserVisible();
    }

    private void editSong(Song song) {
        // Builds an ACTION_EDIT intent whose data is the song's file path as a URI, and targets it
        // explicitly at RingtoneEditActivity inside this app.
        Intent intent = new Intent(
                android.content.Intent.ACTION_EDIT, Uri.parse(song.getPath()));
        // pass some song details to the ringtone editor
        intent.putExtra("song_name", song.getTitle());
        intent.putExtra("artist_name", song.getArtist());
        intent.putExtra("album_id", song.getAlbumId());
        intent.setClassName(getActivity().getPackageName(),
                RingtoneEditActivity.class.getName()); // pass the intent on to the editor
        startActivityForResult(intent, 1);
    }

    /**
     * The host must be a MainActivity: any other activity is logged and makes attach throw
     * ClassCastException.
     */
    @Override
    public void onAttach(Context act) {
        super.onAttach(act);
        if (act instanceof Activity) {
            try {
                activity = (MainActivity) act;
            } catch (ClassCastException e) {
                ErrorLogger.log(e);
                throw new ClassCastException(act.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set before loadData runs so the first load uses -1 as the source id.
        sourceId = -1;
        // The adapter is built from activity, which onAttach has already set, and must exist
        // before loadData runs.
        songAdapter = new SongListAdapter(activity, false);
        songs = new ArrayList<>();
        // Runs before any view exists; onUserVisible catches exceptions thrown by views that are
        // not yet created.
        loadData();
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        emptyContainer = (LinearLayout) view.findViewById(R.id.ll_ads_container_empty);
        noDataImage = (ImageView) view.findViewById(R.id.iv_no_data);
        noDataText = (TextView) view.findViewById(R.id.tv_no_data);
        noDataText.setText(R.string.tab_no_song);
        songAdapter.setOnItemClickListener(itemClickListener);
        // The shuffle header is inflated against the recycler view and added to the adapter as its
        // header row.
        shuffleHeader = ViewInflater.inflate(inflater, R.layout.shuffle_list_item, recyclerView);
        headerText = (TextView) shuffleHeader.findViewById(R.id.text_view_shuffle);
        songAdapter.setHeaderView(shuffleHeader);
        songAdapter.setOnHeaderClickListener(shuffleListener);
        recyclerView.setAdapter(songAdapter);
        // Reuses songs loaded in onCreate when there are any, otherwise loads again now that the
        // views exist.
        if (songs != null && songs.size() > 0) {
            updateSongCount(songs);
        } else {
            loadData();
        }
        if (savedInstanceState != null) {
            // The saved flag is combined with OR: a saved true or a flag already set by
            // setToolbarEnabled turns the toolbar on, and nothing here turns it back off.
            showToolbar = savedInstanceState.getBoolean("toolbar") || showToolbar;
            showFastScroller = savedInstanceState.getBoolean("fastscroller") || showFastScroller;
        }
        if (showToolbar) {
            // The toolbar becomes the activity's support action bar with up navigation shown.
            toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setVisibility(View.VISIBLE);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("toolbar", showToolbar);
        outState.putBoolean("fastscroller", showFastScroller);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so onOptionsItemSelected can refresh the sort items after a change.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so only the sort menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.song_sort_by, menu);
        updateSortMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SortPreferences sp = SortPreferences.getInstance();
        switch (item.getItemId()) {
            case R.id.action_search:
                // Opens search with request code 234.
                ActivityNavigator.openSearchForResult(getActivity(), 234);
                break;
            case R.id.action_sort_ascending:
            case R.id.action_sort_descending:
                // Ascending and descending share one toggle: whichever item is visible flips the
                // stored direction.
                sp.setAscending(!sp.isAscending());
                updateSortMenu(menu);
                loadData();
                break;
            case R.id.action_sort_by_track:
                sp.setSortBy("track");
                updateSortMenu(menu);
                loadData();
                break;
            case R.id.action_sort_by_title:
                sp.setSortBy("title_key");
                updateSortMenu(menu);
                loadData();
                break;
            case R.id.action_sort_by_album:
                sp.setSortBy("album");
                updateSortMenu(menu);
                loadData();
                break;
            case R.id.action_sort_by_artist:
                sp.setSortBy("artist");
                updateSortMenu(menu);
                loadData();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows all four plain sort items and hides their "_select" variants, then swaps the plain
     * item of the current sort key for its variant; an unrecognised key leaves all four plain.
     * Only the direction item matching the stored flag stays visible.
     */
    private void updateSortMenu(Menu menu) {
        menu.findItem(R.id.action_sort_by_title).setVisible(true);
        menu.findItem(R.id.action_sort_by_track).setVisible(true);
        menu.findItem(R.id.action_sort_by_album).setVisible(true);
        menu.findItem(R.id.action_sort_by_artist).setVisible(true);
        menu.findItem(R.id.action_sort_by_artist_select).setVisible(false);
        menu.findItem(R.id.action_sort_by_track_select).setVisible(false);
        menu.findItem(R.id.action_sort_by_title_select).setVisible(false);
        menu.findItem(R.id.action_sort_by_album_select).setVisible(false);
        if (SortPreferences.getInstance().getSortBy().equals("title_key")) {
            menu.findItem(R.id.action_sort_by_title).setVisible(false);
            menu.findItem(R.id.action_sort_by_title_select).setVisible(true);
        } else if (SortPreferences.getInstance().getSortBy().equals("track")) {
            menu.findItem(R.id.action_sort_by_track).setVisible(false);
            menu.findItem(R.id.action_sort_by_track_select).setVisible(true);
        } else if (SortPreferences.getInstance().getSortBy().equals("album")) {
            menu.findItem(R.id.action_sort_by_album).setVisible(false);
            menu.findItem(R.id.action_sort_by_album_select).setVisible(true);
        } else if (SortPreferences.getInstance().getSortBy().equals("artist")) {
            menu.findItem(R.id.action_sort_by_artist).setVisible(false);
            menu.findItem(R.id.action_sort_by_artist_select).setVisible(true);
        }
        menu.findItem(R.id.action_sort_ascending).setVisible(SortPreferences.getInstance().isAscending());
        menu.findItem(R.id.action_sort_descending).setVisible(!SortPreferences.getInstance().isAscending());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // IllegalArgumentException, thrown when the receiver is not registered, for example if
            // the fragment was never resumed, is ignored.
            getActivity().unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.music.mp3player.musicplayer.SCAN_FILE");
        intentFilter.addAction("com.music.mp3player.musicplayer.DETECT_FILE");
        intentFilter.addAction("com.music.mp3player.musicplayer.CUT_FILE");
        // Registered on every resume and unregistered in onDestroy, so broadcasts sent while
        // another screen is in front still reload the list.
        getActivity().registerReceiver(scanReceiver, intentFilter);
    }

    /**
     * Updates the empty state only while MusicUtils.enabled is set and the fragment is visible to
     * the user; exceptions are printed rather than thrown.
     */
    @Override
    public void onUserVisible() {
        super.onUserVisible();
        try {
            if (MusicUtils.enabled && this.getUserVisibleHint()) {
                if (songAdapter != null && songAdapter.isEmpty()) {
                    setEmptyStateVisible(songAdapter.isEmpty());
                    // With an empty adapter an ad is placed in the empty container, and the
                    // no-data image is hidden whenever the ad view is visible so the two do not
                    // overlap.
                    AdHelper.showAd(emptyContainer, AdViewHolder.scrollAd);
                    if (AdViewHolder.scrollAd != null && AdViewHolder.scrollAd.getVisibility() == View.VISIBLE) {
                        noDataImage.setVisibility(View.GONE);
                    } else {
                        noDataImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    setEmptyStateVisible(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In the empty state the no-data views and the ad container show and the shuffle header hides;
     * otherwise the reverse.
     */
    private void setEmptyStateVisible(boolean visible) {
        if (visible) {
            noDataText.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.VISIBLE);
            shuffleHeader.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
            shuffleHeader.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlaybackResumed() {
        if (songAdapter != null) {
            // Redraws the rows when playback resumes.
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlaybackPaused() {
    }

    @Override
    public void onPlaybackChanged() {
    }

    @Override
    public void onPlaybackStopped() {
    }
}
