package w;

import android.content.Context;
import android.util.AttributeSet;

/** Stands in for the maker's widget library: the platform's horizontal scroll view. */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
