package unnamed;

import java.io.File;

/**
 * A folder with two public counters, songCount and subFolderCount, both starting at zero.
 */
public class FolderEntry extends File {
  private static final long serialVersionUID = 1L;
  public int songCount = 0;
  public int subFolderCount = 0;

  public FolderEntry(String path) {
    super(path);
  }
}
