package w;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stands in for the maker's widget library: shows the part of a drawable that a ClipDrawable would
 * hide at the same level, from the far end (level 10000 shows nothing, 0 all).
 */
public class ReverseClipDrawable extends Drawable {
    private final Drawable drawable;
    private final Orientation orientation;

    /** The clipping direction. */
    public enum Orientation { HORIZONTAL, VERTICAL }

    public ReverseClipDrawable(Drawable drawable, Orientation orientation) {
        this.drawable = drawable;
        this.orientation = orientation;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float shown = 1f - getLevel() / 10000f;
        canvas.save();
        if (orientation == Orientation.HORIZONTAL) {
            canvas.clipRect(b.right - b.width() * shown, b.top, b.right, b.bottom);
        } else {
            canvas.clipRect(b.left, b.bottom - b.height() * shown, b.right, b.bottom);
        }
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        drawable.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
