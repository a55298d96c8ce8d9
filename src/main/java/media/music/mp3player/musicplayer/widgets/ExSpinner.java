/*
 * Spinner whose constructors only forward to the framework ones; it adds an Activity reference
 * that stays null until setActivity is called and is then returned as given by getActivity.
 */
package media.music.mp3player.musicplayer.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

@SuppressLint("NewApi")
public class ExSpinner extends Spinner {
    private Activity activity;

    public ExSpinner(Context context) {
        super(context);
    }

    public ExSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
