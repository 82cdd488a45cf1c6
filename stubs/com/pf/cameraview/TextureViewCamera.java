package com.pf.cameraview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.pf.cameraview.utils.CameraConfigs;

/** Stands in for the maker's camera view library: the live preview of a platform (Camera1) camera in a TextureView. */
public class TextureViewCamera extends BaseCamera implements TextureView.SurfaceTextureListener {
    private final TextureView textureView;
    private Camera camera;
    private CameraConfigs pending;

    public TextureViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void start(CameraConfigs configs) {
        pending = configs;
        if (textureView.isAvailable()) {
            open(textureView.getSurfaceTexture());
        }
    }

    private void open(SurfaceTexture texture) {
        CameraConfigs configs = pending;
        pending = null;
        if (configs == null || camera != null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == configs.facing) {
                    id = i;
                    break;
                }
            }
            Camera.getCameraInfo(id, info);
            int degrees = configs.displayRotation * 90;
            int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
            camera = Camera.open(id);
            camera.setDisplayOrientation(orientation);
            camera.setPreviewTexture(texture);
            camera.startPreview();
            if (listener != null) listener.onStarted(this);
        } catch (Exception e) {
            stop();
            if (listener != null) listener.onError(e);
        }
    }

    @Override
    public void stop() {
        pending = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            if (listener != null) listener.onStopped(this);
        }
    }

    @Override
    public boolean isStarted() {
        return camera != null;
    }

    @Override
    public Controller getController() {
        Camera c = camera;
        return c == null ? null : callback -> c.takePicture(callback::onShutter,
                (data, cam) -> callback.onRawPicture(data), (data, cam) -> {
                    callback.onJpegPicture(data);
                    cam.startPreview();
                });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        open(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
