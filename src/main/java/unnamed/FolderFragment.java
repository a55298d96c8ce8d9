/*
 * Lets the user browse device storage folder by folder, listing subfolders and audio files, and
 * act on the songs found there. The view opens on a storage chooser, either the internal root or
 * an SD-card root derived at view creation. Picking a root or a folder row calls loadFolder, which
 * lists the folder on an AsyncTask and hands the result to the adapter. Song actions either run at
 * once on a Song looked up by path, or set pendingAction and currentPath and restart loader 0,
 * whose callbacks then act on the freshly loaded song list. The activity's event listener routes
 * back navigation into navigateUp, which climbs folders, then returns to the chooser, then defers
 * to the activity.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.MainActivity;
import media.music.mp3player.musicplayer.activities.RingtoneEditActivity;
import media.music.mp3player.musicplayer.custom.WrapContentLinearLayoutManager;
import media.music.mp3player.musicplayer.model.Song;

public class FolderFragment extends BaseAdsFragment {
    /**
     * Monitor taken around every loadFolder call in this class; loadFolder only starts an
     * AsyncTask, so the lock covers starting a load, not the background listing.
     */
    public static String loadFolderLock = "lockLoadFolder";
    RecyclerView recyclerView;
    FileBrowserAdapter adapter;
    MainActivity activity;
    /**
     * Primary external storage root, computed once when the class loads; it is the
     * internal-storage start folder and the prefix navigateUp uses to tell which root a folder
     * belongs to.
     */
    public static final String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Folder the song loader queries; it must be set before restartLoader, because onCreateLoader
     * reads it when the loader is built.
     */
    private String currentPath = externalRootPath;
    /**
     * Folder shown in the list; null means the storage chooser is showing, which navigateUp and
     * onResume both test.
     */
    private File currentFolder;
    private TextView pathTextView;
    private LinearLayout storageChooseLayout;
    private LinearLayout internalStorageLayout;
    private LinearLayout sdCardLayout;
    private LinearLayout folderViewLayout;
    /**
     * Removable-card root derived in createView; null hides the SD-card option and makes
     * navigateUp treat any folder outside the internal root as a top level.
     */
    private String sdCardPath;
    /**
     * Held so hideLoading can dismiss the same dialog that showLoading opened.
     */
    private ProgressDialog loadingDialog;

    /**
     * Get a new fragment
     */
    public static FolderFragment newInstance() {
        return new FolderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EXTERNAL_ROOT_PATH", externalRootPath);
        // With currentFolder null, listPlayableFiles returns an empty list at once, so the adapter
        // starts empty; activity is already set here because onAttach runs before onCreate.
        currentFolder = null;
        adapter = new FileBrowserAdapter(activity, listPlayableFiles(currentFolder));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the folder view and wires every listener; onCreateView above only defers to the
        // base fragment.
        View view = inflater.inflate(R.layout.layout_folder_fragment, container, false);
        pathTextView = (TextView) view.findViewById(R.id.tv_parentPath);
        recyclerView = (RecyclerView) view.findViewById(R.id.browser_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseClickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Row 0 is handled as a back press on the activity rather than as a file.
                if (position == 0) activity.onBackPressed();
                else try {
                    File item = adapter.getFile(position);
                    // A directory row becomes the new currentFolder and is listed in place; no
                    // loader runs for plain navigation.
                    if (item.isDirectory()) {
                        currentFolder = item;
                        synchronized (loadFolderLock) {
                            loadFolder(adapter, currentFolder);
                        }
                    } else {
                        // For a file, currentPath becomes its parent so the loader queries that
                        // folder, and the absolute path is passed so handleSongs can pick the song
                        // by path.
                        String filePath = item.getAbsolutePath();
                        currentPath = item.getParent();
                        pendingAction = ACTION_PLAY;
                        reloadAtPath(position, filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // While this view exists, each activity event climbs the folder tree through navigateUp;
        // exceptions are printed so a failing climb does not crash the activity.
        activity.addEventListener(new MainActivity.OnActivityEventListener() {
            @Override
            public void onActivityEvent() {
                try {
                    navigateUp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Play and Add to playlist go through the loader so they act on the whole folder's song
        // list; every other caption acts at once on one Song found by path.
        adapter.setFileMenuListener(new FileBrowserAdapter.FileMenuListener() {
            @Override
            public void onFileMenuItemSelected(String caption, int position, String parent, String filePath) {
                try {
                    // The menu's parent folder becomes currentPath so any reload below covers the
                    // folder holding the chosen item.
                    FolderFragment.this.currentPath = parent;
                    // Captions are matched against localized string resources, so the menu must
                    // build its items from these same resources for a branch to fire.
                    if (caption.equals(getActivity().getString(R.string.play))) {
                        pendingAction = ACTION_PLAY;
                        // Position -1 marks a folder-level Play; reloading with no path leaves
                        // pendingPath null, so handleSongs plays from index 0, the folder's first
                        // song.
                        if (position == -1) reloadAtPosition(0);
                        else reloadAtPath(position, filePath);
                        return;
                    } else if (caption.equals(getActivity().getString(R.string.add_to_playlist))) {
                        pendingAction = ACTION_ADD_TO_PLAY_LIST;
                        // With position -1, handleSongs adds the whole folder to a playlist;
                        // otherwise it adds only the song matching filePath.
                        reloadAtPath(position, filePath);
                        return;
                    }
                    // The remaining actions need a Song from the repository, looked up by the
                    // file's absolute path; when none matches, the menu choice does nothing.
                    File f = adapter.getFile(position);
                    Song song = SongRepository.getInstance(activity).getSongByPathLike(f.getAbsolutePath());
                    if (song == null) return;
                    if (caption.equals(getActivity().getString(R.string.action_add_to_queue))) {
                        activity.addToQueue(song);
                        Toast.makeText(getContext(), song.getTitle() + " " + getActivity().getString(R.string.add_to_nowplaying_success), Toast.LENGTH_SHORT).show();
                    } else if (caption.equals(getActivity().getString(R.string.edit_tags))) try {
                        editTags(song);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    else if (caption.equals(getActivity().getString(R.string.edit_song))) {
                        activity.openSongEditor();
                        try {
                            editRingtone(song);
                        } catch (Exception e) {
                        }
                    } else if (caption.equals(getActivity().getString(R.string.context_menu_default_ringtone))) {
                        // Without permission to write system settings the ringtone is not changed
                        // and nothing else happens.
                        if (!MainActivity.canWriteSettings(activity)) {
                            return;
                        }
                        try {
                            MediaUtils.setAsDefaultRingtone(activity, song);
                        } catch (Exception e) {
                        }
                    } else if (caption.equals(getActivity().getString(R.string.delete_action))) {
                        // Deletion waits for confirmation; afterwards pendingAction is cleared so
                        // a later loader delivery performs no earlier action, and the current
                        // folder is listed again so the deleted row disappears.
                        new DeleteConfirmDialog(activity, getString(R.string.delete_song_title), getString(R.string.delete_song_content) + " \"" + song.getTitle() + "\"?",
                                new DeleteConfirmDialog.DeleteConfirmListener() {
                                    @Override
                                    public void onConfirmed() {
                                        FolderFragment.this.pendingAction = ACTION_NONE;
                                        activity.deleteSong(song);
                                        synchronized (loadFolderLock) {
                                            loadFolder(adapter, currentFolder);
                                        }
                                    }
                                }).show();
                    } else if (caption.equals(getActivity().getResources().getString(R.string.navigation_item_share))) {
                        MusicUtils.shareSong(activity, song);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        storageChooseLayout = (LinearLayout) view.findViewById(R.id.ll_storage_choose);
        internalStorageLayout = (LinearLayout) view.findViewById(R.id.ll_internal);
        sdCardLayout = (LinearLayout) view.findViewById(R.id.ll_sdcard);
        folderViewLayout = (LinearLayout) view.findViewById(R.id.ll_folderview);
        // The chooser appears only when read permission is granted.
        if (hasStoragePermission(activity)) storageChooseLayout.setVisibility(View.VISIBLE);
        else storageChooseLayout.setVisibility(View.GONE);
        //sd card root: the part of the path before "/Android"
        sdCardPath = StorageUtils.getTmpPath();
        // The root is the text before the first "/Android"; for example
        // "/storage/ABCD-1234/Android/data/x/files" yields "/storage/ABCD-1234". If "/Android" is
        // absent, indexOf gives -1, substring throws, and the catch clears sdCardPath.
        if (sdCardPath != null) try {
            sdCardPath = sdCardPath.substring(0, sdCardPath.indexOf("/Android"));
        } catch (Exception e) {
            sdCardPath = null;
            e.printStackTrace();
        }
        // A null root hides the SD-card option.
        if (sdCardPath != null) sdCardLayout.setVisibility(View.VISIBLE);
        else sdCardLayout.setVisibility(View.GONE);
        // Choosing internal storage resets both currentPath and currentFolder to the external root
        // before listing it.
        internalStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    currentPath = externalRootPath;
                    currentFolder = new File(currentPath);
                    synchronized (loadFolderLock) {
                        loadFolder(adapter, currentFolder);
                    }
                    // The chooser and the folder view are swapped, so exactly one of them shows
                    // after a root is picked.
                    storageChooseLayout.setVisibility(View.GONE);
                    folderViewLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Same as the internal option but rooted at the derived SD-card path.
        sdCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    currentPath = sdCardPath;
                    currentFolder = new File(currentPath);
                    synchronized (loadFolderLock) {
                        loadFolder(adapter, currentFolder);
                    }
                    storageChooseLayout.setVisibility(View.GONE);
                    folderViewLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    ScanProgress scanProgress = new ScanProgress(1, 0);
    class ScanProgress{

        public void setMax(int length) {
        }

        void setProgress(int i) {
        }

        ScanProgress(int i, int i1) {

        }
    }

    /**
     * Keeps subfolders that MediaStore reports as holding music and files MusicUtils accepts as
     * audio; it returns an empty list for a null folder, missing permission, a null listFiles
     * result, or any exception.
     */
    private ArrayList<File> listPlayableFiles(File currentFolder) {
        try {
            if (currentFolder == null) return new ArrayList<>();
            if (!hasStoragePermission(activity)) return new ArrayList<>();
            ArrayList<File> files = new ArrayList<>();
            File[] fileList = currentFolder.listFiles();
            if (fileList == null) return files;
            int i = 0;
            scanProgress.setMax(fileList.length);
            scanProgress.setProgress(0);
            for (File file : fileList) {
                scanProgress.setProgress(i++);
                if (file.isDirectory()) {
                    try {
                        // hasMediaAtPath matches by path prefix, so a folder counts when any
                        // indexed music file lies anywhere beneath it.
                        if (hasMediaAtPath(file.getAbsolutePath())) files.add(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (MusicUtils.isAudioFile(file)) files.add(file);
            }
            scanProgress.setProgress(i + 1);
            return files;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * back navigation
     */
    public void navigateUp() {
        // A null folder means the chooser is showing, so back is left to the activity.
        if (currentFolder == null) {
            activity.handleRootBack();
            return;
        }
        // The internal-root prefix decides which root applies; any folder outside it is judged
        // against sdCardPath.
        if (currentFolder.getAbsolutePath().startsWith(externalRootPath)) {
            // At a root or the filesystem top, the first back hides the folder view and reopens
            // the chooser; a back while the folder view is already hidden goes to the activity.
            if (externalRootPath.equals(currentFolder.getAbsolutePath()) || currentFolder.getParentFile() == null) {
                if (folderViewLayout.getVisibility() == View.VISIBLE) {
                    currentFolder = null;
                    folderViewLayout.setVisibility(View.GONE);
                    storageChooseLayout.setVisibility(View.VISIBLE);
                } else activity.handleRootBack();
            } else {
                // Otherwise back goes up exactly one level and lists the parent.
                currentFolder = currentFolder.getParentFile();
                synchronized (loadFolderLock) {
                    loadFolder(adapter, currentFolder);
                }
            }
        } else {
            // A null sdCardPath makes any folder outside the internal root count as a top level,
            // so back returns to the chooser instead of climbing further.
            if (sdCardPath == null || sdCardPath.equals(currentFolder.getAbsolutePath()) || currentFolder.getParentFile() == null) {
                if (folderViewLayout.getVisibility() == View.VISIBLE) {
                    currentFolder = null;
                    folderViewLayout.setVisibility(View.GONE);
                    storageChooseLayout.setVisibility(View.VISIBLE);
                } else activity.handleRootBack();
            } else {
                currentFolder = currentFolder.getParentFile();
                synchronized (loadFolderLock) {
                    loadFolder(adapter, currentFolder);
                }
            }
        }
    }

    // Loader Section
    private int pendingAction = ACTION_NONE;
    /**
     * Values for pendingAction, the action handleSongs performs when the loader delivers; onPause
     * sets -1, which matches none of them, so deliveries while paused do nothing.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_ADD_TO_PLAY_LIST = 2;
    private static final int ACTION_ADD_TO_QUEUE = 3;
    private static final int ACTION_EDIT_SONG = 5;
    private static final int ACTION_EDIT_TAGS = 6;
    private static final int ACTION_SET_RINGTONE = 7;
    private static final int ACTION_DELETE = 8;
    private static final int ACTION_SHARE = 9;
    /**
     * Latest loader result; playAt queues this list and whole-folder playlist adds use it.
     */
    private List<Song> songList;

    /**
     * Both initLoader and restartLoader use loader id 0 with these callbacks.
     */
    protected LoaderManager.LoaderCallbacks<List<Song>> getLoaderCallbacks() {
        return loaderCallbacks;
    }

    /**
     * Bridges the LoaderManager and the fragment: onCreateLoader records what the reload was for,
     * and onLoadFinished turns the delivered songs into the pending action.
     */
    private LoaderManager.LoaderCallbacks<List<Song>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Song>>() {

        // These pending values live in the callbacks object, so they persist across loads.
        // pendingPath is cleared when a later Bundle has no path.
        int pendingPosition = 0;
        // Compared with Song paths in indexOfPath, which falls back to index 0 when this is null
        // or matches no song.
        String pendingPath;

        @Override
        @SuppressWarnings("unchecked")
        public void onLoadFinished(Loader<List<Song>> listLoader, List<Song> data) {
            // Every delivery goes through handleSongs, which reads the fragment's pendingAction at
            // delivery time.
            handleSongs(listLoader, data);
        }

        @Override
        public void onLoaderReset(Loader<List<Song>> listLoader) {

        }

        @Override
        @SuppressWarnings("unchecked")
        public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
            try {
                // initLoader passes null args, so earlier pending values stay; a Bundle without
                // "key_item_path" sets pendingPath to null, and a missing "key_current_pos" reads
                // as 0.
                if (args != null) {
                    pendingPosition = args.getInt("key_current_pos");
                    pendingPath = args.getString("key_item_path");
                }
                // The loader is built from currentPath as it stands now, which is why callers set
                // currentPath before restarting.
                return new SongLoader(activity, currentPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure building the loader returns null to the LoaderManager.
            return null;
        }

        public void handleSongs(Loader<List<Song>> loader, final List<Song> songs) {
            try {
                // The list is stored even when empty, so playAt and whole-folder adds always see
                // the newest result.
                FolderFragment.this.songList = songs;
                // An empty folder ends processing with no action, leaving pendingAction unchanged.
                if (songs.size() <= 0) return;
                // The target song is chosen by path; for songs with paths [a, b, c] and
                // pendingPath b the index is 1, while a null or unmatched path picks index 0.
                final Song song = songs.get(indexOfPath(songs, pendingPath));
                if (pendingAction == ACTION_PLAY) {
                    if (pendingPath != null) {
                        // With a path, playback starts at the song found by path rather than at
                        // the tapped row's position.
                        playAt(indexOfPath(songs, pendingPath));
                    } else {
                        // Without a path the stored position is the queue index directly;
                        // reloadAtPosition(0) plays from the first song.
                        playAt(pendingPosition);
                    }
                } else if (pendingAction == ACTION_ADD_TO_PLAY_LIST) {
                    try {
                        // pendingPosition -1 means the whole folder; otherwise the song is the one
                        // found by its path, since a row position also counts subfolders.
                        if (pendingPosition != -1) addToPlaylist(song);
                        else addAllToPlaylist(FolderFragment.this.songList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (pendingAction == ACTION_ADD_TO_QUEUE) {
                    // These branches act on the song matched by pendingPath, mirroring the
                    // immediate menu actions in createView.
                    activity.addToQueue(song);
                    Toast.makeText(getContext(), song.getTitle() + " " + getActivity().getString(R.string.add_to_nowplaying_success), Toast.LENGTH_SHORT).show();
                } else if (pendingAction == ACTION_EDIT_SONG) {
                    activity.openSongEditor();
                    try {
                        editRingtone(song);
                    } catch (Exception e) {
                    }
                } else if (pendingAction == ACTION_EDIT_TAGS) {
                    try {
                        editTags(song);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (pendingAction == ACTION_SET_RINGTONE) {
                    // Without permission to write settings the ringtone branch stops here.
                    if (!MainActivity.canWriteSettings(activity)) {
                        return;
                    }
                    try {
                        MediaUtils.setAsDefaultRingtone(activity, song);
                    } catch (Exception e) {
                    }
                } else if (pendingAction == ACTION_DELETE) {
                    // As in the menu path, pendingAction is cleared after a confirmed delete and
                    // the folder is listed again.
                    new DeleteConfirmDialog(activity, getString(R.string.delete_song_title), getString(R.string.delete_song_content) + " \"" + song.getTitle() + "\"?",
                            new DeleteConfirmDialog.DeleteConfirmListener() {
                                @Override
                                public void onConfirmed() {
                                    pendingAction = ACTION_NONE;
                                    activity.deleteSong(song);
                                    synchronized (loadFolderLock) {
                                        loadFolder(adapter, currentFolder);
                                    }
                                }
                            }).show();
                } else if (pendingAction == ACTION_SHARE) {
                    MusicUtils.shareSong(activity, song);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The whole songList and a start index go to the activity's queue; nothing plays when the
     * fragment has no MainActivity host.
     */
    private void playAt(int previewPosition) {
        try {
            if (activity != null) activity.playQueue(songList, previewPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * restartLoader discards any existing loader 0 so onCreateLoader runs again with this bundle;
     * without read permission nothing reloads and pendingAction stays set.
     */
    public void reloadAtPath(int position, String path) {
        try {
            Bundle extras = new Bundle();
            extras.putInt("key_current_pos", position);
            extras.putString("key_item_path", path);
            if (hasStoragePermission(activity))
                getLoaderManager().restartLoader(0, extras, getLoaderCallbacks());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No path key is stored, so onCreateLoader sets pendingPath to null and handleSongs selects by
     * position alone.
     */
    public void reloadAtPosition(int position) {
        try {
            Bundle b = new Bundle();
            b.putInt("key_current_pos", position);
            if (hasStoragePermission(activity))
                getLoaderManager().restartLoader(0, b, getLoaderCallbacks());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a playlist picker and adds one song to the chosen playlist, toasting success or
     * failure.
     */
    private void addToPlaylist(final Song song) {
        try {
            final PlaylistPickerDialog dialog = PlaylistPickerDialog.newInstance();
            dialog.setPlaylistPickerListener(new PlaylistPickerDialog.PlaylistPickerListener() {
                @Override
                public void onPlaylistPicked(Playlist playlist) {
                    try {
                        AppConstants.addSongToPlaylist(activity, playlist.getId(), song);
                        Toast.makeText(activity, getString(R.string.add_to_playlist_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        try {
                            Toast.makeText(activity, getString(R.string.add_to_playlist_fail), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNewPlaylistClicked() {
                    // Creating a playlist opens a separate dialog; on success the same picker is
                    // shown again so the new playlist can be picked, and a broadcast announces the
                    // creation.
                    CreatePlaylistDialog createDialog = CreatePlaylistDialog.newInstance(getActivity());
                    createDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                        @Override
                        public void onPlaylistCreated() {
                            dialog.show(getChildFragmentManager(), "pick_playlist");
                            getActivity().sendBroadcast(new Intent("com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
                        }
                    });
                    createDialog.show(getActivity().getSupportFragmentManager(), "create_playlist");
                }
            });
            dialog.show(getChildFragmentManager(), "pick_playlist");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as addToPlaylist, but the chosen playlist receives every song in the list at once.
     */
    private void addAllToPlaylist(final List<Song> songs) {
        try {
            final PlaylistPickerDialog dialog = PlaylistPickerDialog.newInstance();
            dialog.setPlaylistPickerListener(new PlaylistPickerDialog.PlaylistPickerListener() {
                @Override
                public void onPlaylistPicked(Playlist playlist) {
                    try {
                        AppConstants.addSongsToPlaylist(activity, playlist.getId(), songs);
                        Toast.makeText(activity, getString(R.string.add_to_playlist_success), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        try {
                            Toast.makeText(activity, getString(R.string.add_to_playlist_fail), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onNewPlaylistClicked() {
                    CreatePlaylistDialog createDialog = CreatePlaylistDialog.newInstance(getActivity());
                    createDialog.setPlaylistChangeListener(new CreatePlaylistDialog.PlaylistChangeListener() {
                        @Override
                        public void onPlaylistCreated() {
                            dialog.show(getChildFragmentManager(), "pick_playlist");
                            getActivity().sendBroadcast(new Intent("com.music.mp3player.musicplayer.CREATE_PLAYLIST"));
                        }
                    });
                    createDialog.show(getActivity().getSupportFragmentManager(), "create_playlist");
                }
            });
            dialog.show(getChildFragmentManager(), "pick_playlist");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The first load starts with no pending action, so the initial delivery only fills
            // songList; null args leave the pending values at their defaults.
            pendingAction = ACTION_NONE;
            if (hasStoragePermission(activity))
                getLoaderManager().initLoader(0, null, getLoaderCallbacks());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clearing pendingAction on resume keeps a result delivered after returning from
            // replaying an earlier action.
            pendingAction = ACTION_NONE;
            // The path label and the chooser or folder view are restored from currentFolder, since
            // the view may have been rebuilt while the fragment was away.
            if (currentFolder != null) {
                pathTextView.setText(currentFolder.getAbsolutePath());
            }
            if (hasStoragePermission(activity)) {
                if (currentFolder == null) {
                    storageChooseLayout.setVisibility(View.VISIBLE);
                    folderViewLayout.setVisibility(View.GONE);
                } else {
                    storageChooseLayout.setVisibility(View.GONE);
                    folderViewLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Without read permission the chooser is hidden while the folder view keeps its
                // visibility.
                storageChooseLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // -1 matches no action constant, so load results arriving while paused are stored but not
        // acted on.
        pendingAction = -1;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view adds its own back listener.
        if (activity != null) activity.clearEventListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set only for a MainActivity host; otherwise it stays null and playAt skips
        // playback.
        if (context instanceof MainActivity) activity = (MainActivity) context;
    }

    /**
     * Find songs index from path/URI
     */
    private static int indexOfPath(List<Song> songs, String path) {
        // Linear scan by exact path; it returns 0 when the path is null or not found, and a song
        // with a null path ends the scan through the catch, also giving 0.
        try {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getPath().equals(path)) return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Edit Mp3Tags
    private Id3TagEditorDialog.TagsEditedListener editTagsListener = new Id3TagEditorDialog.TagsEditedListener() {
        @Override
        public void onTagsEdited() {
            try {
                Toast.makeText(getContext(), R.string.tags_edition_success, Toast.LENGTH_SHORT).show();
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The tag editor is a child dialog of this fragment; editTagsListener reports success and
     * refreshes the list.
     */
    private void editTags(Song song) {
        try {
            Id3TagEditorDialog dialog = Id3TagEditorDialog.newInstance(song);
            dialog.setTagsEditedListener(editTagsListener);
            dialog.show(getChildFragmentManager(), "edit_tags");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void editRingtone(Song song) {
        // Explicit ACTION_EDIT intent to RingtoneEditActivity in this package, with the song path
        // as data and title, artist and album id as extras; request code 1 identifies the result.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(song.getPath()));
        intent.putExtra("song_name", song.getTitle());
        intent.putExtra("artist_name", song.getArtist());
        intent.putExtra("album_id", song.getAlbumId());
        intent.setClassName(getActivity().getPackageName(), RingtoneEditActivity.class.getName());
        startActivityForResult(intent, 1);
    }

    @SuppressLint("NewApi")
    private static boolean hasStoragePermission(Context context) {
        // From Android M the read permission is checked at runtime; earlier versions grant it at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        } else return true;
    }

    @Override
    public void loadData() {
        if (hasStoragePermission(activity)) storageChooseLayout.setVisibility(View.VISIBLE);
        else storageChooseLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        // Only one dialog is kept; a second showLoading while one is open does nothing. Touching
        // outside cancels it, and the next showLoading shows a new one.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.loading), "", true);
            loadingDialog.setCanceledOnTouchOutside(true);
        }
    }

    private void hideLoading() {
        // Nothing is dismissed once the activity is gone or finishing; onDestroy also calls this.
        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Clearing the field lets the next showLoading create a fresh dialog.
            loadingDialog = null;
        }
    }

    public Context getHostContext() {
        // Prefers the stored MainActivity and falls back to getActivity for crash reports sent
        // while activity is null.
        return activity != null ? activity : getActivity();
    }

    /**
     * Lists a folder for the adapter: it does nothing for a null folder or missing permission,
     * sets the path label at once, then hides the list and shows the loading dialog until the
     * background task finishes.
     */
    private void loadFolder(final FileBrowserAdapter adapter, final File folder) {
        //invalid folder
        if (folder == null) return;
        //missing permission
        try {
            if (!hasStoragePermission(activity)) return;
            //update UI
            pathTextView.setText(folder.getAbsolutePath());
            //background load
            new AsyncTask<Void, String, ArrayList<File>>() {
                private File[] files;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    recyclerView.setVisibility(View.GONE);
                    // listFiles runs here on the main thread before the task starts;
                    // doInBackground then does the per-entry checks on that snapshot.
                    files = folder.listFiles();
                    showLoading();
                }

                @Override
                protected ArrayList<File> doInBackground(Void... voids) {
                    //create new list
                    ArrayList<File> items = new ArrayList<>();
                    // A null or empty listing still reaches onPostExecute, so the adapter is
                    // cleared and the dialog closed.
                    if (files == null || files == null || files.length <= 0) return items;
                    for (File file : files) {
                        // Hidden entries are left out, both as folders and as files.
                        if (file == null || file.isHidden()) continue;
                        if (file.isDirectory()) {
                            // Every visible directory is listed, even one with no songs, wrapped
                            // in a FolderEntry that carries its child counts.
                            FolderEntry entry = new FolderEntry(file.getAbsolutePath());
                            countChildren(file, entry);
                            items.add(entry);
                        } else if (MusicUtils.isAudioFile(file) && songExistsAtPath(file.getAbsolutePath())) {
                            items.add(file);
                        }
                    }
                    return items;
                }

                @Override
                protected void onPostExecute(ArrayList<File> files) {
                    super.onPostExecute(files);
                    // The adapter receives the folder name and the new list before the list is
                    // shown again.
                    adapter.setCurrentPath(folder.getName());
                    adapter.setFiles(files);
                    try {
                        recyclerView.setVisibility(View.VISIBLE);
                        hideLoading();
                    } catch (Exception ex) {

                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts visible subfolders and known audio files directly inside one folder, not recursively.
     * A null listFiles result makes the for-each throw NullPointerException, which is reported
     * with whether the parent was null, leaving the counts as accumulated so far.
     */
    private void countChildren(File fileParent, FolderEntry folder) {
        try {
            File[] children = fileParent.listFiles();
            for (File file : children) {
                //file invalid, file hidden
                if (file == null || file.isHidden()) continue;
                //it is folder
                if (file.isDirectory()) folder.subFolderCount += 1;
                    //it is an audio file
                else if (MusicUtils.isAudioFile(file) && songExistsAtPath(file.getAbsolutePath()))
                    folder.songCount += 1;
            }
        } catch (NullPointerException e) {
            StringBuilder recentInfo = new StringBuilder(" set DS");
            recentInfo.append(", Exception: ").append(e.getMessage());
            if (fileParent == null) recentInfo.append(" fileParent is Null: ");
            else recentInfo.append(" fileParent is NOT Null: ");
            CrashReporter.appendRecentEntry(getHostContext(), "FolderFragment_countFileChildren", recentInfo.toString(), "[1]");
            CrashReporter.reportCrash("FolderFragment_countFileChildren", getHostContext());
        }
    }

    /**
     * Copies MediaUtils.getAllSongs into a local list and compares each exact path; entries with a
     * null song or path are skipped, and an index or null error at one entry is reported with both
     * list sizes before the scan continues.
     */
    private boolean songExistsAtPath(String path) {
        List<Song> list = new ArrayList<>();
        list.addAll(MediaUtils.getAllSongs());
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    Song song = list.get(i);
                    if (song == null || (song != null && song.getPath() == null)) continue;
                    if (song.getPath().equals(path)) return true;
                } catch (IndexOutOfBoundsException e) {
                    int sizeListCurrent = list.size();
                    int sizeListSongUtil = MediaUtils.getAllSongs().size();
                    String exMessage = e.getMessage();
                    CrashReporter.appendRecentEntry(getContext(), "FolderFragment_checkSongExists", "FolderFragment_checkSongExists, IndexOutOfBoundsException Path: " + path + " index i: " + i + " list size: " + sizeListCurrent + " SongUtils.getListSong(), size: " + sizeListSongUtil + exMessage, "[1]");
                    CrashReporter.reportCrash("FolderFragment_checkSongExists", getContext());
                } catch (NullPointerException e) {
                    int sizeListCurrent = list.size();
                    int sizeListSongUtil = MediaUtils.getAllSongs().size();
                    String exMessage = e.getMessage();
                    CrashReporter.appendRecentEntry(getContext(), "FolderFragment_checkSongExists_null", "FolderFragment_checkSongExists, NullPointerException Path: " + path + " index i: " + i + " list size: " + sizeListCurrent + " SongUtils.getListSong(), size: " + sizeListSongUtil + exMessage, "[1]");
                    CrashReporter.reportCrash("FolderFragment_checkSongExists_null", getContext());
                }
            }
        }
        return false;
    }

    /**
     * Asks MediaStore whether any row flagged as music has a DATA path starting with path; only
     * the row count is needed, so the projection is the constant "1". For
     * "/storage/emulated/0/Music" the argument is "/storage/emulated/0/Music%".
     */
    private boolean hasMediaAtPath(String path) {
        Cursor cursor = null;
        String where = "is_music != 0 AND " + MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] whereArgs = new String[]{path + "%"};
        try {
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"1"},
                    where, whereArgs, null);
        } catch (Exception e) {
            try {
                // If the query through getActivity fails, it is retried through the stored
                // activity's resolver.
                cursor = activity.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{"1"},
                        where, whereArgs, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
        // A null cursor counts as no media; the cursor is closed before returning.
        boolean hasMedia = !(cursor == null || cursor.getCount() == 0);
        if (cursor != null) cursor.close();
        return hasMedia;
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed before the base teardown, while the fragment still has
        // its activity.
        hideLoading();
        super.onDestroy();
    }

}
