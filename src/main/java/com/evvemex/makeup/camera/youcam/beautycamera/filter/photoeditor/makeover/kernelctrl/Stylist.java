package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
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

        private StyleRequest(StyleRequestBuilder builder) {
            styleType = builder.styleType;
            editCenter = builder.editCenter;
            taskInfo = builder.taskInfo;
            busyText = builder.busyText;
            showBusy = builder.showBusy;
            forced = builder.forced;
            patternChanged = builder.patternChanged;
            callback = builder.callback;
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

            public StyleRequest build() {
                return new StyleRequest(this);
            }
        }
    }

    /**
     * Applies the request's edits to the photo being edited. The makeup engine is a stand-in, so
     * the image passes through unchanged; with history asked for, the edits become a new state of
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
            throw new IOException("no image is being edited");
        }
        BeautifierTaskInfo info = new BeautifierTaskInfo(request.getTaskInfo());
        if (info.shouldSaveHistory()) {
            ImageStateInfo next = ImageStateInfo.newBuilder().setImageId(imageId).setImageWidth(current.imageWidth)
                    .setImageHeight(current.imageHeight).setOrientation(current.orientation).setImagePath(current.getImagePath())
                    .setPrimaryItems(current.getPrimaryItems()).setSecondaryItems(current.getSecondaryItems())
                    .setSelectedIndex(current.selectedIndex).setVenusPrimary(current.getVenusPrimary())
                    .setVenusSecondary(current.getVenusSecondary()).setLabel(current.getLabel())
                    .setEditCenterData(new EditCenterHolder(new DataEditCenter(request.getEditCenter()))).build();
            SessionState before = status.getOrCreateProvider(imageId).getSessionState();
            status.applyImageState(next, image, MoreExecutors.directExecutor()).get();
            status.applyImageStateChangedEvent(new ImageStateChangedEvent(imageId, before,
                    status.getOrCreateProvider(imageId).getSessionState(), ImageStateChangedEvent.ActionDirection.APPLY));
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
    public void setPattern(SkuUnit.Pattern2 pattern) {
        this.pattern = pattern;
    }

    public void setPalette(SkuUnit.Palette palette) {
        this.palette = palette;
    }

    public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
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

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    /** One strength per colour of the picked palette. */
    public void setIntensities(List<Integer> intensities) {
        this.intensities = new ArrayList<>(intensities);
    }

    public void setColorIndices(List<Integer> colorIndices) {
        this.colorIndices = new ArrayList<>(colorIndices);
    }

    public void setColorIntensities(List<Integer> colorIntensities) {
        this.colorIntensities = new ArrayList<>(colorIntensities);
    }

    public YMKPrimitiveData.Mask getMask(String styleName) {
        return masks.get(styleName);
    }

    public void setMask(String styleName, YMKPrimitiveData.Mask mask) {
        masks.put(styleName, mask);
    }

    /** Forgets the panel's picks: pattern, palette, colours, strengths and masks. */
    public void reset() {
        pattern = SkuUnit.Pattern2.NONE;
        palette = null;
        colors.clear();
        intensity = 0;
        intensities.clear();
        colorIndices.clear();
        colorIntensities.clear();
        masks.clear();
    }
}
