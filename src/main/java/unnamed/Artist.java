/*
 * Holds an artist's id, name and album and track counts, read through getters.
 */
package unnamed;

/**
 * An artist with the number of its albums and tracks.
 */
public class Artist {
    /**
     * Set only by the constructor, so an instance never changes.
     */
    private long id;
    private String name;
    private int albumCount;
    private int trackCount;

    public Artist(long id, String name, int albumCount, int trackCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
        this.trackCount = trackCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
