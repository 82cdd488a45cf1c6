package com.pf.makeupcam.camera;

import android.hardware.Camera;

import com.pf.makeupcam.camera.capture.SkinCareCheckListener;

/**
 * Stands in for the maker's makeup camera library: runs live makeup on camera frames. The native
 * engine is not at hand: frames pass through unchanged; the controller keeps its camera and state.
 */
public class LiveMakeupCtrl {
    private Camera camera;
    private int cameraId = -1;
    private static volatile boolean paused;
    private int beautyLevel;
    private int intensity;
    private boolean beautyEnabled;
    private boolean skinCareMode;
    private static volatile boolean running; // one engine for the camera, as paused
    private static volatile boolean focusMoving;
    private boolean debugMode;
    private int detectorMode = -1;
    private final FpsControl fpsControl = new FpsControl();
    private TouchEventHandler touchEventHandler;
    private volatile FrameData lastFrame;
    private com.pf.ymk.template.FunStickerTemplate funSticker;
    private boolean faceEnabled;
    private String testItem;
    private android.graphics.Point previewSizeConfig;
    private int cameraFacing;
    private Object previewSize;
    private final Settings settings = new Settings();
    private volatile ShadeReport.Listener shadeReportListener;
    private SkinCareCheckListener skinCareCheckListener;

    /** One camera frame in NV21. */
    public static class FrameData {
        public byte[] data;
        public int width;
        public int height;
        public boolean firstFrame;
    }

    /** Settings of the live analysis (shade finder): features, mode and whether it runs. */
    public static final class Settings {
        private volatile boolean enabled;
        private volatile boolean[] flags = new boolean[4];
        private volatile com.torletro.youcammakeup.jniproxy.ShadeFinderMode mode;

        public void setFlags(boolean first, boolean second, boolean third, boolean fourth) {
            flags = new boolean[] {first, second, third, fourth};
        }

        public void setMode(com.torletro.youcammakeup.jniproxy.ShadeFinderMode mode) {
            this.mode = mode;
        }

        public com.torletro.youcammakeup.jniproxy.ShadeFinderMode getMode() {
            return mode;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private final com.torletro.clgpuimage.CLMakeupLiveFilter liveFilter = new com.torletro.clgpuimage.CLMakeupLiveFilter();

    /** The GPU filter that draws the live makeup (a stand-in: it draws nothing). */
    public com.torletro.clgpuimage.CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    public Settings settings() {
        return settings;
    }

    /** Told of each shade reading (the face's mean colour, SkinFrameAnalysis) while the shade finder runs. */
    public void setShadeReportListener(ShadeReport.Listener listener) {
        shadeReportListener = listener;
    }

    /** A captured picture: the frame with the makeup applied. */
    public static class ImageHolder {
        public android.graphics.Bitmap bitmap;
        /** Whether live makeup was applied to the shot, and the SKUs it wore. */
        public boolean hasMakeup;
        public java.util.List<String> skuGuids = new java.util.ArrayList<>();
    }

    /** The range of frame rate steps the camera may use. */
    public static class FpsControl {
        private int minIndex;
        private int maxIndex;

        public int getMinIndex() {
            return minIndex;
        }

        public int getMaxIndex() {
            return maxIndex;
        }

        /** Pins the frame rate step (kept; the camera's own range is not changed). */
        public void setIndex(int index) {
            minIndex = index;
            maxIndex = index;
        }
    }

    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        if (touchEventHandler != null) {
            touchEventHandler.setCamera(camera);
        }
        this.cameraId = cameraId;
        running = camera != null;
    }

    /** The handler of taps on the preview: it gets the camera along with the controller. */
    public void setTouchEventHandler(TouchEventHandler handler) {
        touchEventHandler = handler;
        if (handler != null) {
            handler.setCamera(camera);
        }
    }

    /** Told each frame's fitness for skin analysis, read by the plain SkinFrameAnalysis. */
    public void setSkinCareCheckListener(SkinCareCheckListener listener) {
        skinCareCheckListener = listener;
    }

    public FpsControl getFpsControl() {
        return fpsControl;
    }

    public void onResume() {
        setPaused(false);
    }

    public void onPause() {
        setPaused(true);
    }

    public void onDestroy() {
        release();
    }

    /** The preview stopped: no frame comes until the camera starts again. */
    public void onCameraStopped() {
        running = false;
    }

