/*
 * Base panel fragment for the live makeup camera. It inflates a layout, builds an SkuUnit from an
 * EditTemplate, picks the item that template names and then runs an enter animation. It also wires
 * the close button, the exclusive-mode, color-picker and barcode controls, and the tryout events.
 * initPanel is the common re-initialization path: onActivityCreated, onResume, onHidden,
 * onNewIntent, local-SKU preparation and deep-link success or failure all reach it. Its Single
 * tells the caller whether the enter animation may start. The inner DeepLinkHandler turns SkuType
 * intent extras into an SkuIntentInfo. It then applies the guids directly, applies a cached SKU,
 * or downloads SKUs and SKU sets before running initPanel again. Subclasses supply the adapters,
 * refreshPanel, applyEffect and the edit-center record, and apply requests run on
 * MakeupCamKernel.APPLY_EXECUTOR.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMK1To1TryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CheckPurchaseTask;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.BaseMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.TrySkuMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit.PanelAnimationUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.common.utility.ViewListUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.template.EmptyTemplate;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressedCallback;

public abstract class CameraBasePanel extends LiveBaseFragment implements PanelListener, SkuUnit.ColorCountListener {

    @Deprecated
    final AsyncTaskHelper legacyGuard = new AsyncTaskHelper();
    /**
     * Holds the busy session that registerBackHandler installs for a deep link. It is closed by a
     * back press, by the end of afterSkuReady or afterSkuFailed, and by the face-contour subtype
     * switch in the download callback.
     */
    private final SessionHolder sessionHolder = new SessionHolder();
    /**
     * Returning true consumes every touch on the view it is attached to (liveColorContainerView in
     * initViews), so those touches do not reach views underneath.
     */
    protected final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * Set in onActivityCreated from the activity intent before the first initPanel;
     * applyExclusiveUi reads it to hide the media buttons and the close button container when no
     * exclusive, consultation or shop mode applies.
     */
    protected boolean intentCameraMode;
    protected boolean intentEditMode;
    protected SkuUnit skuUnit;
    View closeButtonContainer;
    ImageView watermarkImage;
    ViewGroupFinder exclusiveBackIcons;
    ViewGroupFinder cameraBackIcons;
    private View rootView;
    private RecyclerView colorGridView;
    /**
     * Snapshot of ExclusiveModeUnit.isActive() taken in each applyExclusiveUi. onResume compares
     * it with the current state, so a panel that was exclusive when last initialized is rebuilt
     * once exclusive mode has ended.
     */
    private boolean inExclusiveMode;
    /**
     * Passed to initPanel as its needToApplyFromIntent argument only on the onResume path that
     * leaves exclusive mode.
     */
    private boolean leaveExclusiveOnResume;
    /**
     * Null until initPanelAnimationUnit builds it, and set back to null in onDestroy.
     * unitReadyFilter passes only while it is null, so later initPanel completions that use that
     * filter do not build a second unit; doEnter and hideAnimated do nothing while it is null.
     */
    private PanelAnimationUnit animationUnit;
    /**
     * Given to the initPanel in onActivityCreated, which hands it through refreshIfVisible to
     * refreshPanel once the SKU unit is picked.
     */
    private boolean needToApplyFromIntent;
    /**
     * False until createLocalSkuCompletable completes or initLocalSku sees the local SKU already
     * prepared. initSkuUnit reads it: while it is false, skipInit is true, and initPanel then
     * emits false without refreshing the panel.
     */
    private boolean localSkuReady;
    /**
     * Run after the exit animation started by the close button, or directly by triggerClose;
     * setEnterRunnable swaps null for a no-op, so run() is safe to call.
     */
    private Runnable enterRunnable = Runnables.doNothing();
    /**
     * A blank Intent has no extras, so parseIntent gives this handler an invalid SkuIntentInfo;
     * intentHandler starts with it and is replaced in onActivityCreated.
     */
    final DeepLinkHandler emptyIntentHandler = new DeepLinkHandler(new Intent(), BeautyMode.UNDEFINED);
    DeepLinkHandler intentHandler = emptyIntentHandler;
    /**
     * Head of a chain of SKU picks. Each initSkuUnit appends its purchase check and pickItem after
     * this Single and stores the cached result back here, so a pick starts only after the previous
     * pick has finished.
     */
    private Single<Boolean> skuReadySignal = Single.just(false);
    /**
     * Last visibility reported by onSkuPanelUpdate; tryHandleBack hides the SKU panel instead of
     * closing when it equals View.VISIBLE.
     */
    private int visibilityState = View.GONE;
    /**
     * Passes only while no animation unit exists, letting paths that may run after another
     * initPanel build the unit at most once.
     */
    private final ActivityChecker.HangUpFilter unitReadyFilter = new ActivityChecker.HangUpFilter() {
        @Override
        public boolean pass() {
            return animationUnit == null;
        }
    };

    protected final RecyclerView getColorGridView() {
        return colorGridView;
    }

    /**
     * Needs skuUnit, which is assigned during the first initSkuUnit inside initPanel.
     */
    final public String getSkuGuid() {
        return skuUnit.getSelectedSku().getGuid();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final TraceLogger.TraceSection hInfalte = TraceLogger.begin("CameraBasePanel", "inflate");
        Log.info("CameraBasePanel", "onCreateView");
        // The root view starts INVISIBLE and is made VISIBLE only after its first layout, in the
        // listener from initPanelAnimationUnit, right before doEnter starts the enter animation.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        hInfalte.close();
        rootView.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /**
     * Subclasses can swap the layout, but findView lookups in this class expect ids such as
     * livePanelCloseBtnContainer, liveColorContainerView, exclusive_mode_watermark and
     * liveColorGridView to be in it.
     */
    protected int getLayoutResId() {
        return R.layout.panel_live_cam_base_multi_brand;
    }

    @SuppressWarnings("WeakerAccess")
    public void setLeaveExclusiveOnResume(boolean leaveExclusiveOnResume) {
        this.leaveExclusiveOnResume = leaveExclusiveOnResume;
    }

    @Override
    public void onResume() {
        final TraceLogger.TraceSection hOnResume = TraceLogger.begin("CameraBasePanel", "onResume");
        {
            Log.info("CameraBasePanel", "onResume");
            super.onResume();
            getDefaultSkuMode().onPanelEnter();
            // Re-initializes only when the last applyExclusiveUi saw exclusive mode and it is no
            // longer active. resetMode clears this beauty mode's session state before
            // EditTemplate.from reads it, so the new template starts from the reset state.
            if (inExclusiveMode && !ExclusiveModeUnit.isActive()) {
                CameraSessionManager.getInstance().resetMode(getBeautyMode());
                final EditTemplate currentTemplate = EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType());
                initPanel(leaveExclusiveOnResume, currentTemplate)
                        .subscribe(Functions.emptyConsumer(), new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable e) {
                                Log.e("CameraBasePanel", "onResume() to leave Exclusive mode", e);
                            }
                        });
            }
        }
        hOnResume.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        getDefaultSkuMode().onPanelPause();
    }

    /**
     * Builds the animation unit once the filter and the activity both pass. It wires the close
     * button to the exit animation and schedules doEnter after the root view's next layout.
     */
    private void initPanelAnimationUnit(final View view, final ActivityChecker.HangUpFilter filter) {
        final TraceLogger.TraceSection hInitPanelAnimationUnit = TraceLogger.begin("CameraBasePanel", "initPanelAnimationUnit");
        {
            Log.info("CameraBasePanel", "initPanelAnimationUnit");
            if (!filter.pass() || !ActivityChecker.isValid(getActivity())) {
                return;
            }
            productPanel.hideItemInfo();
            animationUnit = new PanelAnimationUnit(getActivity(), view);

            closeButtonContainer.setOnClickListener(PermissionChecker.guardClick(PermissionChecker.both(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)), new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Removing the listener first stops a second tap from starting another exit
                    // animation. Because hasOnClickListeners then returns false, triggerClose
                    // falls back to running enterRunnable directly.
                    v.setOnClickListener(null);
                    if (getActivity() != null) {
                        final Bundle extras = getActivity().getIntent().getExtras();
                        // Start the exit animation, and run enter runnable.
                        animationUnit.startExit(getPanelAnimationOffset(), enterRunnable, extras != null ? extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false) : false);
                    }
                    // The product info and the panel buttons are cleared at click time, not when
                    // the exit animation ends.
                    productPanel.hideItemInfo();
                    panelButtons.detach();
                }
            }));
            // Places the panel at its hidden offset before the layout pass that triggers the enter
            // animation.
            animationUnit.prepare(getPanelAnimationOffset());


            Log.info("CameraBasePanel",  "initPanelAnimationUnit register OnLayoutChangeListener" );
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom,
                                           final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    Log.info("CameraBasePanel",  "initPanelAnimationUnit onLayoutChange" );
                    // The listener removes itself on the first layout change, so the enter
                    // animation runs once per unit. The post is guarded by the activity and
                    // fragment checks, so it is dropped if either no longer passes when it runs.
                    v.removeOnLayoutChangeListener(this);
                    Globals.postToMainThread(PermissionChecker.guardRunnable(hangUpFilter(), new Runnable() {
                        @Override
                        public void run() {
                            Log.info("CameraBasePanel",  "initPanelAnimationUnit triggerAnimationDoEnter" );
                            rootView.setVisibility(View.VISIBLE);
                            doEnter();
                        }
                    }));
                }
            });
        }
        hInitPanelAnimationUnit.close();
    }

    /**
     * Passes only when both the activity check and the fragment check pass.
     */
    private ActivityChecker.HangUpFilter hangUpFilter() {
        return PermissionChecker.both(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this));
    }

    private void doEnter() {
        if (animationUnit == null) {
            return;
        }
        // Reads WITHOUT_BOTTOM_CONTAINER_ENTER from the intent extras, and falls back to false
        // when the activity, its intent or the extras are missing.
        final boolean isWithoutBottom = getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras().getBoolean("WITHOUT_BOTTOM_CONTAINER_ENTER", false) : false;
        final TraceLogger.TraceSection hPanelAnimationUnit = TraceLogger.begin("CameraBasePanel", "doEnter");
        // When the enter animation ends, the guarded runnable publishes the selected SKU's product
        // info and label, attaches the panel buttons and hides the inherited panel, in that order.
        animationUnit.startEnter(getPanelAnimationOffset(), PermissionChecker.guardRunnable(hangUpFilter(), new Runnable() {
            @Override
            public void run() {
                TraceLogger.TraceSection hOnEnterRunnable = TraceLogger.begin("CameraBasePanel", "onEnterRunnable");
                {
                    onSkuUnitUpdated(skuUnit);
                    panelButtons.attach();
                    hidePanel();
                }
                hOnEnterRunnable.close();
            }
        }), isWithoutBottom);
        hPanelAnimationUnit.close();
    }

    abstract protected float getPanelAnimationOffset();

    protected void onSkuPanelShown() {
    }

    protected void onSkuPanelHidden() {
    }

    @Override
    protected void hidePanel() {
        super.hidePanel();
        // skuUnit.clearPanel is skipped before initSkuUnit has run or once the activity or
        // fragment fails its check.
        if (isUnitReady() && skuUnit != null) {
            skuUnit.clearPanel();
        }
    }

    final void hideAnimated() {
        if (animationUnit != null) {
            animationUnit.hide(getPanelAnimationOffset());
        }
    }

    public void setNeedToApplyFromIntent(boolean needToApplyFromIntent) {
        this.needToApplyFromIntent = needToApplyFromIntent;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        final TraceLogger.TraceSection hOnActivityCreated = TraceLogger.begin("CameraBasePanel", "onActivityCreated");
        {

            super.onActivityCreated(savedInstanceState);
            // The intent modes and the handler must be set before initPanel runs, because
            // applyExclusiveUi reads intentCameraMode. A deferred deep link skips initLocalSku
            // here; its sku is prepared by the handleIntent path instead.
            intentCameraMode = CameraCtrl.isCameraMode(ActivityIntentSource.checkNotNull(getActivity()).getIntent());
            intentEditMode = CameraCtrl.isEditMode(ActivityIntentSource.checkNotNull(getActivity()).getIntent());
            intentHandler = new DeepLinkHandler(getActivity().getIntent(), getBeautyMode());
            // A deferred link (valid but not applyDirect) skips initLocalSku; its SKU is prepared
            // by the download or cached path in handleIntent. Otherwise isReady() (valid and
            // applyDirect) becomes the flag initLocalSku later passes to initPanel.
            if (!intentHandler.isDeferred()) {
                initLocalSku(intentHandler.isReady());
            }

            final EditTemplate currentTemplate = EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType());
            // The animation unit is built here only when initPanel emits true. For example, if the
            // local SKU is not ready yet, skipInit is true, this emits false, and
            // initSkuAfterLocal builds the unit later.
            initPanel(needToApplyFromIntent, currentTemplate).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean uiReady) {
                    if (uiReady) {
                        initPanelAnimationUnit(rootView, ActivityChecker.HangUpFilter.ALWAYS_PASS);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable e) {
                    Log.e("CameraBasePanel", "onActivityCreated()", e);
                }
            });
        }
        hOnActivityCreated.close();
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so that a late doEnter or hideAnimated call becomes a
        // no-op.
        animationUnit = null;

        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // While the console SKU downloader is active, back opens the color picker and is consumed.
        if (SkuDownloader.ConsoleSkuDownloader.isActive()) {
            startColorPickerActivity();
            return true;
        }
        sessionHolder.busySession.close();
        // Returns false when an exclusive-mode back link was launched, and true otherwise.
        return !openExclusiveModeLink();
    }

    /** Hook run once the SKU unit is ready: subclasses bind their own state to it. */
    protected void bindState() {
    }

    /** No colours hide the menu; INVISIBLE keeps its space. */
    @Override
    public void onColorCountChange(SkuUnit unit, int colorCount) {
        findView(R.id.liveCamMenuContainer).setVisibility(colorCount == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Checks run in priority order: console downloader active returns true; a visible SKU panel is
     * hidden and returns true; an exclusive back link is opened and returns false; otherwise the
     * panel closes and returns false.
     */
    public final boolean tryHandleBack() {
        if (SkuDownloader.ConsoleSkuDownloader.isActive()) {
            return true;
        }
        if (visibilityState == View.VISIBLE) {
            skuUnit.hidePanel();
            return true;
        }
        if ((openExclusiveModeLink())) {
            return false;
        }
        triggerClose();
        return false;
    }

    private boolean openExclusiveModeLink() {
        // Returns true whenever exclusive mode is active and the activity is valid, even when no
        // app handles the back URI (a toast is shown). The exclusive state is reset only after the
        // activity starts.
        if (ExclusiveModeUnit.isActive()) {
            final Activity activity = getActivity();
            if (ActivityChecker.isValid(activity)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            ExclusiveModeUnit.getBackUri()));
                    ExclusiveModeUnit.reset();
                } catch (ActivityNotFoundException cantHandle) {
                    ToastUtils.show("Can not direct to " + ExclusiveModeUnit.getBackUri());
                }
                return true;
            }
        }
        return false;
    }

    public final void setEnterRunnable(Runnable runnable) {
        enterRunnable = runnable != null ? runnable : Runnables.doNothing();
    }

    public final void triggerClose() {
        // Uses the close button's animated exit while its click listener is still installed; after
        // the first click removes it, enterRunnable runs directly.
        if (closeButtonContainer != null && closeButtonContainer.hasOnClickListeners()) {
            closeButtonContainer.callOnClick();
        } else {
            enterRunnable.run();
        }
    }

    /**
     * Hook called with the selected SKU after each pick and each series change; empty by default.
     */
    void onSkuMetadataChanged(final SkuMetadata metadata) {
    }

    void applyMetadata(final SkuMetadata metadata) {
        skuUnit.setSelectedSku(metadata);
    }

    /**
     * Runs initViews (a throw becomes Single.error), finds the grid, opens a busy session and then
     * picks the SKU. After the pick it applies the exclusive UI and runs bindState every time.
     * When initSkuUnit reports skipInit it emits false without refreshing; otherwise it refreshes
     * and emits true. The busy session closes on success, error or disposal through doFinally.
     * Each call rebuilds skuUnit and rewires the views.
     */
    Single<Boolean> initPanel(final boolean needToApplyFromIntent, EditTemplate currentTemplate) {
        {
            Log.info("CameraBasePanel", "init needToApplyFromIntent: " + needToApplyFromIntent, new NotAnError());
            final TraceLogger.TraceSection hInitUI = TraceLogger.begin("CameraBasePanel", "initUI");
            try {
                initViews();
            } catch (Throwable e) {
                return Single.error(e);
            }
            hInitUI.close();

            final TraceLogger.TraceSection hInitRecyclerView = TraceLogger.begin("CameraBasePanel", "initRecyclerView");
            findRecyclerView();
            hInitRecyclerView.close();
            final TraceLogger.TraceSection hBusySessionDefault = TraceLogger.begin("CameraBasePanel", "showBusyIndicator");
            final BusySession busySession = support.openDefaultSession();
            hBusySessionDefault.close();

            return initSkuUnit(currentTemplate).map(new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(final Boolean s) throws Exception {
                    final TraceLogger.TraceSection hInitUIAfterSkuUnitReady = TraceLogger.begin("CameraBasePanel", "initUIAfterSkuUnitReady");
                    applyExclusiveUi();
                    bindState();
                    hInitUIAfterSkuUnitReady.close();
                    if (s) {
                        return false;
                    }
                    final TraceLogger.TraceSection hInitPicked = TraceLogger.begin("CameraBasePanel", "initPicked");
                    Log.info("CameraBasePanel", "begin initPicked");
                    refreshIfVisible(needToApplyFromIntent);
                    Log.info("CameraBasePanel", "finish initPicked");
                    hInitPicked.close();
                    return true;
                }
            }).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    final TraceLogger.TraceSection hBusySessionClose = TraceLogger.begin("CameraBasePanel", "busySession.close");
                    busySession.close();
                    hBusySessionClose.close();
                }
            });
        }
    }

    private void initLocalSku(final boolean needToApplyFromIntent) {
        Log.info("CameraBasePanel", "initLocalSku()");
        localSkuReady = false;
        // Fast path: the local SKU is already prepared, so the initPanel in onActivityCreated
        // proceeds with skipInit false and builds the animation unit itself.
        if (SkuManager2.getInstance().isLocalSkuReady()) {
            Log.info("CameraBasePanel", "initLocalSku already finish, don't wait for sku");
            localSkuReady = true;
        } else {
            final BusySession busySession = support.openDefaultSession();
            // Both completion and error lead to initSkuAfterLocal. After an error localSkuReady
            // stays false, so that initPanel emits false. initSkuAfterLocal still builds the
            // animation unit, because it ignores the emitted value.
            createLocalSkuCompletable().doOnComplete(new Action() {
                @Override
                public void run() throws Exception {
                    initSkuAfterLocal(needToApplyFromIntent);
                }
            }).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    busySession.close();
                }
            }).subscribe(Functions.EMPTY_ACTION, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable e) throws Exception {
                    Log.e("CameraBasePanel", "initLocalSku", e);
                    initSkuAfterLocal(needToApplyFromIntent);
                }
            });
        }
    }

    private void initSkuAfterLocal(final boolean needToApplyFromIntent) throws Exception {
        // Does nothing once the fragment fails its check, for example after it was detached while
        // the local SKU was being prepared.
        if (PermissionChecker.forFragment(this).pass()) {
            final EditTemplate currentTemplate = EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType());
            initPanel(needToApplyFromIntent, currentTemplate)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(final Boolean uiReady) throws Exception {
                            // The emitted value is ignored. unitReadyFilter keeps this from
                            // replacing an animation unit that another path already created.
                            initPanelAnimationUnit(rootView, unitReadyFilter);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable e) throws Exception {
                            Log.e("CameraBasePanel", "createInitLocalSkuCompletable", e);
                        }
                    });
        }
    }

    private Completable createLocalSkuCompletable() {
        Log.info("CameraBasePanel", "begin initLocalSkuOnce");
        // Used when the SKU manager reports the local SKU as prepared, so the flag is set as soon
        // as the main-thread observer runs.
        final Completable create = Completable.complete();
        localSkuReady = false;
        // Prepares local SKUs for this beauty mode's feature type with the key from
        // FeatureKeyProvider. The flag is reset to false first and set true only on completion,
        // delivered on the main thread.
        final Completable zip = !SkuManager2.getInstance().isLocalSkuReady()
                ? SkuManager2.getInstance().prepareLocalSku(getBeautyMode().getFeatureType().toString(), FeatureKeyProvider.getKey())
                : create;

        return zip.observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        localSkuReady = true;
                        Log.info("CameraBasePanel", "initLocalSkuOnce complete");

                    }
                });
    }

    @Override
    public void onHidden() {
        // Re-initializes from the session template without intent handling; the emitted value and
        // any error are discarded.
        final EditTemplate currentTemplate = EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType());
        initPanel(false, currentTemplate).subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    protected void resetPanels() {
        // Clears the SKU selection and product info, then rebuilds the exclusive-mode action
        // button for the now empty selection.
        skuUnit.resetSelection();
        productPanel.hideItemInfo();
        initActionButtons();

    }

    protected void initViews() {
        closeButtonContainer = findView(R.id.livePanelCloseBtnContainer);
        findView(R.id.liveColorContainerView).setOnTouchListener(consumeTouchListener);
        watermarkImage = (ImageView) findView(R.id.exclusive_mode_watermark);
        // Two view groups that applyExclusiveUi toggles in opposite directions: the watermark and
        // the exclusive back icon, versus the media buttons, the close button container and the
        // normal back icon.
        exclusiveBackIcons = ViewGroupFinder.fromActivity(getActivity(), watermarkImage, R.id.exclusiveModeCameraBackIcon);
        cameraBackIcons = ViewGroupFinder.fromActivity(getActivity(), R.id.cameraMediaButtons, closeButtonContainer, R.id.cameraBackIcon);
        initColorPickerButton();
        initColorPickerStub();
    }

    protected void applyExclusiveUi() {
        Log.info("CameraBasePanel", "begin initUIAfterSkuUnitReady");
        inExclusiveMode = ExclusiveModeUnit.isActive();

        // Branch priority: exclusive, video consultation or shop mode win over intentCameraMode,
        // which wins over meeting info. For example, shop mode with intentCameraMode true still
        // takes the exclusive UI.
        if (inExclusiveMode || isVideoConsultation || isShopMode) {
            applyExclusiveUiFinal();
        } else if (intentCameraMode) {
            showMediaButtonsOnly();
        } else if (hasMeetingInfo) {
            hideCloseButton();
        } else {
            showNormalUi();
        }
        Log.info("CameraBasePanel", "finish initUIAfterSkuUnitReady");
    }

    protected void applyExclusiveUiFinal() {
        exclusiveBackIcons.setVisibility(View.VISIBLE);
        cameraBackIcons.setVisibility(View.GONE);
        // The watermark URI depends on the selected SKU guid, so this needs a picked skuUnit;
        // applyExclusiveUi runs after the pick in initPanel and in the series listener.
        watermarkImage.setImageURI(ExclusiveModeUnit.getWaterMarkUri(skuUnit.getSelectedSku().getGuid()));
    }

    protected void showMediaButtonsOnly() {
        // Hides the media buttons and the close button container together.
        ViewGroupFinder.fromActivity(getActivity(), R.id.cameraMediaButtons, closeButtonContainer).setVisibility(View.GONE);
    }

    protected void hideCloseButton() {
        closeButtonContainer.setVisibility(View.GONE);
    }

    public void showNormalUi() {
        cameraBackIcons.setVisibility(View.VISIBLE);
        exclusiveBackIcons.setVisibility(View.GONE);
        // A null URI clears any watermark left from exclusive mode.
        watermarkImage.setImageURI(null);
    }

    protected void initColorPickerButton() {
        // The new color-picker UI is set up only when the console downloader reports it enabled;
        // initColorPickerStub handles the other case.
        if (!SkuDownloader.ConsoleSkuDownloader.isNewUiEnabled()) {
            return;
        }

        // Assumes the host activity is a BaseFragmentActivity. The setup is skipped when the
        // activity is gone or the layout has no new-picker stub.
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        ViewStub container = findView(R.id.editingNewColorPickerButtonContainerStub);

        if (activity == null || container == null) {
            return;
        }

        container.setVisibility(View.VISIBLE);
        findView(R.id.editingNewColorPickerCloseButton).setOnClickListener(v -> onColorPickerClose(activity, v));
        View backView = findView(R.id.color_picker_camera_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(v -> onColorPickerBack(v));

        // Each close button container is shrunk to zero width and height through its layout
        // params, and its visibility is left unchanged.
        for (View view : ViewGroupFinder.fromView(getView(), R.id.livePanelCloseBtnContainer)) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 0;
            params.width = 0;
            view.setLayoutParams(params);
        }
    }

    private static void onColorPickerClose(BaseFragmentActivity activity, View view) {
        ColorPickerUnit.confirmLeave(activity);
    }

    private void onColorPickerBack(View v) {
        startColorPickerActivity();
    }

    public void initColorPickerStub() {
        // Inflates the older picker button only when the console downloader is active and the new
        // UI is off, so at most one of the two picker controls is set up.
        if (SkuDownloader.ConsoleSkuDownloader.isActive() && !SkuDownloader.ConsoleSkuDownloader.isNewUiEnabled()) {
            ViewStub button = findView(R.id.editingColorPickerButtonStub);
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void startColorPickerActivity() {
        DataEditCenter.DataEditRecord record = getEditCenterData();
        // With SKU sets, the editor gets the feature type and the set guid. Otherwise it gets the
        // SKU guid, its type and the palette and pattern guids from the subclass's edit-center
        // record.
        if (ColorPickerUnit.hasSkuSets()) {
            startActivity(new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_TYPE", getBeautyMode().getFeatureType().toString())
                    .putExtra("COLOR_PICKER_SKU_SET_ID", record.getSkuSetGuid())
            );
        } else {
            startActivity(new Intent(getContext(), EditViewActivity.class)
                    .putExtra("COLOR_PICKER_SKU_ID", record.getSku().getGuid())
                    .putExtra("COLOR_PICKER_SKU_TYPE", record.getSku().getType())
                    .putExtra("COLOR_PICKER_PALETTE_ID", record.getPaletteGuid())
                    .putExtra("COLOR_PICKER_PATTERN_ID", record.getPatternGuid())
            );
        }
    }

    protected void initActionButtons() {
        // Pattern-mode features read their selection from the pattern adapter, other features from
        // the palette adapter.
        final ListAdapter adapterToUse = SkuTemplateUtils.isPatternMode(getBeautyMode()) ?
                getPatternAdapter() : getPaletteAdapter();

        // Nothing is built without an adapter, with no selection (position -1), or with an invalid
        // activity. Outside exclusive mode the container is only hidden.
        if (adapterToUse == null || adapterToUse.getSelectedPosition() == -1 || !ActivityChecker.isValid(getActivity())) {
            return;
        }

        final RecyclerView actionContainer = (RecyclerView) findView(R.id.exclusive_mode_action_button_container);

        if (ExclusiveModeUnit.isActive()) {
            actionContainer.setVisibility(View.VISIBLE);
        } else {
            actionContainer.setVisibility(View.GONE);
            return;
        }

        final ActionTriggers.ViewTypeFactory<CommonAdapter.PanelViewHolder> factory = new ActionTriggers.ViewTypeFactory<CommonAdapter.PanelViewHolder>() {
            @Override
            public CommonAdapter.PanelViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateHolder(inflater, parent);
            }

            public CommonAdapter.PanelViewHolder inflateHolder(LayoutInflater inflater, ViewGroup parent) {
                return new CommonAdapter.PanelViewHolder(
                        inflater.inflate(ExclusiveModeUnit.isBarcodeMode() ?
                                R.layout.unit_barcode_exclusive_mode_action_button :
                                R.layout.unit_exclusive_mode_action_button, parent, false));
            }
        };

        // The only item shown is the one currently selected in the palette or pattern adapter.
        final CommonAdapter.ColorItem item = (CommonAdapter.ColorItem) adapterToUse.getItem(adapterToUse.getSelectedPosition());

        CommonAdapter actionAdapter = new CommonAdapter<CommonAdapter.ColorItem, CommonAdapter.PanelViewHolder>(getActivity(), Collections.singletonList(factory)) {
            @Override
            public void onBindViewHolder(CommonAdapter.PanelViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                // In barcode mode the container and the item's button row are forced visible and
                // the scan button is wired. Otherwise the container copies the bound item's
                // button-row visibility, so it hides when the item shows no buttons.
                if (ExclusiveModeUnit.isBarcodeMode()) {
                    actionContainer.setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.item_button_container).setVisibility(View.VISIBLE);
                    holder.itemView.findViewById(R.id.item_scan_new_product_button).setOnClickListener(view -> onScanProductClick(view));
                } else {
                    actionContainer.setVisibility(holder.itemView.findViewById(R.id.item_button_container).getVisibility());
                }
            }

            private void onScanProductClick(View view) {
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SCAN_PRODUCT, camera.getMode(), camera.getTabCategory()).send();
                startBarcodeActivity();
            }

            private void startBarcodeActivity() {
                final Activity activity = getActivity();
                if (!PermissionChecker.forActivity(activity).pass()) {
                    return;
                }

                try {
                    Intent intent = activity.getIntent();
                    // Each of the six source extras is appended as a query parameter when it is
                    // non-empty. For example, SourceType "mall" and an empty StoreID add only
                    // SourceType=mall.
                    Uri.Builder uriBuilder = ExclusiveModeUnit.getBarcodeUri().buildUpon();

                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceType"))) {
                        uriBuilder.appendQueryParameter("SourceType", intent.getStringExtra("SourceType"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("SourceId"))) {
                        uriBuilder.appendQueryParameter("SourceId", intent.getStringExtra("SourceId"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("format"))) {
                        uriBuilder.appendQueryParameter("format", intent.getStringExtra("format"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("CampaignID"))) {
                        uriBuilder.appendQueryParameter("CampaignID", intent.getStringExtra("CampaignID"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("StoreID"))) {
                        uriBuilder.appendQueryParameter("StoreID", intent.getStringExtra("StoreID"));
                    }
                    if (!TextUtils.isEmpty(intent.getStringExtra("CustomerID"))) {
                        uriBuilder.appendQueryParameter("CustomerID", intent.getStringExtra("CustomerID"));
                    }

                    Uri uri = uriBuilder.build();
                    Log.info("CameraBasePanel", "startBarcodeActivity(): barcode uri = " + uri);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException cantHandle) {
                    ToastUtils.show("Can not direct to " + ExclusiveModeUnit.getBarcodeUri());
                }
            }
        };

        // convert the selected item to an action item, keep sku item unchanged
        actionAdapter.replaceItems(Collections.<CommonAdapter.ColorItem>singletonList(new CommonAdapter.ColorItem(item.getKey(), new EmptyTemplate(), item.getThumbnail(), item.getName(), false, item.getSource()) {
            @Override
            public SkuUnit.SkuItem<?> getSkuItem() {
                return item.getSkuItem();
            }
        }));

        // Sends the hair-cam buy event when the intent is for hair cam, and the live-cam buy event
        // otherwise; nothing is sent once the activity is gone.
        Runnable onBuyRunnable = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                        // hair cam
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.BUY_NOW).send();
                    } else {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.BUY_NOW, camera.getMode(), camera.getTabCategory()).send();
                    }
                }
            }
        };
        // Binds the buy action for the selected item, then selects position 0, the only item in
        // the adapter.
        new SkuItemActionUnit(skuUnit.getPanel()).bindItem(actionAdapter, onBuyRunnable, null, getItemSubType());
        actionContainer.setAdapter(actionAdapter);
        actionAdapter.setSelectedPosition(0);
    }

    SkuUnit.Builder createSkuBuilder(EditTemplate template) {
        // Live mode follows whether the camera is previewing. Action buttons are off during video
        // consultation.
        final SkuUnit.Builder builder = new SkuUnit.Builder(this)
                .setLiveMode(camera.isPreviewing())
                .setupForCamera()
                .setShopMode(isShopMode)
                .setActionButtonsEnabled(!VideoConsultationUtility.isVideoConsultation())
                .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(final SkuUnit unit,
                                               final SkuMetadata appliedMetadata, final boolean homogeneous) {
                        // Order on a series change: metadata hook, product info and label, panel
                        // refresh (passing true while the panel buttons are not ready), and then
                        // the exclusive UI for the new selection.
                        CameraBasePanel.this.onSkuMetadataChanged(appliedMetadata);
                        CameraBasePanel.this.onSkuUnitUpdated(unit);
                        CameraBasePanel.this.refreshPanel(!panelButtons.isReady());
                        CameraBasePanel.this.applyExclusiveUi();
                    }
                });

        // The subtype filter is applied only when a subclass returns a non-null subtype.
        if (getItemSubType() != null) {
            builder.setSubTypes(new ItemSubType[]{getItemSubType()});
        }

        // During video consultation, a built-in SKU guid in the template also turns off series
        // switching, and the brand filter is turned off for any template.
        boolean isFromIntent = SkuManager2.isBuiltInSkuGuid(template.getSkuGuid());
        if (VideoConsultationUtility.isVideoConsultation()) {
            if (isFromIntent) {
                builder.disableSeriesSwitch().setupForCamera();
            }
            builder.disableBrandFilter();
        }

        SkuTemplateUtils.prepareTemplate(getActivity(), template);

        return builder;
    }

    private Single<Boolean> initSkuUnit(final EditTemplate currentTemplate) {
        final TraceLogger.TraceSection hInitSkuUnit = TraceLogger.begin("CameraBasePanel", "initSkuUnit");
        Log.info("CameraBasePanel", "begin initSkuUnit");
        // The unit is assigned before any subscription, so callers see the new skuUnit as soon as
        // this method returns, even before its pick has finished.
        skuUnit = createSkuBuilder(currentTemplate).build();
        // isIntentSkuValid may start deep-link handling, which can download SKUs and consume the
        // intent extras. For example, a deferred link makes it return true, so skipInit is true
        // and initPanel emits false until afterSkuReady runs initPanel again.
        final boolean wantApplyIntent = isIntentSkuValid();
        final boolean skipInit = wantApplyIntent || !localSkuReady;
        // The pick waits for the previous signal and then the purchase check, and it is dropped
        // when the fragment fails its check. The pickItem stage and the map read the skuUnit field
        // when they run. cache() lets the next initSkuUnit chain after this result without picking
        // again.
        final Single<Boolean> single = skuReadySignal = skuReadySignal
                .flatMap(aBoolean -> CheckPurchaseTask.INSTANCE.getCompletable().toSingleDefault(false))
                .flatMap(b -> skuUnit.pickItem(currentTemplate))
                .compose(RxHangUpSingle.create(PermissionChecker.forFragment(this)))
                .map(result -> {
                    onSkuMetadataChanged(skuUnit.getSelectedSku());
                    onSkuUnitUpdated(skuUnit);
                    Log.info("CameraBasePanel", "finish initSkuUnit skipInit=" + skipInit);
                    return skipInit;
                }).cache();

        hInitSkuUnit.close();

        return single;
    }

    /**
     * Default null: no subtype filter is set on the builder, and the face-contour comparison in
     * the download callback treats every downloaded subtype as different.
     */
    public ItemSubType getItemSubType() {
        return null;
    }

    /**
     * Runs on the main thread while the fragment passes its check. It re-initializes the panel
     * from the deep-link URL, closes the deep-link busy session, and then creates the animation
     * unit subject to filter.
     */
    private void afterSkuReady(final ActivityChecker.HangUpFilter filter,
                               final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        Log.info("CameraBasePanel", "afterSkuReady, HangUp.filter(this).pass(): " + PermissionChecker.forFragment(this).pass() + ", this: " + this);
        Globals.postToMainThread(PermissionChecker.guardRunnable(PermissionChecker.forFragment(this), new Runnable() {
            @Override
            public void run() {
                // shouldDownloadSku becomes initPanel's needToApplyFromIntent, and the template
                // comes from the deep-link URL instead of the session.
                boolean shouldDownloadSku = shouldDownloadSku(skuTryItUrl);
                final EditTemplate currentTemplateB = EditTemplate.fromSkuTryItUrl(skuTryItUrl);
                initPanel(shouldDownloadSku, currentTemplateB)
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                                sessionHolder.busySession.close();
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean result) throws Exception {
                                initPanelAnimationUnit(rootView, filter);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable e) throws Exception {
                                Log.e("CameraBasePanel", "afterSkuReady", e);
                            }
                        });
            }
        }));
    }

    private void afterSkuFailed(final Throwable error) {
        Log.info("CameraBasePanel", "afterSkuFailed");
        Globals.postToMainThread(PermissionChecker.guardRunnable(PermissionChecker.forActivity(getActivity()), new Runnable() {
            @Override
            public void run() {
                // The three template errors (out of date, not supported, not found) show a dialog
                // with their message. Any other error shows only a debug message, in debug builds.
                if (!(error instanceof YMKNetworkAPI.TemplateOutOfDateException)
                        && !(error instanceof YMKNetworkAPI.TemplateNotSupportException)
                        && !(error instanceof YMKNetworkAPI.TemplateNotFoundException)) {
                    if (AppContext.isDebug() && ActivityChecker.isValid(getActivity())
                            && getActivity() instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) getActivity()).showDebugMessage("download sku failed");
                    }
                } else if (ActivityChecker.isValid(getActivity())) {
                    new AlertDialog.Builder(getActivity()).setMessage(SkuDownloader.getErrorResId(error))
                            .setPositiveButton(R.string.dialog_Ok, (android.content.DialogInterface.OnClickListener) null).show();
                }
                // After a failure the panel is rebuilt from the session template, the deep-link
                // busy session is closed, and the animation unit is built only if none exists.
                final EditTemplate currentTemplate = EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType());
                initPanel(false, currentTemplate)
                        .doFinally(() -> sessionHolder.busySession.close())
                        .subscribe(result -> initPanelAnimationUnit(rootView, unitReadyFilter),
                                e -> Log.e("CameraBasePanel", "afterSkuFailed", e));
            }
        }));
    }

    private boolean isIntentSkuValid() {
        if (getActivity() != null) {
            // Builds a fresh handler from the current activity intent and runs handleIntent on it.
            // Because handleIntent removes SkuType from that intent, a later call finds no SkuType
            // and returns false.
            final DeepLinkHandler handler = new DeepLinkHandler(getActivity().getIntent(), getBeautyMode());
            return handler.handleIntent();
        } else {
            return false;
        }
    }

    private void applyGuidsWithFallback(final String intentPaletteGuid, final String intentPatternGuid, final String intentSkuItemGuid) {
        // Nothing is persisted when both the palette and the pattern guid are empty.
        if (TextUtils.isEmpty(intentPaletteGuid) && TextUtils.isEmpty(intentPatternGuid)) {
            return;
        }
        String paletteGuid;
        String patternGuid;

        // The SKU item guid fills in for whichever guid the mode uses when that guid is empty. For
        // example, outside pattern mode with palette "", pattern "p1" and item "i1", it persists
        // palette i1 and pattern p1.
        if (SkuTemplateUtils.isPatternMode(getBeautyMode())) {
            paletteGuid = intentPaletteGuid;
            patternGuid = !TextUtils.isEmpty(intentPatternGuid) ? intentPatternGuid : intentSkuItemGuid;
        } else {
            paletteGuid = !TextUtils.isEmpty(intentPaletteGuid) ? intentPaletteGuid : intentSkuItemGuid;
            patternGuid = intentPatternGuid;
        }
        persistSkuSelection(paletteGuid, patternGuid);
    }

    private boolean hasBackTarget() {
        if (!ActivityChecker.isValid(getActivity())) {
            return false;
        }
        // The key of the back-target extra comes from a string resource. A target counts only if
        // its extras carry a non-empty c_id, and downloadSku uses the result as its force-refresh
        // flag.
        final Intent backIntent = (Intent) getActivity().getIntent().getParcelableExtra(AppContext.getContext().getString(R.string.BACK_TARGET_INTENT));
        return backIntent != null && backIntent.getExtras() != null && !TextUtils.isEmpty(backIntent.getExtras().getString("c_id"));
    }

    /** Fetches the listed SKU sets and saves them, without waiting (the caller goes on with its own fetch). */
    private static void fetchSkuSets(final List<String> skuSetIds) {
        // Saved without the flag that loadSkuSetIds passes, and failures are only logged.
        new NetworkRequests.SkuSetRequest(skuSetIds).execute()
                .flatMapCompletable(response -> PanelDataCenter.SkuSetDao.saveSkuSets(response.getSkuSetItems()))
                .subscribe(Functions.EMPTY_ACTION, e -> Log.e("CameraBasePanel", "fetchSkuSets", e));
    }

    private static Single<List<String>> loadSkuSetIds(final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        // Without SKU sets, the result is just the URL's SKU guid.
        if (CollectionUtils2.isEmpty(skuTryItUrl.getSkuSetIds())) {
            return Single.just(Collections.singletonList(skuTryItUrl.skuGuid));
        }

        if (!ExclusiveModeUnit.isActive()) {
            fetchSkuSets(skuTryItUrl.getSkuSetIds());
        }

        // Set ids are requested in chunks of 30; for example, 65 ids make requests of 30, 30 and
        // 5. flatMapSingle merges the responses as they arrive. The guids emitted at the end are
        // read back from the DAO for all set ids and added to the SKU whitelist.
        return Observable.fromIterable(Lists.partition(skuTryItUrl.getSkuSetIds(), 30))
                .flatMapSingle(skuSetGuids -> {
                    NetworkRequests.SkuSetRequest request = new NetworkRequests.SkuSetRequest(skuSetGuids).enableOption();
                    if (ExclusiveModeUnit.isActive()) {
                        request.setMode(GetSkuSetList.Mode.EXCLUSIVE);
                    }
                    return request.execute();
                })
                .concatMapIterable(SkuSetResponse::getSkuSetItems)
                .toList()
                .flatMapCompletable((List<SkuSetResponse.SkuSetItem> skuSetItems) -> {
                    for (SkuSetResponse.SkuSetItem skuSetItem : skuSetItems) {
                        Log.info("CameraBasePanel", "getSkuSetList, skuSetId: " + skuSetItem.skuSetId);
                    }
                    return PanelDataCenter.SkuSetDao.saveSkuSets(skuSetItems, true);
                })
                .andThen(PanelDataCenter.SkuSetDao.getSkuGuids(skuTryItUrl.getSkuSetIds()))
                .flattenAsObservable(Functions.identity())
                .map((String skuGuid) -> {
                    SkuUnit.addSkuToWhiteList(skuGuid);
                    return skuGuid;
                })
                .toList();
    }

    private ListenableFuture<SkuMetadata> downloadSku(final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        final SettableFuture<SkuMetadata> future = SettableFuture.create();
        Log.info("CameraBasePanel", "startDownloadSku");

        final boolean fromBeauty = hasBackTarget();
        // With SKU sets, the guid whose metadata is returned is the focus set id instead of the
        // URL's SKU guid.
        final String skuGuid = CollectionUtils2.isEmpty(skuTryItUrl.getSkuSetIds()) ?
                skuTryItUrl.skuGuid : skuTryItUrl.getFocusSkuSetId();

        // concat subscribes to the local-SKU completable only after every download succeeded. A
        // result that is not a success becomes an error that stops the chain. lastOrError then
        // keeps the guid emitted after local preparation, and the metadata lookup is delivered on
        // the main thread.
        addDisposable(Single.concat(loadSkuSetIds(skuTryItUrl)
                        .flatMap(skuSetIds -> SkuManager2.getInstance().downloadSkus(skuSetIds,
                                new DownloadConfig.DownloadConfigBuilder().setPriority(NetworkTaskManager.TaskPriority.HIGH)
                                        .setForceRefresh(fromBeauty)
                                        .setShowProgress(ExclusiveModeUnit.isActive() || VideoConsultationUtility.isVideoConsultation())
                                        .build())
                                .map(skuResult -> {
                                    if (!skuResult.isSuccess()) {
                                        throw ExceptionUtils.propagate(skuResult.getError());
                                    }

                                    return skuResult.getValue();
                                }).toList()),
                createLocalSkuCompletable().toSingle(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return skuGuid;
                    }
                }))
                .lastOrError()
                .map(skuSetIds -> skuGuid)
                .map((String guid) -> SkuManager2.getSkuDownloadCompletable().getSkuMetadata(guid, SkuUnit.isSkuWhiteListed(guid)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.info("CameraBasePanel", "Download sku disposed");
                        // Disposal, for example through addDisposable's cleanup, is treated as a
                        // failure: the panel is rebuilt from the session and the future is
                        // cancelled.
                        afterSkuFailed(new Throwable("Download sku is disposed"));
                        future.cancel(false);
                    }
                })
                .subscribe(new Consumer<SkuMetadata>() {
                    @Override
                    public void accept(final SkuMetadata metadata) throws Exception {
                        Log.info("CameraBasePanel", "sku " + metadata.getGuid() + " is downloaded");
                        Log.info("CameraBasePanel",  "skuUrlContent isReady: " + SkuManager2.getSkuDownloadCompletable().isSkuCached(skuTryItUrl.skuGuid, SkuUnit.isSkuWhiteListed(skuTryItUrl.skuGuid)));
                        future.set(metadata);

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        afterSkuFailed(e);
                        // When the panel button is selected, the failure is also acknowledged to
                        // the message handler before the future fails.
                        if (panelButtons.isSelected()) {
                            msgHandler.sendAck(MessageHelper.Error.DOWNLOAD_SKU_FAIL);
                        }
                        future.setException(e);
                    }
                }));
        return future;
    }

    private static boolean shouldDownloadSku(final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) {
        // A download is needed unless the URL is local, not forced and has no SKU sets.
        return !skuTryItUrl.isLocal() || skuTryItUrl.isForceDownload() || !CollectionUtils2.isEmpty(skuTryItUrl
                .getSkuSetIds());
    }

    private void persistSkuSelection(final String paletteGuid, final String patternGuid) {
        // Resets this mode's session state before writing the guids, and stores the empty SKU in
        // MakeupDataFactory for this mode.
        CameraSessionManager.getInstance().resetMode(getBeautyMode());
        CameraSessionManager.getInstance().setPaletteGuid(getBeautyMode(), paletteGuid);
        CameraSessionManager.getInstance().setPatternGuid(getBeautyMode(), patternGuid);
        MakeupDataFactory.putSku(getBeautyMode(), SkuManager2.EMPTY_SKU);
    }

    protected abstract CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean largeMode);

    protected abstract CameraPaletteAdapter createPaletteAdapter(final boolean largeMode);

    /**
     * Called with initPanel's intent flag through refreshIfVisible, and with
     * !panelButtons.isReady() on series changes.
     */
    abstract protected void refreshPanel(boolean isAgeChanged);

    abstract public void refreshAdapters();

    @Override
    public View getPanelView() {
        return null;
    }

    protected abstract ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect();

    protected abstract CameraPaletteAdapter getPaletteAdapter();

    protected abstract CameraPatternAdapter getPatternAdapter();

    abstract protected RecyclerView getPatternRecyclerView();

    private void findRecyclerView() {
        colorGridView = (RecyclerView) findView(R.id.liveColorGridView);
    }

    private void refreshIfVisible(final boolean needToApplyFromIntent) {
        // No-op until the unit reports it is loaded; otherwise the SKU panel is hidden before the
        // subclass refresh.
        if (!skuUnit.isLoaded()) {
            return;
        }
        skuUnit.hidePanel();
        refreshPanel(needToApplyFromIntent);
    }

    @Override
    public void onNewIntent() {
        // Turns the default item rule back on if it is off, then rebuilds from the session; errors
        // are only logged.
        if (!CameraSessionManager.getInstance().isDefaultItemRuleEnabled(getBeautyMode())) {
            CameraSessionManager.getInstance().enableDefaultItemRule(getBeautyMode());
        }

        EditTemplate currentTemplate = EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType());
        initPanel(false, currentTemplate)
                .subscribe(Functions.emptyConsumer(), new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        Log.e("CameraBasePanel", "onNewIntent", e);
                    }
                });
    }

    public void onSkuPanelUpdate(final SkuUnit unit, final int visibility) {
        // Updates are ignored while the activity is invalid or the fragment is detached, so
        // visibilityState keeps its previous value.
        if (!ActivityChecker.isValid(getActivity()) || !ActivityChecker.isAttached(this)) {
            return;
        }
        visibilityState = visibility;
        // In video consultation or shop mode the media button container stays INVISIBLE whatever
        // the panel's visibility.
        if (isVideoConsultation || isShopMode) {
            ViewGroupFinder.fromActivity(getActivity(), R.id.cameraMediaButtonContainer).setVisibility(View.INVISIBLE);
        } else {
            ViewGroupFinder mediaButtonsFinder;
            // When the intent shows the bottom bar, the bottom bar and category containers join
            // the group that is hidden while the SKU panel is shown.
            if (CameraCtrl.showsBottomBar(getActivity().getIntent()) ) {
                mediaButtonsFinder = ViewGroupFinder.fromActivity(getActivity(),
                        R.id.liveCamMenuContainer,
                        R.id.cameraMediaButtonContainer,
                        R.id.cameraTopBarContainer,
                        R.id.cameraBottomBarContainer,
                        R.id.liveCameraCategoryContainer);
            }else {
                mediaButtonsFinder = ViewGroupFinder.fromActivity(getActivity(), R.id.liveCamMenuContainer, R.id.cameraMediaButtonContainer, R.id.cameraTopBarContainer);
            }

            if (camera instanceof CameraCtrl) {
                final CameraCtrl c = (CameraCtrl) camera;
                // Outside exclusive mode the camera's extra media views join the same group.
                if (!ExclusiveModeUnit.isActive()) {
                    mediaButtonsFinder = ViewGroupFinder.fromViews(ViewListUtils.concat(mediaButtonsFinder, c.getExtraMediaViews()));
                }
                // The overlay button is visible only when exclusive mode is off, the camera is not
                // ready and the SKU panel is not visible.
                c.getOverlayButton().setVisibility(!ExclusiveModeUnit.isActive() && !camera.isCameraReady() && visibility != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
            }

            // The group takes the opposite of the panel's visibility: a VISIBLE panel makes the
            // buttons INVISIBLE, and any other value shows them.
            mediaButtonsFinder.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }

        camera.setSku(unit, visibility);

    }

    /**
     * The synced palette is metadata A in pattern mode and metadata B otherwise, always read from
     * the skuUnit field. The sku guid comes from unit.
     */
    protected void onSkuUnitUpdated(final SkuUnit unit) {
        String currentPalette = "";
        if (SkuTemplateUtils.isPatternMode(getBeautyMode())) {
            currentPalette = skuUnit.getSelectedPattern().getId();
        } else {
            currentPalette = skuUnit.getSelectedPalette().getId();
        }
        // The same id is used both to fetch the product info and as the panel-button label.
        productPanel.fetchProductInfo(unit.getSelectedSku().getGuid(), currentPalette);
        productPanel.showItemInfo();

        panelButtons.setLabel(currentPalette);
    }

    protected void hideEffectPanel() {
        productPanel.hideItemInfo();
    }

    final void initPaletteSelection() {
        final TraceLogger.TraceSection hInitPaletteActivatedPosition = TraceLogger.begin("CameraBasePanel", "initPaletteActivatedPosition");
        {
            // A negative index clears the adapter selection instead of selecting a position.
            final int paletteIndex = indexOfPalette();
            if (paletteIndex > -1) {
                getPaletteAdapter().setSelectedPosition(paletteIndex);
            } else {
                getPaletteAdapter().clearSelection();
            }
            // During a meeting with visible panel buttons, scrolling uses the retrying variant.
            if (hasMeetingInfo && panelButtons.isVisible()) {
                RecyclerViewScroller.scrollToPositionWithRetry(getColorGridView(), paletteIndex);
            } else {
                RecyclerViewScroller.scrollToPosition(getColorGridView(), paletteIndex);
            }
        }
        hInitPaletteActivatedPosition.close();
    }

    final void initPatternSelection() {
        final TraceLogger.TraceSection hInitPatternActivatedPosition = TraceLogger.begin("CameraBasePanel", "initPatternActivatedPosition");
        {
            final int position = indexOfPattern();
            if (position > -1) {
                getPatternAdapter().setSelectedPosition(position);
            } else {
                getPatternAdapter().clearSelection();
            }
            // The pattern list uses the plain scroll in every case, with no meeting-specific
            // retry.
            RecyclerViewScroller.scrollToPosition(getPatternRecyclerView(), position);
        }
        hInitPatternActivatedPosition.close();
    }

    protected int indexOfPalette() {
        final CameraPaletteAdapter adapter = getPaletteAdapter();
        // In teaching mode the index comes from the session's palette guid, and an empty guid maps
        // to the NONE palette. Otherwise it comes from skuUnit's selected palette.
        if (useTeachingMode()) {
            final TraceLogger.TraceSection hIndexOfUseTeachingModeBadDefaultItemRule = TraceLogger.begin("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            String paletteABGuid = CameraSessionManager.getInstance().getPaletteGuid(getBeautyMode());
            int rtn;
            if (TextUtils.isEmpty(paletteABGuid)) {
                rtn = adapter.indexOf(SkuUnit.Palette.NONE.getId());
            } else {
                rtn = adapter.indexOf(paletteABGuid);
            }
            hIndexOfUseTeachingModeBadDefaultItemRule.close();
            return rtn;
        }
        else {
            final TraceLogger.TraceSection hIndexOfUseSkuUnit = TraceLogger.begin("CameraBasePanel", "indexOf");
            int rtn = adapter.indexOf(skuUnit.getSelectedPalette().getId());
            hIndexOfUseSkuUnit.close();
            return rtn;
        }
    }

    int indexOfPattern() {
        final CameraPatternAdapter adapter = getPatternAdapter();
        // Mirrors indexOfPalette for patterns: the session pattern guid in teaching mode (empty
        // maps to the NONE pattern), otherwise skuUnit's selected pattern.
        if (useTeachingMode()) {
            final TraceLogger.TraceSection hIndexOfUseTeachingModeBadDefaultItemRule = TraceLogger.begin("CameraBasePanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            String patternGuid = CameraSessionManager.getInstance().getPatternGuid(getBeautyMode());
            int rtn;
            if (TextUtils.isEmpty(patternGuid)) {
                rtn = adapter.indexOf(SkuUnit.Pattern2.NONE.getId());
            } else {
                rtn = adapter.indexOf(patternGuid);
            }
            hIndexOfUseTeachingModeBadDefaultItemRule.close();
            return rtn;
        }
        else {
            final TraceLogger.TraceSection hIndexOfUseSkuUnit = TraceLogger.begin("CameraBasePanel", "indexOf");
            int rtn = adapter.indexOf(skuUnit.getSelectedPattern().getId());
            hIndexOfUseSkuUnit.close();
            return rtn;
        }
    }

    protected final boolean useTeachingMode() {
        // True only while the panel buttons are showing and the default item rule is enabled for
        // this mode.
        return panelButtons.isShowing() && CameraSessionManager.getInstance().isDefaultItemRuleEnabled(getBeautyMode());
    }

    /**
     * applyEffect runs on the apply executor. A null future, or a request that is not valid,
     * fails the result with IllegalArgumentException.
     */
    private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffectAsync() {
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest>> task =
                ListenableFutureTask.create(this::applyEffect);
        // The subclass's applyEffect itself runs on the apply executor.
        MakeupCamKernel.APPLY_EXECUTOR.execute(task);
        return Futures.transformAsync(task, requestFuture -> {
            // get() waits for the inner request on whichever thread completes the outer task,
            // because the transform runs on CallingThread.ANY.
            if (requestFuture == null || !requestFuture.get().isValid()) {
                throw new IllegalArgumentException("Configuration is invalid!");
            }
            return requestFuture;
        }, CallingThread.ANY);
    }

    void applyAsync(final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> requestFuture) {
        // Submits a task that only returns the given future; nothing is returned to the caller.
        final ListenableFutureTask<ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest>> task =
                ListenableFutureTask.create(() -> requestFuture);
        MakeupCamKernel.APPLY_EXECUTOR.execute(task);
    }

    final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> createApplyFuture() {
        // Clears the panel-button label and applies synchronously only when the panel buttons are
        // ready.
        panelButtons.setLabel("");
        return buildApplyFutureWithFlag(camera, getBeautyMode(), panelButtons.isReady());
    }

    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> buildApplyFuture(final LiveCameraViewer viewer, final BeautyMode inputBeautyMode) {
        return buildApplyFutureWithFlag(viewer, inputBeautyMode, false);
    }

    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> buildApplyFutureWithFlag(final LiveCameraViewer viewer, final BeautyMode inputBeautyMode, boolean sync) {
        // Builds a request from the viewer's camera settings with the beauty mode and the sync
        // flag, and applies it through the same settings.
        final ApplyEffectCtrl.ApplyEffectRequest request = viewer.getCameraSettings().requestBuilder()
                .setBeautyMode(inputBeautyMode)
                .setSync(sync)
                .build();
        return viewer.getCameraSettings().apply(request);
    }

    protected final void applySelectedEffect() {
        // Product info and the label are published before the apply starts. On success the default
        // SKU mode refreshes the unit views; failures are only logged.
        onSkuUnitUpdated(skuUnit);
        final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = applyEffectAsync();
        FutureWatcher.watch(future)
                .listen(new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
                    @Override
                    public void onSuccess(final ApplyEffectCtrl.ApplyEffectRequest request) {
                        getDefaultSkuMode().refreshSkuUnit();
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        Log.d("CameraBasePanel", "applyAsync#onFailure", t);
                    }
                });
        // With the panel button selected, the message handler holds the pending apply.
        if (panelButtons.isSelected()) {
            msgHandler.setPendingEffect(future);
        }
    }

    protected final boolean sendSkuMessage(final String patternGuid, final String skuItemGuid, final String subPaletteString) {
        // Nothing is sent until the panel buttons are ready. The false return tells the caller no
        // message went out.
        if (!panelButtons.isReady()) {
            return false;
        }
        final TrySkuMessage.ControlMessageBody body = new TrySkuMessage.ControlMessageBody();
        body.patternGuid = patternGuid;
        body.type = getBeautyMode().getFeatureType().toString();
        body.subtype = skuUnit.getFeatureMode().getSubMode().getName();
        body.skuGuid = skuUnit.getSelectedSku().getGuid();
        // In pattern mode the item guid sent is the pattern guid. A null or empty sub-palette is
        // sent as an empty string.
        body.skuItemGuid = (!SkuTemplateUtils.isPatternMode(getBeautyMode())) ? skuItemGuid : patternGuid;
        body.subPalette = StringUtils.isNullOrEmpty(subPaletteString) ? "" : subPaletteString;
        final BaseMessage message = MessageHelper.buildTrySkuMessage(MessageHelper.Action.CONTROL, body.type, Collections.singletonList(body));
        msgHandler.sendMessage(message);
        return true;
    }

    /**
     * SKU panel listener. During a meeting, purchase, free sample and more-info clicks send 1:1
     * tryout events instead of the default handling. Tryout events go out on the event scheduler.
     */
    public class TryoutListener extends SkuPanel.DefaultSkuPanelListener {
        @Override
        public void onTryOut() {
            sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
        }

        @Override
        public void refreshSkuUnit() {
            if (isUnitReady() && skuUnit != null) {
                skuUnit.refreshUi(); // the items' views, not a new apply of the SKU (which applied the default again, in a loop)
            }
        }

        @Override
        public void onPurchaseClicked(final SkuUnit.SkuItem<?> sku, final YMKFeatures.EventFeature feature) {
            if (hasMeetingInfo) {
                sendTryoutEvent(YMK1To1TryoutEvent.Operation.SHOP_NOW);
            } else {
                super.onPurchaseClicked(sku, feature);
            }

        }

        @Override
        public void onFreeSampleClicked(final SkuUnit.SkuItem<?> sku, final YMKFeatures.EventFeature feature) {
            if (hasMeetingInfo) {
                sendTryoutEvent(YMK1To1TryoutEvent.Operation.FREE_GIFT);
            } else {
                super.onFreeSampleClicked(sku, feature);
            }

        }

        @Override
        public void onMoreInfoClicked(final SkuUnit.SkuItem<?> sku, final YMKFeatures.EventFeature feature) {
            if (hasMeetingInfo) {
                sendTryoutEvent(YMK1To1TryoutEvent.Operation.MORE_INFO);
            } else {
                super.onMoreInfoClicked(sku, feature);
            }
        }

        /**
         * Unlike the outer sendTryoutEvent, this one does not check the panel buttons' visibility
         * first.
         */
        private void sendTryoutEvent(final YMK1To1TryoutEvent.Operation operation) {
            Single.fromCallable(new Callable<YMKTryoutEvent>() {
                @Override
                public YMKTryoutEvent call() throws Exception {
                    return createTryoutEvent(operation);
                }
            }).subscribeOn(CLFlurryAgentHelper.EVENT_SCHEDULER).subscribe(RxSchedulers2.emptyObserver());
        }

        private YMKTryoutEvent createTryoutEvent(final YMK1To1TryoutEvent.Operation operation) throws Exception {
            final YMKTryoutEvent event = new YMK1To1TryoutEvent(getBeautyMode().getEventFeature(), panelButtons, operation);
            YMKApplyBaseEvent.fillEventInfo(getBeautyMode().getEventFeature(), getEditCenterData(), event);
            event.prepare().send();
            return event;
        }
    }

    protected void sendTryoutEvent(final YMK1To1TryoutEvent.Operation operation) {
        if (hasMeetingInfo && YMK1To1TryoutEvent.Operation.TRYOUT == operation) {
            // During a meeting a TRYOUT event is dropped when isShowing and isVisible disagree.
            // For example, showing true and visible false skips it, while both true sends it.
            if (panelButtons.isShowing() && !panelButtons.isVisible() || !panelButtons.isShowing() && panelButtons.isVisible()) {
                return;
            }
        }
        Single.fromCallable(new Callable<YMKTryoutEvent>() {
            @Override
            public YMKTryoutEvent call() throws Exception {
                return createTryoutEvent(operation);
            }
        }).subscribeOn(CLFlurryAgentHelper.EVENT_SCHEDULER).subscribe(RxSchedulers2.emptyObserver());
    }

    private YMKTryoutEvent createTryoutEvent(final YMK1To1TryoutEvent.Operation operation) throws Exception {
        // The event's page comes from getTryoutPage, so subclasses can change the reported page.
        final YMKTryoutEvent event = EventHelper.createTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage(), panelButtons, operation);
        YMKApplyBaseEvent.fillEventInfo(getBeautyMode().getEventFeature(), getEditCenterData(), event);
        event.prepare().send();
        return event;
    }

    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Valid only after onCreateView has set rootView; the result is cast to the caller's expected
     * view type.
     */
    public final <V extends View> V findView(final int viewId) {
        return rootView.findViewById(viewId);
    }

    abstract DataEditCenter.DataEditRecord getEditCenterData();

    @Override
    protected VideoConsultationPanelButtonUnit.Type getPanelButtonType() {
        // During a meeting the panel button type is NO_BUTTON, otherwise NONE.
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.NO_BUTTON : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    private boolean isUnitReady() {
        // Passes only when both the activity and the fragment pass their checks.
        return PermissionChecker.both(PermissionChecker.forActivity(getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    // --------------  intent handler -----------------

    final class DeepLinkHandler {
        /**
         * Parses its intent once at construction. isDeferred and isReady cannot both be true, and
         * both are false for an invalid link.
         */
        private final Intent intent;
        private final BeautyMode beautyMode;
        private final SkuIntentInfo intentInfo;

        private DeepLinkHandler(final Intent intent, final BeautyMode beautyMode) {
            this.intent = intent;
            this.beautyMode = beautyMode;
            this.intentInfo = parseIntent(intent, beautyMode);
        }

        private boolean isDeferred() {
            return intentInfo.valid && !intentInfo.applyDirect;
        }

        boolean isReady() {
            return intentInfo.valid && intentInfo.applyDirect;
        }

        /**
         * @return true if the intent sku is handled asynchronously
         */
        private boolean handleIntent() {
            Log.info("CameraBasePanel", "[handleIntent] skuIntentStatus.isValid: " + intentInfo.valid);
            // the download callback consumes the deep link by itself
            boolean consumeLater = false;
            try {
                // An invalid link returns false; the finally block still removes the extras.
                if (!intentInfo.valid) {
                    return false;
                }
                // Built-in SKU guids are written straight to the session, and false lets
                // initSkuUnit pick without skipping.
                if (intentInfo.applyDirect) {
                    applyGuidsWithFallback(intentInfo.paletteGuid, intentInfo.patternGuid, intentInfo.skuItemGuid);
                    return false;
                }
                CameraSessionManager.getInstance().resetMode(beautyMode);

                SkuTemplateUtils.SkuTryItUrl skuTryItUrl;
                // Without SKU sets, the cached metadata for the SKU guid is stored for this mode
                // before the URL is built from the individual guids.
                if (CollectionUtils2.isEmpty(intentInfo.skuSetIds)) {
                    MakeupDataFactory.putSku(getBeautyMode(), SkuManager2.getSkuDownloadCompletable()
                            .getSkuMetadata(intentInfo.skuGuid, SkuUnit.isSkuWhiteListed(intentInfo.skuGuid)));
                    skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(intentInfo.skuType,
                            intentInfo.skuGuid,
                            intentInfo.paletteGuid,
                            intentInfo.patternGuid,
                            intentInfo.applyNone,
                            intentInfo.subPalette);
                } else {
                    skuTryItUrl = new SkuTemplateUtils.SkuTryItUrl(intentInfo.skuType,
                            intentInfo.skuSetIds,
                            intentInfo.focusSkuSetId);
                }

                // Links that need a download turn on the default item rule for this mode.
                if (CameraBasePanel.shouldDownloadSku(skuTryItUrl)) {
                    CameraSessionManager.getInstance().enableDefaultItemRule(getBeautyMode());
                }
                // Shows the back button and holds a busy session until the deep link is resolved.
                registerBackHandler();
                // The server is needed when SKU sets are named or the SKU is not cached. The
                // extras are then consumed by the download callback instead of the finally block.
                final boolean shouldWaitForServer = !CollectionUtils2.isEmpty(intentInfo.skuSetIds) ||
                        !SkuManager2.getSkuDownloadCompletable().isSkuCached(skuTryItUrl.skuGuid, SkuUnit.isSkuWhiteListed(skuTryItUrl.skuGuid));

                if (shouldWaitForServer) {
                    consumeLater = true;
                    final SkuTemplateUtils.SkuTryItUrl loadingSkuTryItUrlA = skuTryItUrl;
                    FutureBinder.addCallback(downloadSku(skuTryItUrl), new FutureCallback<SkuMetadata>() {
                        @Override
                        public void onSuccess(final SkuMetadata result) {
                            final ItemSubType subType = ItemSubType.of(getBeautyMode(), result.getSubType());
                            // A face-contour SKU of another subtype makes the camera switch to
                            // that SKU instead of rebuilding this panel.
                            if (getBeautyMode() == BeautyMode.FACE_CONTOUR && getItemSubType() != subType) {
                                sessionHolder.busySession.close();
                                MakeupDataFactory.putSku(getBeautyMode(), SkuManager2.getSkuDownloadCompletable().getSkuMetadata(loadingSkuTryItUrlA.skuGuid,
                                        SkuUnit.isSkuWhiteListed(loadingSkuTryItUrlA.skuGuid)));
                                ((CameraCtrl) camera).switchToSku(getBeautyMode(), loadingSkuTryItUrlA.skuGuid, null);
                            } else {
                                afterSkuReady(ActivityChecker.HangUpFilter.ALWAYS_PASS, loadingSkuTryItUrlA);
                                consumeDeeplink();
                            }

                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            Log.info("CameraBasePanel", "startDownloadSku", t);
                            consumeDeeplink();
                        }
                    });
                } else {
                    final SkuTemplateUtils.SkuTryItUrl readySkuTryItUrl = skuTryItUrl;
                    // The SKU is cached, so only local preparation is awaited before afterSkuReady
                    // runs with unitReadyFilter.
                    createLocalSkuCompletable().subscribe(RxObservers.fromAction(() -> applySkuTryIt(readySkuTryItUrl)));
                }
                // True means the link is handled asynchronously, so initSkuUnit reports skipInit.
                return true;
            } finally {
                if (!consumeLater) {
                    consumeDeeplink();
                }
            }
        }

        private void applySkuTryIt(final SkuTemplateUtils.SkuTryItUrl skuTryItUrl) throws Exception {
            afterSkuReady(unitReadyFilter, skuTryItUrl);
        }

        /**
         * Removing SkuType makes any later parseIntent of the same intent invalid, so the link is
         * handled once.
         */
        private void consumeDeeplink() {
            Log.info("CameraBasePanel", "consumeDeeplink");
            intent.removeExtra("SkuType");
            intent.removeExtra("APPLY_NONE");
        }

        private SkuIntentInfo parseIntent(final Intent intent, final BeautyMode beautyMode) {
            final Bundle args = intent.getExtras();
            final BeautyMode skuIntentFeatureType = args != null ?
                    BeautyMode.valueOfDeepLinkType(args.getString("SkuType")) :
                    BeautyMode.UNDEFINED;

            // A link is invalid without extras, with an empty SkuType, or when SkuType maps to
            // another beauty mode than this panel's.
            if (args == null || TextUtils.isEmpty(args.getString("SkuType", ""))
                    || skuIntentFeatureType != beautyMode) {
                return new SkuIntentInfo.Builder().build();
            }

            final String skuType = args.getString("SkuType", "");
            final String paletteGuid = args.getString("PaletteGuid", "");
            final String patternGuid = args.getString("PatternGuid", "");
            // The SKU guid falls back to a fixed literal when absent, so the empty-guid check
            // below rejects only an explicitly empty extra.
            final String skuGuid = args.getString("SkuGuid", "Perfect");
            final String skuItemGuid = args.getString("SkuItemGuid", "");
            final String skuSubItemGuid = args.getString("SkuSubitemGuid", "");
            final boolean applyNone = args.getBoolean("APPLY_NONE", false);

            String subPaletteString = args.getString("subPalette", "");
            // Split on commas; for example "a,b" gives [a, b] and an absent extra gives a
            // one-element list holding "".
            final List<String> subPalette = Arrays.asList(subPaletteString.split(","));
            final String focusSkuSetId = args.getString("focusSkuSetGuid", "");

            ArrayList<String> skuSetIds = args.getStringArrayList("SkuSetGuids");

            Log.info("CameraBasePanel", "[checkIntentSku] skuType: "
                    + skuType + ", paletteGuid: "
                    + paletteGuid + ", patternGuid: "
                    + patternGuid + ", skuGuid: "
                    + skuGuid + ", skuItemGuid: "
                    + skuItemGuid + ", skuSubItemGuid: "
                    + skuSubItemGuid + ", applyNone: "
                    + applyNone + ", subPalette: "
                    + subPaletteString + ", skuSetIds: "
                    + skuSetIds + ", focusSkuSetId: "
                    + focusSkuSetId
            );

            // A link with SKU sets keeps only type, set ids and focus set. It is valid but not
            // applyDirect, so it is deferred.
            if (!CollectionUtils2.isEmpty(skuSetIds)) {
                return new SkuIntentInfo.Builder()
                        .setSkuType(skuType)
                        .setSkuSetIds(skuSetIds)
                        .setFocusSkuSetId(focusSkuSetId)
                        .setValid()
                        .build();
            }

            final SkuIntentInfo.Builder builder = new SkuIntentInfo.Builder()
                    .setSkuType(skuType)
                    .setSkuGuid(skuGuid)
                    .setSkuItemGuid(skuItemGuid)
                    .setSkuSubItemGuid(skuSubItemGuid)
                    .setPaletteGuid(paletteGuid)
                    .setPatternGuid(patternGuid)
                    .setApplyNone(applyNone)
                    .setSubPalette(subPalette);

            // Built-in SKU guids are applied directly from the extras without a download.
            if (SkuManager2.isBuiltInSkuGuid(skuGuid)) {
                return builder.setValid().setApplyDirect().build();
            }

            final String finalPatternGuid;
            final String finalPaletteGuid;
            // Pattern-mode features derive the pattern guid from type, item and subitem, and other
            // features derive the palette guid the same way.
            if (SkuTemplateUtils.isPatternMode(beautyMode)) {
                finalPatternGuid = SkuTemplateUtils.toPatternGuid(skuType, skuItemGuid,
                        skuSubItemGuid);
                finalPaletteGuid = paletteGuid;
                builder.setPatternGuid(finalPatternGuid);
            } else {
                finalPatternGuid = patternGuid;
                finalPaletteGuid = SkuTemplateUtils.toPaletteGuid(skuType, skuItemGuid,
                        skuSubItemGuid);
                builder.setPaletteGuid(finalPaletteGuid);
            }

            // Rejected when the SKU guid and both derived guids are empty.
            if (TextUtils.isEmpty(skuGuid) && TextUtils.isEmpty(finalPaletteGuid) &&
                    TextUtils.isEmpty(finalPatternGuid)) {
                return new SkuIntentInfo.Builder().build();
            }

            return builder.setValid().build();
        }
    }

    /**
     * Immutable result of parseIntent. A Builder left at its defaults gives valid and applyDirect
     * false and null strings and lists.
     */
    private static final class SkuIntentInfo {
        private final boolean valid;
        private final boolean applyDirect;
        private final boolean applyNone;

        private final String skuType;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuSubItemGuid;
        private final String paletteGuid;
        private final String patternGuid;

        private final List<String> subPalette;
        private final List<String> skuSetIds;
        private final String focusSkuSetId;

        private SkuIntentInfo(final Builder builder) {
            this.valid = builder.valid;
            this.applyDirect = builder.applyDirect;
            this.skuType = builder.skuType;
            this.paletteGuid = builder.paletteGuid;
            this.patternGuid = builder.patternGuid;
            this.skuGuid = builder.skuGuid;
            this.skuItemGuid = builder.skuItemGuid;
            this.skuSubItemGuid = builder.skuSubItemGuid;
            this.applyNone = builder.applyNone;
            this.subPalette = builder.subPalette;
            this.skuSetIds = builder.skuSetIds;
            this.focusSkuSetId = builder.focusSkuSetId;
        }

        /**
         * Mutable collector for parseIntent; each setter returns the builder for chaining.
         */
        private static final class Builder {
            private boolean valid;
            private boolean applyDirect;
            private String skuType;
            private String paletteGuid;
            private String patternGuid;
            private String skuGuid;
            private String skuItemGuid;
            private String skuSubItemGuid;
            private String focusSkuSetId;
            private boolean applyNone;
            private List<String> subPalette;
            private List<String> skuSetIds;

            private Builder setValid() {
                this.valid = true;
                return this;
            }

            private Builder setApplyDirect() {
                this.applyDirect = true;
                return this;
            }

            private Builder setSkuType(final String v) {
                this.skuType = v;
                return this;
            }

            private Builder setSkuGuid(final String v) {
                this.skuGuid = v;
                return this;
            }

            private Builder setSkuItemGuid(final String v) {
                this.skuItemGuid = v;
                return this;
            }

            private Builder setSkuSubItemGuid(final String v) {
                this.skuSubItemGuid = v;
                return this;
            }

            private Builder setPaletteGuid(final String v) {
                this.paletteGuid = v;
                return this;
            }

            private Builder setPatternGuid(final String v) {
                this.patternGuid = v;
                return this;
            }

            private Builder setApplyNone(final boolean v) {
                this.applyNone = v;
                return this;
            }

            private Builder setSubPalette(final List<String> subPalette) {
                this.subPalette = subPalette;
                return this;
            }

            public Builder setSkuSetIds(final List<String> skuSetIds) {
                this.skuSetIds = skuSetIds;
                return this;
            }

            public Builder setFocusSkuSetId(final String focusSkuSetId) {
                this.focusSkuSetId = focusSkuSetId;
                return this;
            }

            private SkuIntentInfo build() {
                return new SkuIntentInfo(this);
            }
        }
    }

    private void registerBackHandler() {
        // The default session is expected to be a ViewSession; it shows the camera back button
        // while the deep link is being resolved.
        final ViewSession viewSession = (ViewSession) support.openDefaultSession();
        viewSession.setViews(ViewGroupFinder.fromActivity(getActivity(), R.id.cameraBackButton));
        viewSession.setVisible(true);
        viewSession.setWindowCallback(new BackPressedCallback() {
            @Override
            public boolean onBackPressed() {
                sessionHolder.busySession.close();
                // The back callback closes the deep-link busy session, then sends a synthetic
                // ACTION_UP back key to the activity's onKeyUp.
                KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_TRACKING);
                if (ActivityChecker.isValid(getActivity())) {
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, event);
                }
                return false;
            }
        });

        // A session already held is closed before the new one is stored, so only one deep-link
        // session is kept at a time.
        if (sessionHolder.busySession.hasSession()) {
            sessionHolder.busySession.close();
        }
        sessionHolder.busySession.setSession(viewSession);
    }

    /**
     * Wraps a single BusySession.SessionHolder so that anonymous callbacks and the inner handler
     * reach the same session through the final sessionHolder field.
     */
    private static final class SessionHolder {
        final BusySession.SessionHolder busySession = new BusySession.SessionHolder();
    }
}
