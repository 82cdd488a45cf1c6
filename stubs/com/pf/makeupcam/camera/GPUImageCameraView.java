package com.pf.makeupcam.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.render.FrameRateListener;

/**
 * Stands in for the maker's makeup camera library: the OpenGL view that shows the made-up camera
 * preview through its GPU image. The renderer is not at hand; the view reports no frame rate. Its
 * output is the view's size: the renderer and the filter learn it as the view is laid out.
 */
public class GPUImageCameraView extends GLSurfaceView {
    private final GPUImage gpuImage = new GPUImage();
    private FrameRateListener frameRateListener;
    private com.torletro.clgpuimage.ImageFilter filter;

    public GPUImageCameraView(Context context) {
        super(context);
    }

    public GPUImageCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /** The filter the preview is drawn through (kept; the renderer is not at hand); it learns the output size. */
    public void setFilter(com.torletro.clgpuimage.ImageFilter filter) {
        this.filter = filter;
        if (filter != null && getWidth() > 0 && getHeight() > 0) {
            filter.onOutputSizeChanged(getWidth(), getHeight());
        }
    }

    /** The renderer draws into the view's surface: its frame takes the view's size. */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        gpuImage.getRenderer().setFrameSize(width, height);
        if (filter != null) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    public com.torletro.clgpuimage.ImageFilter getFilter() {
        return filter;
    }

    public void setRenderFrameRateListener(FrameRateListener listener) {
        frameRateListener = listener;
    }
}
