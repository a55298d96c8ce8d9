package media.music.mp3player.musicplayer.model;

/**
 * A Song that also carries its parent folder's path, a directory flag and, for a directory, the
 * number of media files found in it.
 */
public class SongFile extends Song {

    private int mediaCount;
    private boolean directory;
    private String parentPath;

    public SongFile(long id, String title, String artist, String album, long albumId, int trackNumber,
                    long duration, String path, boolean visible, String parentPath, int mediaCount, boolean directory) {
        // The year passed up is always 1, so getYear() returns 1 for every SongFile.
        super(id, title, artist, album, albumId, trackNumber, duration, path, visible, 1);
        this.mediaCount = mediaCount;
        this.directory = directory;
        this.parentPath = parentPath;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public boolean isDirectory() {
        return directory;
    }


    public String getParentPath() {
        return parentPath;
    }

}
