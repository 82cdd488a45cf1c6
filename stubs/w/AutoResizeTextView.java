package w;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** Stands in for the maker's widget library: a text view whose text shrinks until it fits its width. */
public class AutoResizeTextView extends TextView {
    private float maxSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0 || getText().length() == 0) {
            return;
        }
        float size = maxSize;
        getPaint().setTextSize(size);
        while (size > 8 && getPaint().measureText(getText().toString()) > width) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
