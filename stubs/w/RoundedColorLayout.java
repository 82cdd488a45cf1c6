package w;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stands in for the maker's widget library: a layout on a rounded, coloured background that dims when disabled. */
public class RoundedColorLayout extends FrameLayout {
    public RoundedColorLayout(Context context) {
        this(context, null);
    }

    public RoundedColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
            bg.setColor(0xFFF23B77);
            setBackground(bg);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    public void setColor(int color) {
        if (getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) getBackground().mutate()).setColor(color);
        } else {
            setBackgroundColor(color);
        }
    }
}
