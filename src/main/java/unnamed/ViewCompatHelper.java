package unnamed;

import android.view.View;

/**
 * View calls that differ between platform versions.
 */
public class ViewCompatHelper {
    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
