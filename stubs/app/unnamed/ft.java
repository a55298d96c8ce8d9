/* Stand-in: a bitmap transform of the image-loading library (see ez). */
package unnamed;

import android.graphics.Bitmap;

public interface ft {
    Bitmap a(Bitmap bitmap);
}
