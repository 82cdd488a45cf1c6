package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stands in for the maker's widget library: an overlay that stops touches from reaching what lies
 * below. Each touch goes to its listener, told whether it landed on one of the overlay's own
 * (focusable) children; the listener's answer decides whether the touch is consumed.
 */
public class BarrierView extends FrameLayout {
    private OnBarrierTouchListener listener;

    /** Told of each touch on the barrier. */
    public interface OnBarrierTouchListener {
        /** Returns true to consume the touch. */
        boolean onBarrierTouch(View view, MotionEvent event, boolean focusable);
    }

    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBarrierTouchListener(OnBarrierTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !onFocusableChild(event) && listener != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return listener == null || listener.onBarrierTouch(this, event, onFocusableChild(event));
    }

    private boolean onFocusableChild(MotionEvent event) {
        Rect r = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(r);
            if (child.getVisibility() == VISIBLE && r.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        return false;
    }
}
