/*
 * Holds an album.getinfo result as LastFm.parse builds it from the JSON: the album's name and its
 * images, each with a size name and a URL. Callers reach the images through getAlbum and then
 * getImageList.
 */
package media.music.mp3player.musicplayer.api.lastfm;

import java.util.List;

/**
 * Last.fm's answer to album.getinfo.
 */
public class AlbumInfo {
    private final Album album;

    public AlbumInfo(Album album) {
        this.album = album;
    }

    public Album getAlbum() {
        return album;
    }

    public static class Album {
        private final String name;
        private final List<Image> imageList;

        public Album(String name, List<Image> imageList) {
            this.name = name;
            this.imageList = imageList;
        }

        public List<Image> getImageList() {
            return imageList;
        }
    }
}
