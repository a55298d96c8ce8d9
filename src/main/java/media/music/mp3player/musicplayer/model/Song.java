/*
 * Holds one track's metadata and lets it pass between components as a Parcelable. Instances come
 * either from the field constructor, which fills missing text with a placeholder, or from a Parcel
 * through CREATOR, which reads back exactly what writeToParcel wrote. Genre, lyrics and the
 * selected flag are set only through setters and are not written to the Parcel, so a parceled copy
 * comes back with genre and lyrics null and selected false.
 */
package media.music.mp3player.musicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {

    private long songId;
    private String album;
    private String title;
    private String artist;
    private long duration;
    private int trackNumber;
    private String albumArt;
    private long dateAdded;
    private long playCount;
    private String path;
    private int year;

    public boolean visible;
    private boolean selected;

    private String lyrics;
    private String genre;
    private long albumId;

    /**
     * A null title, artist or album becomes "<unknown>", so right after construction those getters
     * never return null; path is stored as given. albumArt and dateAdded stay at null and 0 until
     * set later.
     */
    public Song(long id, String title, String artist, String album, long albumId, int trackNumber,
                long duration, String path, boolean visible, int year) {
        super();

        this.songId = id;
        this.title = (title == null) ? "<unknown>" : title;
        this.artist = (artist == null) ? "<unknown>" : artist;
        this.album = (album == null) ? "<unknown>" : album;
        this.albumId = albumId;
        this.duration = duration;
        this.trackNumber = trackNumber;
        this.path = path;
        this.year = year;
        this.visible = visible;
        playCount = 0;
        selected = false;
        lyrics = null;
    }

    /**
     * Reads fields in the same order and with the same types that writeToParcel writes them;
     * changing one side without the other shifts every later field. Text is taken as read, with no
     * placeholder for null.
     */
    public Song(Parcel in) {
        this.songId = in.readLong();
        this.title = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.albumArt = in.readString();
        this.path = in.readString();
        this.trackNumber = in.readInt();
        this.duration = in.readLong();
        this.playCount = in.readLong();
        this.dateAdded = in.readLong();
        this.year = in.readInt();
        this.albumId = in.readLong();
        // visible travels as an int, 1 for true and 0 for false.
        this.visible = in.readInt() == 1;
        selected = false;
        lyrics = null;
    }

    public long getId() {
        return songId;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public void setAlbumArt(String path) {
        this.albumArt = path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getPath() {
        return path;
    }

    /**
     * Rebuilds a Song through the Parcel constructor; newArray gives a Song array of the requested
     * size.
     */
    public static final Creator CREATOR = new Creator() {

        @Override
        public Song createFromParcel(Parcel in) {
            return createSong(in);
        }

        @Override
        public Object[] newArray(int size) {
            return createSongArray(size);
        }

        public Song createSong(Parcel in) {
            return new Song(in);
        }

        public Song[] createSongArray(int size) {
            return new Song[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setArtist(String name) {
        artist = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getYear() {
        return year;
    }

    /**
     * This order is the layout the Parcel constructor reads: id, title, artist, album, album art,
     * path, track number, duration, play count, date added, year, album id, visible.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(songId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(albumArt);
        dest.writeString(path);
        dest.writeInt(trackNumber);
        dest.writeLong(duration);
        dest.writeLong(playCount);
        dest.writeLong(dateAdded);
        dest.writeInt(year);
        dest.writeLong(albumId);
        dest.writeInt(visible ? 1 : 0);
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }
}
