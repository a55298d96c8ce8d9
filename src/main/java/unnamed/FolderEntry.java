package unnamed;

import java.io.File;

/**
 * A File with two public counters, readCount and writeCount, both starting at zero.
 */
public class FolderEntry extends File {
  private static final long serialVersionUID = 1L;
  public int readCount = 0;
  public int writeCount = 0;

  public FolderEntry(String str) {
    super(str);
  }
}
