package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stands in for outside code: the live show panel that can float as a small window. The window
 * is the panel scaled by the scale ratios and moved with moveTo.
 */
public class DraggableLivePanel extends FrameLayout {
    private static final float WINDOW_SCALE = 0.3f;
    private GestureDetector gestureDetector;
    private AnimationCompleteCallback animationCompleteCallback;

    /** Hears the end of the panel's expand animation. */
    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }

    public DraggableLivePanel(Context context) {
        super(context);
    }

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    public float getXScaleRatio() {
        return WINDOW_SCALE;
    }

    public float getYScaleRatio() {
        return WINDOW_SCALE;
    }

    /** Makes the panel the floating window with its top-left corner at x, y. */
    public void moveTo(int x, int y) {
        setPivotX(0f);
        setPivotY(0f);
        setScaleX(WINDOW_SCALE);
        setScaleY(WINDOW_SCALE);
        setTranslationX(x);
        setTranslationY(y);
    }

    public void setAnimationCompleteCallback(AnimationCompleteCallback callback) {
        animationCompleteCallback = callback;
    }

    /** Grows the floating window back to the full panel. */
    public void playAnimation() {
        animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).withEndAction(() -> {
            if (animationCompleteCallback != null) {
                animationCompleteCallback.onAnimationComplete();
            }
        }).start();
    }
}
