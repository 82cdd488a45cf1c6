package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Stands in for outside code: a RelativeLayout that reports changes of its pressed state.
 */
public class ObservableRelativeLayout extends RelativeLayout {
    private PressStateChangeListener pressStateChangeListener;

    /** Hears the layout being pressed and released. */
    public interface PressStateChangeListener {
        void onPressStateChanged(ObservableRelativeLayout layout, boolean pressed);
    }

    public ObservableRelativeLayout(Context context) {
        super(context);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressStateChangeListener(PressStateChangeListener listener) {
        pressStateChangeListener = listener;
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        if (pressStateChangeListener != null) {
            pressStateChangeListener.onPressStateChanged(this, pressed);
        }
    }
}
