package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.Log;

import java.util.List;
import java.util.Locale;

/**
 * Pinch zoom of the live camera: a scale gesture changes the camera's zoom ratio (1 = none, up to
 * the camera's largest), and the view shows the ratio for a moment.
 */
public class CameraZoomView extends TextView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final long SHOW_MILLIS = 1000L;
    private final Runnable hide = () -> setVisibility(View.INVISIBLE);
    private Camera camera;
    private float zoomLevel = 1f;

    public CameraZoomView(Context context) {
        this(context, null);
    }

    public CameraZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
    }

    /** The camera to zoom; null while none is open. A new camera starts unzoomed. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        zoomLevel = 1f;
    }

    /** Zooms the camera to the ratio (1 = none), within what it supports. */
    public void setZoomLevel(float level) {
        Camera current = camera;
        if (current == null) {
            return;
        }
        try {
            Camera.Parameters parameters = current.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            List<Integer> ratios = parameters.getZoomRatios();
            int index = 0;
            while (index + 1 < ratios.size() && ratios.get(index + 1) <= level * 100f) {
                index++;
            }
            parameters.setZoom(index);
            current.setParameters(parameters);
            zoomLevel = Math.max(1f, Math.min(level, ratios.get(ratios.size() - 1) / 100f));
            setText(String.format(Locale.US, "%.1fx", zoomLevel));
            setVisibility(View.VISIBLE);
            removeCallbacks(hide);
            postDelayed(hide, SHOW_MILLIS);
        } catch (RuntimeException e) {
            Log.e("CameraZoomView", "setZoomLevel", e);
        }
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        setZoomLevel(zoomLevel * detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return camera != null;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
