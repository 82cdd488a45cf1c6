package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceInfo;
import com.torletro.youcammakeup.jniproxy.FaceRect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Applies the makeup of the photo editor: holds the face being made up (its features, attributes
 * and geometry) and the feature (beauty mode) being edited.
 */
public final class Stylist {
    private static final Stylist INSTANCE = new Stylist();
    /** The iris radius against the face width, for a face of usual proportions. */
    private static final float IRIS_TO_FACE_WIDTH = 0.05f;
    /** Styles are applied one at a time, in the order asked. */
    private static final ExecutorService APPLY_EXECUTOR = Executors.newSingleThreadExecutor();

    private final HairHelper hairHelper = new HairHelper();
    private int primaryFeature;
    private int secondaryFeature;
    private FaceInfo.FaceAttributes faceAttributes;
    private FaceRect faceRect;
    private FaceFeatures featurePoints;

    /** The photo-wide effects (reshaping, retouching) that a slider or toggle panel applies. */
    public enum StyleType {
        NOSE, EYE_BAG, EYE_ENLARGER, EYE_SPARKLE, FACE_RESHAPER, SHINE_REMOVAL, SKIN_SMOOTH, TEETH_WHITENER,
        BLEMISH_REMOVAL, RED_EYE_REMOVAL
    }

    public final StyleType noseStyle = StyleType.NOSE;
    public final StyleType eyeBagStyle = StyleType.EYE_BAG;
    public final StyleType eyeEnlargerStyle = StyleType.EYE_ENLARGER;
    public final StyleType eyeSparkleStyle = StyleType.EYE_SPARKLE;
    public final StyleType faceReshaperStyle = StyleType.FACE_RESHAPER;
    public final StyleType shineRemoval = StyleType.SHINE_REMOVAL;
    public final StyleType skinSmooth = StyleType.SKIN_SMOOTH;
    public final StyleType teethWhitener = StyleType.TEETH_WHITENER;
    /** The blemish removal panel's effect. */
    public final StyleType currentPatternTask = StyleType.BLEMISH_REMOVAL;
    public final StyleType redEyeRemoval = StyleType.RED_EYE_REMOVAL;

    /** The gestures with which the user moves an item (wig, accessory) on the photo. */
    public enum MotionName {
        MOVE, SCALE, ROTATE
    }

