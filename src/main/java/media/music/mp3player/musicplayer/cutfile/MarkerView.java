/*
 * Forwards every input on a selection marker to one MarkerListener: touches with raw screen x,
 * left and right arrow presses with a growing step, the center key, key release, focus gain and
 * each draw. The marker is focusable so arrow keys reach it, and a press also asks for focus, so
 * touching a marker makes it the one the keys then move. The listener decides what each event does
 * to the selection.
 */
package media.music.mp3player.musicplayer.cutfile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A start or end marker of the cut editor's selection. Touches, arrow keys and focus changes go
 * to its listener, which moves the selection.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void onMarkerTouchStart(MarkerView marker, float x);

        void onMarkerTouchMove(MarkerView marker, float x);

        void onMarkerTouchEnd(MarkerView marker);

        void onMarkerFocusChanged(MarkerView marker);

        void onMarkerLeft(MarkerView marker, int velocity);

        void onMarkerRight(MarkerView marker, int velocity);

        void onMarkerEnter(MarkerView marker);

        void onMarkerKeyUp();

        void onMarkerDraw();
    }

    private MarkerListener listener;
    // Pixels moved per key press; it grows while an arrow key is held.
    private int velocity;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without focus the marker would receive no key events.
        setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                // The raw x keeps counting while the marker itself moves under the finger.
                listener.onMarkerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onMarkerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                // All touches are consumed, so the view under the marker never sees them.
                listener.onMarkerTouchEnd(this);
                break;
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Only focus gain is reported; losing focus is not.
        if (gainFocus && listener != null) listener.onMarkerFocusChanged(this);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lets the listener react to each redraw of the marker.
        if (listener != null) listener.onMarkerDraw();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        velocity++;
        // The step grows slowly as the key repeats, with integer division inside: the first press
        // gives sqrt(1) = 1, the sixth sqrt(4) = 2, the sixteenth sqrt(9) = 3.
        int step = (int) Math.sqrt(1 + velocity / 2);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                listener.onMarkerLeft(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onMarkerRight(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                listener.onMarkerEnter(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any key starts the step over at 1 for the next press.
        velocity = 0;
        listener.onMarkerKeyUp();
        return super.onKeyUp(keyCode, event);
    }
}
