/*
 * Lets the user search and tick songs from a combined library list and returns the ticked songs to
 * the calling activity. On Android M and later the list is built only once storage read permission
 * is granted, either in onCreate or in onRequestPermissionsResult; until then the adapter is null,
 * so the search listeners check the permission again and re-request it instead of filtering.
 * SongAdapter shows a filtered view of the full list but keys its ticks by position in that full
 * list, which is the same list object the done action reads. A permanent denial leads to a dialog
 * that opens the app's system settings page.
 */
package media.music.mp3player.musicplayer.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

import unnamed.BackgroundUtils;
import unnamed.SongRepository;
import unnamed.SongDatabase;

@SuppressLint("NewApi")
public class MusicPicker extends AppCompatActivity {

    private static final String PERMISSION_READ_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String SCHEME_PACKAGE = "package";

    private RecyclerView recyclerView;
    private SongAdapter adapter;

    /**
     * Attached to every row's root view, so a tap anywhere on the row toggles its tick. The
     * position comes from the RecyclerView and is an index into the adapter's filtered list, not
     * into songs.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int idx = recyclerView.getChildPosition(view);
            adapter.toggleItem(idx);
        }
    };

    /**
     * Shared by reference with SongAdapter as its full list, so indexes into it match the keys of
     * the adapter's checked states.
     */
    private List<Song> songs = new ArrayList<>();

