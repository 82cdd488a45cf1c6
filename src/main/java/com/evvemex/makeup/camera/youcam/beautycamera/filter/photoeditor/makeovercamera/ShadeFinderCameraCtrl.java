package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shade.ShadePalette;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.ShadeAnalysisData;
import com.pf.makeupcam.camera.ShadeFinderQualityCheck;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.clgpuimage.GPUImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import kotlin.Pair;
import kotlin.jvm.internal.Ref;

/**
 * The shade finder's camera: the front camera's preview with the live shade analysis. Once the
 * camera runs, its parameters and the shade finder mode are set up; each reading of a detected
 * face is matched to the nearest foundation, which is shown and applied, and its frame uploaded.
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
    /** The match of the last reading. */
    private Disposable matchDisposable = Disposables.disposed();
    private final TextView matchText;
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
        matchText = rootView.findViewById(R.id.shadeFinderMatchText);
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

    /**
     * The reading of a detected face is matched against the foundation palettes (the items of the
     * installed skin toner SKUs), as the shade group finder does; the nearest is shown and applied.
     * Its frame is uploaded.
     */
    private void onAnalyze(ShadeAnalysisData data, ShadeFinderQualityCheck qualityCheck, LiveMakeupCtrl.FrameData frame) {
        if (!qualityCheck.check.m_is_face_detected) {
            return;
        }
        matchDisposable.dispose();
        Ref.ObjectRef<Pair<String, String>> usedSku = new Ref.ObjectRef<>();
        matchDisposable = Single.fromCallable(() -> matchFoundation(data.report.skin_color))
                .doOnSuccess(new ShadeFinderCameraCtrlUsedSkuConsumer(usedSku))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(match -> applyMatch(usedSku.element), new ShadeFinderCameraCtrlSkuErrorLogger());
        host.addDisposable(matchDisposable);
        analysisDisposable.dispose();
        analysisDisposable = Single.fromCallable(new ShadeFinderCameraCtrlSaveBitmapCallable(frame))
                .flatMap(file -> new ShadeFinderCameraCtrlUploadFunction().apply(file).doFinally(new DeleteFileAction(file)))
                .subscribeOn(Schedulers.io())
                .subscribe(new ShadeFinderCameraCtrlUploadResponseLogger(), new ShadeFinderCameraCtrlUploadErrorLogger());
        host.addDisposable(analysisDisposable);
    }

    /** The SKU and item (palette) of the foundation nearest the colour; NoSuchElementException when none is installed. */
    private static Pair<String, String> matchFoundation(int color) {
        List<YMKPrimitiveData.ShadeItem> shades = new ArrayList<>();
        Map<String, String> skuOfItem = new HashMap<>();
        for (SkuMetadata sku : SkuManager2.getInstance().getSkus(BeautyMode.SKIN_TONER.getFeatureType().toString())) {
            for (Map.Entry<String, String> item : sku.getPaletteColorMap().entrySet()) {
                List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
                for (String hex : TextUtils.split(item.getValue(), ",")) {
                    colors.add(new YMKPrimitiveData.DetectedColor(Color.parseColor("#" + hex.trim())));
                }
                shades.add(new YMKPrimitiveData.ShadeItem(item.getKey(), colors));
                skuOfItem.put(item.getKey(), sku.getGuid());
            }
        }
        List<ShadePalette> palettes = ShadeFinderUtils.Companion.calculateDistances(color, ShadeFinderUtils.Companion.getShadePalettes(shades));
        ShadePalette best = Collections.min(palettes, (a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return new Pair<>(skuOfItem.get(best.getPaletteId()), best.getPaletteId());
    }

    /** Shows the matched foundation and applies it to the preview. */
    private void applyMatch(Pair<String, String> sku) {
        if (sku == null) {
            return;
        }
        String name = sku.getFirst();
        for (SkuMetadata metadata : SkuManager2.getInstance().getSkus(BeautyMode.SKIN_TONER.getFeatureType().toString())) {
            if (metadata.getGuid().equals(sku.getFirst())) {
                name = metadata.getName();
            }
        }
        matchText.setText(name + " " + sku.getSecond());
        matchText.setVisibility(View.VISIBLE);
        kernel.apply(kernel.requestBuilder().setBeautyMode(BeautyMode.SKIN_TONER).setSkuGuid(sku.getFirst())
                .setPaletteGuid(sku.getSecond()).build());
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
        matchDisposable.dispose();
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
