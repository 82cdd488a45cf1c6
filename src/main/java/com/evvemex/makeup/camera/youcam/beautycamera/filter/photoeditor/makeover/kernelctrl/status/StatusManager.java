package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PanelSelection;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.torletro.youcammakeup.jniproxy.FaceResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.TaskCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ItemRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.image.DatabaseImageIds;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.item.DatabaseItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.PanZoomViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LayoutConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.FineTuneToolBar;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmEntity;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class StatusManager {
    /**
     * A new random value is made each time the class is initialised, so it differs between process
     * starts and between class loaders.
     */
    public static final UUID ID = UUID.randomUUID();
    /**
     * One StatusManager per key, created on first getInstance() for that key and kept for the life of the
     * cache, since no eviction is configured. Keys are compared by identity, so two equal but
     * distinct key objects give two instances.
     */
    private static final LoadingCache<Object, StatusManager> INSTANCES = CacheBuilder.newBuilder().build(new CacheLoader<Object, StatusManager>() {
        @Override
        public StatusManager load(Object key) throws Exception {
            // The default key maps to the holder's singleton instead of a new object, so the
            // default StatusManager is the same whether it is reached through the cache or through
            // InstanceHolder directly.
            if (key == DEFAULT_KEY) {
                return InstanceHolder.INSTANCE;
            }
            return new StatusManager();
        }
    });

    /**
     * Declared after INSTANCES but only read inside load(), which runs on the first getInstance() after
     * class initialisation has finished.
     */
    private static final Object DEFAULT_KEY = new Object();
    /**
     * Volatile so that a key set on one thread is seen by getInstance() on other threads. It
     * starts at the default key, so getInstance() works before any setKey call.
     */
    private static volatile Object currentKey = DEFAULT_KEY;
    /**
     * Passed to StatusProvider.saveState by applyImageState, where it decides whether the new
     * state may share the PhotoSession of the state it is compared with.
     */
    public static final BiFunction<ImageStateInfo, ImageStateInfo, Boolean> SESSION_REUSE_CHECK = (left, right) -> canReuseSession(left, right);

    /**
     * Decides whether two image states can share a session. Both null, or either null, gives true
     * unless the console SKU downloader is active. Matching types whose type sets
     * shouldOverrideSession give true without further checks. Otherwise the selected index, the
     * makeup mode, the beauty mode and the type must all match, and for face contour the item
     * subtype must match too.
     */
    private static Boolean canReuseSession(ImageStateInfo left, ImageStateInfo right) throws Exception {
        // While the console SKU downloader is active, no session is reused, whatever the two
        // states hold; this check runs before the null test.
        if (SkuDownloader.ConsoleSkuDownloader.isActive()) {
            return false;
        }
        if (left == null || right == null) {
            return true;
        }
        // The type comparison is kept in a variable because it is checked twice: once for the
        // override shortcut and once in the final conjunction.
        boolean equals = left.type == right.type;
        if (equals && left.type.shouldOverrideSession) {
            // Types that override the session skip comparing the rest of the state
            return true;
        }
        boolean itemSubTypeMatched;
        // Both sides must be FACE_CONTOUR for the subtype to count; one FACE_CONTOUR against
        // another mode already fails on the beauty mode comparison below.
        if (left.beautyMode == BeautyMode.FACE_CONTOUR &&
                right.beautyMode == BeautyMode.FACE_CONTOUR) {
            // If both the subtypes (contour type) are same, they can use the same session
            itemSubTypeMatched = (left.itemSubType == right.itemSubType);
        } else {
            itemSubTypeMatched = true;
        }

        // Example: two FACE_CONTOUR states of the same type and makeup mode at selectedIndex 0,
        // with different itemSubType values, give itemSubTypeMatched false and so false. The same
        // pair with equal subtypes gives true, unless their type sets shouldOverrideSession, which
        // returned true earlier.
        return left.selectedIndex == right.selectedIndex && left.makeupMode == right.makeupMode
                && left.beautyMode == right.beautyMode && itemSubTypeMatched && equals;
    }

    /**
     * Position within the current session. setSessionId puts it back to 0 whenever the session id
     * actually changes; setSessionIndex sets it without telling anyone.
     */
    private int sessionIndex;
    /**
     * Passed as the key argument to image id listeners in setCurrentImageId, and sent to key
     * listeners by setCurrentTag.
     */
    private String currentTag;
    /**
     * Called through dispatchAd with the visibility it was given.
     */
    interface AdListener {
        void onAdChanged(boolean visible);
    }

    /**
     * Only receives a mode when setMakeupMode is called with autoSync true; calls with false, such
     * as the one in reset, store the mode without telling.
     */
    public interface StatusListener2 {
        void onMakeupModeChange(MakeupMode mode);
    }

    /**
     * Called by dispatchTask, which notifyModeChanged also goes through.
     */
    public interface TaskListener {
        void onTask();
    }

    /**
     * Called by dispatchNullImagePath, after it logs a stack trace.
     */
    public interface NullPathListener {
        void onNullImagePath();
    }

    /**
     * Receives the new session id only when setSessionId is given a value different from the
     * stored one.
     */
    public interface StatusListener {
        void onSessionChanged(long id);
    }

    /**
     * Fed by dispatchItemChange from the dataListeners list.
     */
    interface ItemListener {
        void onItemChanged(long id, ItemRecord item);
    }

    /**
     * The key is the currentTag at the moment the id changed, and sessionId is the one the caller
     * passed; reset passes null.
     */
    public interface ImageIdListener {
        void onImageIdChanged(long id, Object key, UUID sessionId);
    }

    /**
     * Fed by dispatchImageStateChanged, which applyImageStateChangedEvent calls before refreshing
     * the edit buttons.
     */
    public interface ImageStateChangedListener {
        void onImageStateChanged(ImageStateChangedEvent event);
    }

    /**
     * Receives the face result, the feature point pair and the task info exactly as passed to
     * dispatchFace.
     */
    public interface FaceListener {
        void onFaceChanged(FaceResult result , FaceDataUnit.FeaturePointPair pair, BeautifierTaskInfo info);
    }

    /**
     * setActive calls this on every set, also when the flag did not change.
     */
    public interface BooleanStateListener {
        void onActiveChanged(boolean active);
    }

    /**
     * Receives the buffer name passed to dispatchBuffer.
     */
    public interface BufferListener {
        void onBufferChanged(ImageLoader.BufferName name);
    }

    /**
     * Receives the new tag from setCurrentTag when it differs from the old one.
     */
    interface KeyListener {
        void onKeyChanged(Object key);
    }

    /**
     * Has no methods; objects of this type are only stored in and removed from selectionListeners.
     */
    public interface SelectionListener {
    }

    public interface ItemChangeListener {
    }

    public interface StateListener {
    }

    /**
     * The index argument is the view id given to dispatchViewer.
     */
    public interface ViewerListener {
        void onViewerChanged(PanZoomViewer.ViewerState state, int index);
    }

    /**
     * Called by dispatchText with the name, the visibility and the float arguments as given.
     */
    @Deprecated
    interface TextListener {
        void onText(String text, boolean visible, Float... args);
    }

    /**
     * Called from setCurrentItem while the instance lock is held, unlike the other listener types.
     */
    public interface DatabaseItemListener {
        void onDatabaseItemChanged(DatabaseItem item);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Receives the motion name and flag passed to dispatchMotion.
     */
    public interface MotionListener {
        void onMotionChanged(Stylist.MotionName name, boolean enabled);
    }

    @Deprecated
    public enum WigWarpState {
        START,
        CONTINUE,
        END,
        ;
    }

    /**
     * Receives the state passed to dispatchWig.
     */
    public interface WigWarpListener {
        void onWigWarpState(WigWarpState state);
    }

    public interface ChangeListener {
    }

    /**
     * Holder idiom: the default instance is built the first time load() touches INSTANCE for the
     * default key, and the JVM's class initialisation makes that happen once.
     */
    private static class InstanceHolder {
        private static final StatusManager INSTANCE = new StatusManager();
    }

    private DatabaseItem currentItem;
    /**
     * -1 when there is no image; reset() puts it back to -1 through setCurrentImageId.
     */
    private long imageId;
    /**
     * Stored as passed, with no copy; getImageIds hands out a read-only view of this same list.
     */
    private List<Long> imageIds;
    private MakeupMode makeupMode;
    private BeautyMode beautyMode;
    private ItemSubType itemSubType;

    /**
     * Fine-tune histories, kept apart from statusProviders. getFineTuneProvider, clearFineTune and
     * the fine-tune state methods all go through it.
     */
    private final SessionManagerLocal localSession;

    private boolean active;

    /**
     * Global histories keyed by image id. The field is not final because clearProviders swaps in a
     * new map instead of emptying this one.
     */
    private Map<Long, StatusProvider> statusProviders;

    /**
     * Bound to the main Looper, so every dispatch runs on the UI thread whatever thread called the
     * setter.
     */
    private final Handler mainHandler;
    /**
     * Each listener list is a plain ArrayList. It is changed only inside synchronized (this), and
     * dispatchers read it under the same lock.
     */
    private final List<DatabaseItemListener> itemListeners;
    private final List<ImageIdListener> imageIdListeners;
    private final List<ChangeListener> changeListeners;
    private final List<SelectionListener> selectionListeners;
    private final List<ItemChangeListener> itemChangeListeners;
    private final List<StateListener> stateListeners;
    private final List<BufferListener> bufferListeners;
    private final List<KeyListener> keyListeners;
    private final List<FaceListener> faceListeners;
    private final List<ViewerListener> viewerListeners;
    private final List<BooleanStateListener> booleanListeners;
    private final List<ItemListener> dataListeners;
    private final List<TextListener> textListeners;
    private final List<StatusListener> statusListeners;
    private final List<ImageStateChangedListener> imageStateListeners;
    private final List<NullPathListener> nullPathListeners;
    private final List<TaskListener> taskListeners;
    private final List<RefreshListener> refreshListeners;
    private final List<MotionListener> motionListeners;
    private final List<WigWarpListener> wigListeners;
    private final List<StatusListener2> modeListeners;
    private final List<AdListener> adListeners;
    /**
     * Faces from the last detection run through detectFaces; reset() empties it and
     * setDetectedItems replaces it.
     */
    private final List<EngineItem> detectedItems;
    /**
     * busy and ready are plain flags with no notification and no locking.
     */
    private boolean busy;
    private boolean ready;
    @Deprecated
    private boolean intentFromCamera;
    private List<DatabaseItem> legacyItems;
    private long legacyId;
    private String legacyName;
    private String legacyPath;
    @Deprecated
    private DataEditCenter dataEditCenter;
    /**
     * Backing list for the deprecated setTag and getTag; it holds at most the one tag setTag puts
     * in.
     */
    private final List<String> tags;
    private boolean locked;

    @Deprecated
    public void setLegacyItems(List<DatabaseItem> items) {
        this.legacyItems = items;
    }

    @Deprecated
    public List<DatabaseItem> getLegacyItems() {
        return this.legacyItems;
    }

    @Deprecated
    public long getLegacyId() {
        return this.legacyId;
    }

    @Deprecated
    public void setLegacyId(long id) {
        this.legacyId = id;
    }

    @Deprecated
    public String getLegacyPath() {
        return this.legacyPath;
    }

    @Deprecated
    public void setLegacyPath(String path) {
        this.legacyPath = path;
    }

    @Deprecated
    public DataEditCenter getDataEditCenter() {
        return this.dataEditCenter;
    }

    @Deprecated
    public void setDataEditCenter(DataEditCenter center) {
        this.dataEditCenter = center;
    }

    @Deprecated
    public void setTag(String tag) {
        // Replaces all stored tags with this one tag.
        setTags(Collections.singletonList(tag));
    }

    @Deprecated
    public String getTag() {
        // Returns the empty string, not null, when no tag has been set.
        return !this.tags.isEmpty() ? this.tags.get(0) : "";
    }

    @Deprecated
    private void setTags(List<String> tags) {
        // Cleared first so that a null argument leaves no tags instead of keeping the old ones.
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
    }

    @Deprecated
    public void setLegacyName(String name) {
        this.legacyName = name;
    }

    /**
     * -1 is the "none yet" value for legacyId, imageId and sessionId. setCurrentImageId and setSessionId
     * compare against it, so the first real id always notifies listeners.
     */
    private StatusManager() {
        this.makeupMode = MakeupMode.UNDEFINED;
        this.beautyMode = BeautyMode.UNDEFINED;
        this.itemSubType = ItemSubType.NONE;
        this.intentFromCamera = true;
        this.tags = new ArrayList();
        this.legacyId = -1;
        // Concurrent map, so reads from executor threads in applyImageState and writes from other
        // threads do not corrupt its structure.
        this.statusProviders = new ConcurrentHashMap();
        this.imageId = -1;
        this.sessionId = -1;
        // The local session is created once per instance and lives as long as the instance does;
        // clearFineTune only empties it.
        this.localSession = new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);
        // Creating the handler with the main Looper works from any thread, so the cache may build
        // an instance off the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.itemListeners = new ArrayList();
        this.imageIdListeners = new ArrayList();
        this.selectionListeners = new ArrayList();
        this.changeListeners = new ArrayList();
        this.itemChangeListeners = new ArrayList();
        this.stateListeners = new ArrayList();
        this.faceListeners = new ArrayList();
        this.keyListeners = new ArrayList();
        this.bufferListeners = new ArrayList();
        this.booleanListeners = new ArrayList();
        this.dataListeners = new ArrayList();
        this.statusListeners = new ArrayList();
        this.imageStateListeners = new ArrayList();
        this.viewerListeners = new ArrayList();
        this.nullPathListeners = new ArrayList();
        this.taskListeners = new ArrayList();
        this.modeListeners = new ArrayList();
        this.adListeners = new ArrayList();
        this.textListeners = new ArrayList();
        this.motionListeners = new ArrayList();
        this.wigListeners = new ArrayList();
        this.refreshListeners = new ArrayList();
        this.detectedItems = new ArrayList();
    }

    /**
     * Each call looks up the current key again. A caller that keeps a returned reference keeps the
     * instance of the key that was current then, even after setKey or resetKey.
     */
    public static StatusManager getInstance() {
        return INSTANCES.getUnchecked(currentKey);
    }

    public static void setKey(Object key) {
        // A null key is rejected here, so currentKey is never null. The key is switched before
        // reloadStatusManager runs, so any getInstance() made during the reload already resolves to the
        // new key's instance.
        currentKey = ActivityIntentSource.checkNotNull(key, "key can't be null");
        BeautifierSession.reloadStatusManager();
    }

    public static void resetKey() {
        // Returns getInstance() to the shared default instance. Instances created for other keys stay in
        // the cache.
        currentKey = DEFAULT_KEY;
        BeautifierSession.reloadStatusManager();
    }

    /** Drops the instance of the current key (if not the default one) and goes back to the default. */
    public static void release() {
        // Skipped for the default key; invalidating it would be pointless because load() would
        // hand back InstanceHolder.INSTANCE again.
        if (currentKey != DEFAULT_KEY) {
            INSTANCES.invalidate(currentKey);
        }
        resetKey();
    }

    /**
     * Every add and remove method has this shape: under the instance lock, add only when contains
     * (by equals) is false, so adding twice keeps one entry, and remove only when present, so
     * removing an unknown listener does nothing.
     */
    public void addItemListener(DatabaseItemListener listener) {
        synchronized (this) {
            if (!this.itemListeners.contains(listener)) {
                this.itemListeners.add(listener);
            }
        }
    }

    public void removeItemListener(DatabaseItemListener listener) {
        synchronized (this) {
            if (this.itemListeners.contains(listener)) {
                this.itemListeners.remove(listener);
            }
        }
    }

    public void addImageIdListener(ImageIdListener listener) {
        synchronized (this) {
            if (!this.imageIdListeners.contains(listener)) {
                this.imageIdListeners.add(listener);
            }
        }
    }

    public void removeImageIdListener(ImageIdListener listener) {
        synchronized (this) {
            if (this.imageIdListeners.contains(listener)) {
                this.imageIdListeners.remove(listener);
            }
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        synchronized (this) {
            if (!this.selectionListeners.contains(listener)) {
                this.selectionListeners.add(listener);
            }
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        synchronized (this) {
            if (this.selectionListeners.contains(listener)) {
                this.selectionListeners.remove(listener);
            }
        }
    }

    public void addItemChangeListener(ItemChangeListener listener) {
        synchronized (this) {
            if (!this.itemChangeListeners.contains(listener)) {
                this.itemChangeListeners.add(listener);
            }
        }
    }

    public void removeItemChangeListener(ItemChangeListener listener) {
        synchronized (this) {
            if (this.itemChangeListeners.contains(listener)) {
                this.itemChangeListeners.remove(listener);
            }
        }
    }

    /**
     * Follows the same add-once rule as the other listener lists.
     */
    public void addStateListener(StateListener listener) {
        synchronized (this) {
            if (!this.stateListeners.contains(listener)) {
                this.stateListeners.add(listener);
            }
        }
    }

    public void addFaceListener(FaceListener listener) {
        synchronized (this) {
            if (!this.faceListeners.contains(listener)) {
                this.faceListeners.add(listener);
            }
        }
    }

    public void removeFaceListener(FaceListener listener) {
        synchronized (this) {
            if (this.faceListeners.contains(listener)) {
                this.faceListeners.remove(listener);
            }
        }
    }

    public void addBufferListener(BufferListener listener) {
        synchronized (this) {
            if (!this.bufferListeners.contains(listener)) {
                this.bufferListeners.add(listener);
            }
        }
    }

    public void removeBufferListener(BufferListener listener) {
        synchronized (this) {
            if (this.bufferListeners.contains(listener)) {
                this.bufferListeners.remove(listener);
            }
        }
    }

    public void addBooleanListener(BooleanStateListener listener) {
        synchronized (this) {
            if (!this.booleanListeners.contains(listener)) {
                this.booleanListeners.add(listener);
            }
        }
    }

    public void removeBooleanListener(BooleanStateListener listener) {
        synchronized (this) {
            if (this.booleanListeners.contains(listener)) {
                this.booleanListeners.remove(listener);
            }
        }
    }

    public void addImageStateListener(ImageStateChangedListener listener) {
        synchronized (this) {
            if (!this.imageStateListeners.contains(listener)) {
                this.imageStateListeners.add(listener);
            }
        }
    }

    public void removeImageStateListener(ImageStateChangedListener listener) {
        synchronized (this) {
            if (this.imageStateListeners.contains(listener)) {
                this.imageStateListeners.remove(listener);
            }
        }
    }

    public void addStatusListener(StatusListener listener) {
        synchronized (this) {
            if (!this.statusListeners.contains(listener)) {
                this.statusListeners.add(listener);
            }
        }
    }

    public void removeStatusListener(StatusListener listener) {
        synchronized (this) {
            if (this.statusListeners.contains(listener)) {
                this.statusListeners.remove(listener);
            }
        }
    }

    public void addViewerListener(ViewerListener listener) {
        synchronized (this) {
            if (!this.viewerListeners.contains(listener)) {
                this.viewerListeners.add(listener);
            }
        }
    }

    public void removeViewerListener(ViewerListener listener) {
        synchronized (this) {
            if (this.viewerListeners.contains(listener)) {
                this.viewerListeners.remove(listener);
            }
        }
    }

    public void addNullPathListener(NullPathListener listener) {
        synchronized (this) {
            if (!this.nullPathListeners.contains(listener)) {
                this.nullPathListeners.add(listener);
            }
        }
    }

    public void removeNullPathListener(NullPathListener listener) {
        synchronized (this) {
            if (this.nullPathListeners.contains(listener)) {
                this.nullPathListeners.remove(listener);
            }
        }
    }

    public void addTaskListener(TaskListener listener) {
        synchronized (this) {
            if (!this.taskListeners.contains(listener)) {
                this.taskListeners.add(listener);
            }
        }
    }

    public void removeTaskListener(TaskListener listener) {
        synchronized (this) {
            if (this.taskListeners.contains(listener)) {
                this.taskListeners.remove(listener);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        synchronized (this) {
            if (!this.changeListeners.contains(listener)) {
                this.changeListeners.add(listener);
            }
        }
    }

    public void removeChangeListener(ChangeListener listener) {
        synchronized (this) {
            if (this.changeListeners.contains(listener)) {
                this.changeListeners.remove(listener);
            }
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        synchronized (this) {
            if (!this.refreshListeners.contains(listener)) {
                this.refreshListeners.add(listener);
            }
        }
    }

    public void removeRefreshListener(RefreshListener listener) {
        synchronized (this) {
            if (this.refreshListeners.contains(listener)) {
                this.refreshListeners.remove(listener);
            }
        }
    }

    public void addMotionListener(MotionListener listener) {
        synchronized (this) {
            if (!this.motionListeners.contains(listener)) {
                this.motionListeners.add(listener);
            }
        }
    }

    public void removeMotionListener(MotionListener listener) {
        synchronized (this) {
            if (this.motionListeners.contains(listener)) {
                this.motionListeners.remove(listener);
            }
        }
    }

    public void addWigListener(WigWarpListener listener) {
        synchronized (this) {
            if (!this.wigListeners.contains(listener)) {
                this.wigListeners.add(listener);
            }
        }
    }

    public void removeWigListener(WigWarpListener listener) {
        synchronized (this) {
            if (this.wigListeners.contains(listener)) {
                this.wigListeners.remove(listener);
            }
        }
    }

    public DatabaseItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The field is written before the post, and the Runnable reads currentItem when it runs. Two
     * quick calls can therefore both send the second item. Listeners run while the lock is held
     * and iterate the live list, not a copy.
     */
    public void setCurrentItem(DatabaseItem item) {
        this.currentItem = item;
        this.mainHandler.post(new Runnable() {
            public void run() {
                synchronized (StatusManager.this) {
                    for (DatabaseItemListener itemListener : StatusManager.this.itemListeners) {
                        itemListener.onDatabaseItemChanged(StatusManager.this.currentItem);
                    }
                }
            }
        });
    }

    public long getCurrentImageId() {
        return this.imageId;
    }

    public void setCurrentImageId(long imageId, UUID sessionId) {
        // Setting the same id again is a no-op, with no listener calls.
        if (this.imageId == imageId) {
            return;
        }
        // -1 is still stored and sent to listeners; it is only logged with a Throwable so the
        // caller's stack shows up in the debug log.
        if (imageId == -1) {
            Log.d("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
        }
        this.imageId = imageId;
        // The id and the tag are captured now, so listeners get the values of this call even if
        // the fields change before the Runnable runs.
        final long id = this.imageId;
        final Object key = this.currentTag;
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<ImageIdListener> imageIdListeners;
                synchronized (StatusManager.this) {
                    // Copied under the lock, so listeners run outside it and may add or remove
                    // image id listeners without upsetting this loop.
                    imageIdListeners = new ArrayList(StatusManager.this.imageIdListeners);
                }
                for (ImageIdListener listener : imageIdListeners) {
                    listener.onImageIdChanged(id, key, sessionId);
                }
            }
        });
    }

    public List<Long> getImageIds() {
        // Null when never set or set to null; otherwise a read-only view that still reflects later
        // changes made to the caller's list.
        if (this.imageIds == null) {
            return null;
        }
        return Collections.unmodifiableList(this.imageIds);
    }

    public void setImageIds(List<Long> imageIds, UUID sessionId) {
        // Compared by reference, so an equal but different list is stored again. sessionId is not
        // used and no listener is told.
        if (this.imageIds == imageIds) {
            return;
        }
        this.imageIds = imageIds;
    }

    public void setCurrentTag(String key) {
        // When ActivityIntentSource.equal reports the old and new tags equal, nothing is stored
        // and nothing is posted.
        if (ActivityIntentSource.equal(this.currentTag, key)) {
            return;
        }
        this.currentTag = key;
        final String tag = this.currentTag;
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<KeyListener> keyListeners;
                synchronized (StatusManager.this) {
                    keyListeners = new ArrayList(StatusManager.this.keyListeners);
                }
                for (KeyListener listener : keyListeners) {
                    listener.onKeyChanged(tag);
                }
            }
        });
    }

    /**
     * -1 until the first setSessionId; the constructor sets it, so the first real id always
     * differs and notifies.
     */
    private long sessionId;

    public long getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(long sessionId) {
        if (this.sessionId == sessionId) {
            return;
        }
        // sessionIndex is set back to 0 at once, before the listeners hear of the new session.
        this.sessionId = sessionId;
        this.sessionIndex = 0;
        final long id = this.sessionId;
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<StatusListener> statusListeners;
                synchronized (StatusManager.this) {
                    statusListeners = new ArrayList(StatusManager.this.statusListeners);
                }
                for (StatusListener listener : statusListeners) {
                    listener.onSessionChanged(id);
                }
            }
        });
    }

    public int getSessionIndex() {
        return this.sessionIndex;
    }

    /**
     * No check and no notification; callers must keep the index consistent with the session
     * themselves.
     */
    public void setSessionIndex(int sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    public MakeupMode getMakeupMode() {
        return this.makeupMode;
    }

    public void setMakeupMode(MakeupMode makeupMode, boolean autoSync) {
        // Stored in both cases; autoSync only controls whether the mode listeners are told.
        this.makeupMode = makeupMode;
        if (autoSync) {
            dispatchMakeupMode(this.makeupMode);
        }
    }

    public BeautyMode getBeautyMode() {
        return this.beautyMode;
    }

    public ItemSubType getItemSubType() { return this.itemSubType;}

    public void setItemSubType(ItemSubType itemSubType) {
        this.itemSubType = itemSubType;
    }

    public void setBeautyMode(BeautyMode beautyMode) {
        // No notification. refreshEditView reads this mode when its Runnable runs, not when
        // refreshEditView is called.
        this.beautyMode = beautyMode;
    }

    public void dispatchItemChange(final long id, final ItemRecord item) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<ItemListener> itemListeners;
                synchronized (StatusManager.this) {
                    // Reads dataListeners, the ItemListener list, not itemListeners, which holds
                    // DatabaseItemListener objects for setCurrentItem.
                    itemListeners = new ArrayList(StatusManager.this.dataListeners);
                }
                for (ItemListener listener : itemListeners) {
                    listener.onItemChanged(id, item);
                }
            }
        });
    }

    /**
     * Package-private; outside this package it is reached through applyImageStateChangedEvent.
     */
    void dispatchImageStateChanged(final ImageStateChangedEvent event) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<ImageStateChangedListener> imageStateListeners;
                synchronized (StatusManager.this) {
                    imageStateListeners = new ArrayList(StatusManager.this.imageStateListeners);
                }
                for (ImageStateChangedListener listener : imageStateListeners) {
                    listener.onImageStateChanged(event);
                }
            }
        });
    }

    public void dispatchFace(final FaceResult result, final FaceDataUnit.FeaturePointPair pair, final BeautifierTaskInfo info) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<FaceListener> faceListeners;
                synchronized (StatusManager.this) {
                    faceListeners = new ArrayList(StatusManager.this.faceListeners);
                }
                for (FaceListener listener : faceListeners) {
                    listener.onFaceChanged(result, pair, info);
                }
            }
        });
    }

    public void dispatchBuffer(final ImageLoader.BufferName name) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<BufferListener> bufferListeners;
                synchronized (StatusManager.this) {
                    bufferListeners = new ArrayList(StatusManager.this.bufferListeners);
                }
                for (BufferListener listener : bufferListeners) {
                    listener.onBufferChanged(name);
                }
            }
        });
    }

    public void dispatchRefresh() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<RefreshListener> refreshListeners;
                synchronized (StatusManager.this) {
                    refreshListeners = new ArrayList(StatusManager.this.refreshListeners);
                }
                for (RefreshListener listener : refreshListeners) {
                    listener.onRefresh();
                }
            }
        });
    }

    public void dispatchViewer(final PanZoomViewer.ViewerState state, final int viewId) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<ViewerListener> viewerListeners;
                synchronized (StatusManager.this) {
                    viewerListeners = new ArrayList(StatusManager.this.viewerListeners);
                }
                for (ViewerListener listener : viewerListeners) {
                    listener.onViewerChanged(state, viewId);
                }
            }
        });
    }

    public void dispatchNullImagePath() {
        // NotAnError is logged only for its stack trace, so the debug log shows who asked for the
        // null path notice.
        Log.d("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<NullPathListener> nullPathListeners;
                synchronized (StatusManager.this) {
                    nullPathListeners = new ArrayList(StatusManager.this.nullPathListeners);
                }
                for (NullPathListener listener : nullPathListeners) {
                    listener.onNullImagePath();
                }
            }
        });
    }

    public void dispatchTask() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<TaskListener> taskListeners;
                synchronized (StatusManager.this) {
                    taskListeners = new ArrayList(StatusManager.this.taskListeners);
                }
                for (TaskListener listener : taskListeners) {
                    listener.onTask();
                }
            }
        });
    }

    @Deprecated
    public static void applyLayoutConfig(LayoutConfig layoutConfig) {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            activity.applyLayoutConfig(layoutConfig);
        }
    }

    /**
     * Works out the undo, redo and reset state on the calling thread and applies it to the edit
     * view on the UI thread. Does nothing when no edit activity is registered in Globals.
     */
    public void refreshEditView() {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            return;
        }
        // Reads the id through getInstance(), so it uses the instance of the current key, which
        // need not be this one.
        long imageId = getInstance().getCurrentImageId();
        // Fine tune reads the local session's provider for the image; otherwise the global
        // provider is used and created if missing, so the provider here is never absent.
        StatusProvider provider = isFineTuneMode() ? getFineTuneProvider(imageId) : getOrCreateProvider(imageId);
        final boolean canUndo = provider.canUndo();
        final boolean canRedo = provider.canRedo();
        // Example: canUndo false and canRedo true give canReset true, so reset stays available
        // while only redo steps remain.
        final boolean canReset = canUndo || canRedo;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // In WIG mode a changed hair helper also enables reset, even with no undo or redo
                // history.
                if (StatusManager.this.getBeautyMode() == BeautyMode.WIG) {
                    Stylist.HairHelper hairHelper = Stylist.getInstance().getHairHelper();
                    boolean isChange = false;
                    if (hairHelper != null) {
                        isChange = hairHelper.isChanged();
                    }
                    // Activities in undo/redo-only mode get just those two flags; the full button
                    // set is skipped.
                    if (activity.isUndoRedoOnly()) {
                        activity.updateUndoRedo(canUndo, canRedo);
                    } else {
                        // canUndo fills both of the first two button flags.
                        activity.updateEditButtons(Boolean.valueOf(canUndo), Boolean.valueOf(canUndo), Boolean.valueOf(canRedo), Boolean.valueOf(canReset || isChange));
                    }
                } else if (activity.isUndoRedoOnly()) {
                    activity.updateUndoRedo(canUndo, canRedo);
                } else {
                    activity.updateEditButtons(Boolean.valueOf(canUndo), Boolean.valueOf(canUndo), Boolean.valueOf(canRedo), Boolean.valueOf(canReset));
                }
            }
        });
    }

    /**
     * False when no edit activity is registered, so refreshEditView then falls back to the global
     * provider.
     */
    private static boolean isFineTuneMode() {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        return activity != null && activity.isInFineTune();
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        // Listeners are told on every call, also when the value is unchanged; the value is
        // captured before posting.
        this.active = active;
        final boolean on = this.active;
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<BooleanStateListener> booleanListeners;
                synchronized (StatusManager.this) {
                    booleanListeners = new ArrayList(StatusManager.this.booleanListeners);
                }
                for (BooleanStateListener listener : booleanListeners) {
                    listener.onActiveChanged(on);
                }
            }
        });
    }

    @Deprecated
    public void setIntentFromCamera(boolean flag) {
        this.intentFromCamera = flag;
    }

    @Deprecated
    public boolean isIntentFromCamera() {
        return this.intentFromCamera;
    }

    @Deprecated
    public StatusProvider getOrCreateProvider(long imageId) {
        // A new provider is named "_global" and keyed by the image id. Later calls with the same
        // id return that same provider until removeProvider or clearProviders drops it.
        if (!this.statusProviders.containsKey(imageId)) {
            this.statusProviders.put(imageId, new StatusProvider(imageId, "_global"));
        }
        return this.statusProviders.get(imageId);
    }

    public StatusProvider getCurrentProvider() {
        // With no image the id is -1, and a provider is still created and returned under that key.
        return getOrCreateProvider(getCurrentImageId());
    }

    public void removeProvider(long imageId) {
        StatusProvider provider = this.statusProviders.get(imageId);
        if (provider == null) {
            return;
        }
        // The provider is cleared before it leaves the map, so its history is released even if a
        // caller still holds it.
        provider.clear();
        this.statusProviders.remove(imageId);
    }

    public void clearProviders() {
        // An empty map is kept as it is; otherwise every provider is cleared and a new map
        // replaces the old one.
        if (this.statusProviders.size() == 0) {
            return;
        }
        for (StatusProvider provider : this.statusProviders.values()) {
            provider.clear();
        }
        this.statusProviders = new ConcurrentHashMap();
    }

    public boolean hasProvider(long imageId) {
        // containsKey runs first, so this never creates a provider. It is true only when a
        // provider exists and has a non-null current state.
        return this.statusProviders.containsKey(imageId) && getOrCreateProvider(imageId).getCurrentState() != null;
    }

    public ImageStateInfo getImageStateInfo(long imageId) {
        // Creates the provider when there is none, in which case the result depends on that new
        // provider's empty state.
        return getOrCreateProvider(imageId).getCurrentState();
    }

    public void saveImageState(ImageStateInfo info, PhotoSession session) {
        // Saves on the calling thread with tab NONE and without SESSION_REUSE_CHECK, unlike
        // applyImageState.
        getOrCreateProvider(info.imageId).saveState(info, session, FineTuneToolBar.FineTuneTabType.NONE);
    }

    public ListenableFuture<ImageStateInfo> applyImageStateAsync(ImageStateInfo info, PhotoSession session) {
        // AsyncTask.SERIAL_EXECUTOR is process-wide and runs one task at a time, so saves made
        // this way happen in the order they were submitted.
        return applyImageState(info, session, AsyncTask.SERIAL_EXECUTOR);
    }

    public ListenableFuture<ImageStateInfo> applyImageState(final ImageStateInfo info, final PhotoSession session, Executor executor) {
        // The provider is fetched or created on the calling thread; only the save itself runs on
        // the executor.
        final StatusProvider provider = getOrCreateProvider(info.imageId);
        ListenableFutureTask<ImageStateInfo> futureTask = ListenableFutureTask.create(new Callable<ImageStateInfo>() {
            public ImageStateInfo call() throws Exception {
                // The save applies SESSION_REUSE_CHECK. A false result becomes an IOException,
                // which fails the returned future rather than being thrown to the caller.
                if (provider.saveState(info, session, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.SESSION_REUSE_CHECK)) {
                    return info;
                }
                throw new IOException("save image state failed...");
            }
        });
        executor.execute(futureTask);
        return futureTask;
    }

    /**
     * Deletes the local, global and legacy session directories under the app files directory; the
     * fine-tune directory is left to deleteFineTuneFiles.
     */
    public static void deleteSessionFiles() {
        String LOCAL_PATH = Globals.getFilesDirPath() + "/session_local";
        String GLOBAL_PATH = Globals.getFilesDirPath() + "/session_global";
        String LEGACY_PATH = Globals.getFilesDirPath() + "/_imagebuffer_saved";
        FileUtils2.deleteDirectory(new File(LOCAL_PATH));
        FileUtils2.deleteDirectory(new File(GLOBAL_PATH));
        FileUtils2.deleteDirectory(new File(LEGACY_PATH));
    }

    public static void deleteFineTuneFiles() {
        String FINE_TUNE_PATH = Globals.getFilesDirPath() + "/session_fine_tune";
        FileUtils2.deleteDirectory(new File(FINE_TUNE_PATH));
    }

    public static String getGlobalSessionPath() {
        return Globals.getFilesDirPath() + "/session_global";
    }

    public static String getSnapshotFolder() {
        return Globals.getFilesDirPath() + "/snapshot";
    }

    public static String getOriginalImageFolder() {
        return Globals.getFilesDirPath() + "/original";
    }

    /** Leaving a screen: no image, no mode, no detected faces. */
    public void reset() {
        // Notifies image id listeners with a null sessionId unless the id is already -1, and logs
        // the -1 stack trace. The modes are reset without dispatch, and histories and providers
        // are kept.
        setCurrentImageId(-1, null);
        setMakeupMode(MakeupMode.UNDEFINED, false);
        setBeautyMode(BeautyMode.UNDEFINED);
        setItemSubType(ItemSubType.NONE);
        this.detectedItems.clear();
    }

    /** Ends the editing session: every history, global and fine-tune, is cleared. */
    public void clearSession() {
        // Global providers are cleared first, then the fine-tune session; reset() is the separate
        // call for ids and modes.
        clearProviders();
        clearFineTune();
    }

    /** Tells the image state listeners of a state that came in force, and refreshes undo/redo. */
    public void applyImageStateChangedEvent(ImageStateChangedEvent event) {
        // A null event triggers neither a dispatch nor a refresh.
        if (event == null) {
            return;
        }
        dispatchImageStateChanged(event);
        refreshEditView();
    }

    public static String getLargePhotoPath() {
        return Globals.getFilesDirPath() + "/largephoto";
    }

    public void applyDetectedItem(EngineItem detectedItem) {
        if (detectedItem == null) {
            return;
        }
        final Long imageId = getCurrentImageId();
        // The id passes if either the database id rules or the engine id rules accept it;
        // otherwise nothing happens.
        if (!DatabaseImageIds.isValid(imageId)) {
            if (!ViewEngine.EngineImageIds.isValid(imageId)) {
                return;
            }
        }
        // Reads the state through BeautifierSession.statusManager, not through this instance.
        ImageStateInfo info = BeautifierSession.statusManager.getCurrentProvider().getCurrentState();
        if (info == null) {
            return;
        }
        BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            return;
        }
        ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // Without the viewer nothing is stored, not even in the image state.
        if (viewer != null) {
            List<EngineItem> items = new ArrayList<>();
            items.add(detectedItem);
            // The given item becomes the only face, index 0 is selected in both the viewer and the
            // state, and its face attributes go to the edit center data.
            viewer.viewState.setFaces(items);
            viewer.viewState.setSelectedFaceIndex(0);
            info.setItemsAndSelect(items, 0);
            info.setSecondaryItems(items);
            info.getEditCenterData().setFaceAttributes(items.get(0).getFaceInfo().getFaceAttributes());
        }
    }

    /**
     * Every early exit calls onFailure when a callback is given. A cached face index goes straight
     * to onComplete with FaceDataUnit's faces. Otherwise detection runs on a session acquired at
     * scale 1.0, and that session is released on every path: missing state, completion and
     * failure.
     */
    public void detectFaces(VenusHelper.FaceDetectCallback callback) {
        final Long imageId = getCurrentImageId();
        if (!DatabaseImageIds.isValid(imageId)) {
            if (!ViewEngine.EngineImageIds.isValid(imageId)) {
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
        }
        // Checked on the current global provider, before the activity lookup.
        if (getCurrentProvider().isDetectionBlocked()) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        final int index = FaceDataUnit.getFaceIndex();
        final ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        // -2 means no face data is cached yet, so detection has to run
        if (index != -2) {
            // The cached path touches neither detectedItems nor the image state; it only updates
            // the viewer and calls back.
            if (viewer != null) {
                viewer.viewState.setFaces(FaceDataUnit.getUiFaces());
                viewer.viewState.setSelectedFaceIndex(index);
            }
            if (callback != null) {
                callback.onComplete(FaceDataUnit.getUiFaces());
            }
        } else {
            // A session is acquired only on the detection path and must be released by every exit
            // below.
            final PhotoSession session = ViewEngine.getInstance().acquireSession(imageId, 1.0D, null);
            if (session == null) {
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
            final ImageStateInfo info = getCurrentProvider().getCurrentState();
            if (info == null) {
                // Released here because VenusHelper is never called on this path.
                session.release();
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
            VenusHelper.getInstance().detectFaces(session, info.getImagePath(), new VenusHelper.FaceDetectCallback() {
                public void onComplete(List<EngineItem> items) {
                    Log.d("StatusManager", "detectFaces onComplete start");
                    // The detected items are stored before the viewer and the state are updated,
                    // so hasEngineItems is already true when listeners react.
                    StatusManager.this.setDetectedItems(items);
                    // -1 stands for no face when the list is empty; otherwise VenusHelper picks
                    // the index.
                    Integer faceIndex = Integer.valueOf(-1);
                    if (!items.isEmpty()) {
                        faceIndex = Integer.valueOf(VenusHelper.selectFaceIndex(items));
                    }
                    if (viewer != null) {
                        viewer.viewState.setFaces(items);
                        viewer.viewState.setSelectedFaceIndex(faceIndex);
                    }
                    StatusManager.applyDetectionResult(info, items, faceIndex);
                    // The session is released only after applyDetectionResult and before the
                    // callback, so the callback can no longer use it.
                    session.release();
                    Log.d("StatusManager", "detectFaces onComplete end");
                    if (callback != null) {
                        callback.onComplete(items);
                    }
                }

                public void onFailure() {
                    session.release();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Same flow as detectFaces, but with faces the caller already has: no session is acquired and
     * detectedItems is left as it is. The state is checked before the activity.
     */
    public void applyFaces(VenusHelper.FaceDetectCallback callback, List<EngineItem> items) {
        final Long imageId = getCurrentImageId();
        if (!DatabaseImageIds.isValid(imageId)) {
            if (!ViewEngine.EngineImageIds.isValid(imageId)) {
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
        }
        ImageStateInfo info = getCurrentProvider().getCurrentState();
        if (info == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        int index = FaceDataUnit.getFaceIndex();
        ImageViewer viewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
        if (index != -2) {
            if (viewer != null) {
                viewer.viewState.setFaces(FaceDataUnit.getUiFaces());
                viewer.viewState.setSelectedFaceIndex(index);
            }
            if (callback != null) {
                callback.onComplete(FaceDataUnit.getUiFaces());
            }
        } else {
            Integer faceIndex = Integer.valueOf(-1);
            // items must not be null on this path; an empty list selects face -1.
            if (!items.isEmpty()) {
                faceIndex = Integer.valueOf(VenusHelper.selectFaceIndex(items));
            }
            if (viewer != null) {
                viewer.viewState.setFaces(items);
                viewer.viewState.setSelectedFaceIndex(faceIndex);
            }
            applyDetectionResult(info, items, faceIndex);
            if (callback != null) {
                callback.onComplete(items);
            }
        }
    }

    /**
     * Like applyFaces but without the activity and viewer steps, so it works when no edit view is
     * open.
     */
    public void useFaces(VenusHelper.FaceDetectCallback callback, List<EngineItem> items) {
        final Long imageId = getCurrentImageId();
        if (!DatabaseImageIds.isValid(imageId)) {
            if (!ViewEngine.EngineImageIds.isValid(imageId)) {
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
        }
        ImageStateInfo info = getCurrentProvider().getCurrentState();
        if (info == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        int index = FaceDataUnit.getFaceIndex();
        if (index != -2) {
            if (callback != null) {
                callback.onComplete(FaceDataUnit.getUiFaces());
            }
        } else {
            Integer faceIndex = Integer.valueOf(-1);
            if (!items.isEmpty()) {
                faceIndex = Integer.valueOf(VenusHelper.selectFaceIndex(items));
            }
            applyDetectionResult(info, items, faceIndex);
            if (callback != null) {
                callback.onComplete(items);
            }
        }
    }

    /**
     * Stores the items and the selection in the state. For a valid index it copies that face's
     * features, attributes, rect and points into Stylist. Example: two faces with faceIndex 1 send
     * face 1's data to Stylist. faceIndex -1 stores the items and skips Stylist.
     */
    private static void applyDetectionResult(ImageStateInfo info, List<EngineItem> items, int faceIndex) {
        info.setItemsAndSelect(items, faceIndex);
        info.setSecondaryItems(items);
        if (faceIndex >= 0 && items.get(faceIndex) != null) {
            // The primary and secondary features are each optional; a null feature leaves
            // Stylist's previous value in place.
            if (items.get(faceIndex).getFaceInfo().getPrimaryFeature() != null) {
                Stylist.getInstance().setPrimaryFeature(items.get(faceIndex).getFaceInfo().getPrimaryFeature().getValue());
            }
            if (items.get(faceIndex).getFaceInfo().getSecondaryFeature() != null) {
                Stylist.getInstance().setSecondaryFeature(items.get(faceIndex).getFaceInfo().getSecondaryFeature().getValue());
            }
            Stylist.getInstance().setFaceAttributes(items.get(faceIndex).getFaceInfo().getFaceAttributes(), false);
            Stylist.getInstance().setFaceGeometry(items.get(faceIndex).getFaceInfo().getFaceRect(), items.get(faceIndex).getFaceInfo().getFeaturePoints());
            // Copies the attributes back from Stylist rather than from the item, so the edit
            // center gets exactly what Stylist stored.
            info.getEditCenterData().setFaceAttributes(Stylist.getInstance().getFaceAttributes());
        }
    }

    public StatusProvider getFineTuneProvider(long imageId) {
        // Per-image fine-tune provider from the local session; refreshEditView uses it while the
        // activity is in fine tune.
        return this.localSession.getProvider(imageId);
    }

    public void clearFineTune() {
        this.localSession.clear();
    }

    public boolean hasFineTune(long imageId) {
        return this.localSession.hasImageState(imageId);
    }

    public ImageStateInfo getFineTuneState(long imageId) {
        return this.localSession.getImageState(imageId);
    }

    public void saveFineTuneState(ImageStateInfo info, PhotoSession session, FineTuneToolBar.FineTuneTabType tab) {
        // Without a callback; the overload below passes a TaskCallback on to the local session.
        this.localSession.saveImageState(info, session, tab);
    }

    public void saveFineTuneState(ImageStateInfo info, PhotoSession session, FineTuneToolBar.FineTuneTabType tab, TaskCallback callback) {
        this.localSession.saveImageState(info, session, tab, callback);
    }

    public void addModeListener(StatusListener2 listener) {
        synchronized (this) {
            if (!this.modeListeners.contains(listener)) {
                this.modeListeners.add(listener);
            }
        }
    }

    public void removeModeListener(StatusListener2 listener) {
        synchronized (this) {
            if (this.modeListeners.contains(listener)) {
                this.modeListeners.remove(listener);
            }
        }
    }

    /**
     * Only reached from setMakeupMode with autoSync true.
     */
    private void dispatchMakeupMode(final MakeupMode mode) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<StatusListener2> modeListeners;
                synchronized (StatusManager.this) {
                    // Copied under the lock like the other dispatchers, so a listener can
                    // unregister itself while being called.
                    modeListeners = new ArrayList(StatusManager.this.modeListeners);
                }
                for (StatusListener2 listener : modeListeners) {
                    listener.onMakeupModeChange(mode);
                }
            }
        });
    }

    public void dispatchAd(final boolean visible) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<AdListener> adListeners;
                synchronized (StatusManager.this) {
                    adListeners = new ArrayList(StatusManager.this.adListeners);
                }
                for (AdListener listener : adListeners) {
                    listener.onAdChanged(visible);
                }
            }
        });
    }

    @Deprecated
    public void dispatchText(final String name, final boolean visible, final Float... value) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<TextListener> textListeners;
                synchronized (StatusManager.this) {
                    textListeners = new ArrayList(StatusManager.this.textListeners);
                }
                for (TextListener listener : textListeners) {
                    listener.onText(name, visible, value);
                }
            }
        });
    }

    public boolean isBusy() {
        return this.busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setDetectedItems(Collection<EngineItem> items) {
        // Replaces the contents rather than the list, so the field stays the same object. items
        // must not be null.
        this.detectedItems.clear();
        this.detectedItems.addAll(items);
    }

    public boolean hasEngineItems() {
        return !this.detectedItems.isEmpty();
    }

    public List<EngineItem> getDetectedItems() {
        // A fresh copy on each call; changing it does not touch detectedItems.
        List<EngineItem> items = new ArrayList();
        items.addAll(this.detectedItems);
        return items;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void dispatchMotion(final Stylist.MotionName motion, final boolean direction) {
        Log.d("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<MotionListener> motionListeners;
                synchronized (StatusManager.this) {
                    motionListeners = new ArrayList(StatusManager.this.motionListeners);
                }
                for (MotionListener listener : motionListeners) {
                    listener.onMotionChanged(motion, direction);
                }
            }
        });
    }

    public void dispatchWig(final WigWarpState state) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                Collection<WigWarpListener> wigListeners;
                synchronized (StatusManager.this) {
                    wigListeners = new ArrayList(StatusManager.this.wigListeners);
                }
                for (WigWarpListener listener : wigListeners) {
                    listener.onWigWarpState(state);
                }
            }
        });
    }

    /**
     * Volatile because the panels set and read it from different threads without the instance
     * lock.
     */
    private volatile String selectedPatternId;

    /** The pattern picked in the panel being edited; null until one is picked. */
    public void setPatternGuid(String guid) {
        selectedPatternId = guid;
    }

    public String getSelectedPatternId() {
        return selectedPatternId;
    }

    private volatile String selectedPaletteId;
    private volatile String selectedSkuGuid;

    /** The films of the list the player was opened from, and the one it plays. */
    private volatile List<FilmEntity> films = Collections.emptyList();
    private volatile FilmEntity currentFilm;

    public void setFilms(List<FilmEntity> films) {
        // Copies the list, so later changes to the caller's list do not reach the player. A null
        // argument throws.
        this.films = new ArrayList<>(films);
    }

    public void setCurrentFilm(FilmEntity film) {
        currentFilm = film;
    }

    public FilmEntity getCurrentFilm() {
        return currentFilm;
    }

    /** The palette picked in the panel being edited. */
    public void setPaletteGuid(String guid) {
        selectedPaletteId = guid;
    }

    /** The SKU (or hair dye SKU set) picked in the panel being edited. */
    public void setSkuGuid(String guid) {
        selectedSkuGuid = guid;
    }

    private boolean intentFromLiveCamera;
    private boolean liveMakeupMode;
    /**
     * Stored as given with no copy, unlike setFilms.
     */
    private Collection<String> selectedSkuGuids = Collections.emptyList();
    /**
     * Starts as an immutable empty list; setImageIdList replaces it with the caller's list.
     */
    private List<String> imageIdList = Collections.emptyList();

    /** The editor was opened from a live camera shot. */
    public void setIntentFromLiveCamera(boolean flag) {
        intentFromLiveCamera = flag;
    }

    public void setLiveMakeupMode(boolean on) {
        liveMakeupMode = on;
    }

    public void setSelectedSkuGuids(Collection<String> guids) {
        selectedSkuGuids = guids;
    }

    public void setImageIdList(List<String> ids) {
        imageIdList = ids;
    }

    private com.pf.ymk.engine.EngineItem currentFace;
    private boolean imageModified;
    private int lastPosition;
    private String trialSkuId;

    /**
     * Tells the task listeners that a toolbar has taken the makeup mode (its panels changed). The
     * mode listeners had the mode from setMakeupMode; told again, the looks toolbar that calls this
     * from its mode change would enter the looks again without end.
     */
    public void notifyModeChanged() {
        dispatchTask();
    }

    /** Keeps a copy of the edits as the current frame of the photo. */
    public void saveFrame(DataEditCenter center) {
        setDataEditCenter(new DataEditCenter(center));
    }

    /** The applied look of the current edits. */
    public void setLookGuid(String lookGuid) {
        DataEditCenter center = getDataEditCenter();
        // Does nothing when no edit center has been set, for example before saveFrame.
        if (center != null) {
            center.setLookGuid(lookGuid);
        }
    }

    /** The face being edited. */
    public void setCurrentFace(com.pf.ymk.engine.EngineItem face) {
        currentFace = face;
    }

    public com.pf.ymk.engine.EngineItem getCurrentFace() {
        return currentFace;
    }

    /** The photo was changed since it was opened (it asks to be saved). */
    public void setImageModified(boolean modified) {
        imageModified = modified;
    }

    public boolean isImageModified() {
        return imageModified;
    }

    /** The first shown position of the photo list, to come back to. */
    public void setLastPosition(int position) {
        lastPosition = position;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    /** The album the library shows (the session's album). */
    public long getLibraryStatus() {
        // Returns the same value as getSessionId, so -1 before any session is set.
        return getSessionId();
    }

    /** The SKU a free trial is offered for; null when none is. */
    public String getTrialSkuId() {
        return trialSkuId;
    }

    public void setTrialSkuId(String skuId) {
        trialSkuId = skuId;
    }

    private static volatile PanelSelection panelSelection;

    /** The panel's picks (SKU, palette, pattern, colour, state) to restore on the next panel. */
    public static void setPanelSelection(PanelSelection selection) {
        panelSelection = selection;
    }

    public static PanelSelection getPanelSelection() {
        return panelSelection;
    }

    /** The detection the face engine is asked for now (BeautifierSession's held detection flags). */
    public BeautifierTaskInfo getDetectionOptions() {
        // Reads the flags held by BeautifierSession's static holder, so every StatusManager
        // instance returns the same value.
        return BeautifierSession.DetectionFlagsHolder.get();
    }

    /** Hands copies of the faces (engine items) to the callback. */
    public void runEngineItems(VenusHelper.Callback callback, List<EngineItem> engineItems) {
        // Runs the callback at once on the calling thread with the copies VenusHelper returns.
        callback.onEngineItems(VenusHelper.copyEngineItems(engineItems));
    }

    /** What is kept for an image beside its states: the face contour colour picks. */
    public static final class ImageAgent {
        private FaceContourPanel.ContourColors contourColors;

        /** Makes the contour picks of the image when it has none yet. */
        public synchronized void prepareContourColors() {
            // The lock makes the check and the creation one step, so two threads cannot each
            // create a palette set for the same image.
            if (contourColors == null) {
                contourColors = new FaceContourPanel.ContourColors();
            }
        }

        public synchronized FaceContourPanel.ContourColors getContourColors() {
            return contourColors;
        }
    }

    /**
     * Keyed by image id. clearProviders and clearSession leave these entries in place, so contour
     * picks outlive the histories.
     */
    private final java.util.Map<Long, ImageAgent> imageAgents = new java.util.concurrent.ConcurrentHashMap<>();

    /** The agent of the current image. */
    public ImageAgent getImageAgent() {
        // Creates and stores an agent the first time an id is seen; with no image the agent is
        // kept under -1.
        ImageAgent agent = imageAgents.get(getCurrentImageId());
        if (agent == null) {
            agent = new ImageAgent();
            imageAgents.put(getCurrentImageId(), agent);
        }
        return agent;
    }
}
