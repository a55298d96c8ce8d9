/*
 * Draws a circular seek control: onDraw paints the full arc in gray and the progress share of it
 * in the progress color inside a stroke-wide inset. onTouchEvent turns the touch angle into
 * progress through setProgress, which clamps it to 0..max and redraws, and reports start, change
 * and stop to the listener. startAngle and sweepAngle are in degrees from the top, clockwise, and
 * drawing and touch use the same convention.
 */
package media.music.mp3player.musicplayer.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as an arc: sweepAngle degrees from startAngle, filled up to the progress.
 * Touching the arc moves the progress and tells the listener.
 */
public class SeekArc extends View {
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private OnSeekArcChangeListener listener;
    private int max = 100;
    private int progress;
    private int startAngle;
    private int sweepAngle = 360;
    /**
     * When false, a press near the center is not taken, so only the ring seeks.
     */
    private boolean touchInside = true;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6);
        arcPaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6);
        progressPaint.setColor(Color.CYAN);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setTouchInSide(boolean touchInside) {
        this.touchInside = touchInside;
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setSweepAngle(int sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    public void setMax(int max) {
        // Kept at least 1 because onDraw and onTouchEvent divide by it.
        this.max = Math.max(1, max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the stroke from being clipped at the view edges.
        float inset = arcPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Angles are measured from the top, clockwise.
        float from = startAngle - 90;
        canvas.drawArc(bounds, from, sweepAngle, false, arcPaint);
        // The filled part is the progress share of the sweep: progress 25 of 100 on a 360 degree
        // sweep draws 90 degrees.
        canvas.drawArc(bounds, from, sweepAngle * (float) progress / max, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // The dead zone is a quarter of the smaller side: in a 200 x 200 view, a press within 50
        // pixels of the center is not handled.
        if (!touchInside && event.getAction() == MotionEvent.ACTION_DOWN
                && Math.hypot(dx, dy) < Math.min(getWidth(), getHeight()) / 4f) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press also seeks at once, since it falls through to the move case.
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through
            case MotionEvent.ACTION_MOVE:
                // The view may be rotated; the touch is already in its own coordinates.
                double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 - startAngle + 720) % 360;
                if (angle <= sweepAngle) {
                    // With that 90 degrees, a 360 degree sweep and max 100, progress becomes 25;
                    // angles past the sweep leave progress unchanged but the touch is still taken.
                    setProgress((int) (max * angle / sweepAngle));
                    if (listener != null) listener.onProgressChanged(this, progress, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
