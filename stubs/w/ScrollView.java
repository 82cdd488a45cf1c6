package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/** Stands in for the maker's widget library: a scroll view that reports scrolling and tells whether a child shows. */
public class ScrollView extends android.widget.ScrollView {
    private OnScrollChangedListener listener;

    /** Told of each scroll change. */
    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView view, int left, int top, int oldLeft, int oldTop);
    }

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /** Whether part of the child shows in this view. */
    public boolean isViewVisible(View child) {
        Rect r = new Rect();
        getHitRect(r);
        return child.getLocalVisibleRect(r);
    }

    /** Whether all of the child shows in this view. */
    public boolean isViewFullyVisible(View child) {
        Rect r = new Rect();
        return child.getLocalVisibleRect(r) && r.height() == child.getHeight() && r.width() == child.getWidth();
    }
}
