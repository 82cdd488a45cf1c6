package com.torletro.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stands in for outside code: the brand wall's view over the camera; touches inside the
 * reference view go through to the views below.
 */
public class LauncherCameraView extends FrameLayout {
    private View touchReferenceView;
    private View dragLayout;
    private View productInfoContainer;

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindViews(View referenceView, View dragLayout, View productInfoContainer) {
        touchReferenceView = referenceView;
        this.dragLayout = dragLayout;
        this.productInfoContainer = productInfoContainer;
    }

    public void setTouchReferenceView(View view) {
        touchReferenceView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View reference = touchReferenceView;
        if (reference == null) {
            return super.onTouchEvent(event);
        }
        int[] at = new int[2];
        reference.getLocationOnScreen(at);
        float x = event.getRawX() - at[0];
        float y = event.getRawY() - at[1];
        boolean inside = x >= 0 && y >= 0 && x < reference.getWidth() && y < reference.getHeight();
        return !inside && super.onTouchEvent(event);
    }
}
