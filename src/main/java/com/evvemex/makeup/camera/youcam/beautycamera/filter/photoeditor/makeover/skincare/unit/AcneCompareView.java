package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Before/after view of the acne camera's detail page: the result image is drawn whole and the
 * original is drawn over it left of a divider that follows the finger while comparing.
 */
public class AcneCompareView extends View {
    private Bitmap beforeImage;
    private Bitmap afterImage;
    private float divider = 0.5f;
    private boolean comparing;
    private final Rect dst = new Rect();

    public AcneCompareView(Context context) {
        super(context);
    }

    public AcneCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBeforeImage(Bitmap bitmap) {
        beforeImage = bitmap;
        invalidate();
    }

    public void setAfterImage(Bitmap bitmap) {
        afterImage = bitmap;
        invalidate();
    }

    /** Puts the divider back in the middle. */
    public void reset() {
        divider = 0.5f;
        invalidate();
    }

    /** Lets go of the images. */
    public void release() {
        beforeImage = null;
        afterImage = null;
        comparing = false;
        invalidate();
    }

    public void startCompare() {
        comparing = true;
        invalidate();
    }

    public void stopCompare() {
        comparing = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!comparing || getWidth() == 0) {
            return false;
        }
        divider = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dst.set(0, 0, getWidth(), getHeight());
        if (afterImage != null) {
            canvas.drawBitmap(afterImage, null, dst, null);
        }
        if (comparing && beforeImage != null) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth() * divider, getHeight());
            canvas.drawBitmap(beforeImage, null, dst, null);
            canvas.restore();
        }
    }
}
