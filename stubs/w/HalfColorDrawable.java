package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Stands in for the maker's widget library: fills the left or right half of its bounds with one colour. */
public class HalfColorDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final Align align;

    /** Which half is filled. */
    public enum Align { LEFT, RIGHT }

    public HalfColorDrawable(int color, Align align) {
        paint.setColor(color);
        this.align = align;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int mid = b.centerX();
        canvas.drawRect(align == Align.LEFT ? b.left : mid, b.top, align == Align.LEFT ? mid : b.right, b.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
