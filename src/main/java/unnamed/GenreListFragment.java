/*
 * Shows the library's genres as a clickable list, with an empty state and an ad container when
 * there are none. onCreate builds the adapter and starts a background load, and createView then
 * attaches the list, the empty-state views and the click handler. GenreLoadTask reads the
 * non-empty genres off the main thread, gives them to the adapter, and calls onUserVisible, which
 * switches between the list and the empty state. A broadcast receiver registered in onResume
 * reloads on the edit-tags action. A click opens a GenreSongsFragment through MainActivity.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;

/**
 * Fragment containing the genre list implementation.
 */
public class GenreListFragment extends BaseAdsFragment {
    /**
     * Created in onCreate before any view exists, so a load task can fill it before createView
     * attaches it to the RecyclerView.
     */
    private GenreAdapter adapter;
    /**
     * The most recent load, kept so that a new load or onDestroy can cancel it.
     */
    private GenreLoadTask loadTask;

    private RecyclerView recyclerView;
    private TextView noDataText;
    private ImageView noDataImage;

    /**
     * Shown and hidden together with the no-data text and image; onUserVisible asks AdHelper to
     * place the scroll ad inside it.
     */
    private LinearLayout emptyAdsContainer;

    public GenreListFragment() {
    }

    /**
     * @return a new GenreListFragment instance
     */
    public static GenreListFragment newInstance() {
        return new GenreListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before loadData, because the task captures it at construction;
        // the load can therefore finish before createView has set the view fields.
        adapter = new GenreAdapter(getActivity());
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_genre_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_view);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));

        emptyAdsContainer = (LinearLayout) rootView.findViewById(R.id.ll_ads_container_empty);
        noDataImage = (ImageView) rootView.findViewById(R.id.iv_no_data);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        noDataText.setText(R.string.tab_no_genres);

        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void loadData() {
        // cancel(true) may interrupt the running background work, and a cancelled AsyncTask does
        // not reach onPostExecute, so an older load cannot overwrite a newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The activity is held only weakly by the task, for the permission check and the empty
        // notice.
        loadTask = new GenreLoadTask(getActivity(), this, adapter);
        loadTask.execute();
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
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if onResume never ran; that case is ignored.
        try {
            getActivity().unregisterReceiver(editTagsReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action must match the string the receiver compares against.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.music.mp3player.musicplayer.EDIT_TAGS");
        getActivity().registerReceiver(editTagsReceiver, filter);
    }

    /**
     * Acts only when MusicUtils.enabled is set and the fragment is visible to the user. With an
     * empty adapter, it shows the empty-state views and the ad, then hides the placeholder image
     * if the scroll ad ends up visible so the ad takes its place; otherwise all empty-state views
     * are hidden. Any exception, such as from view fields not yet set, is printed rather than
     * thrown.
     */
    @Override
    public void onUserVisible() {
        super.onUserVisible();
        try {
            if (MusicUtils.enabled) {
                if (getUserVisibleHint()) {
                    if (adapter != null && adapter.isEmpty()) {
                        setEmptyViewsVisible(adapter.isEmpty());
                        AdHelper.showAd(emptyAdsContainer, AdViewHolder.scrollAd);
                        if (AdViewHolder.scrollAd != null && AdViewHolder.scrollAd.getVisibility() == View.VISIBLE) {
                            noDataImage.setVisibility(View.GONE);
                        } else {
                            noDataImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        setEmptyViewsVisible(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Shows or hides the empty-state views.
    * */
    private void setEmptyViewsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden views take no layout space.
        if (visible) {
            noDataText.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.VISIBLE);
            emptyAdsContainer.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
            emptyAdsContainer.setVisibility(View.GONE);
        }
    }

    // Reloads the genres when an edit-tags broadcast is received.
    private BroadcastReceiver editTagsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the edit-tags action triggers a reload; loadData cancels any running load
            // first.
            if (intent.getAction().equals("com.music.mp3player.musicplayer.EDIT_TAGS")) {
                loadData();
            }
        }
    };

    /**
     * Opens the songs of the clicked genre.
     */
    private BaseClickAdapter.OnItemClickListener itemClickListener = new BaseClickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, View v) {
            // The position indexes the adapter's current genre list.
            GenreSongsFragment fragment = GenreSongsFragment.newInstance(adapter.getGenre(position));
            fragment.setToolbarEnabled(true);
            // Requires the host activity to be a MainActivity; openFragment shows the genre's song
            // list.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.openFragment(fragment);
        }
    };

    /**
     * Holds its context, adapter and fragment through weak references so they can be collected
     * while the task runs; each get() may then return null. The genres list is created on the main
     * thread in onPreExecute, filled in the background, and read back on the main thread in
     * onPostExecute.
     */
    class GenreLoadTask extends AsyncTask<Void, Void, Void> {
        List<Genre> genres;
        WeakReference<Context> contextRef;
        WeakReference<GenreAdapter> adapterRef;
        WeakReference<GenreListFragment> fragmentRef;

        public GenreLoadTask(Context context, GenreListFragment fragment, GenreAdapter adapter) {
            this.contextRef = new WeakReference<Context>(context);
            this.adapterRef = new WeakReference<GenreAdapter>(adapter);
            this.fragmentRef = new WeakReference<GenreListFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run, so results from a previous execution never carry over.
            genres = new ArrayList<>();
        }

        protected Void loadGenres(Void... voids) {
            // Without read permission the list stays empty, so deliverResults empties the adapter
            // and shows the empty notice.
            if (!MusicUtils.hasPermission(contextRef.get(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return null;
            }
            genres.clear();
            // getActivity() here is the enclosing fragment's activity, not the weakly held
            // context.
            genres.addAll(GenreStore.create(getActivity()).getNonEmptyGenres());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns, and only if the task was not
            // cancelled.
            deliverResults(aVoid);
        }

        protected void deliverResults(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty result empties the adapter too, so the empty state shows.
            if (adapterRef.get() != null && genres != null) {
                adapterRef.get().setGenres(genres);
            }
            // Called after the adapter update so the empty-state check sees the new genres.
            if (fragmentRef.get() != null)
                fragmentRef.get().onUserVisible();
            try {
                // An empty result shows a notice built from MainActivity's static title, message
                // and option; any failure there is printed and ignored.
                if (genres != null && genres.size() <= 0) {
                    MessageHelper.showEmptyNotice(contextRef.get(), MainActivity.noticeTitle, MainActivity.noticeMessage, MainActivity.noticeOption);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The background step only delegates, so the loading logic lives in loadGenres.
            return loadGenres(voids);
        }
    }
}
