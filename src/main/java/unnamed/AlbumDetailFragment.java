/*
 * Shows one album's songs using SongListFragment's list and toolbar. The album travels in the
 * arguments bundle, so it survives fragment recreation. loadData picks the data source by the sign
 * of the album id and refills the shared songs list.
 */
package unnamed;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The songs of one album, in the song list's layout, under the album's name. Albums from the scan
 * (id below 0) are found in SongDatabase by album name and artist.
 */
public class AlbumDetailFragment extends SongListFragment {

    public static AlbumDetailFragment newInstance(Album album) {
        Bundle args = new Bundle();
        args.putLong("album_id", album.getId());
        args.putString("album_name", album.getName());
        args.putString("album_artist", album.getArtist());
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        fragment.setArguments(args);
        fragment.setToolbarEnabled(true);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createView(inflater, container, savedInstanceState);
        toolbar.setTitle(getArguments().getString("album_name"));
        return view;
    }

    @Override
    public void loadData() {
        // Loads nothing before the list exists or without storage read permission, leaving the
        // current rows as they are.
        if (songs == null || !MusicUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        // Cleared first, so a reload replaces the rows instead of adding duplicates.
        songs.clear();
        Bundle args = getArguments();
        // An id of -5 reads SongDatabase by the stored name and artist, while an id of 12 asks
        // SongRepository for album 12.
        songs.addAll(args.getLong("album_id") < 0
                ? SongDatabase.getInstance(activity).getSongsByAlbumAndArtist(args.getString("album_name"), args.getString("album_artist"))
                : SongRepository.getInstance(activity).getSongsByAlbum(args.getLong("album_id")));
        updateSongCount(songs);
    }
}
