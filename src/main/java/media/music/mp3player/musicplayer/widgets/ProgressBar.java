/*
 * Draws a flat bar filled from the left by progress divided by max, in one colour read from the
 * progressColor attribute or given through setColor; setProgress and setColor redraw at once,
 * setMax does not.
 */
package media.music.mp3player.musicplayer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ohftsot.sicmu.playermusic.vplay.R;

public class ProgressBar extends View {

    private int max;
    private int progress;
    private int color;
    private Paint paint;

    public ProgressBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.ProgressBar,
                    0, 0);
            try {
                color = ta.getColor(R.styleable.ProgressBar_progressColor, 0);
            } finally {
                ta.recycle();
            }
        }
        // Without attributes the colour stays 0, and the bar draws with that value until setColor
        // is called.
        paint = new Paint();
        paint.setColor(color);
    }


    /**
     * Never less than 1, so onDraw never divides by zero when max is unset or 0.
     */
    public int getMax() {
        return Math.max(1, max);
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The float cast keeps the fraction, which integer division would drop to 0. For example,
        // progress 30 of max 120 on a 200 px wide view fills 50 px.
        float finishedPercentage = (float) getProgress() / getMax();
        float finishedWidth = getWidth() * finishedPercentage;

        canvas.drawRect(0, 0, finishedWidth, getHeight(), paint);
    }
}
