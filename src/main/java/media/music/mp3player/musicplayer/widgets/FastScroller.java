/*
 * Draws a fast-scroll track and thumb along the right edge over a RecyclerView and, while the
 * thumb is dragged, a rounded bubble with the section text for the item under the finger.
 * setRecyclerView installs scrollListener, whose onScrolled maps the list's scroll offset to
 * thumbPosition and whose state callback shows the thumb on user drags and schedules hideRunnable
 * once the list settles. A drag that starts on the thumb works the other way, scrolling the list
 * to the matching item and moving the thumb itself. Fading is done by two lazily created
 * ValueAnimators whose listeners write thumbAlpha and bubbleAlpha for onDraw.
 */
package media.music.mp3player.musicplayer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.ohftsot.sicmu.playermusic.vplay.R;

import unnamed.ColorUtils;
import unnamed.MusicUtils;

public class FastScroller extends View {

    public interface SectionIndexer {

        String getSectionText(int position);
    }

    private RecyclerView recyclerView;
    private float scrollerWidth;
    private float thumbHeight;
    private int thumbColor;

    private int backgroundColor;
    private float textSize;
    private float bubbleRadius;

    /**
     * Top edge of the thumb in view pixels; onDraw and the ACTION_DOWN hit test both read it.
     */
    private float thumbPosition;

    private String bubbleText;
    private Paint bubblePaint;
    private SectionIndexer sectionIndexer;

    /**
     * True from an ACTION_DOWN on the thumb until the touch ends; while set, list scrolling does
     * not move the thumb and no hide is scheduled on idle.
     */
    private boolean dragging = false;
    /**
     * False when the list is short compared with its laid-out children; then scroll events leave
     * the thumb alone.
     */
    private boolean scrollable = true;

    /**
     * Fades the bubble out, not in: hideBubble creates and restarts it, showBubble cancels it.
     */
    private ValueAnimator showAnimator = null;

    private Rect textBounds = new Rect();

    private float thumbAlpha = 0;
    private float bubbleAlpha = 0;
    private boolean thumbVisible = false;
    private boolean showBubbleFlag = true;
    private Path bubblePath = new Path();
    private RectF bubbleRect = new RectF();
    private boolean bubbleVisible = false;
    /**
     * Fades the thumb out; created on the first hideThumb call and reused afterwards.
     */
    private ValueAnimator hideAnimator = null;

