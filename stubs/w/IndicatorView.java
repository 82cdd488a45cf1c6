package w;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/** Stands in for the maker's widget library: a row of page dots, one of them selected. */
public class IndicatorView extends View {
    private int count;
    private int index;
    private Drawable normalDot;
    private Drawable selectedDot;
    private int dotWidth;
    private int dotHeight;
    private float spacing;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotWidth = dotHeight = Math.round(6 * context.getResources().getDisplayMetrics().density);
        spacing = dotWidth;
    }

    /** Sets the dot count and drawables of an indicator from drawable resources. */
    public static void bind(IndicatorView view, int count, int normalDotRes, int selectedDotRes) {
        Context c = view.getContext();
        view.setNormalDot(c.getDrawable(normalDotRes), view.dotWidth, view.dotHeight, 0);
        view.setSelectedDot(c.getDrawable(selectedDotRes), view.dotWidth, view.dotHeight, 0);
        view.setCount(count);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        index = Math.min(index, Math.max(0, count - 1));
        requestLayout();
        invalidate();
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    /** Sets the dot drawable and size; the last argument is the TypedValue unit of the size (0: pixels). */
    public void setNormalDot(Drawable dot, float width, float height, int unit) {
        normalDot = dot;
        dotWidth = toPx(width, unit);
        dotHeight = toPx(height, unit);
        requestLayout();
    }

    public void setSelectedDot(Drawable dot, float width, float height, int unit) {
        selectedDot = dot;
        dotWidth = toPx(width, unit);
        dotHeight = toPx(height, unit);
        requestLayout();
    }

    public void setDotSpacing(float spacing, int unit) {
        this.spacing = toPx(spacing, unit);
        requestLayout();
    }

    private int toPx(float value, int unit) {
        return Math.round(TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = count > 0 ? Math.round(count * dotWidth + (count - 1) * spacing) : 0;
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(dotHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = count * dotWidth + Math.max(0, count - 1) * spacing;
        float x = (getWidth() - total) / 2f;
        int top = (getHeight() - dotHeight) / 2;
        for (int i = 0; i < count; i++) {
            Drawable d = i == index ? selectedDot : normalDot;
            if (d != null) {
                d.setBounds(Math.round(x), top, Math.round(x) + dotWidth, top + dotHeight);
                d.draw(canvas);
            }
            x += dotWidth + spacing;
        }
    }
}
