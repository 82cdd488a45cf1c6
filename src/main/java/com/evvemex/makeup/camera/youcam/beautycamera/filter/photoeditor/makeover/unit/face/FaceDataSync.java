/*
 * Keeps per-pattern face data in two in-memory stores and copies face features, shape point pairs
 * and a cached flag into them, either from an image state or from beautifier task results. The
 * current beauty mode picks the side. Outside eyebrow mode, data goes to OriginalLookStore, keyed
 * by look guid or task pattern id. In eyebrow mode it goes to EyebrowLookStore, keyed by the
 * eyebrow pattern id, and dual-stage data is mirrored into OriginalLookStore as well.
 * syncFaceState and pushFaceData write, hasFaceFlag reads, and copyFaceData duplicates one
 * OriginalLookStore entry under another id. Feature lookups for a missing key fall back to the
 * shared engine cache in FaceDataUnit.FeatureCache.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face;

import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FeatureGroup;
import com.torletro.youcammakeup.jniproxy.ShapePoints;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit.FeatureCache;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit.FeaturePointPair;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit.FeaturePoints;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The sync logic between ImageState and FaceDataUnit.
 */
public class FaceDataSync {
    /**
     * Writes the selected face of the state into the store for the current mode. A state whose
     * edit center has no pattern is ignored. The task reads the face at selectedIndex from the
     * primary items, so that index must be in range for the list.
     */
    public static void syncFaceState(ImageStateInfo imageState) {
        if (!hasFaceData(imageState)) {
            return;
        }

        // Outside eyebrow mode only the look store is touched. In eyebrow mode the dual task
        // writes the eyebrow store and mirrors the same data into the look store under the look
        // guid.
        final StageTask stageTask;
        if (isNotEyebrowMode()) {
            stageTask = new PrimaryStageTask(imageState);
        } else {
            stageTask = new DualStageTask(imageState);
        }

        stageTask.run();
    }

    /**
     * Stores features and point pairs produced by a beautifier task. It returns early when the
     * task or either feature group is null, or when no pattern id can be found. Null snapshot
     * points are accepted and leave no point pair stored, because putPointPair drops incomplete
     * pairs. The flag is only set to true here, never cleared.
     */
    public static void pushFaceData(
            BeautifierTaskInfo faceTaskInfo,
            FeatureGroup firstFaceFeatures,
            FeatureGroup secondFaceFeatures,
            ShapePoints snapshotPointsFirst,
            ShapePoints snapshotPointsSecond) {
        if (faceTaskInfo == null || firstFaceFeatures == null || secondFaceFeatures == null) {
            return;
        }
        boolean isCurrentLook = isNotEyebrowMode();
        // Outside eyebrow mode the task's own pattern id is the key. In eyebrow mode the key is
        // the selected eyebrow pattern, resolved through getCurrentPatternId.
        String id = isNotEyebrowMode() ? faceTaskInfo.getPatternId() : getCurrentPatternId();
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (isCurrentLook) {
            OriginalLookStore.instance.applyFeatures(
                    id, new FeaturePoints(firstFaceFeatures, secondFaceFeatures));
            OriginalLookStore.instance.applyPointPair(
                    id, new FeaturePointPair(snapshotPointsFirst, snapshotPointsSecond));

            // Only dual-stage results are flagged; a single-stage result leaves whatever flag the
            // id already had.
            if (faceTaskInfo.isDualStage()) {
                OriginalLookStore.instance.setFlag(id, true);
            }
        } else {
            EyebrowLookStore.instance.applyFeatures(
                    id, new FeaturePoints(firstFaceFeatures, secondFaceFeatures));
            EyebrowLookStore.instance.applyPointPair(
                    id, new FeaturePointPair(snapshotPointsFirst, snapshotPointsSecond));

            if (faceTaskInfo.isDualStage()) {
                // When the task carries a non-empty pattern id of its own, dual-stage eyebrow
                // results are also copied and flagged under that id in OriginalLookStore; with an
                // empty task id only the eyebrow store is updated.
                EyebrowLookStore.instance.setFlag(id, true);
                // also store the data under the task's own pattern id in the original look store
                if (!TextUtils.isEmpty(faceTaskInfo.getPatternId())) {
                    final String eyelinerId = faceTaskInfo.getPatternId();
                    OriginalLookStore.instance.applyFeatures(
                            eyelinerId, new FeaturePoints(firstFaceFeatures, secondFaceFeatures));
                    OriginalLookStore.instance.applyPointPair(
                            eyelinerId, new FeaturePointPair(snapshotPointsFirst, snapshotPointsSecond));
                    OriginalLookStore.instance.setFlag(eyelinerId, true);
                }
            }
        }
    }

