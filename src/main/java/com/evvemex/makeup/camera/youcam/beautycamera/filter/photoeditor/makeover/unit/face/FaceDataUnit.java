/*
 * Static holder for the current image's face data. It reads the UI (primary) and engine
 * (secondary) face lists and the selected index from the status manager's providers. It also keeps
 * cached feature sets and a point-pair snapshot that can be stamped onto later EngineItems: the
 * cache methods fill the static fields, the update and apply methods copy them onto a given item
 * and do nothing while the cache is empty, and clear empties them all. Failed face lookups return
 * an empty list or the shared emptyFace rather than throwing. FeatureCache holds the engine and UI
 * feature sets that FaceDataSync's stores fall back to.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face;

import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureGroup;
import com.torletro.youcammakeup.jniproxy.ShapePoints;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The holder of face related data.
 */
public final class FaceDataUnit {
    /**
     * Immutable empty list returned whenever the status manager is not ready or no current state
     * exists.
     */
    private static final List<EngineItem> emptyFaces = Collections.emptyList();
    /**
     * Marks no face. isEmptyFace compares by identity, so a separately built EngineItem(0) is not
     * treated as empty.
     */
    public static final EngineItem emptyFace = new EngineItem(0);

    /**
     * Set by cacheUiFeaturePoints and cacheEngineFeaturePoints. Null means nothing is cached, and
     * clear resets both.
     */
    private static FaceFeatures uiFeatures;
    private static FaceFeatures engineFeatures;

    public static List<EngineItem> getUiFaces() {
        return getUiFaces(SessionType.GLOBAL);
    }

    public static List<EngineItem> getEngineFaces() {
        return getEngineFaces(SessionType.GLOBAL);
    }

