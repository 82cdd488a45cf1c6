/*
 * Routes each touch event on a view to two Android detectors: a GestureDetector whose callbacks
 * forward single taps and long presses to a TouchEventHandler and flings to an optional
 * FlingGestureListener, and a ScaleGestureDetector driven by a CameraZoomView for pinch zoom.
 * onTouch records the touched view first so the tap callbacks can pass it along.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.TouchEventHandler;

public class GestureTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    private final ScaleGestureDetector scaleDetector;

    /**
     * Last view passed to onTouch; the tap and long-press callbacks hand this view to the handler.
     */
    private View touchedView;

    public GestureTouchListener(final Context context,
                                final TouchEventHandler touchHandler,
                                final CameraZoomView cameraZoomView,
                                final FlingGestureListener flingGestureListener) {
        this.gestureDetector = new GestureDetector(context,
                new FlingGestureListener.SimpleGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(final MotionEvent e) {
                        Log.debug("MotionEventDispatcher", "onSingleTapConfirmed");
                        return touchHandler.onSingleTapConfirmed(touchedView, e);
                    }

                    @Override
                    public void onLongPress(final MotionEvent e) {
                        touchHandler.onLongPress(touchedView, e);
                    }

                    @Override
                    public void onFling(final FlingGestureListener.Direction direction) {
                        // The fling listener may be null, in which case flings are dropped.
                        if (flingGestureListener != null) {
                            flingGestureListener.onFling(direction);
                        }
                    }
                });
        this.scaleDetector = new ScaleGestureDetector(context, cameraZoomView);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        this.touchedView = view;
        this.gestureDetector.onTouchEvent(event);
        this.scaleDetector.onTouchEvent(event);
        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }
}