    /** Whether the wig on the photo was changed since it was last saved. */
    public static final class HairHelper {
        private boolean changed;

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }
    }

    private Stylist() {
        Exporter.setRenderer(this::renderImage);
    }

    /** The image with its edits in a saving task's result buffer (the stand-in engine draws no makeup, so it is the image as kept), with the saving draw (watermark). */
    private ListenableFuture<BeautifierTaskInfo> renderImage(long imageId) {
        SettableFuture<BeautifierTaskInfo> result = SettableFuture.create();
        APPLY_EXECUTOR.execute(() -> {
            PhotoSession image = ViewEngine.getInstance().acquireSession(imageId, 1.0, null);
            if (image == null) {
                result.setException(new IOException("no image " + imageId));
                return;
            }
            try {
                BeautifierTaskInfo info = BeautifierTaskInfo.builder().withSave().withWatermark().withResultBuffer().build();
                BeautifierManager.drawForSaving(image.getBitmap(), info);
                info.setResultBuffer(image);
                info.setSuccess(true);
                result.set(info);
            } catch (RuntimeException e) {
                image.release();
                result.setException(e);
            }
        });
        return result;
    }

    public static Stylist getInstance() {
        return INSTANCE;
    }

    /** The feature that the open panel edits. */
    public static void setBeautyMode(BeautyMode mode) {
        DataEditCenter.setEditingMode(mode);
    }

    /** A panel's edit to apply to the photo: the edits, the task's options and the busy text. */
    public static final class StyleRequest {
        private final DataEditCenter editCenter;
        private final BeautifierTaskInfo taskInfo;
        private final int busyText;
        private final boolean showBusy;
        private final boolean forced;
        private final StyleType styleType;
        private final boolean patternChanged;
        private final StyleCallback callback;
        private final java.util.EnumSet<Option> options;

        /** How the request is applied: while the panel closes, rebuilding the effect, detecting again, updating the panel's builder, blocking the UI. */
        public enum Option {
            ON_DESTROYING, REBUILD, DETECT, UPDATE_BUILDER, BLOCKING
        }

        private StyleRequest(StyleRequestBuilder builder) {
            styleType = builder.styleType;
            editCenter = builder.editCenter;
            taskInfo = builder.taskInfo;
            busyText = builder.busyText;
            showBusy = builder.showBusy;
            forced = builder.forced;
            patternChanged = builder.patternChanged;
            callback = builder.callback;
            options = java.util.EnumSet.copyOf(builder.options);
            target = builder.target;
            face = builder.face;
            task = builder.task;
            setting = builder.setting;
            preview = builder.preview;
            recordState = builder.recordState;
        }

        private final StyleTarget target;
        private final Object face;
        private final Object task;
        private final ApplySetting setting;
        private final boolean preview;
        private final boolean recordState;

        public StyleTarget getTarget() {
            return target;
        }

        public Object getFace() {
            return face;
        }

        public Object getTask() {
            return task;
        }

        public ApplySetting getSetting() {
            return setting;
        }

        public boolean isPreview() {
            return preview;
        }

        public boolean isRecordState() {
            return recordState;
        }

        public boolean has(Option option) {
            return options.contains(option);
        }

        public boolean isPatternChanged() {
            return patternChanged;
        }

        public DataEditCenter getEditCenter() {
            return editCenter;
        }

        public BeautifierTaskInfo getTaskInfo() {
            return taskInfo;
        }

        public int getBusyText() {
            return busyText;
        }

        public boolean isShowBusy() {
            return showBusy;
        }

        /** The photo-wide effect asked for, or null for the edit center's makeup. */
        public StyleType getStyleType() {
            return styleType;
        }

        /** Applied even when the edits equal those in force. */
        public boolean isForced() {
            return forced;
        }

        public static final class StyleRequestBuilder {
            private final DataEditCenter editCenter;
            private final BeautifierTaskInfo taskInfo;
            private int busyText;
            private boolean showBusy;
            private boolean forced;
            private StyleType styleType;
            private boolean patternChanged;
            private StyleCallback callback;
            private final java.util.EnumSet<Option> options = java.util.EnumSet.noneOf(Option.class);

            private StyleRequestBuilder set(Option option, boolean on) {
                if (on) {
                    options.add(option);
                } else {
                    options.remove(option);
                }
                return this;
            }

            public StyleRequestBuilder setOnDestroying(boolean onDestroying) {
                return set(Option.ON_DESTROYING, onDestroying);
            }

            public StyleRequestBuilder setRebuild(boolean rebuild) {
                return set(Option.REBUILD, rebuild);
            }

            public StyleRequestBuilder setDetect(boolean detect) {
                return set(Option.DETECT, detect);
            }

            public StyleRequestBuilder setUpdateBuilder(boolean updateBuilder) {
                return set(Option.UPDATE_BUILDER, updateBuilder);
            }

            public StyleRequestBuilder setBlocking(boolean blocking) {
                return set(Option.BLOCKING, blocking);
            }

            /** The pattern changed: the engine loads it again. */
            public StyleRequestBuilder setPatternChanged(boolean patternChanged) {
                this.patternChanged = patternChanged;
                return this;
            }

            /** Told once the style is applied. */
            public StyleRequestBuilder setCallback(StyleCallback callback) {
                this.callback = callback;
                return this;
            }

            public StyleRequestBuilder(DataEditCenter editCenter, BeautifierTaskInfo taskInfo) {
                this.editCenter = editCenter;
                this.taskInfo = taskInfo;
            }

            public StyleRequestBuilder setBusyText(int busyText) {
                this.busyText = busyText;
                return this;
            }

            public StyleRequestBuilder setShowBusy(boolean showBusy) {
                this.showBusy = showBusy;
                return this;
            }

            public StyleRequestBuilder setForced(boolean forced) {
                this.forced = forced;
                return this;
            }

            public StyleRequestBuilder setStyleType(StyleType styleType) {
                this.styleType = styleType;
                return this;
            }

            private StyleTarget target = StyleTarget.FEATURE;
            private Object face;
            private Object task;
            private ApplySetting setting;
            private boolean preview;
            private boolean recordState = true;

            /** The part of the feature the style goes to (the contour or the highlight of a contour). */
            public StyleRequestBuilder setTarget(StyleTarget target) {
                this.target = target == null ? StyleTarget.NONE : target;
                return this;
            }

            /** The face the style is applied to. */
            public StyleRequestBuilder setFace(Object face) {
                this.face = face;
                return this;
            }

            /** The engine task to run in place of the feature's own. */
            public StyleRequestBuilder setTask(Object task) {
                this.task = task;
                return this;
            }

            /** The accessory whose setting the style applies. */
            public StyleRequestBuilder setSetting(ApplySetting setting) {
                this.setting = setting;
                return this;
            }

            public StyleRequestBuilder setIndex(int busyText) {
                return setBusyText(busyText);
            }

            public StyleRequestBuilder setPreview(boolean preview) {
                this.preview = preview;
                return this;
            }

            /** Whether the applied edits become a state of the image's history. */
            public StyleRequestBuilder setRecordState(boolean recordState) {
                this.recordState = recordState;
                return this;
            }

            public StyleRequest build() {
                return new StyleRequest(this);
            }
        }
    }

    /**
     * Applies the request's edits to the photo being edited: the engine makes the image up with
     * them (the stand-in engine records them and the image passes through unchanged); with history asked for, the edits become a new state of
     * the image's history (undo step) and the listeners are told (APPLY). Fails when no image is edited.
     */
    public ListenableFuture<BeautifierTaskInfo> applyStyle(final StyleRequest request) {
        final SettableFuture<BeautifierTaskInfo> result = SettableFuture.create();
        pendingTasks.add(result);
        APPLY_EXECUTOR.execute(() -> {
            if (!pendingTasks.remove(result)) {
                return;
            }
            try {
                BeautifierTaskInfo info = apply(request);
                request.getEditCenter().setTaskInfo(info);
                if (request.callback != null) {
                    request.callback.onStyleApplied(info);
                }
                result.set(info);
            } catch (Exception e) {
                result.setException(e);
            }
        });
        return result;
    }

    /** Told when a style request has been applied. */
    public interface StyleCallback {
        void onStyleApplied(BeautifierTaskInfo info);
    }

    /** Refreshes the edit view's undo/redo once the style is applied. */
    public final StyleCallback defaultCallback = info -> StatusManager.getInstance().refreshEditView();
    private final java.util.Set<SettableFuture<BeautifierTaskInfo>> pendingTasks = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Drops the style requests not started yet (their futures are cancelled). */
    public void cancelPendingTasks() {
        for (SettableFuture<BeautifierTaskInfo> task : pendingTasks) {
            if (pendingTasks.remove(task)) {
                task.cancel(false);
            }
        }
    }

    private static BeautifierTaskInfo apply(StyleRequest request) throws Exception {
        StatusManager status = StatusManager.getInstance();
        long imageId = status.getCurrentImageId();
        ImageStateInfo current = status.getImageStateInfo(imageId);
        PhotoSession image = ViewEngine.getInstance().acquireSession(imageId, 1.0, null);
        if (current == null || image == null) {
            if (image != null) {
                image.release();
            }
            throw new IOException("no image is being edited");
        }
        BeautifierTaskInfo info = request.getTaskInfo();
        try {
            VenusHelper.getVenus().applyMakeup(imageId, request.getEditCenter());
            if (request.getSetting() != null) {
                // An accessory's request: the engine wears it where it is placed.
                VenusHelper.getInstance().placeAccessories(request.getSetting().getBeautyMode(), request.getEditCenter());
            }
            VenusHelper.getInstance().placeWig(request.getEditCenter());
            if (info.shouldSaveHistory() && request.isRecordState()) {
                ImageStateInfo next = ImageStateInfo.newBuilder().setImageId(imageId).setImageWidth(current.imageWidth)
                        .setImageHeight(current.imageHeight).setOrientation(current.orientation).setImagePath(current.getImagePath())
                        .setPrimaryItems(current.getPrimaryItems()).setSecondaryItems(current.getSecondaryItems())
                        .setSelectedIndex(current.selectedIndex).setVenusPrimary(current.getVenusPrimary())
                        .setVenusSecondary(current.getVenusSecondary()).setLabel(current.getLabel())
                        .setEditCenterData(holderWithState(new DataEditCenter(request.getEditCenter()), current.imageWidth, current.imageHeight)).build();
                SessionState before = status.getOrCreateProvider(imageId).getSessionState();
                status.applyImageState(next, image, MoreExecutors.directExecutor()).get();
                status.applyImageStateChangedEvent(new ImageStateChangedEvent(imageId, before,
                        status.getOrCreateProvider(imageId).getSessionState(), ImageStateChangedEvent.ActionDirection.APPLY));
            }
        } catch (Exception e) {
            image.release();
            throw e;
        }
        if (info.needsResultBuffer()) {
            info.setResultBuffer(image);
        } else {
            image.release();
        }
        info.setSuccess(true);
        return info;
    }

    public HairHelper getHairHelper() {
        return hairHelper;
    }

    public void setWigChanged(boolean changed) {
        hairHelper.setChanged(changed);
    }

    /** A saved wig has no unsaved change. */
    public void setWigSaved(boolean saved) {
        hairHelper.setChanged(!saved);
    }

    public void setPrimaryFeature(int feature) {
        primaryFeature = feature;
    }

    public void setSecondaryFeature(int feature) {
        secondaryFeature = feature;
    }

    /** Keeps the face's attributes; unless overwrite, attributes already known are kept. */
    public void setFaceAttributes(FaceInfo.FaceAttributes attributes, boolean overwrite) {
        if (overwrite || faceAttributes == null) {
            faceAttributes = attributes;
        }
    }

    /** The face's box on the photo; null before a face is set up. */
    public FaceRect getFaceRect() {
        return faceRect;
    }

    public FaceInfo.FaceAttributes getFaceAttributes() {
        return faceAttributes;
    }

    public void setFaceGeometry(FaceRect rect, FaceFeatures points) {
        faceRect = rect;
        featurePoints = points;
    }

    /** The radius of the eye contact lens on the photo, from the width of the face. */
    public float getEyeContactRadius() {
        return faceRect == null ? 0f : (faceRect.getRight() - faceRect.getLeft()) * IRIS_TO_FACE_WIDTH;
    }

    private SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.NONE;
    private SkuUnit.Palette palette;
    private List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();

    /** The pattern picked in the panel: the style the next edit is made with. */
    public synchronized void setPattern(SkuUnit.Pattern2 pattern) {
        this.pattern = pattern;
    }

    public SkuUnit.Pattern2 getPattern() {
        return pattern;
    }

    public synchronized void setPalette(SkuUnit.Palette palette) {
        this.palette = palette;
    }

    public synchronized void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
        this.colors = colors != null ? new ArrayList<>(colors) : new ArrayList<YMKPrimitiveData.DetectedColor>();
    }

    /** The edits the open panel works on. */
    private final EditCenterHolder editCenterHolder = new EditCenterHolder();
    private int intensity;
    private List<Integer> intensities = new ArrayList<>();
    private List<Integer> colorIndices = new ArrayList<>();
    private List<Integer> colorIntensities = new ArrayList<>();
    /** Accessory masks by style name. */
    private final Map<String, YMKPrimitiveData.Mask> masks = new HashMap<>();

    public EditCenterHolder getEditCenterHolder() {
        return editCenterHolder;
    }

    public static void setEditCenter(DataEditCenter editCenter) {
        INSTANCE.editCenterHolder.setDataEditCenter(editCenter);
    }

    public int getIntensity() {
        return intensity;
    }

    public synchronized void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    /** One strength per colour of the picked palette. */
    public synchronized void setIntensities(List<Integer> intensities) {
        this.intensities = new ArrayList<>(intensities);
    }

    public synchronized void setColorIndices(List<Integer> colorIndices) {
        this.colorIndices = new ArrayList<>(colorIndices);
    }

    public synchronized void setColorIntensities(List<Integer> colorIntensities) {
        this.colorIntensities = new ArrayList<>(colorIntensities);
    }

    public YMKPrimitiveData.Mask getMask(String styleName) {
        return masks.get(styleName);
    }

    public synchronized void setMask(String styleName, YMKPrimitiveData.Mask mask) {
        masks.put(styleName, mask);
    }

    /** Forgets the panel's picks: pattern, palette, colours, strengths and masks. */
    public synchronized void reset() {
        pattern = SkuUnit.Pattern2.NONE;
        palette = null;
        colors.clear();
        intensity = 0;
        intensities.clear();
        colorIndices.clear();
        colorIntensities.clear();
        masks.clear();
    }

    /** Wig: mirrored, blended, applied on the ground (per pattern), the palette linked to each pattern and the warp steps. */
    private boolean mirrored;
    private boolean blend;
    private final Map<String, Boolean> applyOnGround = new HashMap<>();
    private final Map<String, String> linkedPalettes = new HashMap<>();
    private final WarpHistory warpHistory = new WarpHistory();

    public synchronized void clearPattern() {
        pattern = SkuUnit.Pattern2.NONE;
    }

    public synchronized void clearPalette() {
        palette = null;
    }

    public synchronized void clearColors() {
        colors.clear();
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setApplyOnGround(String patternGuid, boolean onGround) {
        applyOnGround.put(patternGuid, onGround);
    }

    /** The palette last used with the pattern. */
    public void linkPatternPalette(String patternGuid, String paletteGuid) {
        linkedPalettes.put(patternGuid, paletteGuid);
    }

    /** The palette last used with the pattern; null when none was. */
    public String getPaletteId(String patternGuid) {
        return linkedPalettes.get(patternGuid);
    }

    /** Turns blending on or off; true when that changed it. */
    public boolean updateBlend(boolean blend) {
        boolean changed = this.blend != blend;
        this.blend = blend;
        return changed;
    }

    /** The wig's warp steps: whether a warp is in progress and the step reached. */
    public static final class WarpHistory {
        private boolean warping;
        private int step;

        public int getStep() {
            return step;
        }

        public boolean isWarping() {
            return warping;
        }
    }

    public WarpHistory getWarpHistory() {
        return warpHistory;
    }

    public void setWarpState(boolean warping, int step) {
        warpHistory.warping = warping;
        warpHistory.step = step;
    }

    /** Forgets the warp steps. */
    public void clearWarp() {
        setWarpState(false, 0);
    }

    /** The part of a feature a style goes to: the whole feature, none, or a contour's contour or highlight. */
    public enum StyleTarget {
        NONE, FEATURE, CONTOUR, HIGHLIGHT
    }

    public final StyleTarget target = StyleTarget.FEATURE;
    public final StyleTarget contourTarget = StyleTarget.CONTOUR;
    public final StyleTarget highlightTarget = StyleTarget.HIGHLIGHT;
    /** The face styles go to by default: the selected one. */
    public final Object currentFace = -1;
    /** A task that runs no engine work (the request only refreshes). */
    public final Object noopTask = new Object();

    /** The accessory a style request applies. */
    public static class ApplySetting {
        private final BeautyMode beautyMode;

        ApplySetting(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }
    }

    /** An accessory worn on the face or head (earrings, eyewear, hat). */
    public static final class StylistSetting extends ApplySetting {
        StylistSetting(BeautyMode beautyMode) {
            super(beautyMode);
        }
    }

    /** An accessory worn below or around the head (necklace, hair band). */
    public static final class AccessorySetting extends ApplySetting {
        AccessorySetting(BeautyMode beautyMode) {
            super(beautyMode);
        }
    }

    public final StylistSetting earringSetting = new StylistSetting(BeautyMode.EARRINGS);
    public final StylistSetting eyeWearSetting = new StylistSetting(BeautyMode.EYE_WEAR);
    public final StylistSetting hatSetting = new StylistSetting(BeautyMode.HAT);
    public final AccessorySetting necklace = new AccessorySetting(BeautyMode.NECKLACE);
    public final AccessorySetting hairBand = new AccessorySetting(BeautyMode.HAIR_BAND);

    private static volatile boolean active;
    private static volatile boolean looksActive;
    private boolean locked;
    private boolean refresh;
    private boolean autoApply = true;
    private boolean accessoryEditing;
    private boolean hairDyeEnabled = true;
    private float shineIntensity;
    private String styleName = "";
    private List<Integer> regions = new ArrayList<>();
    private final Map<BeautyMode, Boolean> panelModes = new HashMap<>();
    private final Map<Object, Object> accessoryStates = new HashMap<>();
    private String wigTaskId = "";
    private Object wigPreviewState;
    /** The image the hair mask was found for; the hair dye needs it found again for another image. */
    long hairMaskImageId = -1;
    /** The wig strength a new wig starts at. */
    private static final int DEFAULT_WIG_INTENSITY = 100;

    /** Whether a panel is open on the photo (the Stylist applies its edits). */
    public static void setActive(boolean isActive) {
        active = isActive;
    }

    public static boolean isActive() {
        return active;
    }

    /** Whether a look (not a single feature) is being applied. */
    public static void setLooksActive(boolean isActive) {
        looksActive = isActive;
    }

    public static boolean isLooksActive() {
        return looksActive;
    }

    /** Holds the edits while a panel takes them over. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /** The next style redraws the whole photo. */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }

    /** Picks apply at once (false while a panel reloads). */
    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    /** Starts over for a newly opened panel: no picks, nothing pending. */
    public void reload() {
        cancelPendingTasks();
        reset();
    }

    /** Drops the requests not started and forgets the picks and masks. */
    public void clearStyles() {
        reload();
    }

    /** Drops the engine's cached image and the wig's task. */
    public void clearCache() {
        VenusHelper.clearImageCache();
        resetWigCache();
    }

    public static void clearCachedResults() {
        INSTANCE.clearCache();
    }

    /** Back to a closed, unlocked Stylist with no picks. */
    public static void resetDefaults() {
        INSTANCE.reload();
        INSTANCE.setLocked(false);
        INSTANCE.setRefresh(false);
        INSTANCE.setAutoApply(true);
        setActive(false);
        setLooksActive(false);
    }

    public void clearState() {
        reload();
    }

    /** Before a look is applied: nothing pending. */
    public void prepare() {
        cancelPendingTasks();
    }

    public synchronized void resetMasks() {
        masks.clear();
    }

    public void resetLook() {
        reset();
    }

    public void resetForLooks() {
        reset();
        clearWarp();
    }

    /** Takes the feature off the held edits. */
    public void resetMode(BeautyMode mode, boolean reset) {
        DataEditCenter center = editCenterHolder.getDataEditCenter();
        if (reset && center != null) {
            center.setRecord(mode, null);
        }
    }

    /** A new face was chosen: no effect state carries over. */
    public void resetEffects() {
        reset();
        clearWarp();
        resetWigCache();
    }

    public void resetBeautifyState() {
        cancelPendingTasks();
    }

    /** Redraws the edit view with the held edits. */
    public void refresh() {
        StatusManager.getInstance().refreshEditView();
    }

    /** The face's eyebrow, eye, lip and skin state, contour and reshape come from the engine's face data; the stand-in engine keeps none, so they are read again on the next render. */
    public void updateEyebrowState() {
        VenusHelper.clearImageCache();
    }

    public void updateEyeState() {
        VenusHelper.clearImageCache();
    }

    public void updateLipState() {
        VenusHelper.clearImageCache();
    }

    public void updateSkinState() {
        VenusHelper.clearImageCache();
    }

    public void updateFaceContour() {
        VenusHelper.clearImageCache();
    }

    public void updateFaceReshape() {
        VenusHelper.clearImageCache();
    }

    /** The engine's run around a look applied from the camera: start, finish, then show it. */
    public void prepareEngine() {
        VenusHelper.getVenus().resetGetMakeupImageProgress();
    }

    public void finishEngine() {
        VenusHelper.clearImageCache();
    }

    public void updateEngine() {
        refresh();
    }

    /** A face has been set up (its geometry is known). */
    public boolean isReady() {
        return faceRect != null;
    }

    /** The face still has to be found before a look is applied. */
    public boolean needsVenus() {
        return !isReady();
    }

    public boolean needsHairMaskDetection() {
        return hairMaskImageId != StatusManager.getInstance().getCurrentImageId();
    }

    /** Applies the task to the current image with the held edits; false when no image or edits are held. */
    public boolean applyTask(BeautifierTaskInfo info) {
        DataEditCenter center = editCenterHolder.getDataEditCenter();
        StatusManager status = StatusManager.getInstance();
        if (center == null || status.getImageStateInfo(status.getCurrentImageId()) == null) {
            return false;
        }
        applyStyle(new StyleRequest.StyleRequestBuilder(new DataEditCenter(center), info).build());
        return true;
    }

    /** A record of the panel's picks: the pattern's SKU, the pattern, the palette, the colours and the strength. */
    public DataEditCenter.DataEditRecord createEditRecord() {
        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(pattern.getSkuMetadata(), pattern.getId(), palette == null ? "" : palette.getId(), colors, 0);
        record.setIntensity(intensity);
        return record;
    }

    /** The wig of the picks, with its warp, mirror and ground settings. */
    public DataEditCenter.WigSetting buildWigSetting() {
        Boolean onGround = applyOnGround.get(pattern.getId());
        // The wig panel keeps its strength as the one entry of setIntensities.
        return new DataEditCenter.WigSetting(pattern.getSkuMetadata(), pattern.getId(), palette == null ? "" : palette.getId(), colors,
                intensities.isEmpty() ? intensity : intensities.get(0), "", new com.torletro.youcammakeup.jniproxy.NativeWigParams(), mirrored, onGround != null && onGround);
    }

    /** Takes the wig as it is: it becomes a task the frame refers to. */
    public void commitWig() {
        wigTaskId = java.util.UUID.randomUUID().toString();
    }

    public String getWigTaskId() {
        return wigTaskId;
    }

    public int getDefaultWigIntensity() {
        return DEFAULT_WIG_INTENSITY;
    }

    public void resetWigCache() {
        wigTaskId = "";
    }

    /** The wig preview's frame kept while the wig is changed (null without face data). */
    public void setPreviewState(Object state) {
        wigPreviewState = state;
    }

    public Object getPreviewState() {
        return wigPreviewState;
    }

    /** Takes the wig picks (strength, mirror, ground, linked palette, colours) from the frame's wig record. */
    public synchronized void initFromFrame(DataEditCenter frame, int faceIndex) {
        DataEditCenter.DataEditRecord wig = frame == null ? null : frame.getRecord(BeautyMode.WIG);
        if (wig == null) {
            return;
        }
        intensity = wig.getIntensity();
        mirrored = wig.isMirrored();
        applyOnGround.put(wig.getPatternGuid(), wig.isApplyOnGround());
        linkPatternPalette(wig.getPatternGuid(), wig.getPaletteGuid());
        setColors(wig.getColors());
        wigTaskId = wig.getTaskId();
    }

    /** As initFromFrame; the restored wig has no unsaved change. */
    public void restoreFromFrame(DataEditCenter frame, int faceIndex) {
        initFromFrame(frame, faceIndex);
        setWigChanged(false);
    }

    public void beginAccessoryEdit() {
        accessoryEditing = true;
    }

    public void endAccessoryEdit() {
        accessoryEditing = false;
        accessoryStates.clear();
    }

    public boolean isAccessoryEditing() {
        return accessoryEditing;
    }

    /** Before an accessory is applied: nothing pending. */
    public void prepareApply() {
        cancelPendingTasks();
    }

    /** The drawn state (position, size) of an applied accessory, kept while its panel is open. */
    public void setAccessoryState(Object type, Object state) {
        accessoryStates.put(type, state);
    }

    public Object getAccessoryState(Object type) {
        return accessoryStates.get(type);
    }

    /** The key earring display flags are kept under: the style's name. */
    public static String buildKey(String styleName) {
        return String.valueOf(styleName);
    }

    /** Whether the feature's panel shows its saved patterns (true) or the default ones. */
    public void setPanelMode(BeautyMode mode, boolean saved) {
        panelModes.put(mode, saved);
    }

    public void setHairDyeEnabled(boolean enabled) {
        hairDyeEnabled = enabled;
    }

    public boolean isHairDyeEnabled() {
        return hairDyeEnabled;
    }

    public void setShineIntensity(float shineIntensity) {
        this.shineIntensity = shineIntensity;
    }

    /** Forgets the hair dye picks: colours, strengths, shine; the dye is on again. */
    public synchronized void resetHairDye() {
        clearColors();
        colorIntensities.clear();
        shineIntensity = 0f;
        hairDyeEnabled = true;
    }

    /** The accessory style a fine tune edits. */
    public void setStyleName(String styleName) {
        this.styleName = styleName == null ? "" : styleName;
    }

    /** The fine-tuned regions' strengths. */
    public void setRegions(List<Integer> regions) {
        this.regions = new ArrayList<>(regions);
    }

    /** The bitmap with the makeup drawn; the stand-in engine draws none, so it is a copy of the source. */
    public static android.graphics.Bitmap applyMakeup(android.graphics.Bitmap source, boolean mutable) {
        return source.copy(android.graphics.Bitmap.Config.ARGB_8888, mutable);
    }

    /** The current image with the edits drawn (a copy of the image with the stand-in engine); fails when no image is edited. */
    public ListenableFuture<android.graphics.Bitmap> renderBitmap(boolean mutable, DataEditCenter edits) {
        SettableFuture<android.graphics.Bitmap> result = SettableFuture.create();
        APPLY_EXECUTOR.execute(() -> {
            PhotoSession image = ViewEngine.getInstance().acquireSession(StatusManager.getInstance().getCurrentImageId(), 1.0, null);
            if (image == null || image.getBitmap() == null) {
                if (image != null) {
                    image.release();
                }
                result.setException(new IOException("no image is being edited"));
                return;
            }
            result.set(applyMakeup(image.getBitmap(), mutable));
            image.release();
        });
        return result;
    }

    public ListenableFuture<android.graphics.Bitmap> getCurrentBitmap() {
        return renderBitmap(false, editCenterHolder.getDataEditCenter());
    }

    /** The preview of the current image, rendered once the activity may go on (filter). */
    public ListenableFuture<android.graphics.Bitmap> renderPreview(com.pf.common.utility.ActivityChecker.HangUpFilter filter, boolean mutable) {
        return renderBitmap(mutable, editCenterHolder.getDataEditCenter());
    }

    /** Whether the held eyebrow edit is of the pattern and has its shape edited (3D brow). */
    public boolean isShapeEdited(String patternGuid) {
        DataEditCenter center = editCenterHolder.getDataEditCenter();
        DataEditCenter.DataEditRecord brow = center == null ? null : center.getRecord(BeautyMode.EYE_BROW);
        return brow != null && brow.isShapeEdited() && String.valueOf(patternGuid).equals(brow.getPatternGuid());
    }

    private Object eyebrowType;
    private Object eyeType;
    private Object skinInfo;
    private float faceWidth;
    private float faceHeight;

    /** The face's eyebrow and eye types, skin info (kept unless overwrite or none yet) and size, from its detected features. */
    public void setEyebrowType(Object type) {
        eyebrowType = type;
    }

    public void setEyeType(Object type) {
        eyeType = type;
    }

    public void setSkinInfo(Object info, boolean overwrite) {
        if (overwrite || skinInfo == null) {
            skinInfo = info;
        }
    }

    public void setFaceSize(float width, float height) {
        faceWidth = width;
        faceHeight = height;
    }

    /** The panel's picks at one moment: pattern, palette, colours, strengths and masks. */
    public static final class State {
        private final SkuUnit.Pattern2 pattern;
        private final SkuUnit.Palette palette;
        private final List<YMKPrimitiveData.DetectedColor> colors;
        private final int intensity;
        private final List<Integer> intensities;
        private final List<Integer> colorIndices;
        private final List<Integer> colorIntensities;
        private final Map<String, YMKPrimitiveData.Mask> masks;

        private State(Stylist s) {
            synchronized (s) {
                pattern = s.pattern;
                palette = s.palette;
                colors = new ArrayList<>(s.colors);
                intensity = s.intensity;
                intensities = new ArrayList<>(s.intensities);
                colorIndices = new ArrayList<>(s.colorIndices);
                colorIntensities = new ArrayList<>(s.colorIntensities);
                masks = new HashMap<>(s.masks);
            }
        }
    }

    private static EditCenterHolder holderWithState(DataEditCenter center, long imageWidth, long imageHeight) {
        com.torletro.youcammakeup.jniproxy.ImageInfo image = new com.torletro.youcammakeup.jniproxy.ImageInfo();
        image.width = (int) imageWidth;
        image.height = (int) imageHeight;
        center.setImageInfo(image);
        EditCenterHolder holder = new EditCenterHolder(center);
        holder.setStylistState(new State(INSTANCE));
        return holder;
    }

    /** Takes back the picks of a kept state (a Stylist.State; anything else is ignored); with refresh the edit view is redrawn. */
    public synchronized void applyState(Object state, boolean refresh) {
        if (!(state instanceof State)) {
            return;
        }
        State kept = (State) state;
        pattern = kept.pattern;
        palette = kept.palette;
        setColors(kept.colors);
        intensity = kept.intensity;
        intensities = new ArrayList<>(kept.intensities);
        colorIndices = new ArrayList<>(kept.colorIndices);
        colorIntensities = new ArrayList<>(kept.colorIntensities);
        masks.clear();
        masks.putAll(kept.masks);
        if (refresh) {
            refresh();
        }
    }
}
