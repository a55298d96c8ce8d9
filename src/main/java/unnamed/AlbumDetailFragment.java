package unnamed;

import android.Manifest;
import android.os.Bundle;

/**
 * The songs of one album, in the song list's layout.
 */
public class AlbumDetailFragment extends SongListFragment {

    public static AlbumDetailFragment newInstance(Album album) {
        Bundle args = new Bundle();
        args.putLong("album_id", album.getId());
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        fragment.setArguments(args);
        fragment.setToolbarEnabled(true);
        return fragment;
    }

    @Override
    public void loadData() {
        if (songs == null || !MusicUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        songs.clear();
        songs.addAll(SongRepository.getInstance(activity).getSongsByAlbum(getArguments().getLong("album_id")));
        updateSongCount(songs);
    }
}
