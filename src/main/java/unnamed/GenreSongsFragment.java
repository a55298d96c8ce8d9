/*
 * Lists the songs of one genre, reusing SongListFragment's list and toolbar. newInstance stores
 * the genre's id and name in the arguments, and onCreate copies them into sourceId and genreName.
 * onCreateView drops the adapter header, titles the toolbar with the genre, sizes it to the
 * theme's action bar height and makes it the app bar. loadData refills the songs synchronously
 * from SongRepository and updates the count. The options menu is cleared.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GenreSongsFragment extends SongListFragment {

    private String genreName;

    /**
     * The genre must be non-null; the two keys must match those read in onCreate.
     */
    public static GenreSongsFragment newInstance(Genre genre) {
        Bundle args = new Bundle();
        args.putLong("genre_id", genre.getId());
        args.putString("genre_name", genre.getName());

        GenreSongsFragment fragment = new GenreSongsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Replaces any list set by the superclass; loadData clears and refills this one.
        songs = new ArrayList<>();

        // Without arguments, genreName stays null and sourceId keeps its inherited value.
        if (args != null) {
            genreName = args.getString("genre_name");
            sourceId = args.getLong("genre_id");
        }

        songAdapter = new SongListAdapter(activity, true);
        setHasOptionsMenu(true);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        songAdapter.setHeaderEnabled(false);
        songAdapter.setHeaderView(null);
        toolbar.setTitle(genreName);
        // Reads the theme's actionBarSize attribute so the toolbar matches a standard app bar
        // height; the TypedArray is recycled straight after reading.
        TypedArray actionbarSizeTypedArray = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});

        // If the theme lacks the attribute, -1 is used, which as a layout height means
        // MATCH_PARENT.
        int size = (int) actionbarSizeTypedArray.getDimensionPixelSize(0, -1);
        actionbarSizeTypedArray.recycle();
        // The toolbar's parent must be a RelativeLayout, or this cast throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.height = size;
        toolbar.setLayoutParams(layoutParams);
        // Takes over the app bar from the library screen; LibraryFragment.setUpToolbar gives it
        // back.
        activity.setSupportActionBar(toolbar);
        return view;
    }

    @Override
    public void loadData() {
        // Without read permission, the current songs are left unchanged.
        if (!MusicUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        songs.clear();
        // Runs the repository query on the calling thread.
        songs.addAll(SongRepository.getInstance(activity).getSongsByGenre(sourceId));
        if (songAdapter != null && songs != null) {
            updateSongCount(songs);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever the superclass added, so this screen shows no menu items.
        menu.clear();
    }

}
