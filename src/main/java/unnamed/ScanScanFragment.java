/*
 * Scans device storage for audio files the song library does not already hold, lists them grouped
 * under each top-level storage entry, and offers a button that broadcasts a scan request. When the
 * view is built, RefreshTask first prunes the static scannedSongs list, or loads it from
 * SongDatabase when it is empty. loadData then starts a ScanTask that walks the storage root and a
 * second root derived in onCreate. Both tasks share the static scannedSongs list and scannedPaths
 * map, so a path marked by one scan is skipped by later scans until RefreshTask frees it. Both
 * tasks are cancelled in onPause, and the progress bar exists only once the options menu has been
 * inflated.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.SongFile;

/**
 * Hosted by MainActivity: onAttach casts the activity, so any other host throws
 * ClassCastException.
 */
public class ScanScanFragment extends BaseAdsFragment {

    /**
     * A final int with a constant initializer is a compile-time constant, which lets
     * onRequestPermissionsResult use it as a switch case label.
     */
    private final int permissionRequestCode = 125;

    public static ScanScanFragment newInstance() {
        return new ScanScanFragment();
    }

    private RecyclerView listView;
    private LinearLayout layoutResults;
    private TextView tvResults;
    private TextView tvScanFile;
    private TextView actionScan;
    private ScanFileAdapter songAdapter;
    private ProgressBar progressBar;
    /**
     * Evaluated once when the class loads; ScanTask takes its direct children as the first scan
     * roots.
     */
    public static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Second scan root cut from StorageUtils.getTmpPath() in onCreate, or null when that path is
     * absent or has no "/Android" segment.
     */
    private String rootPath;
    private ScanTask scanTask;
    private RefreshTask refreshTask;
    private MainActivity mainActivity;
    /**
     * Static, so results outlive the fragment; ScanTask replaces its contents, RefreshTask prunes
     * or reloads it, and entries run as a folder header followed by its songs.
     */
    public static List<SongFile> scannedSongs = new ArrayList<>();
    /**
     * Audio paths already visited; scanFile skips any path present here, and RefreshTask removes
     * the paths of listed entries so they can be found again.
     */
    private static Map<String, Boolean> scannedPaths = new HashMap<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (MainActivity) activity;
    }

    @Override
    public void loadData() {
        // Cancelling first keeps a single scan running; cancel(true) makes isCancelled() true, so
        // the loops in doInBackground and scanFile stop early.
        if(scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }

        // Reached from createView and again after storage permission is granted.
        scanTask = new ScanTask(mainActivity);
        scanTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        rootPath = StorageUtils.getTmpPath();
        songAdapter = new ScanFileAdapter((MainActivity)getActivity());
        if(rootPath != null) {
            // For example "/storage/sdcard1/Android/data/app/cache" becomes "/storage/sdcard1".
            try {
                // Keep only the storage root in front of the "/Android" folder
                rootPath = rootPath.substring(0, rootPath.indexOf("/Android"));
            } catch (Exception e) {
                // Reached when "/Android" is absent: indexOf returns -1, substring(0, -1) throws,
                // and ScanTask then scans only storageRoot.
                rootPath = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the fragment leaves the foreground, both tasks are cancelled and dropped; a new
        // scan starts only when createView or a permission grant calls loadData.
        if(scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }

        if(refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or other fragments, leaving only this
        // fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_scan_fragment, menu);
        MenuItem item = menu.findItem(R.id.item_progressbar);
        View view = MenuItemCompat.getActionView(item);
        // progressBar stays null until this runs, which is why every use checks it for null.
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_scan, container, false);

        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_scan_songs));
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvTitle = (TextView)layout.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_scan_songs));

        layoutResults = (LinearLayout) layout.findViewById(R.id.layout_results);
        tvScanFile = (TextView) layout.findViewById(R.id.tv_scan_file);
        tvResults = (TextView) layout.findViewById(R.id.tv_results);
        actionScan = (TextView) layout.findViewById(R.id.action_scan);

        listView = (RecyclerView) layout.findViewById(R.id.list_view);
        listView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        listView.setAdapter(songAdapter);

        // The refresh starts before loadData, so earlier results show while the new scan runs;
        // both tasks touch scannedSongs.
        refreshSongList();

        actionScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button broadcasts this action and then leaves the screen through
                // onBackPressed.
                mainActivity.sendBroadcast(new Intent("com.music.mp3player.musicplayer.SCAN_FILE"));
                mainActivity.onBackPressed();
            }
        });

        loadData();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.onChildFragmentResumed();
    }

    private void refreshSongList() {
        // The old refresh is cancelled, and a new one is created either way.
        if(refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new RefreshTask();
        refreshTask.execute();
    }

    @SuppressLint("NewApi")
    private void requestStoragePermission() {
        List<String> grantPermissions = new ArrayList<>();
        // Up to API 23 the support-library check is used, and on newer versions the framework
        // method is called; either way READ_EXTERNAL_STORAGE is added only when it is not yet
        // granted.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                grantPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        } else {
            if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                grantPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        // Nothing is requested when the permission is already held, so no callback arrives and the
        // running scan simply continues.
        if(grantPermissions.size() > 0) {
            String[] permissionsRequired = new String[grantPermissions.size()];
            for(int index = 0; index < permissionsRequired.length; index++) {
                permissionsRequired[index] = grantPermissions.get(index);
            }
            requestPermissions(permissionsRequired, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Pre-seeding the map as granted means a result that does not mention
                // READ_EXTERNAL_STORAGE, such as empty arrays, is treated as granted and restarts
                // the scan.
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                for(int index = 0; index < permissions.length; index++) {
                    perms.put(permissions[index], grantResults[index]);
                }
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    loadData();
                } else {
                    // On denial the spinner is hidden and the running scan is stopped.
                    if(progressBar != null) progressBar.setVisibility(View.GONE);
                    if(scanTask != null) {
                        scanTask.cancel(true);
                        scanTask = null;
                    }
                    // After a denial this returns false when the user chose not to be asked again,
                    // so the dialog points them to the app settings instead.
                    if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionDialog();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void showPermissionDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.open_app_grant_permission))
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings();
                }
            }).setNegativeButton(getString(android.R.string.cancel), null).create();

        alertDialog.show();
    }

    private void openAppSettings() {
        // Opens the system details page for this app's package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 1235);
    }

    /**
     * On the main thread, onPreExecute gathers the top-level entries. doInBackground then walks
     * each entry and stores the results, and onPostExecute shows the count and hands the list to
     * the adapter.
     */
    class ScanTask extends AsyncTask<Integer, Integer, Void> {
        WeakReference<Activity> activityRef;
        /**
         * Top-level files and folders to scan; publishProgress reports positions in this list.
         */
        private List<File> pendingFiles;
        /**
         * Results in header-then-songs order, saved to SongDatabase and copied into scannedSongs.
         */
        private List<SongFile> foundSongs;
        /**
         * Counts only songs newly built from file metadata, not songs taken from SongDatabase.
         */
        private int foundCount;

        public ScanTask(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
            pendingFiles = new ArrayList<>();
            foundSongs = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            foundCount = 0;
            tvScanFile.setVisibility(View.VISIBLE);
            try {
                File store = new File(storageRoot);
                // listFiles returns null for an unreadable directory, and Arrays.asList then
                // throws NullPointerException; the catch also skips rootPath when storageRoot
                // fails.
                pendingFiles.addAll(Arrays.asList(store.listFiles()));
                if(rootPath != null && !rootPath.equals("")) {
                    store = new File(rootPath);
                    pendingFiles.addAll(Arrays.asList(store.listFiles()));
                }
            } catch (NullPointerException ignore) {
            }
            // Permission is requested after the roots are listed; a grant reaches loadData, which
            // cancels this task and starts a fresh one.
            requestStoragePermission();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the index given to publishProgress, so the label shows the top-level
            // entry being scanned, not each file inside it.
            tvScanFile.setText(pendingFiles.get(values[0]).getPath());
        }

        protected Void doInBackground(Integer... folder) {
            for (int index = 0; index < pendingFiles.size(); index++) {
                if(isCancelled()) {
                    break;
                }

                publishProgress(index);
                List<SongFile> songFiles = new ArrayList<>();
                // The top-level entry's absolute path is passed as top, so every song found
                // beneath it carries the same root.
                scanFile(activityRef.get(), pendingFiles.get(index), pendingFiles.get(index).getAbsolutePath(), songFiles);
                // Entries with no qualifying songs get no header, and a cancelled scan adds
                // nothing more but still reaches the database insert below.
                if(songFiles.size() > 0 && !isCancelled()) {
                    // Folder entry followed by the songs found beneath it
                    SongFile topSong = new SongFile(-1L, pendingFiles.get(index).getAbsolutePath(),
                            "", "", 0, 0, 0, pendingFiles.get(index).getAbsolutePath(), false, pendingFiles.get(index).getAbsolutePath(),
                            songFiles.size(), true);
                    foundSongs.add(topSong);
                    foundSongs.addAll(songFiles);
                }
            }

            // Runs on the background thread and saves header entries together with songs.
            SongDatabase.getInstance(activityRef.get()).insertSongFiles(foundSongs);

            return null;
        }

        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            StringBuffer stringBuffer = new StringBuffer();
            // The not-found message appears whenever foundCount is 0, even if songs reused from
            // SongDatabase are listed. Otherwise, for example, foundCount 3 gives the found text,
            // "3" and the plural media-files text, then the update message.
            if(foundCount == 0) {
                stringBuffer.append(activityRef.get().getString(R.string.message_cannot_find_hidden_song));
            } else {
                stringBuffer.append(activityRef.get().getString(R.string.found)).append(" ").append(foundCount).append(" ")
                        .append(activityRef.get().getString(foundCount > 1 ? R.string.mediaFiles : R.string.mediaFile))
                        .append("\n")
                        .append(activityRef.get().getString(R.string.message_update_list_song));
            }
            tvResults.setText(stringBuffer.toString());
            tvScanFile.setVisibility(View.INVISIBLE);
            actionScan.setVisibility(View.VISIBLE);
            layoutResults.setVisibility(View.VISIBLE);

            // Filled in place rather than reassigned, so the same static list object reaches the
            // adapter.
            scannedSongs.clear();
            scannedSongs.addAll(foundSongs);
            songAdapter.setFiles(scannedSongs);
        }

        /**
         * Walks depth first: directories recurse into their children, and a file qualifies when
         * its lower-cased path ends in one of six audio extensions and is not in scannedPaths.
         */
        public void scanFile(Activity activity, File file, String top, List<SongFile> songFiles) {
            if(isCancelled() || file == null) {
                return;
            }

            if(!file.exists()) {
                return;
            }

            if (file.isDirectory()) {
                try {
                    // listFiles may return null for an unreadable folder; the catch abandons that
                    // folder's remaining children.
                    for (File child : file.listFiles()) {
                        scanFile(activity, child, top, songFiles);
                    }
                } catch (NullPointerException ignore) {
                }
            } else if ((file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".ogg")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".mp3")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".wav")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".m4a")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".flac")
                    || file.getAbsolutePath().toLowerCase(Locale.US).endsWith(".aac"))
                    && !scannedPaths.containsKey(file.getAbsolutePath())) {
                // Paths SongRepository already has are marked visited but never listed.
                if(!SongRepository.getInstance(activity).hasSongWithPath(file.getAbsolutePath())) {
                    // A song already stored in SongDatabase is listed as stored, keeps its saved
                    // selection and does not count toward foundCount.
                    SongFile songFile = SongDatabase.getInstance(activity).getSongFileByPath(file.getAbsolutePath());
                    if(songFile == null) {
                        // Otherwise the file's metadata is read and the new song starts selected;
                        // when this returns null the file is skipped but still marked visited.
                        songFile = MusicUtils.songFileFromPath(activity, file.getAbsolutePath(), top);
                        if(songFile != null) {
                            songFile.setSelected(true);
                            foundCount++;
                        }
                    }
                    if(songFile != null) {
                        songFiles.add(songFile);
                    }
                }

                // Every qualifying audio file is marked whatever the outcome, so later scans skip
                // it until RefreshTask removes the path.
                scannedPaths.put(file.getAbsolutePath(), true);
            }
        }
    }

    /**
     * Prunes an existing scannedSongs list against the disk, or loads it from SongDatabase when it
     * is null or empty.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if(scannedSongs != null && scannedSongs.size() > 0) {
                // Iterating backward keeps remove(index) from shifting entries not yet visited.
                for(int index = scannedSongs.size() - 1; index >= 0; index--) {
                    if(isCancelled()) {
                        break;
                    }

                    // Every entry, folder headers included, is deselected and its path freed from
                    // scannedPaths, so a new scan can pick it up again.
                    scannedSongs.get(index).setSelected(false);
                    scannedPaths.remove(scannedSongs.get(index).getPath());
                    File songFile = new File(scannedSongs.get(index).getPath());
                    // Entries whose file or folder no longer exists on disk are dropped.
                    if(!songFile.exists()) {
                        scannedSongs.remove(index);
                    }
                }
            } else {
                // A new list object replaces the static field, so holders of the old list do not
                // see these songs.
                scannedSongs = new ArrayList<>();
                scannedSongs.addAll(SongDatabase.getInstance(mainActivity).getAllSongFiles());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, and is skipped if the task was
            // cancelled.
            songAdapter.setFiles(scannedSongs);
        }
    }
}
