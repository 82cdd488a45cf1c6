package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.torletro.clgpuimage.GPUImage;

import java.io.Closeable;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The live camera of the AI beauty-advisor flow: the front camera's preview with the beautifier.
 * Once the camera runs, its parameters are set up on the camera thread, and the beautifier's
 * defaults are applied when the camera is ready and the view is laid out (or after 5 s).
 */
public class AiBaCameraCtrl implements SurfaceHolder.Callback {
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** Emits once the preview runs. */
    final BehaviorSubject<Object> cameraReady = BehaviorSubject.create();
    /** Emits once the camera view is laid out. */
    final BehaviorSubject<Object> cameraViewLaidOut = BehaviorSubject.create();
    volatile boolean cameraSettingSuccess;
    private final FragmentActivity activity;
    private final DisposableHost host;
    private final GPUImageCameraView cameraView;
    private final Listener listener;
    private final CameraHolder cameraHolder = new CameraHolder();
    private MakeupCamKernel kernel;
    private CameraPreview preview;
    private Disposable setupDisposable;
    private volatile boolean focusFlag;

    /** Told when the camera screen should close. */
    public interface Listener {
        void onExit();
    }

    public AiBaCameraCtrl(FragmentActivity activity, DisposableHost host, View rootView, GPUImageCameraView cameraView, Listener listener) {
        this.activity = activity;
        this.host = host;
        this.cameraView = cameraView;
        this.listener = listener;
    }

    public void initialize() {
        kernel = new MakeupCamKernel(cameraView, null, GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        preview = new CameraPreview(activity, kernel, this::onCameraOpened, listener::onExit);
        CameraPreview.notifyFirstLayout(cameraView, cameraViewLaidOut);
    }

    private void onCameraOpened() {
        Camera camera = preview.getCamera();
        if (camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new SetupCameraParamsRunnable(this, size.width, size.height));
        cameraReady.onNext(Boolean.TRUE);
    }

    /** Sets the preview size and the autofocus callback; throws when no camera is open. */
    void setupCameraParameters(int previewWidth, int previewHeight) {
        Camera camera = preview.getCamera();
        if (camera == null) {
            throw new IllegalStateException("Camera is not open");
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);
        camera.setAutoFocusMoveCallback(new AutoFocusMoveListener());
    }

    /** Whether the camera may focus on its own; applied when the camera holder is closed. */
    void setFocusFlag(boolean focus) {
        focusFlag = focus;
    }

    CameraHolder getCameraHolder() {
        return cameraHolder;
    }

    public MakeupCamKernel getCameraSettings() {
        return kernel;
    }

    /** Holds the setup's wait for the camera; a newer one replaces it. */
    void setDisposable(Disposable disposable) {
        if (setupDisposable != null) {
            setupDisposable.dispose();
            host.removeDisposable(setupDisposable);
        }
        setupDisposable = disposable;
        host.addDisposable(disposable);
    }

    public void terminate() {
        if (preview != null) {
            preview.close();
        }
    }

    public void onStart() {
    }

    public boolean canResume() {
        return CameraPreview.hasPermissions(activity);
    }

    public void onResume() {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new DelayedMakeupRunnable(this));
    }

    public void startPreview() {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new CameraStartRunnable(this));
    }

    public void onPause() {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new CameraStopRunnable(this));
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (setupDisposable != null) {
            setupDisposable.dispose();
        }
        terminate();
    }

    /** True lets the screen go back. */
    public boolean onBackPressed() {
        return true;
    }

    void startCameraPreview() {
        preview.setResumed(true);
    }

    void stopCameraPreview() {
        preview.setResumed(false);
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
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new CameraRefreshRunnable(this));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        preview.setSurfaceReady(false);
    }

    /** The camera's focus setting: closing it hands the focus flag to the camera. */
    final class CameraHolder implements Closeable {
        @Override
        public void close() {
            preview.setContinuousFocus(focusFlag);
        }
    }
}
