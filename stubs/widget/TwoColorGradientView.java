package widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/** Stands in for the maker's widget library: a round swatch shading from one colour to another. */
public class TwoColorGradientView extends View {
    public TwoColorGradientView(Context context) {
        super(context);
    }

    public TwoColorGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int start, int end) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{start, end});
        d.setShape(GradientDrawable.OVAL);
        setBackground(d);
    }
}