    /**
     * Prefers the pattern id selected in the status manager. If that is empty, it falls back to
     * the pattern in the current image's state. The result can still be null or empty, which
     * pushFaceData treats as nothing to store.
     */
    private static String getCurrentPatternId() {
        String result = BeautifierSession.statusManager.getSelectedPatternId();
        if (TextUtils.isEmpty(result)) {
            StatusProvider provider =
                    BeautifierSession.statusManager.getOrCreateProvider(
                            StatusManager.getInstance().getCurrentImageId());
            ImageStateInfo currentImageState = provider.getCurrentState();
            if (hasFaceData(currentImageState)) {
                result = currentImageState.getEditCenterData().getDataEditCenter().getPattern().getId();
            }
        }
        return result;
    }

    /**
     * True only when every link from the state down to its edit center's pattern is non-null. It
     * does not check that the pattern id or the look guid is non-empty.
     */
    private static boolean hasFaceData(ImageStateInfo imageState) {
        return imageState != null
                && imageState.getEditCenterData() != null
                && imageState.getEditCenterData().getDataEditCenter() != null
                && imageState.getEditCenterData().getDataEditCenter().getPattern() != null;
    }

    /**
     * Eyebrow mode is the one case that routes data to EyebrowLookStore; every other beauty mode
     * is handled as the look case.
     */
    private static boolean isNotEyebrowMode() {
        return StatusManager.getInstance().getBeautyMode() != BeautyMode.EYE_BROW;
    }

