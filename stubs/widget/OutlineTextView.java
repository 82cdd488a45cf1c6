/*
 * Strokes the laid-out text in the outline colour and width before the normal text is drawn, then
 * sets the paint back to fill and its colour; a width of 0 or less draws no outline.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** Stands in for the maker's widget library: a text view with an outline round its letters. */
public class OutlineTextView extends TextView {
    private int outlineColor;
    private int outlineWidth;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        invalidate();
    }

    public void setOutlineWidth(int width) {
        outlineWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth > 0 && getLayout() != null) {
            Paint p = getPaint();
            int color = p.getColor();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(outlineWidth);
            p.setColor(outlineColor);
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            getLayout().draw(canvas);
            canvas.restore();
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
        }
        super.onDraw(canvas);
    }
}
