/*
 * Renders a sound file's per-frame gains as one vertical bar per pixel column and turns touches
 * into listener callbacks. setSoundFile must run first: it finds the largest gain, which scales
 * every bar, and onDraw draws nothing until a file is set. start, end, offset and playbackPos
 * share one pixel space tied to zoomLevel, so zoomIn and zoomOut rescale them together, and a
 * caller holding positions should reread them through the getters after a zoom. Conversions
 * between pixels, seconds and frames go through the file's sample rate and samples per frame.
 */
package media.music.mp3player.musicplayer.cutfile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SoundFile;

/**
 * Draws a SoundFile's frame gains as a waveform, one column per pixel, with the selection
 * [start, end] in its own colour and the playback position as a line. Positions are pixels at the
 * current zoom level; each zoom level doubles the pixels per frame.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onWaveformTouchStart(float x);

        void onWaveformTouchMove(float x);

        void onWaveformTouchEnd();

        void onWaveformFling(float velocity);

        void onWaveformDraw();
    }

    // Pixels per frame at each zoom level.
    private static final double[] ZOOM_SCALES = {0.125, 0.25, 0.5, 1, 2, 4};
    /**
     * Index 3 selects a scale of 1, which is one pixel per frame.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 3;

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    private int maxGain;
    private int zoomLevel = DEFAULT_ZOOM_LEVEL;
    private int start;
    private int end;
    private int offset;
    private int playbackPos = -1;
    private int colorMask;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
        unselectedPaint.setColor(Color.rgb(0x9e, 0x9e, 0x9e));
        playbackPaint.setColor(Color.rgb(0xff, 0x57, 0x22));
        // Only flings are handled here. Gestures the detector doesn't consume fall through to
        // onTouchEvent's raw down, move and up handling.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The listener is called without a null check, so setListener must run before the
                // user can fling.
                listener.onWaveformFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // Starting at 1 keeps onDraw's division by maxGain away from zero when every gain is 0 or
        // there are none.
        maxGain = 1;
        for (int gain : soundFile.getFrameGains()) maxGain = Math.max(maxGain, gain);
    }

    public boolean isReady() {
        return soundFile != null;
    }

    /** Line widths follow the screen density. */
    public void setDensity(float density) {
        // The line is at least one pixel wide; a density of 0.375 would give 0.75, which is raised
        // to 1.
        playbackPaint.setStrokeWidth(Math.max(1, 2 * density));
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Moves one level at a time through zoomIn or zoomOut so positions are rescaled at each step;
     * a level outside 0..5 stops at the nearest end.
     */
    public void setZoomLevel(int level) {
        while (zoomLevel < level && canZoomIn()) zoomIn();
        while (zoomLevel > level && canZoomOut()) zoomOut();
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_SCALES.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (!canZoomIn()) return;
        zoomLevel++;
        start *= 2;
        end *= 2;
        // Keeps the view's centre over the same audio. With width 400 and offset 100, the centre
        // pixel 300 becomes 600 at the doubled scale, and the new offset 200 + 200 = 400 puts 600
        // back at the centre.
        offset = offset * 2 + getMeasuredWidth() / 2;
        // -1 means no playback line and must stay -1 rather than be scaled.
        if (playbackPos >= 0) playbackPos *= 2;
        invalidate();
    }

    public void zoomOut() {
        if (!canZoomOut()) return;
        zoomLevel--;
        start /= 2;
        end /= 2;
        // The inverse of zoomIn: offset 400 and width 400 give (400 - 200) / 2 = 100. The result
        // is clamped at 0 so the view never starts before the audio.
        offset = Math.max(0, (offset - getMeasuredWidth() / 2) / 2);
        if (playbackPos >= 0) playbackPos /= 2;
        invalidate();
    }

    public int getMaxPos() {
        // Width of the whole file in pixels at this zoom; 10000 frames at scale 0.5 gives 5000.
        return soundFile == null ? 0 : (int) (soundFile.getNumFrames() * ZOOM_SCALES[zoomLevel]);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Values are stored as given, with no clamping and no redraw; they must be pixels at the
     * current zoom level.
     */
    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    /** The playback position in pixels, or -1 for none. */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /** The edit mode: 0 keeps the selection, 1 cuts it out, 2 repeats it. */
    public void setColorMask(int mode) {
        colorMask = mode;
        invalidate();
    }

    private double framesPerSecond() {
        return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public double pixelsToSeconds(int pixels) {
        // Divides by pixels per frame, then by frames per second. At scale 2, 44100 Hz and 1152
        // samples per frame, 766 pixels is 383 frames, about 10 seconds.
        return pixels / ZOOM_SCALES[zoomLevel] / framesPerSecond();
    }

    public int pixelsToMillis(int pixels) {
        // Adding 0.5 before the cast rounds a non-negative time to the nearest millisecond.
        return (int) (1000 * pixelsToSeconds(pixels) + 0.5);
    }

    public int timeToPixels(double seconds) {
        return (int) (seconds * framesPerSecond() * ZOOM_SCALES[zoomLevel] + 0.5);
    }

    public int timeToPixels(int millis) {
        return timeToPixels(millis / 1000.0);
    }

    /** The sound file's frame at a time, whatever the zoom level. */
    public int secondsToFrames(double seconds) {
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A consumed fling returns here, so its up event sends no onWaveformTouchEnd.
        if (gestureDetector.onTouchEvent(event)) return true;
        // getAction is compared as is, so pointer events from a second finger match no case and
        // are only consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile == null) return;
        int[] gains = soundFile.getFrameGains();
        int width = getMeasuredWidth();
        int center = getMeasuredHeight() / 2;
        int maxPos = getMaxPos();
        // Stops at the view's width or the end of the audio, whichever comes first; the remaining
        // columns stay blank.
        for (int x = 0; x < width && offset + x < maxPos; x++) {
            int pos = offset + x;
            // Maps the pixel back to its frame, clamped to the last gain so the index stays inside
            // the array.
            int frame = Math.min(gains.length - 1, (int) (pos / ZOOM_SCALES[zoomLevel]));
            // Half the bar height, scaled so the largest gain reaches the centre line. With height
            // 200 (centre 100) and maxGain 50, a gain of 25 reaches 50 pixels above and below. The
            // +1 below keeps a zero gain visible as a one-pixel bar.
            int half = gains[frame] * center / maxGain;
            // end is exclusive.
            boolean inSelection = pos >= start && pos < end;
            // Mode 1 removes the selection, so what stays is drawn as selected.
            boolean kept = colorMask == 1 ? !inSelection : inSelection;
            canvas.drawLine(x, center - half, x, center + half + 1, kept ? selectedPaint : unselectedPaint);
        }
        // The line is drawn only inside the visible columns. The -1 that means no playback falls
        // below any offset of 0 or more.
        if (playbackPos >= offset && playbackPos < offset + width) {
            canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, getMeasuredHeight(), playbackPaint);
        }
        // Called after every draw, so the listener hears of each frame.
        if (listener != null) listener.onWaveformDraw();
    }
}
