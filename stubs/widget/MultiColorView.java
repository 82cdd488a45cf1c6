/*
 * Draws one equal pie slice per colour, clockwise from the top, in a circle centred in the view;
 * its radius is half the shorter side times the scale. With no colours set it draws nothing, and
 * three colours give 120-degree slices.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Stands in for the maker's widget library: a round swatch split into two to four colours. */
public class MultiColorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = new int[0];
    private float scale = 1f;

    public MultiColorView(Context context) {
        super(context);
    }

    public MultiColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int c1, int c2) {
        set(1f, c1, c2);
    }

    /** Three colours on a swatch of the given share of the view's size. */
    public void setColors(int c1, int c2, int c3, float scale) {
        set(scale, c1, c2, c3);
    }

    public void setColors(int c1, int c2, int c3, int c4) {
        set(1f, c1, c2, c3, c4);
    }

    private void set(float scale, int... colors) {
        this.scale = scale;
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colors.length == 0) {
            return;
        }
        float r = Math.min(getWidth(), getHeight()) / 2f * scale;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        float sweep = 360f / colors.length;
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawArc(oval, -90 + i * sweep, sweep, true, paint);
        }
    }
}
