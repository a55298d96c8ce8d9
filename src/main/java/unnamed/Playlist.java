/*
 * Playlist row holding an id and a title, both fixed at construction.
 */
package unnamed;

public class Playlist {
  private long id;
  private String title;

  public Playlist(long id, String title) {
    this.id = id;
    this.title = title;
  }

  public long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }
}
