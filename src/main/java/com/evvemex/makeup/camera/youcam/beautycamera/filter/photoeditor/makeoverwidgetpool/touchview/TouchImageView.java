/*
 * Pinch-zooms and pans the image by editing one Matrix that holds the fit-to-view transform times
 * the user's zoom and pan. Every touch goes through handleTouch, which feeds the scale detector
 * first and then pans by the finger's movement. Each change is followed by fixTranslation, which
 * pulls the image back into place. fitImage drops all zoom and pan and refits whenever the
 * drawable or the view size changes. The field scale mirrors the zoom part of the matrix, so the
 * two must always change together.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view that pinch-zooms (1x to 4x) and pans its image. A touch listener set on it is told
 * after the view has handled the touch; handleTouch lets a twin view follow the same gesture.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * Upper bound of the zoom relative to the fitted image, not of the matrix's own scale.
     */
    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private OnTouchListener userTouchListener;
    /**
     * Zoom relative to the fitted image. onScale keeps it within 1 to MAX_SCALE, and fitImage sets
     * it back to 1.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps this step so scale times factor stays within 1 to MAX_SCALE. For example,
                // at scale 3 a detector factor of 2 becomes min(2, 4/3) = 1.33, giving scale 4. At
                // scale 1.2 a factor of 0.5 becomes max(1/1.2, 0.5) = 0.83, giving scale 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Scales about the pinch focus so the point under the fingers stays put.
                // fixTranslation then closes any gap this opens at an edge.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        // The internal listener is set through super because the override below only stores the
        // caller's listener. Because of this the view's own zoom handling can't be replaced.
        super.setOnTouchListener((v, event) -> handleTouch(event, true));
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        // Stored rather than installed. handleTouch calls it after the view has moved the image,
        // and only when notifyListener is true.
        userTouchListener = listener;
    }

    /** Whether there is an image to zoom. */
    public boolean isZoomEnabled() {
        return getDrawable() != null;
    }

    /** Zooms or pans by the touch; tells the listener set on this view only when notifyListener. */
    public boolean handleTouch(MotionEvent event, boolean notifyListener) {
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE is
        // checked below.
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the pan anchor moves to a finger still down: index 1 if
                // pointer 0 lifted, else 0. Without this the next move would jump by the distance
                // between the two fingers.
                int remaining = index == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch. The anchor below still updates during a
                // pinch, so the image doesn't jump when the pinch ends.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    fixTranslation();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        setImageMatrix(matrix);
        if (notifyListener && userTouchListener != null) {
            userTouchListener.onTouch(this, event);
        }
        // Always consumes the event, so the view keeps getting the rest of the gesture.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The parent constructor may call this before this class's fields are set.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a resize refits and discards any zoom and pan.
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        scale = 1f;
        matrix.reset();
        // Before layout, or for a drawable without an intrinsic size, the matrix stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER fits the whole image inside the view, keeping its aspect ratio. For example,
            // 2000x1000 in a 1000x1000 view scales by 0.5 to 1000x500, placed from y 250 to 750.
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /** Keeps the image covering the view where it is larger, centred where it is smaller. */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The bounds are now the image's current rectangle on screen.
        matrix.mapRect(bounds);
        matrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));
    }

    /**
     * Returns the shift along one axis. If the image fits, it is centred: start 100, end 700 and
     * size 1000 give (1000-600)/2-100 = 100. If it is larger, the near gap is closed: start -300,
     * end 900 and size 1000 give 1000-900 = 100. With no gap the shift is 0.
     */
    private static float offset(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