    /**
     * Request code that onRequestPermissionsResult matches to recognise answers to
     * requestStoragePermission.
     */
    private final int permissionRequestCode = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_picker);
        // Runtime permissions exist only from M onward; older versions hold the install-time
        // grant, so they load the songs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPerm = checkSelfPermission(PERMISSION_READ_STORAGE);
            if (readPerm != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                loadSongs();
            }
        } else {
            loadSongs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume rather than once in onCreate, so a background changed on another
        // screen appears when the user returns.
        BackgroundUtils.applyBackground(this, findViewById(R.id.layout_music_picker));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.music_picker, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Lets the expanded search field take the whole toolbar width instead of the default cap.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Filtering already happens on every change, so submit only consumes the event.
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onQueryTextChange(String s) {

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int readPerm = checkSelfPermission(PERMISSION_READ_STORAGE);
                        if (readPerm != PackageManager.PERMISSION_GRANTED) {
                            requestStoragePermission();
                        }
                        else {
                            // Each keystroke starts an asynchronous filter; the list updates when
                            // publishResults runs.
                            adapter.getFilter().filter(s);
                        }
                    } else {
                        adapter.getFilter().filter(s);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onClose() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int readPerm = checkSelfPermission(PERMISSION_READ_STORAGE);
                    if (readPerm != PackageManager.PERMISSION_GRANTED) {
                        requestStoragePermission();
                    } else {
                        // An empty constraint makes performFiltering copy the whole list back,
                        // undoing the last search.
                        adapter.getFilter().filter("");
                    }
                } else {
                    adapter.getFilter().filter("");
                }
                // Returning false lets SearchView carry out its own collapse after the list is
                // reset.
                return false;
            }
        });
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_done) {
            List<Song> pickedSongs = new ArrayList<>();
            // Keys are indexes into songs, and only ticked songs stay in the array because
            // unticking deletes the key. The get check still skips any key holding false.
            SparseBooleanArray indexes = adapter.getCheckedItems();

            for (int i = 0, len = indexes.size(); i < len; i++) {
                int key = indexes.keyAt(i);

                if (indexes.get(key)) {
                    // For example, with songs [A, B, C] and C ticked while a search shows only C,
                    // the key is 2 and C is returned.
                    pickedSongs.add(songs.get(key));
                }
            }
            Intent data = new Intent();
            // The picked songs go back under the "ids" extra as a parcelable list; the raw cast
            // relies on the list being an ArrayList of Parcelable Song objects.
            data.putParcelableArrayListExtra("ids", (ArrayList) pickedSongs);
            setResult(RESULT_OK, data);
            finish();
        }

        // Reached after finish() as well, so the superclass still sees the done item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the toolbar here, not in onCreate, so the action bar and its search menu appear only
     * once songs can be read. Calling it twice would append every song again.
     */
    private void loadSongs() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The repository's songs come first and the database's songs follow them, so the database
        // songs' indexes start after the last repository song.
        songs.addAll(SongRepository.getInstance(this).getSongsByGenre(-1L));
        songs.addAll(SongDatabase.getInstance(this).getAllSongs());

        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        adapter = new SongAdapter(songs);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @SuppressLint("NewApi")
    private void requestStoragePermission() {
        // Builds an array of only the missing permissions, so nothing is requested when everything
        // is already granted.
        List<String> permList = new ArrayList<>();
        int readPerm = checkSelfPermission(PERMISSION_READ_STORAGE);
        if (readPerm != PackageManager.PERMISSION_GRANTED) {
            permList.add(PERMISSION_READ_STORAGE);
        }

        if (permList.size() > 0) {
            String[] permissions = new String[permList.size()];
            permissions = permList.toArray(permissions);
            requestPermissions(permissions, permissionRequestCode);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            Map<String, Integer> permResults = new HashMap<>();
            // Preset to denied, so a result that omits the permission, such as the empty arrays the
            // platform sends when a request is interrupted, does not load the songs.
            permResults.put(PERMISSION_READ_STORAGE, PackageManager.PERMISSION_DENIED);

            for (int i = 0; i < permissions.length; i++) {
                permResults.put(permissions[i], grantResults[i]);
            }

            // The preset entry keeps this lookup from returning null.
            if (permResults.get(PERMISSION_READ_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                loadSongs();
            } else {
                boolean showRationale = shouldShowRequestPermissionRationale(PERMISSION_READ_STORAGE);
                // After a denial the platform reports no rationale once the user has chosen not to
                // be asked again. Since the system dialog will not reappear, the user is sent to
                // settings instead.
                if (!showRationale) {
                    showPermissionRationale();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionRationale() {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.open_app_grant_permission))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create();

        dialog.show();
    }

    private void openAppSettings() {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The new-task, no-history and exclude-from-recents flags keep the settings page out of
        // this app's back stack and recents. The page is not kept, so the user lands back here on
        // leaving it.
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.setData(Uri.fromParts(SCHEME_PACKAGE, getPackageName(), null));
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(appSettingsIntent, 1234);
    }

    /**
     * Holds the three row views that bindViewHolder fills, looked up once per inflated row.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView artistView;
        CheckBox selectCheckBox;

        public SongViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(android.support.v4.R.id.title);
            artistView = (TextView) itemView.findViewById(R.id.artist);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.cb_select);
        }
    }

    /**
     * Two lists are kept: allSongs is the full list and the owner of checked-state keys, and
     * displayedSongs is what the RecyclerView shows after filtering.
     */
    class SongAdapter extends RecyclerView.Adapter implements Filterable {

        private List<Song> allSongs;
        private List<Song> displayedSongs = new ArrayList<Song>();
        /**
         * Maps an index in allSongs to true for each ticked song. Keying by full-list index keeps
         * a tick when a search hides or moves its row.
         */
        private SparseBooleanArray checkedStates = new SparseBooleanArray();
        /**
         * False until the first bind finishes and false again during each bind, so setItemChecked
         * requests a row redraw only outside binding.
         */
        private boolean isBinding;

        private Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread after performFiltering, replacing the shown rows in
                // place and redrawing the whole list.
                displayedSongs.clear();
                displayedSongs.addAll((List<Song>) results.values);
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Song> resultValues = new ArrayList<Song>();

                if (constraint != null && constraint != "") {
                    Locale locale = Locale.getDefault();
                    // Matching is a case-insensitive substring test in the default locale. For
                    // example, the query "  Beat " becomes "beat", which matches a title of "Beat
                    // It".
                    String searchString = constraint.toString().trim().toLowerCase(locale);

                    // matches title, artist or album
                    for (Song song : allSongs) {
                        if (song.getTitle().toLowerCase(locale).contains(searchString) ||
                                song.getArtist().toLowerCase(locale).contains(searchString) ||
                                song.getAlbum().toLowerCase(locale).contains(searchString)) {

                            resultValues.add(song);
                        }
                    }
                } else {
                    resultValues.addAll(allSongs);
                }

                results.values = resultValues;
                results.count = resultValues.size();

                return results;
            }
        };

        public SongAdapter(List<Song> songs) {
            allSongs = songs;
            displayedSongs.addAll(allSongs);
        }

        @Override
        public int getItemCount() {
            return displayedSongs.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((SongViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public void bindViewHolder(final SongViewHolder vh, final int pos) {
            isBinding = false;

            final Song song = displayedSongs.get(pos);

            vh.titleView.setText(song.getTitle());
            vh.artistView.setText(song.getArtist());

            vh.selectCheckBox.setVisibility(View.VISIBLE);
            // The tick is looked up through the song's full-list index, so a row shows the right
            // state while filtered. indexOf finds the first entry equal to the song, so its result
            // depends on Song's equality.
            vh.selectCheckBox.setChecked(checkedStates.get(allSongs.indexOf(song), false));
            vh.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already flipped itself when this runs, so its new state is
                    // stored. pos is the position from this bind.
                    setItemChecked(pos, vh.selectCheckBox.isChecked());
                }
            });

            isBinding = true;
        }

        public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.music_picker_list_item, parent, false);
            v.setOnClickListener(itemClickListener);
            SongViewHolder vh = new SongViewHolder(v);
            return vh;
        }

        public void setItemChecked(int idx, boolean checked) {
            Song song = displayedSongs.get(idx);
            // Converts the shown position to the full-list key used by checkedStates. A song not
            // found in allSongs gives -1 and is ignored.
            int checkedIdx = allSongs.indexOf(song);

            if (checkedIdx == -1) {
                return;
            }

            if (checked) {
                // append is used for inserting a new key and replaces the value if the key already
                // exists.
                this.checkedStates.append(checkedIdx, true);
            } else {
                this.checkedStates.delete(checkedIdx);
            }

            // Redraws the row so a tick made by tapping the row shows in its checkbox.
            if (isBinding) {
                notifyItemChanged(idx);
            }

        }

        public void toggleItem(int position) {
            Song song = displayedSongs.get(position);
            int checkedIdx = allSongs.indexOf(song);
            // A missing key counts as unticked, so the first tap ticks the song.
            boolean doCheck = !checkedStates.get(checkedIdx, false);
            setItemChecked(position, doCheck);
        }

        public SparseBooleanArray getCheckedItems() {
            // Returns the live array, not a copy; the done action reads it directly.
            return checkedStates;
        }


        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
