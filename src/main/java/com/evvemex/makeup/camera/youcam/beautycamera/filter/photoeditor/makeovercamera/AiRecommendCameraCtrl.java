package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.torletro.clgpuimage.GPUImage;

/**
 * The live camera of the AI product recommendation: the front camera's preview with live makeup,
 * and the export of a captured picture for the recommendation.
 */
public class AiRecommendCameraCtrl implements SurfaceHolder.Callback {
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final FragmentActivity activity;
    private final GPUImageCameraView cameraView;
    private final CameraStateListener listener;
    private MakeupCamKernel kernel;
    private CameraPreview preview;

    /** Told when the camera screen should close. */
    public interface CameraStateListener {
        void onCloseRequested();
    }

    /** The captured picture could not be made. */
    public static class PreProcessedImageException extends RuntimeException {
        public PreProcessedImageException(String message) {
            super(message);
        }
    }

    public AiRecommendCameraCtrl(FragmentActivity activity, DisposableHost host, View rootView, GPUImageCameraView cameraView,
                                 CameraStateListener listener) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.listener = listener;
    }

    /** The captured picture as an opaque copy, or null when it cannot be copied. */
    static Bitmap tryExport(LiveMakeupCtrl.ImageHolder holder) {
        try {
            return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (RuntimeException | OutOfMemoryError e) {
            Log.e("AiRecommendCameraCtrl", "tryExport", e);
            return null;
        }
    }

    /** The captured picture at half size, when a full copy failed. */
    static Bitmap exportFallback(LiveMakeupCtrl.ImageHolder holder) {
        Bitmap source = holder.bitmap;
        return Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 2), Math.max(1, source.getHeight() / 2), true);
    }

    public void init() {
        kernel = new MakeupCamKernel(cameraView, null, GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        preview = new CameraPreview(activity, kernel, () -> MakeupCamKernel.CAMERA_EXECUTOR.execute(new CameraHandleRunnable(this)),
                listener::onCloseRequested);
    }

    public MakeupCamKernel getCameraSettings() {
        return kernel;
    }

    /** The preview runs: the camera's continuous focus reports its moves. */
    void handleCameraStart() {
        Camera camera = preview.getCamera();
        if (camera != null) {
            camera.setAutoFocusMoveCallback(new AutoFocusMoveListener());
        }
    }

    public void closeCamera() {
        if (preview != null) {
            preview.close();
        }
    }

    public void onStart() {
    }

    public boolean isCameraReady() {
        return CameraPreview.hasPermissions(activity);
    }

    public void onResume() {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new RecommendDelayedMakeupRunnable(this));
    }

    public void startCamera() {
        preview.setResumed(true);
    }

    public void onPause() {
        preview.setResumed(false);
    }

    public void onStop() {
    }

    public void onDestroy() {
        closeCamera();
    }

    /** True lets the screen go back. */
    public boolean onBackPressed() {
        return true;
    }

    /** Starts the preview afresh (the surface changed). */
    void refreshCamera() {
        preview.restart();
    }

    /** Live makeup runs again after a pause. */
    void resetMakeupState() {
        kernel.getLiveMakeupCtrl().setPaused(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        preview.setSurfaceReady(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new RecommendRefreshRunnable(this));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        preview.setSurfaceReady(false);
    }
}
