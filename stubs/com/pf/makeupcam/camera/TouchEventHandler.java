package com.pf.makeupcam.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the maker's makeup camera library: turns a tap on the preview into a focus on that
 * spot of the camera image, showing the focus ring meanwhile.
 */
public class TouchEventHandler implements View.OnTouchListener {
    private final FocusController focusController;
    private final FocusAreaView focusAreaView;
    private int displayOrientation;
    private boolean backFacing;
    private boolean flashEnabled;
    private Listener listener;

    /** Told of a tap and of the focus it starts. */
    public interface Listener {
        void onTap(android.graphics.PointF point);

        void onFocusStart();

        void onFocusSucceeded();

        void onFocusFailed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Whether the flash may light the focus (kept; the stand-in focuses without it). */
    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
    }

    public TouchEventHandler(FocusController focusController, FocusAreaView focusAreaView) {
        this.focusController = focusController;
        this.focusAreaView = focusAreaView;
    }

    public void setCamera(Camera camera) {
        focusController.setCamera(camera);
    }

    public void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    public void setBackFacing(boolean backFacing) {
        this.backFacing = backFacing;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return event.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        return onSingleTapConfirmed(v, event);
    }

    /** A tap focuses on its spot. */
    public boolean onSingleTapConfirmed(View v, MotionEvent event) {
        Matrix m = new Matrix();
        m.setScale(backFacing ? 1 : -1, 1);
        m.postRotate(displayOrientation);
        m.postScale(v.getWidth() / 2000f, v.getHeight() / 2000f);
        m.postTranslate(v.getWidth() / 2f, v.getHeight() / 2f);
        Matrix toCamera = new Matrix();
        m.invert(toCamera);
        float half = Math.min(v.getWidth(), v.getHeight()) / 10f;
        RectF r = new RectF(event.getX() - half, event.getY() - half, event.getX() + half, event.getY() + half);
        toCamera.mapRect(r);
        Rect area = new Rect(clamp(r.left), clamp(r.top), clamp(r.right), clamp(r.bottom));
        focusAreaView.setFocusPoint(event.getX(), event.getY());
        focusAreaView.onStart();
        final Listener l = listener;
        if (l != null) {
            l.onTap(new android.graphics.PointF(event.getX(), event.getY()));
            l.onFocusStart();
        }
        focusController.focus(area, (success, camera) -> focusAreaView.post(() -> {
            focusAreaView.onStop();
            if (l != null) {
                if (success) {
                    l.onFocusSucceeded();
                } else {
                    l.onFocusFailed();
                }
            }
        }));
        return true;
    }

    /** A long press focuses on its spot, as a tap does. */
    public void onLongPress(View v, MotionEvent event) {
        onSingleTapConfirmed(v, event);
    }

    private static int clamp(float v) {
        return Math.max(-1000, Math.min(1000, Math.round(v)));
    }

    public void setFacingBack(boolean backFacing) {
        setBackFacing(backFacing);
    }
}
