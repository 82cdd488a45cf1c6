package com.pf.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.TextureView;

import com.pf.cameraview.utils.CameraConfigs;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the maker's camera view library: the live preview of a platform (Camera1) camera in a
 * TextureView. A camera that gives no JPEG bytes for a picture (one without a sensor) gets the last
 * preview frame, encoded as JPEG, as its picture.
 */
public class TextureViewCamera extends BaseCamera implements TextureView.SurfaceTextureListener {
    private final TextureView textureView;
    private Camera camera;
    private CameraConfigs pending;
    private volatile byte[] lastFrame;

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
            camera.setPreviewCallback((data, cam) -> lastFrame = data);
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
            camera.setPreviewCallback(null);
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
                    callback.onJpegPicture(data != null && data.length > 0 ? data : encodeLastFrame(cam));
                    cam.startPreview();
                });
    }

    /** The last preview frame (NV21) as JPEG; empty when no frame came. */
    private byte[] encodeLastFrame(Camera cam) {
        byte[] frame = lastFrame;
        if (frame == null) {
            return new byte[0];
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(frame, ImageFormat.NV21, size.width, size.height, null)
                .compressToJpeg(new Rect(0, 0, size.width, size.height), 95, out);
        return out.toByteArray();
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
