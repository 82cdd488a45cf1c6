package w;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Stands in for the maker's widget library: a touch listener for a horizontal scroll view that, on
 * release, snaps to the nearest child of the content, and reports the scroll state
 * (AbsListView.OnScrollListener's SCROLL_STATE_* values).
 */
public class SnapScrollTouchListener implements View.OnTouchListener {
    private final android.widget.HorizontalScrollView scrollView;
    private final ViewGroup content;
    private final boolean snapToEnd;
    private final boolean snap;
    private OnScrollStateChangedListener listener;
    private int state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /** Told when the scroll state changes. */
    public interface OnScrollStateChangedListener {
        void onScrollStateChanged(int scrollState);
    }

    public SnapScrollTouchListener(android.widget.HorizontalScrollView scrollView, ViewGroup content,
                                   boolean snapToEnd, OnScrollStateChangedListener listener, boolean snap) {
        this.scrollView = scrollView;
        this.content = content;
        this.snapToEnd = snapToEnd;
        this.listener = listener;
        this.snap = snap;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (snap) {
                    setState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    scrollView.post(this::snap);
                } else {
                    setState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void snap() {
        int x = scrollView.getScrollX();
        int best = x;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            int edge = snapToEnd ? child.getRight() - scrollView.getWidth() : child.getLeft();
            if (Math.abs(edge - x) < bestDistance) {
                bestDistance = Math.abs(edge - x);
                best = edge;
            }
        }
        scrollView.smoothScrollTo(Math.max(0, best), 0);
        setState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onScrollStateChanged(newState);
            }
        }
    }
}
