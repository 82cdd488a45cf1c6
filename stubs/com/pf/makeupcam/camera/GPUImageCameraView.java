package com.pf.makeupcam.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Stands in for the maker's makeup camera library: the OpenGL view that shows the made-up camera
 * preview. The GPU renderer is not at hand; the view reports no frame rate.
 */
public class GPUImageCameraView extends GLSurfaceView {
    private RenderFrameRateListener frameRateListener;

    /** Told the rendering frame rate. */
    public interface RenderFrameRateListener {
        void onFrameRate(float fps);
    }

    public GPUImageCameraView(Context context) {
        super(context);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderFrameRateListener(RenderFrameRateListener listener) {
        frameRateListener = listener;
    }
}
