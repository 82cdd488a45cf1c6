package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;

import java.util.List;

/**
 * Overlay of the edit view's image that shows the frames of the accessories being placed: a frame
 * is dragged with a finger, and the delete button at the corner of the last frame removes it.
 */
public class AccessoryView extends View {
    /** The delete button's callbacks; a tap is taken only while isDeleteEnabled. */
    public interface OnDeleteClickListener {
        void onDeleteClick();

        boolean isDeleteEnabled();
    }

    /** Touch listener of the panel; it sees every event after the view has moved its frames. */
    public interface TouchListener extends View.OnTouchListener {
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF deleteArea = new RectF();
    private OnDeleteClickListener deleteListener;
    private ImageViewer imageViewer;
    private RectF dragged;
    private float lastX;
    private float lastY;

    public AccessoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteListener = listener;
    }

    public void setImageViewer(ImageViewer viewer) {
        imageViewer = viewer;
    }

    public void release() {
        deleteListener = null;
        imageViewer = null;
        dragged = null;
    }

    /** Frames (view coordinates) shown with their controls. */
    protected List<RectF> getFrames() {
        return AccessoryDrawingCtrl.getShownFrames();
    }

    /** The frame a new accessory starts in: the middle third of the shown image, else of this view. */
    protected RectF defaultFrame() {
        RectF image = new RectF(0, 0, getWidth(), getHeight());
        if (imageViewer != null && imageViewer.getDrawable() != null) {
            image.set(imageViewer.getDrawable().getBounds());
            imageViewer.getImageMatrix().mapRect(image);
        }
        image.inset(image.width() / 3, image.height() / 3);
        return image;
    }

    /** The frame's place on the image (image pixels), as defaultFrame maps the image into this view. */
    public RectF toImage(RectF frame) {
        RectF image = new RectF(frame);
        Matrix inverse = new Matrix();
        if (imageViewer != null && imageViewer.getDrawable() != null && imageViewer.getImageMatrix().invert(inverse)) {
            inverse.mapRect(image);
        }
        return image;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<RectF> frames = getFrames();
        deleteArea.setEmpty();
        for (RectF frame : frames) {
            canvas.drawRect(frame, paint);
        }
        if (!frames.isEmpty()) {
            RectF last = frames.get(frames.size() - 1);
            float r = 12 * getResources().getDisplayMetrics().density;
            deleteArea.set(last.right - r, last.top - r, last.right + r, last.top + r);
            canvas.drawCircle(last.right, last.top, r, paint);
            canvas.drawLine(last.right - r / 2, last.top - r / 2, last.right + r / 2, last.top + r / 2, paint);
            canvas.drawLine(last.right - r / 2, last.top + r / 2, last.right + r / 2, last.top - r / 2, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (deleteArea.contains(x, y) && deleteListener != null && deleteListener.isDeleteEnabled()) {
                    dragged = null;
                    deleteListener.onDeleteClick();
                    return true;
                }
                dragged = null;
                for (RectF frame : getFrames()) {
                    if (frame.contains(x, y)) {
                        dragged = frame;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.offset(x - lastX, y - lastY);
                    invalidate();
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return super.dispatchTouchEvent(event);
    }
}
