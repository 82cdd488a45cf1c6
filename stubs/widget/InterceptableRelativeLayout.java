package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** Stands in for the maker's widget library: a relative layout that can take all touches from its children. */
public class InterceptableRelativeLayout extends RelativeLayout {
    private boolean intercepted;

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercepted || super.onInterceptTouchEvent(ev);
    }
}