    /** Drops the frames kept for capture. */
    public void clearFrames() {
        lastFrame = null;
    }

    /** Takes one preview frame; it is kept as the frame a capture would use, and checked for skin analysis while a listener is set. */
    public void processFrame(FrameData frame) {
        if (isRunning()) {
            lastFrame = frame;
            SkinCareCheckListener listener = skinCareCheckListener;
            if (listener != null) {
                SkinFrameAnalysis analysis = SkinFrameAnalysis.of(frame);
                listener.onSkinCareChecked(analysis.check(), analysis.turnAngle());
            }
            ShadeReport.Listener shadeListener = shadeReportListener;
            if (shadeListener != null && settings.isEnabled()) {
                SkinFrameAnalysis analysis = SkinFrameAnalysis.of(frame);
                ShadeReport report = new ShadeReport();
                report.skin_color = report.pantone_color = analysis.faceColor();
                report.imatch_color_name_1st = report.imatch_color_name_2nd = "";
                shadeListener.onReport(report, analysis.check(), frame);
            }
        }
    }

    /**
     * The engine's reading of one frame as processFrame makes it for its listeners (the skin check
     * and the face's colour), with nothing kept: the frame work that the GPU benchmark page times.
     */
    public static int readFrame(FrameData frame) {
        SkinFrameAnalysis analysis = SkinFrameAnalysis.of(frame);
        analysis.check();
        return analysis.faceColor();
    }

    /** The skin analysis of a captured frame (SkinFrameAnalysis's plain reading); null for a shot this controller didn't take. */
    public SkinCare.SkinAnalysisReport analyzeSkin(com.pf.makeupcam.camera.capture.CaptureResult shot) {
        FrameData frame = capturedFrames.get(shot);
        return frame == null ? null : SkinFrameAnalysis.of(frame).report();
    }

    /** Effects are recorded, not drawn: nothing to redraw. */
    public void refreshEffects() {
    }

    /** Takes the recorded effects off (they are kept by CameraSessionManager). */
    public void reset() {
        lastFrame = null;
    }

    /** The fun sticker is kept as applied; with no engine it is not drawn. */
    public com.google.common.util.concurrent.ListenableFuture<com.pf.ymk.template.FunStickerTemplate> applyFunSticker(
            com.pf.ymk.template.FunStickerTemplate template) {
        funSticker = template;
        return com.google.common.util.concurrent.Futures.immediateFuture(template);
    }

    public void setFaceEnabled(boolean enabled) {
        faceEnabled = enabled;
    }

    /** A test item name for the engine's debug mode (kept). */
    public void setTestItem(String item) {
        testItem = item;
    }

    /** A forced preview size (width, height) for tests, or null. */
    public void setPreviewSizeConfig(android.graphics.Point size) {
        previewSizeConfig = size;
    }

    /** 1 for the front camera, 0 for the back one. */
    public void setCameraFacing(int facing) {
        cameraFacing = facing;
    }

    public void setPreviewSize(Camera.Size size) {
        previewSize = size;
    }

    public void setPreviewSize(com.pf.pfcamera.camera.PreviewSize size) {
        previewSize = size;
    }

    /** Pauses the processing of preview frames (all controllers: the camera has one engine). */
    public static void setPaused(boolean paused) {
        LiveMakeupCtrl.paused = paused;
    }

    public boolean isRunning() {
        return running && !paused;
    }

    /** Whether an effect or frame is being worked on; with no engine, never. */
    public static boolean isProcessing() {
        return false;
    }

    /** Whether the camera's continuous autofocus is moving (the camera reports it). */
    public static boolean isFocusMoving() {
        return focusMoving;
    }

