/*
 * Shows all artists in a list merged from ArtistQuery and SongDatabase, with a sort menu whose
 * choice is kept in SortPreferences. loadData runs a LoadArtistsTask that replaces the
 * ArtistAdapter's list and then calls onUserVisible, which shows either the list or an empty state
 * with an ad. Tapping an artist replaces this fragment with an ArtistDetailFragment. A change of
 * sort key or direction refreshes the menu and reloads, and DETECT_FILE or SCAN_FILE broadcasts
 * also reload.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;

public class ArtistListFragment extends BaseAdsFragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private LoadArtistsTask loadTask;
    /**
     * Kept from onCreateOptionsMenu so a sort selection can update the same menu; it is set only
     * once that menu has been created.
     */
    private Menu menu;

    private LinearLayout emptyAdsContainer;
    private ImageView noDataImage;
    private TextView noDataText;



    /**
     * Restored in createView from the saved state key fastscroller.
     */
    private boolean fastScrollerEnabled = true;


    /**
     * Looks up the tapped artist in the adapter and ignores a null result. Otherwise it replaces
     * this fragment with that artist's detail screen under the artist_list_fragment_tag tag.
     */
    private BaseClickAdapter.OnItemClickListener artistClickListener = new BaseClickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, View v) {
            Artist artist = adapter.getArtist(position);
            if(artist == null)return;

            ArtistDetailFragment fragment = ArtistDetailFragment.newInstance(artist);

            ActivityNavigator.replaceFragment(getActivity(), ArtistListFragment.this, fragment,
                    "artist_list_fragment_tag");


        }
    };

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    public ArtistListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The adapter and the first load are set up before any view exists. The load's result
        // stays in the adapter and shows once createView attaches it to the list.
        adapter = new ArtistAdapter(getActivity());
        loadData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Binds the list and empty-state views, sets the no-artist text, and attaches the adapter with
     * the artist click listener.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_artist_list, container, false);


        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        emptyAdsContainer = (LinearLayout) rootView.findViewById(R.id.ll_ads_container_empty);
        noDataImage = (ImageView) rootView.findViewById(R.id.iv_no_data);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);

        noDataText.setText(R.string.tab_no_artist);
        adapter.setOnItemClickListener(artistClickListener);
        recyclerView.setAdapter(adapter);

        if(savedInstanceState != null){
            // The saved value wins; the current one is kept only when none was saved.
            fastScrollerEnabled = savedInstanceState.getBoolean("fastscroller", fastScrollerEnabled);
        }

        return rootView;
    }



    @Override
    public void loadData() {

        // Cancelling the running task first means only the newest load reaches onPostExecute and
        // sets the adapter.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadArtistsTask(getActivity(), ArtistListFragment.this, adapter);
        loadTask.execute();
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        this.menu = menu;
        super.onCreateOptionsMenu(this.menu, inflater);
        // Clears the menu before inflating artist_sort_by, so the sort items replace anything
        // already in it. updateSortMenu then marks the current choice.
        this.menu.clear();
        inflater.inflate(R.menu.artist_sort_by, this.menu);
        updateSortMenu(this.menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SortPreferences prefs = SortPreferences.getInstance();


        switch (item.getItemId()) {

            // Each key choice stores the key, updates the menu marks and reloads. The stored
            // strings are the ones updateSortMenu compares against.
            case R.id.action_sort_by_title:
                prefs.setSortKey("artist_key");
                updateSortMenu(menu);
                loadData();
                break;


            case R.id.action_sort_by_number_of_songs:
                prefs.setSortKey("number_of_tracks");
                updateSortMenu(menu);
                loadData();

                break;
            case R.id.action_sort_by_number_of_albums:
                prefs.setSortKey("number_of_albums");
                updateSortMenu(menu);
                loadData();
                break;


            // Both direction items run the same code. Tapping whichever one is showing flips the
            // stored direction, e.g. ascending true becomes false, and updateSortMenu then swaps
            // which of the two is visible.
            case R.id.action_sort_ascending:
            case R.id.action_sort_descending:
                prefs.setAscending(!prefs.isAscending());
                updateSortMenu(menu);
                loadData();

                break;

        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the artists in the background into a fresh list, then updates the adapter and the
     * fragment. The fragment, context and adapter are held weakly, and the fragment and adapter
     * are checked for null before use.
     */
    class LoadArtistsTask extends AsyncTask<Void, Void, Void>{


        private WeakReference<ArtistListFragment> fragmentRef;
        private WeakReference<Context> contextRef;
        private WeakReference<ArtistAdapter> adapterRef;

        List<Artist> artists;


        public LoadArtistsTask(Context context, ArtistListFragment fragment, ArtistAdapter adapter) {
            this.contextRef = new WeakReference<>(context);
            this.adapterRef = new WeakReference<>(adapter);
            this.fragmentRef = new WeakReference<>(fragment);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            artists = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Without read permission the background step stops with the list still empty.
            if(!MusicUtils.hasPermission(contextRef.get(), "android.permission.READ_EXTERNAL_STORAGE")) return null;
            artists.clear();

            ArtistQuery artistQuery = ArtistQuery.create(contextRef.get());


            // ArtistQuery results come first and SongDatabase artists are appended after them; no
            // entries are merged or removed here.
            artists.addAll(artistQuery.getArtists());
            artists.addAll(SongDatabase.getInstance(contextRef.get()).getArtists());

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // An empty result empties the adapter too, so the empty state shows.
            if (adapterRef.get() != null && artists != null){
                adapterRef.get().setArtists(artists);
            }
            // Called after the adapter is updated, so the empty-state check sees the new list.
            if(fragmentRef.get() != null){
                fragmentRef.get().onUserVisible();
            }

        }

    }


    /**
     * Shows the three plain sort items and hides their _select twins, then swaps the pair for the
     * stored key. With key number_of_tracks, the plain songs item is hidden and its _select item
     * shown; a key that matches none of the three leaves every plain item visible. The ascending
     * item shows while the order is ascending, and otherwise the descending item shows.
     */
    private void updateSortMenu(Menu menu) {
        menu.findItem(R.id.action_sort_by_title).setVisible(true);
        menu.findItem(R.id.action_sort_by_number_of_songs).setVisible(true);
        menu.findItem(R.id.action_sort_by_number_of_albums).setVisible(true);
        menu.findItem(R.id.action_sort_by_title_select).setVisible(false);
        menu.findItem(R.id.action_sort_by_number_of_songs_select).setVisible(false);
        menu.findItem(R.id.action_sort_by_number_of_albums_select).setVisible(false);
        if (SortPreferences.getInstance().getSortKey().equals("artist_key")) {
            menu.findItem(R.id.action_sort_by_title).setVisible(false);
            menu.findItem(R.id.action_sort_by_title_select).setVisible(true);
        } else if (SortPreferences.getInstance().getSortKey().equals("number_of_tracks")) {
            menu.findItem(R.id.action_sort_by_number_of_songs).setVisible(false);
            menu.findItem(R.id.action_sort_by_number_of_songs_select).setVisible(true);
        } else if (SortPreferences.getInstance().getSortKey().equals("number_of_albums")) {
            menu.findItem(R.id.action_sort_by_number_of_albums).setVisible(false);
            menu.findItem(R.id.action_sort_by_number_of_albums_select).setVisible(true);
        }
        menu.findItem(R.id.action_sort_ascending).setVisible(SortPreferences.getInstance().isAscending());
        menu.findItem(R.id.action_sort_descending).setVisible(!SortPreferences.getInstance().isAscending());
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending load so it cannot update the adapter, then unregisters the receiver,
        // swallowing any exception from that call.
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        try {
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Reloads the artists on a DETECT_FILE or SCAN_FILE broadcast; any other action is ignored.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.music.mp3player.musicplayer.DETECT_FILE") || action.equals("com.music.mp3player.musicplayer.SCAN_FILE")){
                loadData();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.music.mp3player.musicplayer.DETECT_FILE");
        filter.addAction("com.music.mp3player.musicplayer.SCAN_FILE");
        // Registered on each resume for the same two actions the receiver checks.
        getActivity().registerReceiver(refreshReceiver, filter);
    }


    /**
     * Acts only while MusicUtils.enabled is set and the fragment is visible to the user. An empty
     * adapter shows the no-data views and places the scroll ad in their container, then hides the
     * no-data image if that ad is visible; a non-empty adapter hides all of them. Any exception is
     * printed and swallowed.
     */
    @Override
    public void onUserVisible() {
        super.onUserVisible();


        try {
            if(MusicUtils.enabled && getUserVisibleHint()){
                if (adapter.isEmpty()){

                    setEmptyViewVisible(adapter.isEmpty());

                    AdHelper.showAd(emptyAdsContainer, AdViewHolder.scrollAd);

                    if(AdViewHolder.scrollAd != null && AdViewHolder.scrollAd.getVisibility() == View.VISIBLE){
                        noDataImage.setVisibility(View.GONE);
                    }else noDataImage.setVisibility(View.VISIBLE);

                }else setEmptyViewVisible(false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * True shows the no-data text, the image and the ad container; false hides all three.
     */
    private void setEmptyViewVisible(boolean isEmpty){
        if (isEmpty){
            noDataText.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        }else {
            noDataText.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        }
    }


}