    /**
     * Returns the primary items of the current state for the chosen session. When the manager is
     * not ready or the provider has no current state, it logs and falls back to the empty list.
     */
    public static List<EngineItem> getUiFaces(SessionType sessionType) {
        if (BeautifierSession.statusManager.isReady()) {
            ImageStateInfo imageState = getImageStateInfo(sessionType);
            if (imageState != null) {
                return imageState.getPrimaryItems();
            }
        }
        Log.e("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
        return emptyFaces;
    }

    public static List<EngineItem> getEngineFaces(SessionType sessionType) {
        if (BeautifierSession.statusManager.isReady()) {
            // A provider without state is only logged here; the null check below still decides the
            // result.
            if (!getSessionStatus(sessionType).hasState()) {
                Log.e("FaceDataUnit", "sessionType " + sessionType + " face info is not initialized");
            }
            ImageStateInfo imageState = getImageStateInfo(sessionType);
            if (imageState != null) {
                return imageState.getSecondaryItems();
            }
        }
        Log.e("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
        return emptyFaces;
    }

    public static ImageStateInfo getImageStateInfo(SessionType sessionType) {
        return getSessionStatus(sessionType).getCurrentState();
    }

    /**
     * FINE_TUNE looks up the fine-tune provider of the current image; every other type gets or
     * creates the global provider.
     */
    private static StatusProvider getSessionStatus(SessionType sessionType) {
        switch (sessionType) {
            case FINE_TUNE:
                return BeautifierSession.statusManager.getFineTuneProvider(
                        BeautifierSession.statusManager.getCurrentImageId());
            case GLOBAL:
            default:
                return BeautifierSession.statusManager.getOrCreateProvider(
                        BeautifierSession.statusManager.getCurrentImageId());
        }
    }

    /**
     * -2 marks a manager that is not ready. It is never a valid list index, so a not-ready manager
     * gives get(-2), which throws inside the callers' try and makes them return emptyFace.
     */
    public static int getFaceIndex() {
        return BeautifierSession.statusManager.isReady() ?
                BeautifierSession.getImageState().selectedIndex : -2;
    }

    public static EngineItem getCurrentUiFace() {
        return getCurrentUiFace(SessionType.GLOBAL);
    }

    private static EngineItem getCurrentUiFace(SessionType sessionType) {
        // Any failure, such as an out-of-range index or a null state, is caught, logged with the
        // index and the global list size, and answered with emptyFace.
        try {
            return getUiFaces(sessionType).get(getFaceIndex());
        } catch (Throwable e) {
            Log.e("FaceDataUnit", "#currentUiFace, index: " + getFaceIndex() + ", face list size: " + getUiFaces().size());
            return emptyFace;
        }
    }

    public static EngineItem getCurrentEngineFace() {
        return getCurrentEngineFace(SessionType.GLOBAL);
    }

    public static EngineItem getCurrentEngineFace(SessionType sessionType) {
        try {
            return getEngineFaces(sessionType).get(getFaceIndex());
        } catch (Throwable e) {
            Log.e("FaceDataUnit", "#currentEngineFace, index: " + getFaceIndex() + ", face list size: " + getEngineFaces().size());
            return emptyFace;
        }
    }

    /**
     * Stores the features as converted by EngineItem.fromFeatures, so later items can be stamped
     * through updateEngineFeaturePoints.
     */
    public static void cacheEngineFeaturePoints(FaceFeatures features) {
        Log.debug("FaceDataUnit", "cache EngineFeaturePoints");
        engineFeatures = EngineItem.fromFeatures(features);
    }

    /**
     * Does nothing until cacheEngineFeaturePoints has run, or after clear; otherwise the item is
     * given the cached features object.
     */
    public static void updateEngineFeaturePoints(EngineItem newItem) {
        if (engineFeatures == null) {
            return;
        }

        Log.debug("FaceDataUnit", "updateEngineFeaturePoints");
        newItem.setFeatures(engineFeatures);
    }

    public static void cacheUiFeaturePoints(FaceFeatures features) {
        Log.debug("FaceDataUnit", "cache UiFeaturePoints");
        uiFeatures = EngineItem.fromFeatures(features);
    }

    public static void updateUiFeaturePoints(EngineItem newItem) {
        if (uiFeatures == null) {
            return;
        }

        Log.debug("FaceDataUnit", "updateUiFeaturePoints");
        newItem.setFeatures(uiFeatures);
    }

    public static void clear() {
        uiFeatures = null;
        engineFeatures = null;
        snapshot = null;
    }

    /**
     * Unlike updateUiFeaturePoints, this replaces only the first and second feature groups and
     * keeps the item's other features. It converts the item's features, overwrites those two
     * groups with the cached UI ones and sets the result back.
     */
    public static void applyUiFeaturePoints(EngineItem newItem) {
        if (newItem == null || uiFeatures == null) {
            return;
        }
        FaceFeatures newFeatures = EngineItem.fromFeatures(newItem.getFeatures());
        newFeatures.setFirst(uiFeatures.getFirst());
        newFeatures.setSecond(uiFeatures.getSecond());
        newItem.setFeatures(newFeatures);
    }

    /**
     * Keeps copies of both halves for applyFeaturePointPair. The pair must be non-null.
     */
    public static void cacheFeaturePointPair(FeaturePointPair pair) {
        snapshot = new FeaturePointPair(pair.getFirst(), pair.getSecond());
    }

    private static FeaturePointPair snapshot;

    public static void applyFeaturePointPair(EngineItem engineItem) {
        // The snapshot is read once into a local, so the null check and the later use work on the
        // same value.
        FeaturePointPair featurePointPair = snapshot;
        if (featurePointPair == null) {
            return;
        }
        engineItem.setPointPair(featurePointPair.getFirst(), featurePointPair.getSecond());
    }

    public static boolean isEmptyFace(EngineItem engineItem) {
        return engineItem == null || engineItem == emptyFace;
    }

    /**
     * Rejects a null rect or one with zero height or width; for example, top 10 and bottom 10
     * gives false. It only tests the edges for inequality, not their order.
     */
    public static boolean isValidFaceData(FaceRect faceData) {
        return faceData != null
                && faceData.getTop() != faceData.getBottom()
                && faceData.getLeft() != faceData.getRight();
    }

    public enum SessionType {
        GLOBAL, FINE_TUNE
    }

    /**
     * Pair of feature groups that passes both groups through VenusHelper.copy on construction and
     * again on every getter call.
     */
    public static class FeaturePoints {

        /**
         * Default pair of two new feature groups, used as the starting value of both FeatureCache
         * sets.
         */
        public static FeaturePoints instance = new FeaturePoints(new FeatureGroup(), new FeatureGroup());

        private final FeatureGroup first;
        private final FeatureGroup second;

        public FeaturePoints(final FeatureGroup first, final FeatureGroup second) {
            this.first = VenusHelper.copy(first);
            this.second = VenusHelper.copy(second);
        }

        public FeatureGroup getFirst() {
            return VenusHelper.copy(first);
        }

        public FeatureGroup getSecond() {
            return VenusHelper.copy(second);
        }
    }

    /**
     * Same copy-in, copy-out handling as FeaturePoints, applied to two ShapePoints.
     */
    public static final class FeaturePointPair {

        private ShapePoints first;
        private ShapePoints second;

        public FeaturePointPair(ShapePoints first, ShapePoints second) {
            this.first = VenusHelper.copy(first);
            this.second = VenusHelper.copy(second);
        }

        public ShapePoints getFirst() {
            return VenusHelper.copy(first);
        }

        public ShapePoints getSecond() {
            return VenusHelper.copy(second);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final FeaturePointPair that = (FeaturePointPair) o;
            // Halves compare equal when both are null or when isEqual says so; a null half against
            // a non-null one stays unequal.
            boolean firstEquals = first == null && that.first == null;
            boolean secondEquals = second == null && that.second == null;
            if (first != null && that.first != null) {
                firstEquals = first.isEqual(that.first);
            }
            if (second != null && that.second != null) {
                secondEquals = second.isEqual(that.second);
            }
            return firstEquals && secondEquals;
        }

        @Override
        public int hashCode() {
            // Hashes the x and y of the six points of each half, so both halves must be non-null
            // here.
            return Objects.hash(
                    first.getFirst().getX(), first.getFirst().getY(),
                    first.getSecond().getX(), first.getSecond().getY(),
                    first.getThird().getX(), first.getThird().getY(),
                    first.getFourth().getX(), first.getFourth().getY(),
                    first.getFifth().getX(), first.getFifth().getY(),
                    first.getSixth().getX(), first.getSixth().getY(),
                    second.getFirst().getX(), second.getFirst().getY(),
                    second.getSecond().getX(), second.getSecond().getY(),
                    second.getThird().getX(), second.getThird().getY(),
                    second.getFourth().getX(), second.getFourth().getY(),
                    second.getFifth().getX(), second.getFifth().getY(),
                    second.getSixth().getX(), second.getSixth().getY()
            );
        }
    }

    /**
     * Holds the shared engine and UI feature sets. refresh rebuilds both from the current global
     * state's Venus primary and secondary data and does nothing when there is no state.
     * setEngineCache replaces the engine set alone, null included, while the UI set changes only
     * through refresh.
     */
    public static class FeatureCache {
        private static FeaturePoints engineCache = FeaturePoints.instance;
        private static FeaturePoints uiCache = FeaturePoints.instance;

        public static void refresh() {
            ImageStateInfo stateInfo = getImageStateInfo(SessionType.GLOBAL);
            if (stateInfo != null) {
                engineCache = new FeaturePoints(stateInfo.getVenusPrimary(), stateInfo.getVenusSecondary());
                uiCache = new FeaturePoints(stateInfo.getVenusPrimary(), stateInfo.getVenusSecondary());
            }
        }

        /**
         * Returns the stored object itself, not a copy; its getters still hand out copies of the
         * groups.
         */
        public static FeaturePoints getEngineCache() {
            return engineCache;
        }

        public static void setEngineCache(FeaturePoints featurePoints) {
            engineCache = featurePoints;
        }

        /**
         * Returns a new FeaturePoints built from copies of the UI groups, so callers do not share
         * the cached object.
         */
        public static FeaturePoints copyUiCache() {
            return new FeaturePoints(uiCache.getFirst(), uiCache.getSecond());
        }
    }
}
