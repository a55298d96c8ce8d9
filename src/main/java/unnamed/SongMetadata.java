/*
 * A mutable holder for a song's album, artist and track number. The track number starts at 0 with
 * either constructor.
 */
package unnamed;

public class SongMetadata {
    private String album;
    private String artist;
    private int trackNumber = 0;

    public SongMetadata() {
    }

    /**
     * The artist comes first, then the album.
     */
    public SongMetadata(String artist, String album) {
        this.artist = artist;
        this.album = album;
        this.trackNumber = 0;
    }

    public String getAlbum() {
        return this.album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getTrackNumber() {
        return this.trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }
}
