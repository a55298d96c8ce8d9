/*
 * TextView that redraws its content over a tinted strip covering the first progress fraction of
 * its width, so the text appears to fill like a progress bar.
 */
package media.music.mp3player.musicplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 进度覆盖TextView
 */

public class ProgressTextView extends TextView {
	private float progress;

	public ProgressTextView(Context context) {
		super(context);
	}

	public ProgressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ProgressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int color = Color.parseColor("#33ffffff");
		//带半透明背景再次绘制，裁剪到进度宽度
		canvas.save();
		// progress is a fraction of the width; for example 0.25 on a 400 px view clips to the left
		// 100 px, and the second super.draw paints the view again inside that clip.
		canvas.clipRect(new Rect(0, 0, (int) (getWidth() * progress), getHeight()));
		canvas.drawColor(color);
		super.draw(canvas);
		canvas.restore();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

}
