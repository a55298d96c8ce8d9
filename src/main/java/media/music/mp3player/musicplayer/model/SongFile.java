package media.music.mp3player.musicplayer.model;

/**
 * A Song that also carries disc number, folder and an embedded-cover flag.
 */
public class SongFile extends Song {

    private int discNumber;
    private boolean embeddedCover;
    private String folder;

    public SongFile(long id, String title, String artist, String album, long duration, int trackNumber,
                    long dateAdded, String path, boolean visible, String folder, int discNumber, boolean embeddedCover) {
        // The year passed up is always 1, so getYear() returns 1 for every SongFile.
        super(id, title, artist, album, duration, trackNumber, dateAdded, path, visible, 1);
        this.discNumber = discNumber;
        this.embeddedCover = embeddedCover;
        this.folder = folder;
    }

    public int getDiscNumber() {
        return discNumber;
    }

    public boolean isEmbeddedCover() {
        return embeddedCover;
    }


    public String getFolder() {
        return folder;
    }

}
