/*
 * Glide transformation that redraws the source bitmap, through a clamped shader, into a new
 * ARGB_8888 bitmap of the same size, filling only a rounded rectangle inset by margin on every
 * side. getId puts radius and margin in the id, so Glide's cache tells each setting apart.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Rounds a bitmap's corners by the given radius, inset by the given margin.
 */
public class RoundedCornerTransform extends BitmapTransformation {
    private final int radius;
    private final int margin;

    public RoundedCornerTransform(Context context, int radius, int margin) {
        super(context);
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // The size follows the source, not outWidth and outHeight; pixels outside the rounded
        // rectangle stay transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // A 100 by 100 source with margin 4 is filled from 4 to 96 on each axis.
        new Canvas(output).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin,
                source.getHeight() - margin), radius, radius, paint);
        return output;
    }

    @Override
    public String getId() {
        return "RoundedCornerTransform(radius=" + radius + ", margin=" + margin + ")";
    }
}
