package com.pf.makeupcam.camera;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.torletro.clgpuimage.GPUImage;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's makeup camera library: ties the camera view, the live makeup controller
 * and the effect controller together, and runs effects on its apply thread. The engine and renderer
 * it is given are kept but not used: effects are recorded, nothing is drawn. Requests run on the
 * engine's own thread, so a task on APPLY_EXECUTOR may wait for the request it submits.
 */
public class MakeupCamKernel {
    public static final ListeningExecutorService CAMERA_EXECUTOR = single("MakeupCam-camera");
    public static final ListeningExecutorService APPLY_EXECUTOR = single("MakeupCam-apply");
    public static final ListeningExecutorService CAPTURE_EXECUTOR = single("MakeupCam-capture");
    private static final ListeningExecutorService EFFECT_EXECUTOR = single("MakeupCam-effect");

    private final GPUImageCameraView cameraView;
    private final LiveMakeupCtrl liveMakeupCtrl = new LiveMakeupCtrl();
    private final ApplyEffectCtrl applyEffectCtrl = new ApplyEffectCtrl();
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    private final Beautifier beautifier = new Beautifier();

    private static ListeningExecutorService single(String name) {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(r -> new Thread(r, name)));
    }

    /** The engine (the app's) is the native part and is not used; the scale type goes to the view's GPU image. */
    public MakeupCamKernel(GPUImageCameraView cameraView, Object engine, GPUImage.ScaleType scaleType) {
        this.cameraView = cameraView;
        cameraView.getGPUImage().setScaleType(scaleType);
    }

    public GPUImageCameraView getCameraView() {
        return cameraView;
    }

    /** The live beautifier's settings (kept; with no engine nothing is drawn). */
    public Beautifier getBeautifier() {
        return beautifier;
    }

    public LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    public ApplyEffectCtrl.ApplyEffectBuilder requestBuilder() {
        return applyEffectCtrl.newBuilder();
    }

    /** Applies the request on the engine's thread; the future gives it back once applied. */
    public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> apply(Class<?> caller, ApplyEffectCtrl.ApplyEffectRequest request) {
        return EFFECT_EXECUTOR.submit(createApplyTask(request));
    }

    public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> apply(ApplyEffectCtrl.ApplyEffectRequest request) {
        return apply(null, request);
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    /** The task that applies a request. */
    public Callable<ApplyEffectCtrl.ApplyEffectRequest> createTask(ApplyEffectCtrl.ApplyEffectRequest request) {
        return () -> {
            request.execute();
            return request;
        };
    }

    /** Runs the task with the preview (on the main thread). */
    public void runOnPreview(Runnable task) {
        previewHandler.post(task);
    }

    /** Settings of the live beautifier: which features, how strong, and whether it shows. */
    public static final class Beautifier {
        private volatile boolean enabled;
        private volatile boolean visible;
        private volatile boolean smooth, tone, eyes, face;
        private volatile int level;

        public void setEnabled(boolean enabled, boolean visible) {
            this.enabled = enabled;
            this.visible = visible;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setFeatures(boolean smooth, boolean tone, boolean eyes, boolean face) {
            this.smooth = smooth;
            this.tone = tone;
            this.eyes = eyes;
            this.face = face;
            enabled = smooth || tone || eyes || face;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    public ApplyEffectCtrl.ApplyEffectBuilder newEffectBuilder() {
        return requestBuilder();
    }

    public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect(Class<?> caller, ApplyEffectCtrl.ApplyEffectRequest request) {
        return apply(caller, request);
    }

    public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffectSettings(ApplyEffectCtrl.ApplyEffectRequest request) {
        return apply(request);
    }

    /** The task apply() runs; subclasses may wrap it. */
    public Callable<ApplyEffectCtrl.ApplyEffectRequest> createApplyTask(ApplyEffectCtrl.ApplyEffectRequest request) {
        return createTask(request);
    }
}
