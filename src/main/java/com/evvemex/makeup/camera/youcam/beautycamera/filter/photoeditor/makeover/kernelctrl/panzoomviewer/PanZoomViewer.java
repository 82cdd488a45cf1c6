package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The image viewer that the user can zoom and pan, and fling over (to step through looks). */
public class PanZoomViewer extends ImageViewer {
    /** What the viewer is doing, told to StatusManager's viewer listeners. */
    public enum ViewerState {
        IDLE, ZOOMING, PANNING
    }

    /** Told of a fling over the viewer. */
    public interface FlingListener extends FlingGestureListener {
    }

    private final List<FlingListener> flingListeners = new CopyOnWriteArrayList<>();
    private final GestureDetector flingDetector;

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        flingDetector = new GestureDetector(context, new FlingGestureListener.SimpleGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return !flingListeners.isEmpty();
            }

            @Override
            public void onFling(FlingGestureListener.Direction direction) {
                for (FlingListener listener : flingListeners) {
                    listener.onFling(direction);
                }
            }
        });
    }

    public void addFlingListener(FlingListener listener) {
        if (!flingListeners.contains(listener)) {
            flingListeners.add(listener);
        }
    }

    public void removeFlingListener(FlingListener listener) {
        flingListeners.remove(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = flingDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }

    /** Back to the whole image, unzoomed. */
    public void reset() {
        setScaleType(ScaleType.FIT_CENTER);
        setImageMatrix(null);
    }

    /** The viewer's own touch handling (pan and zoom), as a touch dispatcher id. */
    public static final java.util.UUID PAN_ZOOM_MODE = java.util.UUID.nameUUIDFromBytes("PanZoomViewer".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private java.util.UUID touchDispatcher = PAN_ZOOM_MODE;

    /** Which dispatcher (by id) the viewer's touches go to. */
    public void setTouchDispatcher(java.util.UUID dispatcher) {
        touchDispatcher = dispatcher;
    }

    public java.util.UUID getTouchDispatcher() {
        return touchDispatcher;
    }
}
