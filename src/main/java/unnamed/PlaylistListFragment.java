/*
 * Lists the stored playlists behind a fixed recent-played entry, and lets the user open, play,
 * rename, delete or create them. loadData rebuilds the shared playlists list, recent-played first
 * and then the stored ones, hands it to the adapter, and refreshes the empty-state views. Row taps
 * go through itemListener: the first row opens the create dialog, other rows open a
 * PlaylistDetailFragment, and the more button opens a popup whose actions write through the stores
 * and then reload. A receiver registered in onResume also reloads when a playlist-creation
 * broadcast arrives.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

public class PlaylistListFragment extends BaseAdsFragment {
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    private LinearLayout emptyAdsContainer;
    private ImageView noDataIcon;
    private TextView noDataText;
    PopupMenu optionsMenu;
    /**
     * Stops a second popup from opening while one is showing; it turns false when a popup opens
     * and back to true when that popup is dismissed.
     */
    boolean menuReady = true;
    private BaseClickAdapter.OnItemClickListener itemListener = new BaseClickAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(final int position, View v) {
            if (v.getId() != R.id.action_more) {
                // Row 0 is the create entry, so playlist rows start at 1.
                if(position == 0) {
                    showCreatePlaylistDialog();
                } else {
                    // openFragment needs a MainActivity host; any other host makes this cast
                    // throw.
                    PlaylistDetailFragment playlistFragment = PlaylistDetailFragment.newInstance(adapter.getPlaylist(position));
                    ((MainActivity)(getActivity())).openFragment(playlistFragment);
                }
            } else {
                // With no host, or with a popup still showing, the tap on the more button is
                // dropped.
                if(getActivity() == null || !menuReady) {
                    return;
                }
                optionsMenu = new PopupMenu(getActivity(), v);
                menuReady = false;
                MenuInflater inflater = optionsMenu.getMenuInflater();
                inflater.inflate(R.menu.menu_option_playlist_list, optionsMenu.getMenu());
                optionsMenu.show();
                optionsMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {

                    @Override
                    public void onDismiss(PopupMenu menu) {
                        menuReady = true;
                    }
                });
                optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // position is the row tapped when the popup opened; it is read only when
                        // an item is picked.
                        final Playlist playlist = adapter.getPlaylist(position);
                        switch (item.getItemId()) {
                            case R.id.action_play:
                                ProgressDialog dialog = new ProgressDialog(getActivity());
                                dialog.show();
                                dialog.setCanceledOnTouchOutside(true);
                                // The row is mapped to playlists by subtracting one for the create
                                // row, so row 1 is playlists index 0, the recent-played entry. The
                                // songs are read on the main thread between showing and dismissing
                                // the dialog, and playback starts at the first song.
                                List<Song> data = PlaylistSongStore.create(getActivity()).getSongsInPlaylist(playlists.get(position -1).getId());
                                dialog.dismiss();
                                ((MainActivity)(getActivity())).playQueue(data, 0);
                                break;
                            case R.id.action_remove:
                                new DeleteConfirmDialog(getActivity(),
                                        getString(R.string.deletePlaylistTitle),
                                        getString(R.string.deletePlaylistContent),
                                        new DeleteConfirmDialog.DeleteConfirmListener() {
                                            @Override
                                            public void onConfirmed() {
                                                // The delete runs only after confirmation and is
                                                // followed by a reload, so the row disappears.
                                                AppConstants.deletePlaylist(getActivity(), playlist.getId());
                                                loadData();
                                            }
                                        }).show();
                                break;
                            case R.id.action_rename:
                                CreatePlaylistDialog renameDialog = CreatePlaylistDialog.newInstance(
                                        PlaylistListFragment.this);
                                // The same dialog class handles both creating and renaming; here
                                // it gets true and the chosen playlist, and its change listener
                                // reloads the list.
                                renameDialog.setRenameTarget(true, playlist);
                                renameDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                                    @Override
                                    public void onPlaylistCreated() {
                                        loadData();
                                    }
                                });
                                renameDialog.show(getChildFragmentManager(), "rename_playlist");
                                break;
                        }
                        // Returning false reports the item as not handled to the popup.
                        return false;
                    }
                });
            }
        }
    };

    /**
     * Reloads on any broadcast it gets; onResume registers it for the single playlist-creation
     * action.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Shared with the adapter through setPlaylists, and cleared and refilled on each load rather
     * than replaced.
     */
    private List<Playlist> playlists = new ArrayList<Playlist>();

    public PlaylistListFragment() { }

    public static PlaylistListFragment newInstance() {
        return new PlaylistListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The adapter is made before any view exists so loadData can fill it at once; createView
        // attaches it later.
        adapter = new PlaylistAdapter((MainActivity)getActivity(), 2);
        // No view exists yet, so the view work in onUserVisible may throw here; it is caught and
        // printed there.
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_playlist_list, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        emptyAdsContainer =(LinearLayout) rootView.findViewById(R.id.ll_ads_container_empty);
        noDataIcon = (ImageView) rootView.findViewById(R.id.iv_no_data);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        noDataText.setText(R.string.tab_no_playlist);

        // The click listener is attached each time the view is built, so every row tap goes
        // through itemListener.
        adapter.setOnItemClickListener(itemListener);

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * A successful create fires the change listener, which reloads so the new playlist shows up.
     */
    private void showCreatePlaylistDialog() {
        CreatePlaylistDialog createDialog = CreatePlaylistDialog.newInstance(this);
        createDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
            @Override
            public void onPlaylistCreated() {
                loadData();
            }
        });
        createDialog.show(getChildFragmentManager(), "create_playlist");
    }

    @Override
    public void loadData() {
        if(playlists != null) {
            playlists.clear();
            // Each load starts again with recent-played at index 0 and then appends the stored
            // playlists, read on the main thread.
            playlists.add(new Playlist(AppConstants.RECENT_PLAYED_ID, getResources().getString(R.string.recentplayed_list)));
            playlists.addAll(PlaylistStore.getInstance(getActivity()).getPlaylists(-1));
            adapter.setPlaylists(playlists);
        }

        // The empty-state views are refreshed after every load so they match the new list.
        onUserVisible();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped because the receiver may not be registered or the host may be
        // gone; any failure is only printed.
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        try {
            // Registration is redone on every resume and listens for this one action string only.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.music.mp3player.musicplayer.CREATE_PLAYLIST");
            getActivity().registerReceiver(refreshReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
        try {
            // Nothing changes when the flag is off or the fragment is not marked as visible to the
            // user, so the empty views keep their last state.
            if(!MusicUtils.enabled || !getUserVisibleHint()) {
                return;
            }
            // For an empty adapter the empty-state views and an ad are shown; the icon is then
            // hidden whenever the shared ad view ended up visible, so the ad takes its place.
            if(adapter != null && adapter.isEmpty()) {
                setEmptyVisible(adapter.isEmpty());
                AdHelper.showAd(emptyAdsContainer, AdViewHolder.scrollAd);
                if(AdViewHolder.scrollAd != null
                        && AdViewHolder.scrollAd.getVisibility() == View.VISIBLE) {
                    noDataIcon.setVisibility(View.GONE);
                } else {
                    noDataIcon.setVisibility(View.VISIBLE);
                }
            } else {
                setEmptyVisible(false);
            }
        } catch (Exception e) {
            // Errors, such as views not yet created when this runs from onCreate, are printed and
            // ignored.
            e.printStackTrace();
        }
    }
    /**
     * Switches the text, icon and ad container together; onUserVisible may hide the icon again
     * right after.
     */
    private void setEmptyVisible(boolean isShow) {
        if(isShow) {
            noDataText.setVisibility(View.VISIBLE);
            noDataIcon.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            noDataIcon.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        }
    }
}
