package media.music.mp3player.musicplayer.api.lastfm;

/**
 * One image of a Last.fm album, by size name ("small" ... "mega").
 */
public class Image {
    private final String size;
    private final String url;

    public Image(String size, String url) {
        this.size = size;
        this.url = url;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }
}
