/*
 * Shows a strip of photo thumbnails in the color-picker panel and switches the editing session to
 * a tapped photo by running face detection, hair detection and style application on it. A static
 * list holds the photos across panel instances. buildPhotoList copies that list into a
 * PhotoAdapter, and both the add-photo button and the delete triggers edit the list and the
 * adapter together, so their positions stay aligned. Selecting a thumbnail calls applyOnNewPhoto,
 * which goes through prepareFaceDetection into the FaceDetectTask Rx chain; if the chain reports
 * failure, the previous photo is reselected and processed again. A long press enters a deletion
 * mode guarded by a barrier view that the EditViewActivity shows.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.MediaRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.PhotoMeta;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ResourcePaths;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.BeautifierEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.photopicker.PhotoPickerDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadChecks;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxFutures;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.engine.EngineItem;

import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import w.BarrierView;

public final class PhotoChooser {
    private static final String TAG = "PhotoChooser";
    /**
     * Shared photo list that outlives any one adapter; index i here is expected to match adapter
     * position i, because deletion removes the same index from both. Iteration is always done
     * inside synchronized(photoItems), which the synchronized-list wrapper requires for iterating.
     */
    private static final List<PhotoItem> photoItems = Collections.synchronizedList(new ArrayList<>());

    /**
     * Clears and refills under one lock, so a concurrent buildPhotoList never sees a half-replaced
     * list.
     */
    public static void setPhotoItems(List<PhotoItem> photoItemList) {
        synchronized (photoItems) {
            photoItems.clear();
            photoItems.addAll(photoItemList);
        }
    }

    /**
     * Inserts at the front while keeping the given order: adding [A, B] to [X, Y] gives [A, B, X,
     * Y]. Each add locks separately, so other threads may observe the list between adds.
     */
    private static void insertPhotoItems(Iterable<PhotoItem> photoItemList) {
        int index = 0;
        for (PhotoItem photoItem : photoItemList) {
            photoItems.add(index, photoItem);
            ++index;
        }
    }

    /**
     * Empties the shared list, so panels built afterwards start with no thumbnails.
     */
    public static void reset() {
        photoItems.clear();
    }

    /**
     * Shows the container and wires its list and add button only when the activity passes the
     * PermissionChecker check; otherwise the container's visibility is left untouched.
     */
    static void setupPhotoChooser(Activity activity, View activityRootView) {
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        View photoChooserContainer = activityRootView.findViewById(R.id.photoChooserContainer);

        photoChooserContainer.setVisibility(View.VISIBLE);
        setupPhotoRecyclerView(activity, photoChooserContainer);
        setupAddPhotoButton(activity, photoChooserContainer);
    }

    /**
     * The spacing decoration is added here rather than in setupPhotoAdapter because
     * setupPhotoAdapter runs again after photos are picked, and RecyclerView keeps every
     * decoration that is added.
     */
    private static void setupPhotoRecyclerView(Activity activity, View photoChooserContainer) {
        RecyclerView photoRecyclerView = findPhotoRecyclerView(photoChooserContainer);
        photoRecyclerView.addItemDecoration(new ItemSpacingDecoration());

        long currentImageId = StatusManager.getInstance().getCurrentImageId();
        setupPhotoAdapter(activity, photoRecyclerView, currentImageId);
    }

    private static RecyclerView findPhotoRecyclerView(View photoChooserContainer) {
        return (RecyclerView) photoChooserContainer.findViewById(R.id.photoRecyclerView);
    }

    /**
     * Builds a fresh adapter from a snapshot of the shared list and selects the index of
     * currentImageId, which is -1 when that id is not in the list. The thumbnail tap handler is
     * always set. Long-press, deletion-mode tap and delete handlers are wired only for an
     * EditViewActivity, since the barrier bridge needs one. Called at setup and again after new
     * photos are picked.
     */
    private static void setupPhotoAdapter(Activity activity, RecyclerView photoRecyclerView, long currentImageId) {
        PhotoAdapter adapter = new PhotoAdapter(activity);
        Pair<List<PhotoItem>, Integer> photoListAndSelection = buildPhotoList(currentImageId);
        adapter.replaceItems(photoListAndSelection.first);
        adapter.setSelectedPosition(photoListAndSelection.second);

        adapter.setOnItemTriggerListener(PhotoAdapter.ViewType.THUMBNAIL.ordinal(), t -> onThumbnailClicked(adapter, activity, t));

        if (activity instanceof EditViewActivity) {
            SkuItemActionUnit.ItemBarrierListener barrierListener = new EditViewBridge((EditViewActivity) activity, photoRecyclerView);
            bindAdapterListeners(adapter, barrierListener, new SelectionTrigger(adapter, barrierListener) {
                @Override
                void onSelectionChanged(boolean selectionDeleted) {
                    if (selectionDeleted && adapter.hasSelection()) {
                        PhotoItem anchorItem = adapter.getSelectedItem();
                        String previousPhotoFilePath = anchorItem.meta.getFilePath();
                        if (new File(previousPhotoFilePath).exists()) {
                            applyOnNewPhoto(activity, adapter, anchorItem.record.getId());
                        }
                    }
                }
            });
        }

        photoRecyclerView.setAdapter(adapter);
        // Brings the selected thumbnail into view; the position comes from buildPhotoList and may
        // be -1.
        RecyclerViewScroller.scrollToPosition(photoRecyclerView, photoListAndSelection.second);
    }

    /**
     * Handles a thumbnail tap and always reports it as consumed. It ignores a negative position, a
     * tap on the item already selected, and a photo whose file is gone, and none of these change
     * the selection. The selection moves before processing so the strip shows the choice at once;
     * applyOnNewPhoto moves it back if processing fails.
     */
    private static boolean onThumbnailClicked(PhotoAdapter adapter, Activity activity, ActionTriggers.TriggerEvent t) {
        int clickedItemPosition = t.getAdapterPosition();
        if (clickedItemPosition < 0) {
            return true;
        }

        int currentSelectionPosition = adapter.getSelectedPosition();
        if (clickedItemPosition == currentSelectionPosition) {
            return true;
        }

        PhotoItem clickedPhotoItem = adapter.getItem(clickedItemPosition);
        String previousPhotoFilePath = clickedPhotoItem.meta.getFilePath();
        if (!new File(previousPhotoFilePath).exists()) {
            return true;
        }

        adapter.setSelectedPosition(clickedItemPosition);
        applyOnNewPhoto(activity, adapter, clickedPhotoItem.record.getId());
        return true;
    }

    /**
     * Copies the shared list under its lock and records the index whose record id equals
     * currentImageId. With ids [5, 9, 12] and currentImageId 9 the result is ([5, 9, 12], 1); with
     * 7 the position stays -1. If ids repeat, the last match wins.
     */
    private static Pair<List<PhotoItem>, Integer> buildPhotoList(long currentImageId) {
        List<PhotoItem> empty = new ArrayList<>();
        int currentPhotoPosition = -1;
        synchronized (photoItems) {
            int index = 0;
            for (PhotoItem p : photoItems) {
                empty.add(p);
                long id = p.record.getId();
                if (id == currentImageId) {
                    currentPhotoPosition = index;
                }
                ++index;
            }
        }
        return Pair.create(empty, currentPhotoPosition);
    }

    /**
     * Wires deletion mode. A long press asks the bridge to show a barrier, a tap while in deletion
     * mode dismisses it, and trigger becomes the delete action for removable items.
     */
    private static void bindAdapterListeners(PhotoAdapter adapter, SkuItemActionUnit.ItemBarrierListener barrierListener, ActionTriggers.OnItemTriggerListener trigger) {
        adapter.setLongPressCallback(new ActionTriggers.OnItemTriggerListener() {
            // Created once per adapter and handed to the bridge on every long press.
            private final BarrierView.OnBarrierTouchListener barrier = (v, event, hasFocus) ->
                    handleFocusChange(barrierListener, adapter, v, event, hasFocus);

            // A touch with hasFocus true is left unconsumed; otherwise the barrier is hidden,
            // deletion mode ends and the touch is consumed.
            private boolean handleFocusChange(SkuItemActionUnit.ItemBarrierListener barrierListener, PhotoAdapter adapter, View v, MotionEvent event, boolean hasFocus) {
                if (hasFocus) {
                    return false;
                }

                barrierListener.onBarrierDismissed();
                adapter.exitSelectionMode();
                return true;
            }

            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent t) {
                // Shows the barrier over the recycler view with the listener above, so a barrier
                // touch without focus can end deletion mode.
                barrierListener.onBarrierEvent(barrier);
                return true;
            }
        });
        adapter.setClickListener(e -> handleTrigger(barrierListener, e));

        adapter.setDeleteTrigger(trigger);
    }

    /**
     * Only hides the barrier; PhotoAdapter's tapListener has already left selection mode before
     * this runs.
     */
    private static boolean handleTrigger(SkuItemActionUnit.ItemBarrierListener barrierListener, ActionTriggers.TriggerEvent t) {
        barrierListener.onBarrierDismissed();
        return true;
    }

    /**
     * Reads the open image id before prepareFaceDetection switches StatusManager to
     * currentImageId, so a failure can fall back to it. The chain emits Optional.absent() when it
     * completes or when prepareFaceDetection stops early. It emits an Optional holding the
     * DataEditCenter when detection or styling fails.
     */
    private static void applyOnNewPhoto(Activity activity, PhotoAdapter adapter, long currentImageId) {

        long previousImageId = StatusManager.getInstance().getCurrentImageId();

        prepareFaceDetection(activity, currentImageId)
                .subscribe(new Consumer<Optional<DataEditCenter>>() {
                    @Override
                    public void accept(Optional<DataEditCenter> dataEditCenterOptional) throws Exception {
                        onApplyResult(dataEditCenterOptional);
                    }

                    // On failure, the effect is applied again on the photo that was shown before.
                    public void onApplyResult(Optional<DataEditCenter> dataEditCenterOptional) {
                        // A present value is the marker produced by FaceDetectTask.onDetectError.
                        if (dataEditCenterOptional.isPresent()) {
                            Log.e(TAG, "#applyOnNewPhoto() failed.");
                            PhotoItem lastItem = findPreviousItem(previousImageId);
                            if (lastItem == null) {
                                Log.e(TAG, "There's no lastItem to apply effect on previous photo.");
                            } else {
                                String previousPhotoFilePath = lastItem.meta.getFilePath();
                                if (new File(previousPhotoFilePath).exists()) {
                                    applyOnPreviousPhoto(previousImageId);
                                }
                            }
                        } else {
                            Log.d(TAG, "#applyOnNewPhoto() success.");
                        }
                    }

                    // Finds previousImageId in the adapter and makes it the selection, passing -1
                    // when it is absent. The item is returned only if hasSelection then reports
                    // one, so this restores the highlight and supplies the file to check.
                    private PhotoItem findPreviousItem(long previousImageId) {
                        int previousIndex = -1;
                        for (int i = 0, count = adapter.getItemCount(); i < count; ++i) {
                            PhotoItem item = adapter.getItem(i);
                            if (item.record.getId() == previousImageId) {
                                previousIndex = i;
                                break;
                            }
                        }

                        adapter.setSelectedPosition(previousIndex);
                        if (adapter.hasSelection()) {
                            return adapter.getSelectedItem();
                        }
                        return null;
                    }

                    // Second attempt, on the photo shown before. Its outcome is only logged and
                    // starts no further fallback, so failures cannot repeat in a loop.
                    private void applyOnPreviousPhoto(long previousImageId) {
                        prepareFaceDetection(activity, previousImageId)
                                .subscribe(optional -> onPreviousApplyResult(optional),
                                        e -> onPreviousApplyError(e));
                    }

                    private void onPreviousApplyResult(Optional<DataEditCenter> dataEditCenterOptional) throws Exception {
                        if (dataEditCenterOptional.isPresent()) {
                            Log.e(TAG, "#applyOnPreviousPhoto() failed.");
                        } else {
                            Log.d(TAG, "#applyOnPreviousPhoto() success.");
                        }
                    }

                    private void onPreviousApplyError(Throwable e) throws Exception {
                        Log.e(TAG, "There's a bug. Should not apply effect failed with exception. #applyOnPreviousPhoto() failed.");
                        ExceptionUtils.propagate(e);
                    }
                }, e -> onApplyError(e));
    }

    private static void onApplyError(Throwable e) throws Exception {
        Log.e(TAG, "Shouldn't get exception!!!", e);
        throw ExceptionUtils.propagate(e);
    }


    /**
     * Adapts EditViewActivity's barrier overlay to ItemBarrierListener; view is the recycler view
     * the barrier is shown for, and shouldRetainFocus reports whether the barrier is up.
     */
    private static final class EditViewBridge implements SkuItemActionUnit.ItemBarrierListener {
        private final EditViewActivity activity;
        private final View view;

        EditViewBridge(EditViewActivity activity, View view) {
            this.activity = activity;
            this.view = view;
        }

        @Override
        public boolean shouldRetainFocus() {
            return activity.isBarrierShown();
        }

        @Override
        public void onBarrierEvent(BarrierView.OnBarrierTouchListener listener) {
            activity.showBarrier(view, listener);
        }

        @Override
        public void onBarrierDismissed() {
            activity.hideBarrier();
        }
    }

    /**
     * Opens the photo picker. After a pick it prepends the new photos to the shared list and
     * rebuilds the adapter. setupAddPhotoButton adds wrappers around it.
     */
    private static final class AddPhotoClickListener implements View.OnClickListener {
        private final Activity activity;
        private final RecyclerView recyclerView;

        private AddPhotoClickListener(Activity activity, RecyclerView recyclerView) {
            this.activity = activity;
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(View v) {
            PhotoPickerDialog dialog = new PhotoPickerDialog(activity, true);
            dialog.setResultCallback(selectedPhotos -> onPhotosPicked(selectedPhotos));
            dialog.show();
        }

        /**
         * Reads the selected record id before rebuilding, so the same photo stays selected in the
         * new adapter even though its index shifts. Example: id 9 at index 0 with two photos
         * prepended ends up selected at index 2. With no selection the id passed is -1.
         */
        private void onPhotosPicked(List<PhotoPickerDialog.PhotoSelection> selectedPhotos) {
            Log.d("AddPhotoClickListener", "pickPhoto success.");
            List<PhotoItem> newPhotoItems = toNewPhotoItems(selectedPhotos);
            insertPhotoItems(newPhotoItems);

            PhotoAdapter adapter = (PhotoAdapter) recyclerView.getAdapter();
            long selectedPhotoId = -1;
            if (adapter.hasSelection()) {
                PhotoItem selectedItem = adapter.getSelectedItem();
                selectedPhotoId = selectedItem.record.getId();
            }
            setupPhotoAdapter(activity, recyclerView, selectedPhotoId);
        }

        /**
         * Keeps each selection whose file path differs, per ActivityIntentSource.isEqual, from
         * every path already in the shared list. New items are created with locked false, so they
         * can be deleted later.
         */
        private static List<PhotoItem> toNewPhotoItems(Iterable<PhotoPickerDialog.PhotoSelection> selections) {
            List<PhotoItem> newItems = new ArrayList<>();

            for (PhotoPickerDialog.PhotoSelection selection : selections) {
                boolean isNewItem = true;
                synchronized (photoItems) {
                    for (PhotoItem existingItem : photoItems) {
                        if (ActivityIntentSource.isEqual(selection.photoInfo.getFilePath(), existingItem.meta.getFilePath())) {
                            isNewItem = false;
                            break;
                        }
                    }
                }

                if (isNewItem) {
                    PhotoItem createdPhotoItem = new PhotoItem(selection.photo, selection.photoInfo, false);
                    newItems.add(createdPhotoItem);
                }
            }
            return newItems;
        }
    }


    /**
     * Runs the detection pipeline for the image already switched in by prepareFaceDetection.
     * dataEditCenter is updated through the style request and is also the value returned as the
     * failure marker.
     */
    private static final class FaceDetectTask {
        private final EditViewActivity activity;
        private final DataEditCenter dataEditCenter;

        FaceDetectTask(EditViewActivity activity, DataEditCenter dataEditCenter) {
            this.activity = ActivityIntentSource.checkNotNull(activity);
            this.dataEditCenter = ActivityIntentSource.checkNotNull(dataEditCenter);
        }

        /**
         * The stages run in this order: storage permission check on the main thread; busy
         * indicator and face detection; first face applied and hair detection started; then, on
         * the main thread, style application with its result mapped to absent. onErrorReturn
         * converts an error from any stage, so the returned Single does not itself signal errors.
         * busySessionRef exists because the session is created inside a later stage but closed in
         * doFinally. doFinally sits before the style stage, so it fires when the upstream stages
         * end or the chain is disposed.
         */
        Single<Optional<DataEditCenter>> detect(long imageId) {
            AtomicReference<BusySession> busySessionRef = new AtomicReference<>();
            return Single.create((SingleOnSubscribe<Boolean>) this::checkPermissionOnUi)
                    .flatMap((Function<Boolean, SingleSource<List<EngineItem>>>) hasPermission -> startFaceDetection(busySessionRef, hasPermission))
                    .flatMap((Function<List<EngineItem>, SingleSource<Boolean>>) this::applyFaces)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> closeBusySession(busySessionRef))
                    .flatMap((Function<Boolean, SingleSource<BeautifierTaskInfo>>) this::afterHairDetect)
                    .map(taskInfo -> toAbsent(taskInfo))
                    .onErrorReturn(e -> onDetectError(e));
        }

        /**
         * Emits from the main thread, which lets startFaceDetection insist it runs on the main
         * thread.
         */
        private void checkPermissionOnUi(SingleEmitter<Boolean> emitter) throws Exception {
            activity.runOnMainThread((Runnable) () -> checkPermission(emitter));
        }

        /**
         * Without the permission it shows a toast and emits a SecurityException, which
         * onDetectError turns into the failure marker. Otherwise it emits true; false is never
         * emitted.
         */
        private void checkPermission(SingleEmitter<Boolean> emitter) {
            boolean hasPermission = ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                Log.e(TAG, "No READ_EXTERNAL_STORAGE permission.");
                new ToastUtils.Builder().build().setText(AppContext.get().getResources().getText(R.string.permission_storage_fail)).show();
                emitter.onError(new SecurityException("No READ_EXTERNAL_STORAGE permission."));
            } else {
                emitter.onSuccess(true);
            }
        }

        /**
         * Opens the busy session on the main thread and stores it for doFinally before detection
         * starts. checkPermission emits only true or an error, so the false branch is not reached
         * through it.
         */
        private SingleSource<List<EngineItem>> startFaceDetection(AtomicReference<BusySession> busySessionRef, Boolean hasPermission) throws Exception {
            ThreadChecks.checkMainThread();
            if (!hasPermission) {
                throw new AssertionError("Shouldn't get false.");
            }

            BusySession busySession = activity.startBusySession(0L, 0);
            busySessionRef.set(busySession);
            return Single.create((SingleOnSubscribe<List<EngineItem>>) this::detectFaces);
        }

        /**
         * Bridges StatusManager's callback to the Single: the face list becomes the success value
         * and onFailure becomes a CancellationException.
         */
        private void detectFaces(SingleEmitter<List<EngineItem>> emitter) throws Exception {
            StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectCallback() {
                @Override
                public void onComplete(List<EngineItem> faceList) {
                    Log.d(TAG, "detectFaceAndUpdateFaceInfo::faceList size=" + faceList.size());
                    emitter.onSuccess(faceList);
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "detectFaceAndUpdateFaceInfo::onCancel");
                    emitter.onError(new CancellationException("detectFaceAndUpdateFaceInfo::onCancel"));
                }
            });
        }

        /**
         * validateFaces returns true when the result is unusable, and that becomes an
         * IllegalStateException. Only the first detected face is applied, even when several were
         * found. The returned Single reports whether hair detection is ready.
         */
        private SingleSource<Boolean> applyFaces(List<EngineItem> faceList) throws Exception {
            ThreadChecks.checkMainThread();
            if (validateFaces(faceList)) {
                Log.e(TAG, "Invalid face list or state.");
                throw new IllegalStateException("Invalid face list or state.");
            }

            applyFace(faceList.get(0));
            return VenusHelper.getInstance().detectHair(PermissionChecker.forActivity(activity), true);
        }

        /**
         * The reference is still null when the chain failed before startFaceDetection stored a
         * session, for example on a permission error.
         */
        private static void closeBusySession(AtomicReference<BusySession> busySessionRef) throws Exception {
            BusySession busySession = busySessionRef.get();
            if (busySession != null) busySession.close();
        }

        /**
         * A false result is turned into an exception so it reaches onDetectError like any other
         * failure. The style future is bridged with RxFutures on the main thread.
         */
        private SingleSource<BeautifierTaskInfo> afterHairDetect(Boolean hairReady) throws Exception {
            if (!hairReady) {
                throw new RuntimeException("Hair detect failed.");
            }
            return RxFutures.fromFuture(applyStyle(), CallingThread.MAIN);
        }

        /**
         * Success is signalled by absence; the task info is discarded.
         */
        private static Optional<DataEditCenter> toAbsent(BeautifierTaskInfo taskInfo) throws Exception {
            return Optional.absent();
        }

        /**
         * Every error becomes Optional.of(dataEditCenter), the marker that applyOnNewPhoto tests
         * with isPresent().
         */
        private Optional<DataEditCenter> onDetectError(Throwable e) throws Exception {
            Log.e("PhotoChooser", "Detect face or hair failed.", e);
            return Optional.of(dataEditCenter);
        }

        /**
         * Makes item the current face and the only detected one. Its rect, alignment, pose and
         * attributes go into BeautifierEditCenter, and its eyebrow, eye, attribute and size data
         * go into Stylist. Stylist's cached results and effects, the resource paths and the
         * FaceDataUnit data are all cleared before the contour and reshape updates at the end run.
         */
        private static void applyFace(EngineItem item) {
            StatusManager.getInstance().setCurrentFace(item);
            StatusManager.getInstance().setDetectedItems((Collection) Collections.singletonList(item));
            BeautifierEditCenter.getInstance().setFaceApplied(false);
            BeautifierEditCenter.getInstance().setFaceInfo(item.getFaceRect(), item.getAlignData(), item.getPoseInfo(), item.getAttributeInfo(), false, BeautifierTaskInfo.builder().withFaceChange().build());
            VenusHelper.getInstance().resetFaceAlignment();
            VenusHelper.getInstance().resetFeaturePoints();
            Stylist.getInstance().setEyebrowType(item.getFeatures().getEyebrowInfo().getType());
            Stylist.getInstance().setEyeType(item.getFeatures().getEyeInfo().getType());
            Stylist.getInstance().setFaceAttributes(item.getFaceInfo().getFaceAttributes(), false);
            Stylist.getInstance().setFaceSize(item.getWidth(), item.getHeight());
            Stylist.getInstance().updateEyebrowState();
            Stylist.getInstance().updateEyeState();
            Stylist.getInstance().updateLipState();
            Stylist.getInstance().updateSkinState();
            Stylist.clearCachedResults();
            Stylist.getInstance().resetEffects();
            ResourcePaths.reset();
            FaceDataUnit.FeatureCache.refresh();
            FaceDataUnit.clear();
            Stylist.getInstance().updateFaceContour();
            Stylist.getInstance().updateFaceReshape();
        }

        /**
         * Requests a forced restyle with the history, face-change and style flags. On success it
         * clears the applying-style flag, saves a global history state on the main thread when
         * taskInfo.shouldSaveHistory() holds, and marks the image modified. Failures of either
         * step are only logged. Both callbacks are wrapped by PermissionChecker.guardCallback for
         * this activity.
         */
        private ListenableFuture<BeautifierTaskInfo> applyStyle() {
            BeautifierTaskInfo taskInfo = BeautifierTaskInfo
                    .builder()
                    .withHistory()
                    .withFaceChange()
                    .withStyle()
                    .build();

            Stylist.StyleRequest styleRequest = new Stylist.StyleRequest.StyleRequestBuilder(dataEditCenter, taskInfo)
                    .setForced(true)
                    .build();

            return FutureBinder.addCallback(
                    activity.applyStyle(styleRequest),
                    PermissionChecker.guardCallback(
                            PermissionChecker.forActivity(activity),
                            new FutureResultListener<BeautifierTaskInfo>() {
                                @Override
                                public void onSuccess(BeautifierTaskInfo result) {
                                    onStyleApplied(result);
                                }

                                public void onStyleApplied(BeautifierTaskInfo anObject) {
                                    Log.d(TAG, "applyStyle success.");
                                    activity.setApplyingStyle(false);

                                    if (taskInfo.shouldSaveHistory()) {
                                        FutureBinder.addCallbackOn(activity.saveHistory(false, ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL)),
                                                PermissionChecker.guardCallback(PermissionChecker.forActivity(activity), (FutureCallback<ImageStateInfo>)
                                                        new FutureResultListener<ImageStateInfo>() {
                                                            @Override
                                                            public void onSuccess(ImageStateInfo result) {
                                                                onHistorySaved(result);
                                                            }

                                                            public void onHistorySaved(ImageStateInfo anObject) {
                                                                Log.d("SaveGlobalHistory", "save global history success");
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable t) {
                                                                Log.e("SaveGlobalHistory", "save global history failed", t);
                                                            }
                                                        }), CallingThread.MAIN);
                                    }
                                    BeautifierSession.statusManager.setImageModified(true);
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.e(TAG, "applyStyle failed.", t);
                                }
                            }
                    )
            );
        }

        /**
         * Returns true when the detection result cannot be used. That covers no faces (with a
         * toast), no photo session for the current image at scale 1.0 (the same toast), or the
         * activity failing the PermissionChecker check. The session is acquired only to test that
         * it exists and is released at once.
         */
        private boolean validateFaces(Collection<EngineItem> faceList) {
            if (faceList.isEmpty()) {
                Log.e(TAG, "faceList is empty");
                showNoFaceWarning();
                return true;
            }

            PhotoSession source = ViewEngine.getInstance().acquireSession(BeautifierSession.statusManager.getCurrentImageId(), 1.0, null);
            if (source == null) {
                Log.e(TAG, "srcBuffer is null");
                showNoFaceWarning();
                return true;
            }
            source.release();

            if (!PermissionChecker.forActivity(activity).pass()) {
                // Activity dead.
                Log.e(TAG, "Activity is dead.");
                return true;
            }
            return false;
        }

        private static void showNoFaceWarning() {
            new ToastUtils.Builder()
                    .build()
                    .setText(AppContext.get().getResources()
                            .getText(R.string.no_face_warning_picker))
                    .show();
        }
    }


    /**
     * Switches the global editing state to imageId and starts a FaceDetectTask. Before the switch,
     * a non-EditViewActivity, a missing session state or a missing DataEditCenter each return
     * Optional.absent() and change nothing. The storage permission check comes after the switch,
     * so when it fails absent is returned with the image already switched.
     */
    private static Single<Optional<DataEditCenter>> prepareFaceDetection(Activity activity, long imageId) {
        if (!(activity instanceof EditViewActivity)) {
            Log.e("PhotoChooser", "activity is NOT EditViewActivity.");
            return Single.just(Optional.absent());
        }

        SessionState sessionState = StatusManager.getInstance().getCurrentProvider().getSessionState();
        if (sessionState == null) {
            Log.e("PhotoChooser", "sessionState is null.");
            return Single.just(Optional.absent());
        }

        DataEditCenter dataEditCenter = sessionState.getEditCenterData();
        if (dataEditCenter == null) {
            Log.e("PhotoChooser", "makeupState is null.");
            return Single.just(Optional.absent());
        }

        // From here on StatusManager, BeautifierEditCenter and BeautifierManager point at imageId
        // whatever the later outcome; the UUID passed is null.
        StatusManager.getInstance().setCurrentImageId(imageId, (UUID) null);
        BeautifierEditCenter.getInstance().reset();
        BeautifierManager.getInstance().onImageChanged(imageId);

        EditViewActivity editViewActivity = (EditViewActivity) activity;
        if (ActivityCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            Log.e("PhotoChooser", "No READ_EXTERNAL_STORAGE permission.");
            new ToastUtils.Builder().build().setText(AppContext.get().getResources().getText(R.string.permission_storage_fail)).show();
            return Single.just(Optional.absent());
        }

        editViewActivity.prepareImageSwitch();

        // Re-reads the session state after prepareImageSwitch and updates its DataEditCenter from
        // the instance captured above, the same instance given to FaceDetectTask.
        StatusManager.getInstance().getCurrentProvider().getSessionState().getEditCenterData().update(dataEditCenter);
        return new FaceDetectTask(editViewActivity, dataEditCenter).detect(imageId);
    }

    /**
     * Click handling is layered. AddPhotoClickListener is wrapped by the activity's
     * AsyncTaskHelper when the activity owns one. PermissionChecker.guardClick is then applied
     * outermost, so it receives the click first.
     */
    private static void setupAddPhotoButton(Activity activity, View photoChooserContainer) {
        View photoButton = photoChooserContainer.findViewById(R.id.addPhotoButton);

        AsyncTaskHelper asyncTaskHelper = null;
        if (activity instanceof AsyncTaskHelper.Owner) {
            AsyncTaskHelper.Owner taskHelperOwner = (AsyncTaskHelper.Owner) activity;
            asyncTaskHelper = taskHelperOwner.getAsyncTaskHelper();
        }

        RecyclerView photoRecyclerView = findPhotoRecyclerView(photoChooserContainer);
        View.OnClickListener clickListener = new AddPhotoClickListener(activity, photoRecyclerView);

        if (asyncTaskHelper != null) {
            clickListener = asyncTaskHelper.wrap(clickListener);
        }

        clickListener = PermissionChecker.guardClick(PermissionChecker.forActivity(activity), clickListener);

        photoButton.setOnClickListener(clickListener);
    }

    /**
     * Adapter with a normal mode and a deletion ("selection") mode. In normal mode only the
     * long-press trigger is live. In selection mode a tap leaves the mode and unlocked items show
     * a delete button. Each mode change rebinds every holder, so triggers and button visibility
     * follow the mode.
     */
    private static final class PhotoAdapter extends ListAdapter<PhotoItem, PhotoAdapter.PhotoViewHolder> {
        private boolean selectionMode;
        /**
         * Leaves selection mode before forwarding the tap, so the rebind has been requested by the
         * time the outside handler runs.
         */
        private final ActionTriggers.OnItemTriggerListener tapListener = new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent t) {
                setSelectionMode(false);
                clickListener.onTrigger(t);
                return true;
            }
        };
        /**
         * Enters selection mode only when something can be deleted; returning false leaves the
         * long press unhandled.
         */
        private final ActionTriggers.OnItemTriggerListener longPressListener = new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent t) {
                if (hasRemovableItems()) {
                    setSelectionMode(true);
                    longPressCallback.onTrigger(t);
                    return true;
                }
                return false;
            }
        };

        /**
         * External callbacks start as NO_OP, so the internal listeners can call them before any
         * setter has run.
         */
        private ActionTriggers.OnItemTriggerListener clickListener = ActionTriggers.OnItemTriggerListener.NO_OP;
        private ActionTriggers.OnItemTriggerListener longPressCallback = ActionTriggers.OnItemTriggerListener.NO_OP;
        private ActionTriggers.OnItemTriggerListener deleteTrigger = ActionTriggers.OnItemTriggerListener.NO_OP;

        PhotoAdapter(Activity activity) {
            super(activity, Arrays.asList(ViewType.values()));
        }

        /**
         * Reattaches the thumbnail and triggers on every bind, so a recycled holder always follows
         * the current mode.
         */
        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            PhotoItem photoItem = getItem(position);
            holder.bindThumbnail(getActivity(), photoItem);
            bindItemTriggers(photoItem, holder, position);
        }

        void setClickListener(ActionTriggers.OnItemTriggerListener clickListener) {
            this.clickListener = orNoOp(clickListener);
        }

        void setLongPressCallback(ActionTriggers.OnItemTriggerListener longPressCallback) {
            this.longPressCallback = orNoOp(longPressCallback);
        }

        boolean isSelectionMode() {
            return this.selectionMode;
        }

        /**
         * Does nothing for an unchanged value; otherwise notifyDataSetChanged rebinds all rows,
         * and bindItemTriggers applies the new mode to each.
         */
        private void setSelectionMode(boolean selectionMode) {
            if (this.selectionMode == selectionMode) {
                return;
            }
            this.selectionMode = selectionMode;
            notifyDataSetChanged();
        }

        final void exitSelectionMode() {
            setSelectionMode(false);
        }

        void setDeleteTrigger(ActionTriggers.OnItemTriggerListener deleteTrigger) {
            this.deleteTrigger = orNoOp(deleteTrigger);
        }

        /**
         * Exactly one of long press and tap is live in each mode. Locked items get a NO_OP action,
         * which setActionTrigger turns into a hidden delete button.
         */
        private void bindItemTriggers(PhotoItem photoItem, PhotoViewHolder holder, int position) {
            if (isSelectionMode()) {
                holder.longPressTrigger = ActionTriggers.OnItemTriggerListener.NO_OP;
                holder.tapTrigger = this.tapListener;
                holder.setActionTrigger(isRemovable(photoItem) ? this.deleteTrigger : ActionTriggers.OnItemTriggerListener.NO_OP);
            } else {
                holder.longPressTrigger = this.longPressListener;
                holder.tapTrigger = ActionTriggers.OnItemTriggerListener.NO_OP;
                holder.setActionTrigger(ActionTriggers.OnItemTriggerListener.NO_OP);
            }
        }

        /**
         * False for zero or one item even when unlocked, so a single remaining photo cannot start
         * deletion mode. Otherwise true as soon as any item is unlocked: [locked, unlocked] gives
         * true and [locked, locked] gives false.
         */
        boolean hasRemovableItems() {
            if (this.items.size() <= 1) return false;
            for (PhotoItem photoItem : this.items) {
                if (isRemovable(photoItem)) return true;
            }
            return false;
        }

        private static boolean isRemovable(PhotoItem photoItem) {
            return !photoItem.locked;
        }

        /**
         * The only view type; its ordinal is the key setupPhotoAdapter uses for the thumbnail tap
         * handler. createViewHolder inflates with the parent's context, not the inflater it is
         * given.
         */
        enum ViewType implements ActionTriggers.ViewTypeFactory<PhotoViewHolder> {
            THUMBNAIL {
                @Override
                public PhotoViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_color_picker_photo_view, parent, false);
                    return new PhotoViewHolder(itemView);
                }
            };
        }

        static final class PhotoViewHolder
                extends CommonAdapter.PanelViewHolder {
            private final ImageView thumbnail;
            private final View deleteButton;
            private ActionTriggers.OnItemTriggerListener actionTrigger = ActionTriggers.OnItemTriggerListener.NO_OP;
            private ActionTriggers.OnItemTriggerListener longPressTrigger = ActionTriggers.OnItemTriggerListener.NO_OP;
            private ActionTriggers.OnItemTriggerListener tapTrigger = ActionTriggers.OnItemTriggerListener.NO_OP;

            PhotoViewHolder(View itemView) {
                super(itemView);
                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                this.deleteButton = findView(R.id.deletionButton);
                // The delete button forwards to actionTrigger, and setActionTrigger keeps that
                // trigger and the button's visibility in step.
                this.deleteButton.setOnClickListener(wrapListener(this::onDeleteClicked));
            }

            private void onDeleteClicked(View v) {
                this.actionTrigger.onTrigger(this);
            }

            void bindThumbnail(Activity activity, PhotoItem anchorItem) {
                GlideImageLoader.with(activity).load(anchorItem.meta.getFilePath()).into(thumbnail);
            }

            /**
             * A NO_OP trigger hides the button with INVISIBLE, which keeps its layout space, so
             * thumbnails keep their size across modes.
             */
            void setActionTrigger(ActionTriggers.OnItemTriggerListener actionTrigger) {
                this.actionTrigger = ActionTriggers.orNoOp(actionTrigger);
                this.deleteButton.setVisibility(ActionTriggers.isNoOp(this.actionTrigger) ? View.INVISIBLE : View.VISIBLE);
            }


            @Override
            protected boolean handleClick() {
                // Offers the tap trigger first and falls back to the base class click handling.
                return ActionTriggers.dispatch(this, tapTrigger) || super.handleClick();
            }

            @Override
            protected boolean handleLongClick() {
                // Offers both the long-press and tap triggers to ActionTriggers.dispatch before
                // falling back to the base class.
                return ActionTriggers.dispatch(this, longPressTrigger, tapTrigger) || super.handleLongClick();
            }
        }
    }

    /**
     * One thumbnail entry. A locked item never gets a delete button and does not count in
     * hasRemovableItems; photos added through the picker are created unlocked.
     */
    public static final class PhotoItem
            implements ListAdapter.ListItem {
        final MediaRecord record;
        final PhotoMeta meta;
        final boolean locked;

        public PhotoItem(MediaRecord record, PhotoMeta meta, boolean locked) {
            this.record = record;
            this.meta = meta;
            this.locked = locked;
        }

        public MediaRecord getRecord() {
            return record;
        }

        public PhotoMeta getPhoto() {
            return meta;
        }
    }

    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adds spacing to the left of every item except position 0. getChildAdapterPosition
            // returns NO_POSITION (-1) for a view not bound to the adapter, which also gets no
            // offset.
            final int page = parent.getChildAdapterPosition(view);
            if (page > 0) {
                outRect.set(spacing, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Delete handler for one item. It fixes the selection, removes the item at the same index from
     * the shared list and the adapter, and leaves deletion mode once nothing removable remains.
     * Subclasses react through onSelectionChanged.
     */
    private static abstract class SelectionTrigger implements ActionTriggers.OnItemTriggerListener {
        private final PhotoChooser.PhotoAdapter adapter;
        private final SkuItemActionUnit.ItemBarrierListener barrierListener;

        SelectionTrigger(PhotoChooser.PhotoAdapter adapter, SkuItemActionUnit.ItemBarrierListener barrierListener) {
            this.adapter = adapter;
            this.barrierListener = barrierListener;
        }

        @Override
        public final boolean onTrigger(ActionTriggers.TriggerEvent t) {
            onItemTriggered(t.getAdapterPosition());
            return true;
        }

        /**
         * Example: with two photos, deleting one leaves a single item, hasRemovableItems turns
         * false, and the barrier is dismissed and selection mode exited.
         */
        private void onItemTriggered(int position) {
            updateSelection(position);
            if (this.adapter.isSelectionMode() && !this.adapter.hasRemovableItems()) {
                this.barrierListener.onBarrierDismissed();
                this.adapter.exitSelectionMode();
            }
        }

        /**
         * The selection is set for the list as it will be after removal. Selected 3, delete 1
         * gives 2. Selected 1, delete 1 gives 0 with selectionDeleted true. Selected 0, delete 0
         * gives -1, clamped to 0. Selected 1, delete 3 leaves 1. With no selection (-1) the
         * selection is cleared instead.
         */
        private void updateSelection(int position) {
            int selectedPosition = this.adapter.getSelectedPosition();
            boolean selectionDeleted = (selectedPosition == position);
            if (selectedPosition == -1) {
                this.adapter.clearSelection();

            } else {
                // Shift the selection so it still points at a valid item once this one is removed.
                if (position >= 0 && selectedPosition >= position) {
                    --selectedPosition;
                }
                selectedPosition = (selectedPosition < 0) ? 0 : selectedPosition;
                this.adapter.setSelectedPosition(selectedPosition);
            }
            removeAndNotify(position, selectionDeleted);
        }

        /**
         * A negative position removes nothing and skips onSelectionChanged. Removing by the same
         * index from both lists relies on the adapter having been built from photoItems in the
         * same order.
         */
        private void removeAndNotify(int position, boolean selectionDeleted) {
            if (position < 0) {
                return;
            }
            PhotoChooser.photoItems.remove(position);
            this.adapter.removeItem(position);
            onSelectionChanged(selectionDeleted);
        }


        /**
         * selectionDeleted is true when the removed item was the one selected before removal.
         */
        abstract void onSelectionChanged(boolean selectionDeleted);
    }
}
