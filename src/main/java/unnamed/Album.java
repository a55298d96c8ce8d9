package unnamed;

/**
 * An album as listed by the media store or the app's own song table.
 */
public class Album {
    private long id;
    private String name;
    private String artist;
    private int year;
    private int trackCount;

    public Album(long id, String name, String artist, int year, int trackCount) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.year = year;
        this.trackCount = trackCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public int getYear() {
        return year;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
