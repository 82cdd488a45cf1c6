package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.AiRecommendPreviewDialog;
import com.google.gson.Gson;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.torletro.clgpuimage.GPUImage;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import w.dialogs.AlertDialog;

/**
 * The live camera of the AI product recommendation: the front camera's preview with live makeup,
 * and the export of a captured picture for the recommendation.
 */
public class AiRecommendCameraCtrl implements SurfaceHolder.Callback {
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final FragmentActivity activity;
    private final DisposableHost host;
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
        this.host = host;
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
        cameraView.setOnClickListener(v -> capture());
    }

    /** A tap on the preview takes the shot; the session's capture goes to the recommendation. */
    void capture() {
        kernel.getLiveMakeupCtrl().capture(result -> recommend(LiveMakeupCtrl.getSessionState()), false, false);
    }

    /**
     * The shot is exported, uploaded and sent to the recommend request; the reply is stored as the
     * recommendation (AiRecommendHelper.saveRecommendation) and the shot shown in the preview
     * dialog, whose OK closes the camera. Any failure shows the network message.
     */
    void recommend(LiveMakeupCtrl.ImageHolder holder) {
        host.addDisposable(Single.fromCallable(new BitmapCaptureCallable(holder))
                .flatMap(bitmap -> Single.just(BitmapExportPairer.INSTANCE.apply(bitmap))
                        .map(Globals.getInstance().getExporter().saveBitmapFunction)
                        .flatMap(file -> new NetworkRequests.FileRequest(file).execute().doFinally(new DeleteFileAction(file)))
                        .flatMap(upload -> new NetworkRequests.ItemRequest(upload.getUrl(), false).execute())
                        .map(response -> {
                            ConsultationModeUnit.AiRecommendHelper.saveRecommendation(new Gson().toJson(response));
                            return bitmap;
                        }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPreview, error -> {
                    Log.e("AiRecommendCameraCtrl", "recommend", error);
                    new AlertDialog.Builder(activity).setDefaultStyle().setMessage(R.string.network_not_available)
                            .setPositiveButton(R.string.dialog_Ok, (android.content.DialogInterface.OnClickListener) null).create().show();
                }));
    }

    private void showPreview(Bitmap shot) {
        AiRecommendPreviewDialog dialog = new AiRecommendPreviewDialog(activity);
        dialog.setCallback(new AiRecommendPreviewDialog.PreviewCallback() {
            @Override
            public void onConfirm() {
                listener.onCloseRequested();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        dialog.showPreview(shot);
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
