package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.ShadeAnalysisData;
import com.pf.makeupcam.camera.ShadeFinderQualityCheck;
import com.torletro.clgpuimage.GPUImage;

import java.io.Closeable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The shade finder's camera: the front camera's preview with the live shade analysis. Once the
 * camera runs, its parameters and the shade finder mode are set up; the frame of each reading of a
 * detected face is uploaded.
 */
public class ShadeFinderCameraCtrl implements SurfaceHolder.Callback {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Emits once the camera view is laid out. */
    final BehaviorSubject<Object> onCameraViewLaidOut = BehaviorSubject.create();
    private final BehaviorSubject<Object> cameraOpened = BehaviorSubject.create();
    /** The setup's wait for the camera. */
    Disposable disposable = Disposables.disposed();
    /** The upload of the last analysed frame. */
    Disposable analysisDisposable = Disposables.disposed();
    private final FragmentActivity activity;
    private final DisposableHost host;
    private final GPUImageCameraView cameraView;
    private final CameraCtrlCallback callback;
    private final CameraHolder cameraHolder = new CameraHolder();
    private final ShadeAnalysisCallback analysisCallback = this::onAnalyze;
    private MakeupCamKernel kernel;
    private CameraPreview preview;
    private volatile boolean running;
    private volatile boolean cameraSet;

    /** Told when the shade finder camera ends. */
    public interface CameraCtrlCallback {
        void onCameraFinished();
    }

    /** Told each shade reading with its frame. */
    public interface ShadeAnalysisCallback {
        void onAnalyze(ShadeAnalysisData data, ShadeFinderQualityCheck qualityCheck, LiveMakeupCtrl.FrameData frame);
    }

    public ShadeFinderCameraCtrl(FragmentActivity activity, DisposableHost host, View rootView, GPUImageCameraView cameraView,
                                 CameraCtrlCallback callback) {
        this.activity = activity;
        this.host = host;
        this.cameraView = cameraView;
        this.callback = callback;
    }

    public void initialize() {
        kernel = new MakeupCamKernel(cameraView, null, GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        preview = new CameraPreview(activity, kernel, this::onCameraOpenedOnMain, callback::onCameraFinished);
        CameraPreview.notifyFirstLayout(cameraView, onCameraViewLaidOut);
    }

    private void onCameraOpenedOnMain() {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new ShadeFinderCameraCtrlSetupTask(this));
        cameraOpened.onNext(Boolean.TRUE);
    }

    Observable<Object> cameraOpenedObservable() {
        return cameraOpened;
    }

    /** Keeps the preview size the camera runs at and reports focus moves; throws when no camera is open. */
    void prepareCameraParameters() {
        Camera camera = preview.getCamera();
        if (camera == null) {
            throw new IllegalStateException("Camera is not open");
        }
        camera.setAutoFocusMoveCallback(new ShadeFinderAutoFocusMoveListener());
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new ShadeFinderCameraCtrlStartRunnable(this));
    }

    void setCameraFlag(boolean set) {
        cameraSet = set;
    }

    /** Whether the camera may focus on its own; applied when the camera holder is closed. */
    void runningState(boolean running) {
        this.running = running;
    }

    CameraHolder getCamera() {
        return cameraHolder;
    }

    LiveMakeupCtrl getMakeupCtrl() {
        return kernel.getLiveMakeupCtrl();
    }

    /** The shade readings start coming. */
    void startAnalysis() {
        getMakeupCtrl().setShadeReportListener(new ShadeFinderCameraCtrlAnalysisListener(analysisCallback));
    }

    /** The frame of a reading of a detected face is uploaded. */
    private void onAnalyze(ShadeAnalysisData data, ShadeFinderQualityCheck qualityCheck, LiveMakeupCtrl.FrameData frame) {
        if (!qualityCheck.check.m_is_face_detected) {
            return;
        }
        analysisDisposable.dispose();
        analysisDisposable = Single.fromCallable(new ShadeFinderCameraCtrlSaveBitmapCallable(frame))
                .flatMap(file -> new ShadeFinderCameraCtrlUploadFunction().apply(file).doFinally(new DeleteFileAction(file)))
                .subscribeOn(Schedulers.io())
                .subscribe(new ShadeFinderCameraCtrlUploadResponseLogger(), new ShadeFinderCameraCtrlUploadErrorLogger());
        host.addDisposable(analysisDisposable);
    }

    /** Live makeup runs again after a pause. */
    void resetLiveMakeup() {
        getMakeupCtrl().setPaused(false);
    }

    /** Readings start afresh. */
    void refreshShades() {
        startAnalysis();
    }

    /** The app closes: the camera is let go. */
    public void onCameraReady() {
        if (preview != null) {
            preview.close();
        }
    }

    public void start() {
    }

    public boolean isReady() {
        return CameraPreview.hasPermissions(activity);
    }

    public void resumePreview() {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new ShadeFinderCameraCtrlPostRunnable(this));
    }

    public void refresh() {
        preview.setResumed(true);
    }

    public void pause() {
        getMakeupCtrl().setShadeReportListener(null);
        preview.setResumed(false);
    }

    public void stop() {
    }

    public void destroy() {
        disposable.dispose();
        analysisDisposable.dispose();
        onCameraReady();
    }

    /** True lets the screen go back. */
    public boolean isBackHandled() {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        preview.setSurfaceReady(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        MakeupCamKernel.CAMERA_EXECUTOR.execute(new ShadeFinderCameraCtrlRefreshRunnable(this));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        preview.setSurfaceReady(false);
    }

    /** The camera's focus setting: closing it hands the running state to the camera's focus mode. */
    final class CameraHolder implements Closeable {
        @Override
        public void close() {
            preview.setContinuousFocus(running);
        }
    }
}
