/*
 * Shows an integer clamped to 0..255 as text and changes it by vertical drags. Touch down records
 * the y position, each move turns the distance since then into whole steps, and up or cancel ends
 * the gesture; setValue is the way code changes the value.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A number in the colour picker (a colour channel, shimmer or intensity) that the user changes by
 * dragging up or down on it, one step per few pixels.
 */
public class ScrollableNumberPicker extends TextView {
    private static final int STEP_PIXELS = 8;

    /**
     * Both are private and set only here, so the value always stays within 0..255.
     */
    private int minValue = 0;
    private int maxValue = 255;
    private int value;
    private float lastY;
    private NumberPickerListener listener;

    public ScrollableNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(String.valueOf(value));
    }

    public void setListener(NumberPickerListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /** Sets the value, clamped to the range; the listener hears it only when notify is set. */
    public void setValue(int newValue, boolean notify) {
        // With notify set, the listener hears the value even when the clamp leaves it unchanged,
        // with fromUser false.
        value = Math.max(minValue, Math.min(maxValue, newValue));
        setText(String.valueOf(value));
        if (notify && listener != null) {
            listener.onValueChanged(value, false);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up raises the value, and the cast truncates toward zero. For example,
                // moving from lastY 100 to y 79 gives 21 / 8 = 2 steps, and lastY becomes 84, so
                // the 5 leftover pixels count toward the next step.
                int steps = (int) ((lastY - event.getY()) / STEP_PIXELS);
                if (steps != 0) {
                    lastY -= steps * STEP_PIXELS;
                    int old = value;
                    setValue(value + steps, false);
                    // At a bound the clamp leaves the value unchanged, so the listener is not
                    // called.
                    if (old != value && listener != null) {
                        listener.onValueChanged(value, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Sent at the end of every gesture, even one that changed nothing.
                if (listener != null) {
                    listener.onValueChangeEnd();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
