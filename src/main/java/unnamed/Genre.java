/*
 * Genre row holding an id and a name, both fixed at construction.
 */
package unnamed;

public class Genre {
  private long id;
  private String name;

  public Genre(long id, String name) {
    this.id = id;
    this.name = name;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