    public static void setFocusMoving(boolean moving) {
        focusMoving = moving;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setDetectorMode(int mode) {
        detectorMode = mode;
    }

    public static void stopLiveMakeup() {
        running = false;
    }

    public void release() {
        camera = null;
        cameraId = -1;
        running = false;
    }

    /** Whether the engine can take frames; the stand-in passes frames through, so it always can. */
    public static boolean checkReady(boolean recheck, boolean showError) {
        return true;
    }

    public void attachCamera(Camera camera, int cameraId) {
        setCamera(camera, cameraId);
    }

    public void detachCamera() {
        setCamera(null, -1);
    }

    public void stop() {
        running = false;
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    /** Drops the applied effects. */
    public void resetEffects() {
        reset();
    }

    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    public void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public void setSkinCareMode(boolean skinCareMode) {
        this.skinCareMode = skinCareMode;
    }

    public void setCameraPreviewSize(Camera.Size size) {
        setPreviewSize(size);
    }

    public void setPreviewResolution(com.pf.pfcamera.camera.PreviewSize size) {
        setPreviewSize(size);
    }

    /** Engine tuning and on-screen hints: the stand-in has no engine to tune or hint about. */
    public void setFilterConfig(String config) {
    }

    public void setGpuHintEnabled(boolean enabled) {
    }

    public void setFocusHintEnabled(boolean enabled) {
    }

    public void setSkinFeaturesEnabled(boolean smooth, boolean whiten, boolean spots, boolean wrinkles) {
    }

    /**
     * Captures the last preview frame (NV21) as the original, result and comparison image; with
     * withFaces, the face found (SkinFrameAnalysis) comes along. The camera's facing changes nothing here.
     */
    public void capture(com.pf.makeupcam.camera.capture.CaptureCallback callback, boolean frontFacing, boolean withFaces) {
        FrameData frame = lastFrame;
        if (frame == null) {
            return;
        }
        callback.onImageReady();
        android.graphics.Bitmap image = toBitmap(frame);
        currentImage = image;
        java.util.List<Object> faces = new java.util.ArrayList<>();
        SkinFrameAnalysis analysis = SkinFrameAnalysis.of(frame);
        if (withFaces && analysis.hasFace()) {
            faces.add(new com.torletro.youcammakeup.jniproxy.FaceInfo(new com.torletro.youcammakeup.jniproxy.FaceRect(
                    analysis.faceLeft, analysis.faceTop, analysis.faceRight, analysis.faceBottom)));
        }
        com.pf.makeupcam.camera.capture.CaptureResult result = new com.pf.makeupcam.camera.capture.CaptureResult(image, image, image, faces, null);
        capturedFrames.put(result, frame);
        callback.onCaptured(result);
    }

    /** The frames that captures were taken from, for detectAcne. */
    private final java.util.Map<com.pf.makeupcam.camera.capture.CaptureResult, FrameData> capturedFrames =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** The frame's NV21 pixels (a full-size luma plane, then interleaved V/U at half size) as an ARGB bitmap. */
    private static android.graphics.Bitmap toBitmap(FrameData frame) {
        int w = frame.width;
        int h = frame.height;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = (frame.data[y * w + x] & 0xff) - 16;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (frame.data[uv] & 0xff) - 128;
                int u = (frame.data[uv + 1] & 0xff) - 128;
                float c = 1.164f * Math.max(luma, 0);
                int r = clamp(c + 1.596f * v);
                int g = clamp(c - 0.813f * v - 0.391f * u);
                int b = clamp(c + 2.018f * u);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return android.graphics.Bitmap.createBitmap(argb, w, h, android.graphics.Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Finds the acne of each captured frame (SkinFrameAnalysis's dark spots); false when a frame has no face. */
    public boolean detectAcne(java.util.List<com.pf.makeupcam.camera.capture.CaptureResult> frames) {
        boolean allFound = !frames.isEmpty();
        for (com.pf.makeupcam.camera.capture.CaptureResult result : frames) {
            FrameData frame = capturedFrames.get(result);
            SkinFrameAnalysis analysis = frame == null ? null : SkinFrameAnalysis.of(frame);
            if (analysis == null || !analysis.hasFace()) {
                allFound = false;
                continue;
            }
            result.setAcneResult(analysis.acne());
        }
        return allFound;
    }

    private static volatile android.graphics.Bitmap currentImage;

    /** The live camera's latest captured picture (capture() keeps it); null before any. */
    public static android.graphics.Bitmap getCurrentImage() {
        return currentImage;
    }

    /** The camera session's last capture (its picture; no makeup drawn by the stand-in). */
    public static ImageHolder getSessionState() {
        ImageHolder holder = new ImageHolder();
        holder.bitmap = currentImage;
        return holder;
    }

    /** Takes the given settings' switch, features and mode into this controller's settings(). */
    public void applySetting(Settings setting) {
        settings.enabled = setting.enabled;
        settings.flags = setting.flags.clone();
        settings.mode = setting.mode;
    }
}
