package unnamed;

import com.ohftsot.sicmu.playermusic.vplay.R;

/**
 * The attribute sets that the custom views read.
 */
public class ResourceIds {
    public static class Styleable {
        public static final int[] FastScroller = R.styleable.FastScroller;
        public static final int[] ProgressBar = R.styleable.ProgressBar;
    }
}
