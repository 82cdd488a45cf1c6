/*
 * Gives every makeup-editing panel in EditViewActivity a shared lifecycle. Construction copies the
 * current session's edit data into a working DataEditCenter and hands it to
 * BeautifierSession.statusManager and the Stylist. onActivityCreated wires the bottom bar, help,
 * color picker and quick launch, and subscribes to face-change, download and fine-tune events.
 * onResume may run an IAP check and a template step before the panel's enter callbacks. Style and
 * whole-image applies go through futures whose results save a GLOBAL history state and close busy
 * indicators. Subclasses supply the beauty mode and override the empty hooks, and one
 * CompositeDisposable holds every Rx subscription until onDestroy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.torletro.beautycircle.Intents;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.FaceChangeController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.FineTunePageController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.events.ImageStateChangeListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadNotifier;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.PanZoomViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FeatureConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LayoutConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.status.IapStatusChecker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.TutorialHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.StatusAwareFragment.ViewOptions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.common.utility.ActivityChecker.HangUpFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.internal.functions.Functions;

import java.util.concurrent.Callable;

import w.TintableImageView;

public abstract class BaseMakeupPanel
        extends EditViewActivity.BaseEditFragment
        implements DisposableHost, ImageStateChangeListener, SkuUnit.PatternCountListener, ApplyablePanel {

    /**
     * Tag for log lines and the prefix of toString output.
     */
    private static final String TAG = "EditingSessionPanel";

    /**
     * Set once the resume step's template has been applied. Later resumes skip the template and
     * only call onApplied, until resetTemplateFlag clears it.
     */
    private boolean templateDownloaded;
    /**
     * Created in the resume template step. It stays null until then, and for modes without a
     * general setting it is never set, which loadSkuTemplate passes on as is.
     */
    private EditTemplate editTemplate;
    /**
     * Assigned in setupBottomBar. The compare setters and updateCompareButton do nothing while it
     * is null.
     */
    private TintableImageView compareButton;
    /**
     * Holds every subscription the panel starts, including those added by others through the
     * DisposableHost methods; onDestroy disposes them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private DataEditCenter editCenter;
    /**
     * A second DataEditCenter built from the session data at construction. It is kept beside the
     * working one until applyCurrentImage drops it.
     */
    private DataEditCenter initialEditCenter;


    /**
     * Resets the shared status manager, Stylist, Venus session and layout; applyCurrentImage calls
     * it after a successful apply.
     */
    static void clearSession() {
        resetSessionState();
    }

    public BaseMakeupPanel() {
        // Runs at construction, before the fragment is attached, so the session is the one for the
        // status manager's current image id at that moment.
        SessionState sessionState = getSessionState();
        initialEditCenter = new DataEditCenter(sessionState.getEditCenterData());
        initEditCenter(sessionState);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        // Collaborators register here through DisposableHost, so their subscriptions end together
        // with the panel's in onDestroy.
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }

    @Override
    public void onDestroy() {
        // productInfoUnit exists only if loadProductInfo ran. It is released before the
        // subscriptions are disposed.
        if (productInfoUnit != null) {
            productInfoUnit.release();
        }
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * The cast is unchecked, so asking for the wrong V type fails with ClassCastException at the
     * caller's assignment, not here. A view of the edit view's photo overlay (the frames a room
     * places over the photo) is found there, in place of the panel's own.
     */
    public final <V extends View> V findView(int viewId) {
        // getActivity() is null while detached; the lookup then falls through to the panel's own
        // view.
        View overlay = getActivity() != null ? getActivity().findViewById(R.id.edit_view_host_photo_overlay) : null;
        View view = overlay != null ? overlay.findViewById(viewId) : null;
        return (V) (view != null ? view : ActivityIntentSource.checkNotNull(getView()).findViewById(viewId));
    }

    /**
     * Default for panels without a sub type; createTemplate passes it on when it builds a template
     * from the session.
     */
    public ItemSubType getItemSubType() {
        return ItemSubType.NONE;
    }

    public final DataEditCenter getEditCenter() {
        return editCenter;
    }

    /**
     * The working copy is handed to the shared status manager and to the Stylist (the edits the
     * open panel works on), so changes made through getEditCenter are the ones they see and apply.
     */
    private void initEditCenter(SessionState sessionState) {
        editCenter = new DataEditCenter(sessionState.getEditCenterData());
        BeautifierSession.statusManager.setDataEditCenter(editCenter);
        Stylist.setEditCenter(editCenter);
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The status manager is marked active before the panel registers itself and sets up its
        // controls.
        BeautifierSession.statusManager.setActive(true);
        // The shared PanelManager keeps only a weak reference to the latest registered panel.
        getPanelManager().register(this);
        setupBottomBar();
        setupHelpButton();
        setupNewColorPicker();
        setupColorPickerButton();
        setupQuickLaunch();
        // From here on, onImageStateChanged receives the activity's image state events;
        // onDestroyView unregisters the panel again.
        getEditViewActivity().getStateChangeNotifier().register(this);
        registerBeautifier();
        // The Stylist starts with no beauty mode. onResume later sets the panel's own mode through
        // syncStylistMode.
        Stylist.setBeautyMode(BeautyMode.UNDEFINED);

        YMKApplyBaseEvent.reset();
        // Tutorial data is loaded in the background. The result is ignored, and errors go to the
        // shared error consumer.
        addDisposable(TutorialHelper.preload().subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER));

        // Each of the three streams is observed on the main thread because the handlers touch
        // views and shared editor state. All three end in onDestroy.
        addDisposable(getEditViewActivity().getFaceChangeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFaceChange, RxSchedulers.ERROR_CONSUMER));
        addDisposable(DownloadNotifier.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadComplete, RxSchedulers.ERROR_CONSUMER));
        addDisposable(getEditViewActivity().getFineTuneEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFineTune, RxSchedulers.ERROR_CONSUMER));
    }

    private void onFaceChange(FaceChangeController.Source source) throws Exception {
        // Only a switch made with the switch-face button produces a FACE_CHANGED image event;
        // other sources are ignored here.
        if (source == FaceChangeController.Source.SWITCH_FACE_BUTTON) {
            notifyImageChanged(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
        }
    }

    private void onDownloadComplete(DownloadCompleteEvent event) throws Exception {
        // Every completed download runs all three steps, whatever was downloaded: onApplied first,
        // then the item hook, then the SKU list hook.
        notifyApplied();
        onItemsUpdated();
        onSkuListUpdated();
    }

    private void onFineTune(FineTunePageController.Source source) throws Exception {
        // Only the CLOSE source of the fine-tune page reaches onTemplateClosed.
        if (source == FineTunePageController.Source.CLOSE) {
            onTemplateClosed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the tool bar back to its default visible state before the Stylist mode is set.
        restoreDefault();
        // The shown panel's feature is the one edited: its edits are kept under its beauty mode.
        syncStylistMode();
        // Opened before the chain and closed in doAfterTerminate, so it stays up through the IAP
        // check and the template step, whether they succeed or fail.
        final BusySession busy = showBusyIndicator();


        // checkGeneralSetting runs on the main thread (see subscribeOn below). A false result ends
        // the chain at once with true. A true result runs the IAP check and then the template step
        // on the main thread. The completable is composed with RxHangUpCompletable and the
        // fragment's PermissionChecker result. When it completes, postResumeTasks runs; an error
        // is only logged.
        addDisposable(Single.fromCallable((Callable<Boolean>) this::checkGeneralSetting)
                .flatMap(new Function<Boolean, SingleSource<Boolean>>() {
                    @Override
                    public SingleSource<Boolean> apply(Boolean needSetup) throws Exception {
                        if (!needSetup) {
                            return Single.just(true);
                        }
                        return IapStatusChecker
                                .check()
                                .observeOn(AndroidSchedulers.mainThread())
                                .andThen(downloadTemplate())
                                .toSingleDefault(true);
                    }

                    Completable downloadTemplate() {
                        // On a later resume the template is not applied again; only onApplied
                        // runs.
                        if (templateDownloaded) {
                            notifyApplied();
                            return Completable.complete();
                        }
                        // createTemplate prefers a template carried by the activity. applyTemplate
                        // completes at once by default, so markDownloaded follows right away
                        // unless a subclass returns real work.
                        editTemplate = createTemplate();
                        return applyTemplate(editTemplate)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnComplete(this::markDownloaded);
                    }

                    private void markDownloaded() throws Exception {
                        // Set only after applyTemplate completes, so an error leaves the flag
                        // false and the next resume tries again.
                        templateDownloaded = true;
                        DownloadUseUtils.setTemplateUsed(true);
                        DownloadUseUtils.clearUseTemplate(getActivity());
                        SkuTemplateUtils.setApplied(true);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .compose(RxHangUpCompletable.with(PermissionChecker.check(this)))
                .doAfterTerminate(busy::close)
                .subscribe(this::postResumeTasks, BaseMakeupPanel::logResumeError));

    }

    private Boolean checkGeneralSetting() throws Exception {
        // Decides whether onResume runs the IAP check and the template step.
        return getBeautyMode().hasGeneralSetting();
    }

    /**
     * The panel's page-view event goes first. The analytics events are posted to the main thread
     * so they run after the current work.
     */
    private void postResumeTasks() throws Exception {
        getSkuPanelListener().onPanelEnter();
        Globals.postToMainThread(BaseMakeupPanel::sendFeatureEvents);
    }

    private static void sendFeatureEvents() {
        YMKFeatureRoomOperationEvent.logEvent();
        YMKSavingPageEvent.logEvent();
    }

    private static void logResumeError(Throwable throwable) throws Exception {
        Log.e(TAG, "onResume()", throwable);
    }

    @Override
    public void onPause() {
        // The SKU panel listener is told first, then the subclass saves its state, both before the
        // fragment itself pauses.
        getSkuPanelListener().onPanelPause();
        saveState();
        super.onPause();
    }

    protected final Single<Boolean> loadSkuTemplate(SkuUnit skuUnit) {

        // Precondition: editTemplate comes from the resume template step. After prepare completes,
        // true goes to applySkuTemplate, which ignores it and lets skuUnit pick its item from the
        // same template.
        return SkuTemplateUtils.prepare(getActivity(), editTemplate, getBeautyMode())
                .toSingleDefault(true)
                .flatMap(applySkuTemplate(skuUnit));
    }

    private Function<Boolean, SingleSource<? extends Boolean>> applySkuTemplate(final SkuUnit skuUnit) {
        return new Function<Boolean, SingleSource<? extends Boolean>>() {
            @Override
            public SingleSource<? extends Boolean> apply(Boolean aBoolean) throws Exception {
                // The Boolean from prepare is not used. The field is read when the function runs,
                // not when the function was built.
                return skuUnit.pickItem(editTemplate);
            }
        };
    }

    private EditTemplate createTemplate() {
        // A template passed in by the activity wins. Only when none is found is one built from the
        // session state, the mode and the sub type.
        EditTemplate template = EditTemplate.fromActivity(getActivity());
        if (template == null) {
            template = EditTemplate.from(getSessionState(), getBeautyMode(), getItemSubType());
        }
        return template;
    }

    /**
     * Default does nothing and completes at once; subclasses return the work that applies the
     * template.
     */
    protected Completable applyTemplate(EditTemplate editTemplate) {
        return Completable.complete();
    }

    /**
     * Makes the next onResume run the template step again.
     */
    public final void resetTemplateFlag() {
        templateDownloaded = false;
    }

    /**
     * The working edit center is pushed to the Stylist as a GLOBAL session before anything is
     * applied. initialEditCenter is dropped at this point. The busy session is closed when the
     * task succeeds, fails or is cancelled.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> applyCurrentImage() {
        applyEditCenter(getEditCenter(), FaceDataUnit.SessionType.GLOBAL);
        initialEditCenter = null;
        // Closed by each of the three callback outcomes below.
        final BusySession busy = showBusyIndicator();
        final FutureCallback<BeautifierTaskInfo> callback = new FutureResultListener<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo value) {
                busy.close();
                getSkuPanelListener().onStyleApplied();
                // On success the shared session is reset through clearSession before
                // onApplyFinished runs, so that hook sees the cleared state.
                BaseMakeupPanel.clearSession();
                onApplyFinished();
            }

            @Override
            public void onFailure(Throwable t) {
                busy.close();
            }

            @Override
            public void onCancel() {
                busy.close();
            }

        };
        // getImageStateInfo returns null by default. In that case no task is run, success runs
        // synchronously on the calling thread, and an already completed future holding null is
        // returned.
        ImageStateInfo info = getImageStateInfo();
        if (info != null) {
            ListenableFuture<BeautifierTaskInfo> future = BeautifierSession.applyTask(info,
                    BeautifierTaskInfo.builder().withDefaults().build());
            // The callback runs on the main thread.
            return FutureBinder.bind(future, callback, CallingThread.MAIN);
        } else {
            callback.onSuccess(null);
            return Futures.immediateFuture(null);
        }
    }


    @Override
    public void onViewPrepared() {
        super.onViewPrepared();
        // Order: reset the activity's view, set the panel state to 0, reload the image, then call
        // onShowPanel.
        getEditViewActivity().resetView();
        getPanelManager().setState(0);
        configureImageViewer();
        onShowPanel();
    }

    private void configureImageViewer() {
        if (getActivity() == null) {
            return;
        }
        ImageViewer imageViewer = getImageViewer();
        ((PanZoomViewer) imageViewer).reset();
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        // Forces the reload even when the buffer is already loaded.
        options.forceReload = true;
        imageViewer.loadBuffer(ImageLoader.BufferName.curView, options);
    }

    /** The editor's photo viewer; null while the panel is detached. */
    protected final ImageViewer getImageViewer() {
        return getActivity() == null ? null : (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
    }

    @Override
    public void onDestroyView() {


        // Unregistering first stops image events from reaching the panel while the close hooks
        // run. beforeClose, onPanelClosing and onClose then run in that order.
        getEditViewActivity().getStateChangeNotifier().unregister(this);
        unregisterBeautifier();
        beforeClose();
        onPanelClosing();
        onClose();
        super.onDestroyView();
    }

    private void setupBottomBar() {
        // Five layout values for the activity: first, fourth and fifth GONE, second and third
        // VISIBLE. resetStatusConfig applies the same values.
        final LayoutConfig config = new LayoutConfig.Builder()
                .setFirstValue(View.GONE)
                .setSecondValue(View.VISIBLE)
                .setThirdValue(View.VISIBLE)
                .setFourthValue(View.GONE)
                .setFifthValue(View.GONE)
                .build();
        getEditViewActivity().setLayoutConfig(config);

        compareButton = findView(R.id.editingCompareButton);
        // Touches on the compare button are handled by the activity's compare listener.
        compareButton.setOnTouchListener(getEditViewActivity().compareTouchListener);
        updateCompareButton();
        // The manual button hides this panel and hands the activity a closer that restores it. The
        // click goes through the fragment's click wrapper.
        findView(R.id.editingManualButton).setOnClickListener(getClickWrapper().wrap(this::onManualClicked));
        getEditViewActivity().refreshLayout();
    }

    private void onManualClicked(View view) {
        // createPanelCloser has side effects as soon as it is called (it hides the view and
        // unregisters), so they happen on the click, not when the closer runs.
        getEditViewActivity().setPanelCloser(createPanelCloser());
    }

    private void updateCompareButton() {
        if (compareButton != null) {
            compareButton.setVisibility(View.VISIBLE);
            // Enabled only when the shared edit data can be edited. It is rechecked after each
            // image state change and after each saved history.
            compareButton.setEnabled(BeautifierSession.getEditData().canEdit());
        }
    }

    public void setCompareColor(int color) {
        if (compareButton != null) {
            // Both setters replace the tint, and both do nothing before setupBottomBar assigns the
            // button.
            compareButton.setColorFilter(ColorStateList.valueOf(color));
        }
    }

    public void setCompareTint(ColorStateList colorStateList) {
        if (compareButton != null) {
            compareButton.setColorFilter(colorStateList);
        }
    }

    protected void setupHelpButton() {
        View help = findView(R.id.helpToBc);
        // Shown only when the view exists and a tutorial is known for this panel's tag; otherwise
        // the view keeps its layout visibility.
        if (help != null && TutorialHelper.hasTutorial(getTutorialTag())) {
            help.setVisibility(View.VISIBLE);
            help.setOnClickListener(getClickWrapper().wrap(this::onHelpClicked));
        }
    }

    private void onHelpClicked(View view) {
        // Records on the activity that help was opened, logs the event, then opens the tutorial
        // URI.
        EditViewActivity.helpShown = true;
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
        Uri uri = TutorialHelper.getTutorialUri(getTutorialTag());
        Intents.openUri(getActivity(), uri, null, null);
    }

    /**
     * The two views are shrunk to zero size rather than hidden. Because of that, the visibility
     * changes in onPatternCountChange cannot bring them back while the new picker is on.
     */
    private void setupNewColorPicker() {
        if (FeatureConfig.settings.isNewColorPicker()) {
            ViewStub viewStub = findView(R.id.editingNewColorPickerButtonContainerStub);
            // Making a ViewStub visible inflates its layout, so the close button on the next line
            // can only be found after this call.
            viewStub.setVisibility(View.VISIBLE);
            findView(R.id.editingNewColorPickerCloseButton).setOnClickListener(this::onColorPickerClose);

            // The new color picker takes over the space of the help button and the button area.
            for (View view : ViewGroupFinder.find(getView(), R.id.helpToBc, R.id.editingButtonArea)) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.width = 0;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    private void onColorPickerClose(View view) {
        ColorPickerUnit.confirmLeave(getEditViewActivity());
    }

    private void setupColorPickerButton() {
         // The old picker button appears only when color picking is on and the new picker is off,
         // so at most one of the two picker layouts is inflated.
         if (FeatureConfig.settings.isColorPickerEnabled() && !FeatureConfig.settings.isNewColorPicker()) {
             ViewStub viewStub = findView(R.id.editingColorPickerButtonStub);
             viewStub.setVisibility(View.VISIBLE);
         }
    }

    private void setupQuickLaunch() {
        DataEditCenter editData = BeautifierSession.getEditData();
        // Detail is enabled only outside consultation mode and when the edit data is saveable.
        // Quick launch visibility uses canShowEditMenu instead.
        boolean enabled = !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && editData.isSaveable();
        getEditViewActivity().setQuickLaunchVisible(canShowEditMenu());
        getEditViewActivity().setDetailEnabled(enabled);
    }

    protected String getTutorialTag() {
        // Used for the help button check and for the tutorial URI.
        return TutorialHelper.getTag(getBeautyMode());
    }

    private PanelCloser createPanelCloser() {
        // Runs when the closer is built: the beautifier listener is dropped and the panel view is
        // hidden.
        unregisterBeautifier();
        ActivityIntentSource.checkNotNull(getView()).setVisibility(View.GONE);

        return new PanelCloser() {
            @Override
            public void close() {
                // If either the activity or the fragment fails its check, close returns and the
                // panel stays hidden and unregistered.
                if (!PermissionChecker.allOf(PermissionChecker.check(getActivity()), PermissionChecker.check(BaseMakeupPanel.this)).pass()) {
                    return;
                }

                // Sends an APPLY image event to the panel itself, then re-registers, shows the
                // view and sets the panel state back to 0.
                notifyImageChanged(ImageStateChangedEvent.ActionDirection.APPLY);
                registerBeautifier();
                ActivityIntentSource.checkNotNull(getView()).setVisibility(View.VISIBLE);
                getPanelManager().setState(0);
            }
        };
    }


    /**
     * Created lazily by loadProductInfo on the panel's view. It is null until then, which the show
     * and hide helpers check.
     */
    ProductItemInfoUnit productInfoUnit;

    protected void loadProductInfo(String category, String id) {
        // Built once with the mode and view current at the first call; later calls reuse it.
        if (productInfoUnit == null) {
            productInfoUnit = new ProductItemInfoUnit(
                    getBeautyMode(),
                    ActivityIntentSource.checkNotNull(getView()));
        }
        showProductInfo();
        productInfoUnit.fetchProductInfo(category, id);
    }

    protected void bindSelectedSku(SkuUnit skuUnit) {
        // The selected variant uses the palette id; bindPendingSku uses the pattern id instead.
        loadProductInfo(
                skuUnit.getSelectedSku().getGuid(),
                skuUnit.getSelectedPalette().getId());
    }

    protected void bindPendingSku(SkuUnit skuUnit) {
        loadProductInfo(
                skuUnit.getSelectedSku().getGuid(),
                skuUnit.getSelectedPattern().getId());
    }

    protected void loadProductInfo(String skuId, SkuUnit.SkuItem<?> item) {
        // A null item becomes an empty id.
        loadProductInfo(
                skuId,
                item != null ? item.getId() : ""
        );
    }

    protected void showProductInfo() {
        // Shows item info when either the item part or the text part is hidden. Does nothing
        // before the unit exists.
        if (productInfoUnit != null && (!productInfoUnit.isItemInfoVisible() || !productInfoUnit.isTextInfoVisible())) {
            productInfoUnit.showItemInfo();
        }
    }

    protected void hideProductItemInfo() {
        if (productInfoUnit != null) {
            productInfoUnit.hideItemInfo();
        }
    }

    protected void hideProductTextInfo() {
        if (productInfoUnit != null) {
            productInfoUnit.hideTextInfo();
        }
    }

    /**
     * The panel's feature. It drives the Stylist mode, templates, tutorials, product info and
     * edit-menu visibility.
     */
    public abstract BeautyMode getBeautyMode();


    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        // The subclass hook runs first, then the Stylist mode check, then the compare button is
        // refreshed against the current edit data.
        onImageChanged(event.getImageId());
        updateStylist(event);
        updateCompareButton();
    }

    private void updateStylist(ImageStateChangedEvent event) {
        // Panels that implement InvokeAction, and forced events, reset the Stylist mode to
        // UNDEFINED; other events leave it as it is.
        if (this instanceof InvokeAction || event.isForced()) {
            Stylist.setBeautyMode(BeautyMode.UNDEFINED);
        }
    }

    protected final void syncStylistMode() {
        // Puts the panel's own mode on the shared Stylist. Called on resume, when a style apply is
        // cancelled and when a legacy task is cleared.
        Stylist.setBeautyMode(getBeautyMode());
    }

    protected ImageStateInfo getImageStateInfo() {
        // Null by default, which makes applyCurrentImage succeed without running a task.
        return null;
    }

    @Override
    public void onPatternCountChange(SkuUnit skuUnit, int count) {
        // Example: a count of 0 gives INVISIBLE, so the button area and top tool bar turn
        // invisible, detail visibility is set to INVISIBLE, quick launch is hidden, help becomes
        // GONE and item info is hidden. A count of 3 gives VISIBLE, so the activity's view is
        // reset and product info is shown again.
        final int visibility = count == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupFinder.find(getView(), R.id.editingButtonArea)
                .setVisibility(visibility);
        applyVisibility(visibility);

        View help = findView(R.id.helpToBc);
        if (help != null && TutorialHelper.hasTutorial(getTutorialTag())) {
            // Help uses GONE rather than INVISIBLE when there are no patterns, so it takes no
            // space.
            help.setVisibility(visibility == View.INVISIBLE ? View.GONE : visibility);
        }

        if (visibility == View.INVISIBLE) {
            hideProductItemInfo();
        } else {
            showProductInfo();
        }
    }

    private void applyVisibility(int visibility) {
        EditViewActivity activity = getEditViewActivity();
        // Only when the detail button exists: a hidden state is passed through as is, while
        // VISIBLE calls resetView instead of setting the visibility directly.
        if (activity.findViewById(R.id.EditViewDetailBtn) != null) {
            if (visibility != View.VISIBLE) {
                activity.setDetailVisibility(visibility);
            } else {
                activity.resetView();
            }
        }

        View topMenu = activity.findViewById(R.id.topToolBar);
        if (topMenu != null) {
            topMenu.setVisibility(visibility);
        }

        // Quick launch stays hidden for any state other than VISIBLE, and for VISIBLE it also
        // needs canShowEditMenu.
        activity.setQuickLaunchVisible(visibility == View.VISIBLE && canShowEditMenu());
    }

    private boolean canShowEditMenu() {
        // False in consultation mode or when this mode is not in DataEditCenter.EDIT_BEAUTY_MODES.
        return !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && DataEditCenter.EDIT_BEAUTY_MODES.contains(getBeautyMode());
    }


    protected final void hideFooter() {
        getEditViewActivity().setFooterVisible(false);
    }

    private void notifyImageChanged(ImageStateChangedEvent.ActionDirection direction) {
        // Builds an event for the current image whose before and after session states are the same
        // object. The event goes straight to this panel rather than through the activity's
        // notifier.
        long imageId = BeautifierSession.statusManager.getCurrentImageId();
        StatusProvider provider = BeautifierSession.statusManager.getOrCreateProvider(imageId);
        onImageStateChanged(new ImageStateChangedEvent(imageId, provider.getSessionState(),
                provider.getSessionState(), direction));
    }

    private void saveEditCenter() {
        // A new DataEditCenter built from the working one and marked clean. It is marked
        // persistent when it is saveable or when this mode is saved to the look.
        DataEditCenter editCenter = new DataEditCenter(getEditCenter());
        editCenter.setDirty(false);
        editCenter.setPersistent(
                editCenter.isSaveable() || getBeautyMode().shouldBeSavedToLook());

        // From here the status manager holds this saved instance in place of the working center
        // set in initEditCenter.
        BeautifierSession.statusManager.setDataEditCenter(editCenter);
    }

    protected void onSessionReady() {
        getEditViewActivity().resetView();
    }

    protected final void saveHistory(BeautifierTaskInfo taskInfo) {
        // Nothing is saved unless both the activity and the fragment pass their checks and the
        // task succeeded.
        final HangUpFilter filter = PermissionChecker.allOf(PermissionChecker.check(getActivity()), PermissionChecker.check(this));
        if (filter.pass() && taskInfo.isSuccessful()) {
            saveEditCenter();
            final FutureCallback<ImageStateInfo> callback = new FutureResultListener<ImageStateInfo>() {
                @Override
                public void onSuccess(ImageStateInfo info) {
                    BaseMakeupPanel.this.onSessionReady();
                    updateCompareButton();
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e("SaveGlobalHistory", "save global history failed", t);
                }
            };
            // Saves a GLOBAL image state with false as the first argument. The callback is wrapped
            // with the same filter and runs on the main thread. On success, onSessionReady resets
            // the view and the compare button is refreshed.
            ListenableFuture<ImageStateInfo> future = getEditViewActivity().saveImageState(false,
                    ImageStateInfo.newBuilder().setType(ImageStateInfo.Type.GLOBAL));
            FutureBinder.bind(future, PermissionChecker.wrap(filter, callback), CallingThread.MAIN);
        }
    }

    private void notifyApplied() {
        onApplied();
    }

    /**
     * Hook: runs on each completed download and on a resume whose template was already applied.
     */
    protected void onApplied() {
    }

    @Deprecated
    private static void resetStatusConfig() {
        final ViewOptions options = new ViewOptions();
        options.showEditViewBottomBar = true;
        options.removePanel = true;
        options.showBasicEditMenu = false;
        options.showBasicBeautifierMenu = true;
        // Applies the same five layout values as setupBottomBar, through StatusManager.
        StatusManager.applyLayoutConfig(new LayoutConfig.Builder()
                .setFirstValue(View.GONE)
                .setSecondValue(View.VISIBLE)
                .setThirdValue(View.VISIBLE)
                .setFourthValue(View.GONE)
                .setFifthValue(View.GONE)
                .build());
    }

    private static void applyEditCenter(DataEditCenter dataEditCenter,
                                        FaceDataUnit.SessionType sessionType) {
        // The session type is set first. The Stylist is then activated, reloaded, locked and
        // flagged for refresh, and only after that given the edit center.
        VenusHelper.setSessionType(sessionType);
        final Stylist stylist = Stylist.getInstance();
        Stylist.setActive(true);
        stylist.reload();
        stylist.setLocked(true);
        stylist.setRefresh(true);
        Stylist.setEditCenter(dataEditCenter);

    }

    @Deprecated
    private static void resetSessionState() {
        // Clears the status manager session, then the Stylist's styles, cache and defaults. The
        // status manager is set active again before the Venus session and the layout config are
        // reset.
        BeautifierSession.statusManager.clearSession();
        Stylist.getInstance().clearStyles();
        Stylist.getInstance().clearCache();
        Stylist.resetDefaults();
        BeautifierSession.statusManager.setActive(true);
        VenusHelper.resetSession();
        resetStatusConfig();
    }

    @Deprecated
    public abstract static class LegacyMakeupPanel extends BaseMakeupPanel implements BeautifierManager.BeautifierListener {
        @Deprecated
        private BusySession busySession;
        @Deprecated
        private BeautifierTaskInfo pendingInfo;

        @Override
        void registerBeautifier() {
            BeautifierSession.taskManager.addListener(this);
        }
        @Override
        void unregisterBeautifier() {
            BeautifierSession.taskManager.removeListener(this);
        }

        @Deprecated
        public final void beginTask(BusySession busySession) {
            beginTask(busySession, null);
        }

        @Deprecated
        public final void beginTask(BusySession busySession, BeautifierTaskInfo taskInfo) {
            // Only one task may be pending. A second call while a busy session is held closes the
            // new session at once, logs an IllegalStateException and keeps the first session.
            if (this.busySession != null) {
                busySession.close();
                Log.bug("EditingSessionPanel#LegacyV50", "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!", new IllegalStateException());
                return;
            }
            this.busySession = busySession;
            // A null taskInfo means any finished task ends this one.
            this.pendingInfo = taskInfo;
            Log.trace("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
        }

        @Deprecated
        public final void clearBusy() {
            // The Stylist mode is restored even when no busy session is held.
            syncStylistMode();
            if (busySession != null) {
                busySession.close();
                busySession = null;
            }
        }

        @Override
        @Deprecated
        public void onTaskFinished(BeautifierTaskInfo taskInfo) {
            // Example: with pendingInfo null, the first finished task is accepted. With
            // pendingInfo set to task A, a finish of task B is ignored (compared by reference) and
            // the panel keeps waiting for A.
            if (pendingInfo == null || taskInfo == pendingInfo) {
                pendingInfo = null;
                handleTaskResult(taskInfo);
                clearBusy();
            }
        }
    }




    protected final void handleTaskResult(BeautifierTaskInfo info) {
            // Returns with no effect when the activity or the fragment fails the check. Otherwise
            // the footer is hidden, history is saved and the status manager is set active.
            if (!PermissionChecker.allOf(PermissionChecker.check(getActivity()), PermissionChecker.check(this)).pass()) {
                return;
            }

            hideFooter();
            saveHistory(info);
            BeautifierSession.statusManager.setActive(true);
    }

    /**
     * Default callback for applyStyle(request): success saves history through handleTaskResult,
     * failure is logged, and cancel puts back the panel's Stylist mode.
     */
    protected final FutureCallback<BeautifierTaskInfo> applyCallback = new FutureResultListener<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo value) {
            handleTaskResult(value);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "DEFAULT_APPLY_STYLE_HANDLER", t);
        }

        @Override
        public void onCancel() {
            syncStylistMode();
        }
    };


    @Deprecated
    public final long getImageId() {
        return BeautifierSession.statusManager.getCurrentImageId();
    }

    @Deprecated
    public final SessionState getSessionState() {
        // Reads the status manager's current image id on each call, so the result follows image
        // switches.
        return BeautifierSession.statusManager.getOrCreateProvider(getImageId()).getSessionState();
    }


    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request) {
        return applyStyle(request, applyCallback);
    }

    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StyleRequest request, FutureCallback<BeautifierTaskInfo> callback) {
        // No thread argument is given here, unlike the binds in this class that pass
        // CallingThread.MAIN.
        return FutureBinder.bind(Stylist.getInstance().applyStyle(request), callback);
    }




    /** applyStyle as a Single of the applied task. */
    protected final Single<BeautifierTaskInfo> applyStyleAsync(Stylist.StyleRequest request) {
        // Success emits the task. Failure and cancel use tryOnError, so nothing is thrown if the
        // Single was already disposed; a cancel becomes a CancellationException.
        return Single.create(emitter -> FutureBinder.bind(applyStyle(request), new FutureResultListener<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo info) {
                emitter.onSuccess(info);
            }

            @Override
            public void onFailure(Throwable t) {
                emitter.tryOnError(t);
            }

            @Override
            public void onCancel() {
                emitter.tryOnError(new java.util.concurrent.CancellationException());
            }
        }));
    }

    public final void applyStyleWithBusy(Stylist.StyleRequest request, FutureCallback<BeautifierTaskInfo> callback) {
        final BusySession busySession = showBusyIndicator();
        // The caller's callback is bound inside applyStyle, and a separate listener closes the
        // busy indicator on any outcome.
        ListenableFuture<BeautifierTaskInfo> applyFuture = applyStyle(request, callback);
        FutureBinder.bind(applyFuture, new FutureResultListener<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo value) {
                busySession.close();
            }


            @Override
            public void onFailure(Throwable t) {
                busySession.close();
            }

            @Override
            public void onCancel() {
                busySession.close();
            }
        });
    }

    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        // Default listener. Panels with SKU lists override it; resume, pause and apply all call
        // it.
        return SkuPanel.SkuPanelListener.DEFAULT;
    }

    /** A panel whose busy indicator an action opens on apply (after offset ms, with text index) and closes on revert (UnitFactory.fromPanel). */
    public interface PanelTarget {
        BusySession openSession(long offset, int index);

        void setSession(BusySession session);

        void closeSession();
    }

    public abstract class BaseSkuPanelListener extends SkuPanel.DefaultSkuPanelListener {
        /**
         * Must not return null, because onPanelPause calls clearPanel on it without a check.
         */
        public abstract SkuUnit getPrimarySku();

        protected SkuUnit getSecondarySku() {
            return null;
        }




        @Override
        public void onPanelPause() {
            // The secondary SKU is cleared only when present; getSecondarySku is called twice.
            getPrimarySku().clearPanel();
            if (getSecondarySku() != null) {
                getSecondarySku().clearPanel();
            }
        }

        @Override
        public void onStyleApplied() {

        }


    }

    @Override
    public String toString() {
        // Shows both the panel's mode and the status manager's mode, so a mismatch between them
        // shows up in logs.
        return TAG + " [myBeautyMode=" + this.getBeautyMode() + ", SMBeautyMode=" + BeautifierSession.statusManager.getBeautyMode() + "]";
    }


    protected static void restoreViewEngineBuffer() {
        try {
            // Any throwable from the lookup or from setSession is logged and swallowed. When the
            // session has no PhotoSession, the view engine is left unchanged.
            PhotoSession photoSession = BeautifierSession.statusManager.getCurrentProvider().getSessionState().getViewEngine();
            if (photoSession != null) {
                ViewEngine.getInstance().setSession(BeautifierSession.statusManager.getCurrentImageId(), photoSession);
            }
        } catch (Throwable e) {
            Log.e(TAG, "restoreViewEngineBufferFromSession exception", e);
        }
    }

    protected boolean isHairCamMode() {
        final Activity activity = getActivity();
        // False when the activity fails the check or is absent.
        if (!PermissionChecker.check(activity).pass()) {
            return false;
        }

        final Intent activityIntent = activity != null ? activity.getIntent() : null;
        // True if either the HairCamMode or the HairCamTab extra is true; both default to false.
        return activityIntent != null && (
                activityIntent.getBooleanExtra("HairCamMode", false) ||
                        activityIntent.getBooleanExtra("HairCamTab", false));

    }

    @Deprecated
    void registerBeautifier() {
    }

    @Deprecated
    void unregisterBeautifier() {
    }

    protected void onTemplateClosed() {

    }

    protected void onApplyFinished() {
    }

    /**
     * Handed to the activity by the manual button; close brings the panel back.
     */
    public interface PanelCloser {
        void close();

        static void noOp() {}

        /**
         * A closer that does nothing, built from the static noOp method.
         */
        PanelCloser NO_OP = BaseMakeupPanel.PanelCloser::noOp;
    }
    /** The editing screen's panel bookkeeping: the panel on screen and its state (0: shown, idle). */
    public static final class PanelManager {
        /**
         * One instance shared by every panel through getPanelManager.
         */
        private static final PanelManager INSTANCE = new PanelManager();
        /**
         * Weak so that a registered panel can still be collected after it is gone.
         */
        private java.lang.ref.WeakReference<BaseMakeupPanel> panel = new java.lang.ref.WeakReference<>(null);
        /**
         * Set to 0 by onViewPrepared and by the manual closer.
         */
        private int state;

        public void register(BaseMakeupPanel panel) {
            this.panel = new java.lang.ref.WeakReference<>(panel);
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    protected final PanelManager getPanelManager() {
        return PanelManager.INSTANCE;
    }

    /** Hook: the panel's view is prepared and shown. */
    protected void onShowPanel() {
    }

    /** Hook: the edited image changed (undo, redo, apply, face change). */
    protected void onImageChanged(long imageId) {
    }

    /** Hook: the panel pauses; state that outlives the panel is kept (getFlagCollection). */
    protected void saveState() {
    }

    /** Hook: the panel is about to close (its view goes away). */
    public void beforeClose() {
    }

    /** The editing screen's default look while the panel is on: the top tool bar shown. */
    protected void restoreDefault() {
        getEditViewActivity().setToolBarVisibility(View.VISIBLE);
    }

    /** Hook: a download completed, so the panel's item lists may have changed. */
    protected void onItemsUpdated() {
    }

    /** Hook: a download completed, so the SKU list may have changed. */
    protected void onSkuListUpdated() {
    }

    /** Confirms the panel's edits: they are applied to the image. */
    public ListenableFuture<BeautifierTaskInfo> confirm() {
        // Takes the same path as applyCurrentImage; subclasses may override it.
        return applyCurrentImage();
    }

    /** Hook: the panel closes (its view goes away). */
    public void onClose() {
    }

    /** Hook: the panel's view is going away. */
    protected void onPanelClosing() {
    }

    /** The panel's edits were applied: its SKU panels are told. */
    protected void onStyleApplied() {
        getSkuPanelListener().onStyleApplied();
    }

    protected final boolean isBarrierEnabled() {
        return getEditViewActivity().isBarrierShown();
    }

    protected final void showBarrier(View target, w.BarrierView.OnBarrierTouchListener listener) {
        getEditViewActivity().showBarrier(target, listener);
    }

    protected final void hideBarrier() {
        getEditViewActivity().hideBarrier();
    }
}
