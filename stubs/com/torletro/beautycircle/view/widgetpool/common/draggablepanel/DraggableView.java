package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stands in for outside code: a layout whose top view can be shrunk into a corner window
 * (minimized) and grown back (maximized).
 */
public class DraggableView extends FrameLayout {
    private static final float MINIMIZED_SCALE = 0.3f;
    private boolean topViewResize;
    private int topViewHeight;
    private int topViewMarginBottom;
    private boolean minimized;

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopViewResize(boolean resize) {
        topViewResize = resize;
    }

    public void setTopViewHeight(int height) {
        topViewHeight = height;
    }

    public void setTopViewMarginBottom(int margin) {
        topViewMarginBottom = margin;
    }

    /** The view the user drags: the first child. */
    public android.view.View getDraggedView() {
        return getChildCount() > 0 ? getChildAt(0) : this;
    }

    public boolean isMinimized() {
        return minimized;
    }

    public void maximize() {
        minimized = false;
        View top = getChildCount() > 0 ? getChildAt(0) : null;
        if (top != null) {
            top.setScaleX(1f);
            top.setScaleY(1f);
            top.setTranslationX(0f);
            top.setTranslationY(0f);
        }
    }

    public void minimize() {
        minimized = true;
        View top = getChildCount() > 0 ? getChildAt(0) : null;
        if (top != null && topViewResize) {
            top.setPivotX(top.getWidth());
            top.setPivotY(topViewHeight > 0 ? topViewHeight : top.getHeight());
            top.setScaleX(MINIMIZED_SCALE);
            top.setScaleY(MINIMIZED_SCALE);
            top.setTranslationY(-topViewMarginBottom);
        }
    }
}