    /**
     * Reports whether the current look guid (outside eyebrow mode) or the current eyebrow pattern
     * id is flagged in its store. An empty id yields false, and so does any exception, such as one
     * from a null edit center or pattern.
     */
    public static boolean hasFaceFlag(DataEditCenter dataEditCenter) {
        try {
            final boolean isCurrentLook = isNotEyebrowMode();
            String id = isCurrentLook ? dataEditCenter.getLookGuid() : dataEditCenter.getPattern().getId();
            if (TextUtils.isEmpty(id)) {
                return false;
            }

            if (isCurrentLook) {
                return OriginalLookStore.instance.isFlagged(id);
            } else {
                return EyebrowLookStore.instance.isFlagged(id);
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Duplicates one OriginalLookStore entry under another id: the seen mark, the features, the
     * point pair and the flag. The seen mark is only added to the target, never removed, so
     * copying from an unseen id leaves the target's mark as it was.
     */
    public static void copyFaceData(String fromPatternId, String toPatternId) {
        if (TextUtils.isEmpty(fromPatternId) || TextUtils.isEmpty(toPatternId)) {
            return;
        }

        final OriginalLookStore originalLookStore = OriginalLookStore.instance;

        if (!originalLookStore.isUnseen(fromPatternId)) {
            originalLookStore.markSeen(toPatternId);
        }

        // clone face features
        final FeaturePoints firstFeaturePoints = originalLookStore.getFeatures(fromPatternId);
        // A missing source key still yields the engine cache through getFeatures, so the else
        // branch runs only when null was stored under the source id or the engine cache itself is
        // null. Storing null then makes the target's lookup return null instead of the engine
        // cache; a target of default_original_looks sets the engine cache to null.
        if (firstFeaturePoints != null) {
            // force to copy the same featurePair without reference
            originalLookStore.applyFeatures(toPatternId, new FeaturePoints(
                    firstFeaturePoints.getFirst(),
                    firstFeaturePoints.getSecond()));
        } else {
            originalLookStore.applyFeatures(toPatternId, (FeaturePoints) null);
        }
        // clone face point pair
        final FeaturePointPair firstPointPair = originalLookStore.getPointPair(fromPatternId);
        // getPointPair returns null for a missing key, and applying null removes the target's
        // pair, so the target ends up with the source's pair or with none.
        if (firstPointPair != null) {
            // force to copy the same ps without reference
            originalLookStore.applyPointPair(toPatternId, new FeaturePointPair(
                    firstPointPair.getFirst(),
                    firstPointPair.getSecond()));
        } else {
            originalLookStore.applyPointPair(toPatternId, (FeaturePointPair) null);
        }
        // clone flag
        originalLookStore.setFlag(toPatternId,
                originalLookStore.isFlagged(fromPatternId));
    }

    /**
     * Template for syncing the selected face of one image state. run resolves the key, reads the
     * face at selectedIndex from the primary items, then writes the features, the point pair and
     * the state's from-cache flag in that order through the subclass hooks.
     */
    private static abstract class StageTask implements Runnable {
        protected final ImageStateInfo info;

        StageTask(ImageStateInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            final String patternId = getPatternId();
            // List.get throws when selectedIndex is outside the primary items, and syncFaceState
            // does not catch it.
            final EngineItem currentItem = info.getPrimaryItems().get(info.selectedIndex);

            applyFeaturePair(patternId, currentItem.getFeatures().getFirst(), currentItem.getFeatures().getSecond());
            applyPointPair(patternId, currentItem.getPointsFirst(), currentItem.getPointsSecond());
            applyFlag(patternId, info.isFromCache());
        }

        protected abstract String getPatternId();

        protected abstract void applyFeaturePair(
                String patternId,
                FeatureGroup first,
                FeatureGroup second);

        protected abstract void applyPointPair(
                String patternId,
                ShapePoints first,
                ShapePoints second);

        protected abstract void applyFlag(String patternId, boolean isCached);
    }

    /**
     * Eyebrow-mode sync. Every write goes to EyebrowLookStore under the pattern id and is repeated
     * in OriginalLookStore under the look guid when that guid is non-empty.
     */
    private static final class DualStageTask extends StageTask {
        DualStageTask(ImageStateInfo info) {
            super(info);
        }

        @Override
        protected String getPatternId() {
            return info.getEditCenterData().getDataEditCenter().getPattern().getId();
        }

        private String getSecondaryPatternId() {
            return info.getEditCenterData().getDataEditCenter().getLookGuid();
        }

        @Override
        protected void applyFeaturePair(
                String patternId,
                FeatureGroup first,
                FeatureGroup second) {
            // EyebrowLookStore drops this write with a warning when PanelDataCenter has no data
            // for the pattern id, while the mirror into the look store below still happens.
            EyebrowLookStore.instance.applyFeatures(
                    patternId, new FeaturePoints(first, second));
            String secondId = getSecondaryPatternId();
            if (!TextUtils.isEmpty(secondId)) {
                OriginalLookStore.instance.applyFeatures(
                        secondId, new FeaturePoints(first, second));
            }
        }

        @Override
        protected void applyPointPair(
                String patternId,
                ShapePoints first,
                ShapePoints second) {
            EyebrowLookStore.instance.applyPointPair(
                    patternId, new FeaturePointPair(first, second));
            String secondId = getSecondaryPatternId();
            if (!TextUtils.isEmpty(secondId)) {
                OriginalLookStore.instance.applyPointPair(
                        secondId, new FeaturePointPair(first, second));
            }
        }

        @Override
        protected void applyFlag(String patternId, boolean isCached) {
            EyebrowLookStore.instance.setFlag(patternId, isCached);
            String secondId = getSecondaryPatternId();
            if (!TextUtils.isEmpty(secondId)) {
                OriginalLookStore.instance.setFlag(secondId, isCached);
            }
        }
    }

    /**
     * Look-mode sync keyed by the look guid only. A null or empty guid sends the features to the
     * shared engine cache, because OriginalLookStore treats an empty id like the default look,
     * while the point pair and flag are still keyed under that id.
     */
    private static final class PrimaryStageTask extends StageTask {
        PrimaryStageTask(ImageStateInfo info) {
            super(info);
        }

        @Override
        protected String getPatternId() {
            return info.getEditCenterData().getDataEditCenter().getLookGuid();
        }

        @Override
        protected void applyFeaturePair(
                String patternId,
                FeatureGroup first,
                FeatureGroup second) {
            OriginalLookStore.instance.applyFeatures(
                    patternId, new FeaturePoints(first, second));
        }

        @Override
        protected void applyPointPair(
                String patternId,
                ShapePoints first,
                ShapePoints second) {
            OriginalLookStore.instance.applyPointPair(
                    patternId, new FeaturePointPair(first, second));
        }

        @Override
        protected void applyFlag(String patternId, boolean isCached) {
            OriginalLookStore.instance.setFlag(patternId, isCached);
        }
    }

    /**
     * Keeps four independent per-id records: seen marks, features, point pairs and flags. An id
     * can be present in any subset of them. The subclasses decide in applyFeatures whether
     * features land in the map or in the shared engine cache.
     */
    private static abstract class LookStore {
        /**
         * Filled by markSeen, which copyFaceData and the EyebrowLookStore constructor call.
         */
        private final Set<String> seenIds = new HashSet<>();
        private final Map<String, FeaturePoints> featuresById = new HashMap<>();
        private final Map<String, FeaturePointPair> pointPairsById = new HashMap<>();
        private final Set<String> flaggedIds = new HashSet<>();

        public final boolean isUnseen(String patternId) {
            return !seenIds.contains(patternId);
        }

        public final void markSeen(String patternId) {
            seenIds.add(patternId);
        }

        void putFeatures(String patternId, FeaturePoints features) {
            featuresById.put(patternId, features);
        }

        /**
         * A missing key falls back to the shared engine cache, but a key mapped to null returns
         * null, so storing null and having no entry give different results.
         */
        public FeaturePoints getFeatures(String patternId) {
            return featuresById.containsKey(patternId)
                    ? featuresById.get(patternId)
                    : FeatureCache.getEngineCache();
        }

        void putPointPair(String patternId, FeaturePointPair pointPair) {
            // A pair whose getters return null for either half counts as no pair and removes the
            // mapping instead of storing it.
            if (pointPair == null || pointPair.getFirst() == null || pointPair.getSecond() == null) {
                pointPairsById.remove(patternId);
            } else {
                pointPairsById.put(patternId, pointPair);
            }
        }

        public final FeaturePointPair getPointPair(String patternId) {
            return pointPairsById.containsKey(patternId)
                    ? pointPairsById.get(patternId)
                    : null;
        }

        /**
         * Flagging is membership in a set, so repeating a call changes nothing, and false removes
         * the id.
         */
        public void setFlag(String patternId, boolean isFlagged) {
            if (isFlagged) {
                flaggedIds.add(patternId);
            } else {
                flaggedIds.remove(patternId);
            }
        }

        public boolean isFlagged(String patternId) {
            return flaggedIds.contains(patternId);
        }

        /**
         * In OriginalLookStore and EyebrowLookStore, applyFeatures is where features are routed,
         * while the point-pair and flag hooks forward straight to putPointPair and setFlag.
         */
        protected abstract void applyFeatures(
                String patternId,
                FeaturePoints features);

        protected abstract void applyPointPair(
                String patternId,
                FeaturePointPair pointPair);

        protected abstract void applyFlag(
                String patternId,
                boolean isCached);
    }

    /**
     * Store for looks, keyed by look guid or task pattern id. Features for default_original_looks
     * are read from and written to the shared engine cache instead of the map, while its point
     * pair and flag are still kept per id.
     */
    public static class OriginalLookStore extends LookStore {
        public static final OriginalLookStore instance = new OriginalLookStore();

        @Override
        public final FeaturePoints getFeatures(String patternId) {
            if ("default_original_looks".equals(patternId)) {
                return FeatureCache.getEngineCache();
            }
            return super.getFeatures(patternId);
        }

        @Override
        protected final void applyFeatures(
                String patternId,
                FeaturePoints features) {
            // A null or empty id also writes the engine cache, so a look with no guid shares the
            // cached engine features.
            if (TextUtils.isEmpty(patternId) || "default_original_looks".equals(patternId)) {
                FeatureCache.setEngineCache(features);
            } else {
                putFeatures(patternId, features);
            }
        }

        @Override
        protected final void applyPointPair(
                String patternId,
                FeaturePointPair pointPair) {
            putPointPair(patternId, pointPair);
        }

        @Override
        protected final void applyFlag(
                String patternId,
                boolean isCached) {
            setFlag(patternId, isCached);
        }
    }

    /**
     * Store for eyebrow patterns. The pattern's eyebrow mode in PanelDataCenter decides whether
     * its features are kept per id or written to the shared engine cache.
     */
    public static class EyebrowLookStore extends LookStore {
        /**
         * Built when the class is first used, so the constructor captures whatever pattern and
         * face the session holds at that moment.
         */
        public static final EyebrowLookStore instance = new EyebrowLookStore();

        /**
         * Seeds the store with the currently selected pattern. It marks the pattern seen and
         * stores the current UI face's features and point pair, plus the state's from-cache flag.
         * If the current face cannot be read, FaceDataUnit returns its shared empty face, and that
         * face's data is stored.
         */
        public EyebrowLookStore() {
            final DataEditCenter.Pattern currentPattern =
                    BeautifierSession.getEditData().getPattern();
            // register the currently selected pattern with the current face data
            if (currentPattern != null && !TextUtils.isEmpty(currentPattern.getId())) {
                markSeen(currentPattern.getId());

                final EngineItem item = FaceDataUnit.getCurrentUiFace();
                final FaceFeatures features = item.getFeatures();
                applyFeatures(currentPattern.getId(), new FeaturePoints(features.getFirst(), features.getSecond()));
                applyPointPair(currentPattern.getId(),
                        new FeaturePointPair(item.getPointsFirst(), item.getPointsSecond()));

                ImageStateInfo imageStateInfo = BeautifierSession.getImageState();
                applyFlag(currentPattern.getId(), imageStateInfo != null && imageStateInfo.isFromCache());
            }
        }

        @Override
        protected final void applyFeatures(
                String patternId,
                FeaturePoints features) {
            // Patterns unknown to PanelDataCenter are logged along with the current makeup and
            // beauty modes and then skipped, so nothing is stored for them.
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternId);
            if (patternData == null) {
                Log.warn("EyebrowMap", "updatePair, pattern is null, id: " + patternId + ", makeupMode: " + BeautifierSession.statusManager.getMakeupMode() + ", beautyMode: " + BeautifierSession.statusManager.getBeautyMode(), new Throwable("Eyebrow updatePair, pattern is null! pattern id: " + patternId));
                return;
            }

            // Patterns in ORIGINAL eyebrow mode write the shared engine cache instead of a per-id
            // entry. Storing one therefore replaces the features returned by every lookup that
            // falls back to that cache.
            switch (patternData.getEyebrowMode()) {
                case ORIGINAL:
                    FeatureCache.setEngineCache(features);
                    break;
                default:
                    putFeatures(patternId, features);
                    break;
            }
        }

        @Override
        protected final void applyPointPair(
                String patternId,
                FeaturePointPair pointPair) {
            putPointPair(patternId, pointPair);
        }

        @Override
        protected final void applyFlag(
                String patternId,
                boolean isCached) {
            setFlag(patternId, isCached);
        }
    }
}