    private ValueAnimator.AnimatorUpdateListener thumbAlphaListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            thumbAlpha = (float) animation.getAnimatedValue();
            invalidate();
        }
    };


    private ValueAnimator.AnimatorUpdateListener bubbleAlphaListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            bubbleAlpha = (float) animation.getAnimatedValue();
            invalidate();
        }
    };

    /**
     * Posted 1500 ms after the list goes idle and removed when a drag starts, so the thumb fades
     * only after a pause.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideThumb();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            int count = recyclerView.getChildCount();
            // Ratio of adapter items to laid-out children. For example, 30 items over 20 children
            // gives 1.5. Below 2 the list fits in about two screens, and the scroller stops
            // following it until the list grows again.
            float visibleCount = (float) recyclerView.getAdapter().getItemCount() / count;
            if (visibleCount < 2) {
                scrollable = false;
                return;
            }
            scrollable = true;
            if (newState == RecyclerView.SCROLL_STATE_IDLE && !dragging) {
                postDelayed(hideRunnable, 1500);
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // A new drag cancels a pending fade before making the thumb fully visible.
                removeCallbacks(hideRunnable);
                if (!thumbVisible) {
                    showThumb();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While the finger drives the thumb, the list's own scroll callbacks must not move it
            // again.
            if (dragging || !scrollable) {
                return;
            }
            int extent = recyclerView.computeVerticalScrollExtent();
            float range = recyclerView.computeVerticalScrollRange();
            float offset = recyclerView.computeVerticalScrollOffset();

            // Fraction of the scrollable distance already covered. For example, a range of 5000
            // with extent 1000 and offset 2000 gives 0.5; on an 800 px view with a 100 px thumb,
            // updateThumbPosition puts the thumb top at 350.
            float pos = offset / (range - extent);
            updateThumbPosition(pos);
        }
    };

    public FastScroller(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Reads sizes and thumb colour from XML attributes, falling back to the fastScrollerStyle
     * theme attribute and then DefFastScrollerStyle; built from code with no attributes, every
     * size and the thumb colour stay 0. The track colour always comes from a resource.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.FastScroller,
                    R.attr.fastScrollerStyle, R.style.DefFastScrollerStyle);
            try {
                scrollerWidth = ta.getDimension(R.styleable.FastScroller_scrollerWidth, 0);
                thumbHeight = ta.getDimension(R.styleable.FastScroller_thumbHeight, 0);
                thumbColor = ta.getColor(R.styleable.FastScroller_thumbColor, 0);
                textSize = ta.getDimension(R.styleable.FastScroller_bubbleTextSize, 0);
                bubbleRadius = ta.getDimension(R.styleable.FastScroller_bubbleRadius, 0);
            } finally {
                ta.recycle();
            }
        }

        backgroundColor = context.getResources().getColor(R.color.fast_scroller_background);

        // One Paint serves track, thumb, bubble and text; onDraw sets its colour before each
        // shape.
        bubblePaint = new Paint();
        bubblePaint.setAntiAlias(true);
        bubblePaint.setTextSize(textSize);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // setOnScrollListener holds a single listener, so one set earlier the same way is
        // replaced.
        this.recyclerView.setOnScrollListener(scrollListener);
    }

    public void setShowBubble(boolean show) {
        this.showBubbleFlag = show;
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
    }

    private void updateThumbPosition(float pos) {
        thumbPosition = pos * (getHeight() - thumbHeight);
        invalidate();
    }

    /**
     * Maps the touch height to an item index and a thumb place. For example, y 250 on a 1000 px
     * view with 200 items gives 0.25 and item 50; y past the bottom is capped at the last item and
     * y above the top gives item 0. The thumb is centred on the finger and clamped to the track,
     * then the bubble text is refreshed for the target item.
     */
    private void scrollToTouch(float y) {
        float pos = Math.max(0, y / getHeight());
        int itemCount = recyclerView.getAdapter().getItemCount();
        int scrollToPosition = Math.min((int) (pos * itemCount), itemCount - 1);
        recyclerView.scrollToPosition(scrollToPosition);
        float newThumbPosition = y - thumbHeight / 2;
        thumbPosition = Math.max(0, Math.min(getHeight() - thumbHeight, newThumbPosition));
        updateBubble(scrollToPosition);
        invalidate();
    }

    private void updateBubble(int position) {
        // Without an indexer the bubble text is never set, so onDraw draws no bubble.
        if (sectionIndexer == null) {
            return;
        }
        bubbleVisible = true;
        bubbleText = sectionIndexer.getSectionText(position);
        // Text bounds are measured here so onDraw can centre the text in the bubble.
        bubblePaint.getTextBounds(bubbleText, 0, bubbleText.length(), textBounds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit area is three track widths wide from the right edge but only as tall as
                // the thumb itself.
                if (x > getWidth() - (scrollerWidth * 3)
                        && (y > thumbPosition && y < thumbPosition + thumbHeight)) {
                    dragging = true;
                    removeCallbacks(hideRunnable);
                    // A running hide fade is ended first; its end handler hides the thumb, which
                    // is then shown again.
                    if (hideAnimator != null) hideAnimator.cancel();
                    if (!thumbVisible) {
                        showThumb();
                    }
                    showBubble();
                    return true;
                }
                break;
            // Ending the touch scrolls one last time, fades the bubble, clears dragging and
            // replays the idle state so the thumb hide is scheduled as after a normal scroll.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollToTouch(y);
                hideBubble();
                dragging = false;
                scrollListener.onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollToTouch(y);
                break;
        }

        // Returning false for an ACTION_DOWN off the thumb lets the touch go to views below, and
        // this view then gets no further events of that gesture.
        return dragging;
    }

    /**
     * Shows the thumb at full opacity at once; there is no fade-in.
     */
    private void showThumb() {
        thumbAlpha = 1;
        thumbVisible = true;
        invalidate();
    }

    private void showBubble() {
        if (showAnimator != null) showAnimator.cancel();
        bubbleAlpha = 1;
        bubbleVisible = true;
        invalidate();
    }

    /**
     * A running fade is cancelled and restarted, so each call fades from fully opaque; when it
     * ends, bubbleVisible is cleared and the bubble disappears.
     */
    private void hideBubble() {
        if (showAnimator == null) {
            showAnimator = ValueAnimator.ofFloat(1, 0);
            showAnimator.addUpdateListener(bubbleAlphaListener);
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bubbleVisible = false;
                    invalidate();
                }
            });
        } else {
            showAnimator.cancel();
        }
        showAnimator.start();
    }

    private void hideThumb() {
        if (hideAnimator == null) {
            hideAnimator = ValueAnimator.ofFloat(1, 0);
            hideAnimator.addUpdateListener(thumbAlphaListener);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    thumbVisible = false;
                    invalidate();
                }
            });
        } else {
            hideAnimator.cancel();
        }
        hideAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while the thumb is hidden, so the bubble never appears without it.
        if (!thumbVisible) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        float x = width - scrollerWidth;

        // Track and thumb colours take thumbAlpha so they fade together.
        bubblePaint.setColor(ColorUtils.applyAlpha(backgroundColor, thumbAlpha));
        canvas.drawRect(x, 0, width, height, bubblePaint);

        bubblePaint.setColor(ColorUtils.applyAlpha(thumbColor, thumbAlpha));
        canvas.drawRect(x, thumbPosition, width, thumbPosition + thumbHeight, bubblePaint);

        if (!showBubbleFlag || !bubbleVisible || bubbleText == null) {
            return;
        }


        bubblePath.reset();
        bubblePaint.setColor(ColorUtils.applyAlpha(thumbColor, bubbleAlpha));
        // The bubble centre sits one radius above the thumb's middle, so its lower edge lines up
        // with that middle; the clamp keeps the whole bubble within the vertical padding.
        float bubbleY = thumbPosition + thumbHeight / 2 - bubbleRadius;
        // The centre is placed one radius plus the right padding left of the track.
        float bubbleX = x - bubbleRadius - getPaddingRight();
        bubbleY = MusicUtils.clamp(bubbleY, getPaddingTop() + bubbleRadius,
                height - getPaddingBottom() - bubbleRadius);
        bubbleRect.set(bubbleX - bubbleRadius,
                bubbleY - bubbleRadius,
                bubbleX + bubbleRadius,
                bubbleY + bubbleRadius);
        // Radii come as x, y pairs from the top-left corner clockwise, so the bottom-right corner,
        // the one nearest the thumb, stays square.
        float[] radius = {bubbleRadius, bubbleRadius, bubbleRadius,
                bubbleRadius, 0, 0, bubbleRadius, bubbleRadius};
        bubblePath.addRoundRect(bubbleRect, radius, Path.Direction.CW);
        canvas.drawPath(bubblePath, bubblePaint);

        bubblePaint.setColor(Color.WHITE);
        // Text is centred on the bubble centre using the bounds measured in updateBubble.
        canvas.drawText(bubbleText,
                bubbleX - textBounds.width() / 2f,
                bubbleY + textBounds.height() / 2f,
                bubblePaint);
    }
}
