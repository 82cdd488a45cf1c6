/*
 * Base fragment for multi-brand live makeup panels. On activity creation it binds the main menu
 * list and configures the menu views. It then builds a SkuUnit and loads the SKU template under a
 * busy session; deep-link extras can first seed the SKU, palette and pattern for the panel's
 * beauty mode into session state. Subclasses supply the adapters, applyEffect and updatePreview.
 * startFilterLoad runs applyEffect off the main thread and hands the result to applyCallback on
 * the main thread, which refreshes the watermark and close-button state. Flings cycle through
 * patterns, and lifecycle calls are forwarded to the SKU panel listener, which drives the tryout
 * analytics.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraViewListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import io.reactivex.Single;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class MultiBrandBasePanel extends LiveBaseFragment implements SkuUnit.ColorCountListener {

    protected View rootView;
    protected SkuUnit skuController;
    private RecyclerView mainMenuView;
    /**
     * Success is judged by the session's applied state for this mode, not by the returned filter,
     * so a null filter from applyEffect also lands in onSuccess.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyCallback = new FutureResultListener<CLMakeupLiveFilter>() {
        @Override
        public void onSuccess(CLMakeupLiveFilter clGpuImageMakeupFilter) {
            if (CameraSessionManager.getInstance().isEffectApplied(getBeautyMode())) {
                updateMakeupPreview(true);
                // A tryout is reported only when the effect is actually applied.
                getDefaultSkuMode().onTryOut();
            } else {
                Log.d("MultiBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
                updateMakeupPreview(false);
            }
        }
    };

    /**
     * Tryouts send an analytics event, and pausing clears the SKU panel. This relies on
     * skuController, which loadSkuTemplate creates during onActivityCreated.
     */
    public class TryoutPanelListener extends SkuPanel.DefaultSkuPanelListener {
        @Override
        public void onTryOut() {
            sendTryoutEvent();
        }

        @Override
        public void onPanelPause() {
            skuController.clearPanel();
        }
    }

    protected RecyclerView getMainMenuView() {
        return mainMenuView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView backs every findView lookup, so findView cannot be used before this runs.
        rootView = inflater.inflate(R.layout.panel_live_cam_base, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The accessibility ordering hook runs before initPanel builds the controller and starts
        // the template load.
        onPanelActivityCreated(getActivity());
        initPanel();
    }

    // For accessibility reading order
    public void onPanelActivityCreated(Activity activity) {
        // The default only logs, so subclasses are expected to override this hook.
        Log.e("MultiBrandBasePanel", "Please override this function or accessibility reading order will be wrong!");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enter and pause are forwarded to whatever listener the subclass returns from
        // getDefaultSkuMode.
        getDefaultSkuMode().onPanelEnter();
    }

    @Override
    public void onPause() {
        super.onPause();
        getDefaultSkuMode().onPanelPause();
    }

    @Override
    public String getLiveTag() {
        return null;
    }

    @Override
    public View getPanelView() {
        // When the vendor menu is visible the whole root is returned; otherwise it returns the
        // transition container, which may be null if the layout lacks it.
        final View menuContainer = findView(R.id.skuVendorMenu);
        View ret;
        if (menuContainer != null && menuContainer.isShown()) {
            ret = rootView;
        } else {
            ret = findView(R.id.container_for_transition);
        }
        return ret;
    }

    private void initPanel() {
        // Order matters: mainMenuView is bound (the subclasses' menu setup reads it) and the menu
        // views configured before loadSkuTemplate creates skuController and starts the load.
        bindMainMenuView();

        setupMainMenuViews();

        // requireNonNull throws if the fragment is detached, and the cast requires the host to be
        // a BaseFragmentActivity.
        BusySession busySession = ((BaseFragmentActivity) Objects.requireNonNull(getActivity())).openDefaultSession();

        // doFinally closes the busy session on both success and error. Errors are only logged, and
        // the subscription is kept through addDisposable.
        addDisposable(loadSkuTemplate()
                .doFinally(busySession::close)
                .subscribe(this::onBrandReady, MultiBrandBasePanel::logInitError));
    }

    private static void logInitError(Throwable error) throws Exception { Log.e("MultiBrandBasePanel", "initValue()", error); }

    private void onBrandReady(Boolean value) throws Exception {
        refreshPanel();
    }

    /**
     * The preview is refreshed only for a custom SKU; otherwise the load finishes without calling
     * updatePreview.
     */
    private void refreshPanel() {
        if (!skuController.isCustomSku()) {
            return;
        }
        updatePreview();
    }

    // Called in initPanel
    protected void setupMainMenuViews() {
        // Panels without brand support hide the brand entry.
        if (!isBrandAvailable()) {
            setVisibilityOf(View.GONE,
                    R.id.live_brand);
        }
        // Accessibility mode swaps in a different pattern button image and menu background; views
        // that are missing or of an unexpected type are skipped.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            View showPatternButton = findView(R.id.liveCamShowPatternButton);
            if (showPatternButton instanceof ImageView) {
                ((ImageView) showPatternButton).setImageResource(R.drawable.btn_show_pattern);
            }
            View mainMenu = findView(R.id.live_makeup_main_menu);
            if (mainMenu != null) {
                mainMenu.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    @Override
    protected String getDeepLinkType(){
        // Eyelash panels take the deep-link type from their item subtype, so they must override
        // getItemSubType, whose default returns null.
        if(getBeautyMode() == BeautyMode.EYE_LASHES){
            return getItemSubType().getDeepLinkType();
        }
        return getBeautyMode().getDeepLinkType();
    }

    protected void updateMakeupPreview(boolean enableCloseButton) {
        // With no configured brands the camera is never notified.
        if (CollectionUtils2.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandList()))
            return;
        // The close button is enabled only when the caller asks for it and the brand setting names
        // this deep-link type. The last argument tells the camera whether the panel view is
        // currently visible.
        if (camera instanceof CameraViewListener) {
            ((CameraViewListener) camera).onZoomChanged(enableCloseButton && ConsultationModeUnit.isSpecificBrand(getDeepLinkType()),
                                                        getWatermarkAlpha(),
                                                        getPanelView() != null && getPanelView().getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Subclasses override this value; the base watermark is fully transparent.
     */
    protected float getWatermarkAlpha() {
        return 0.0f;
    }

    /**
     * Reset order: clear the session mode, request the default effect, drop the palette and
     * pattern to NONE, and hide the product info. It then tells the camera it closed, disables the
     * close button, and reruns the accessibility ordering hook.
     */
    protected void resetPanel() {
        clearEffect();

        applyDefaultEffect();

        skuController.setPalette(SkuUnit.Palette.NONE);
        skuController.setPattern(SkuUnit.Pattern2.NONE);

        productPanel.hideItemInfo();

        if (camera instanceof CameraViewListener) {
            ((CameraViewListener) camera).onCameraClosed();
        }

        updateMakeupPreview(false);

        onPanelActivityCreated(getActivity());
    }

    final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyDefaultEffect() {
        panelButtons.setLabel("");
        // The readiness of the panel buttons is passed along as the flag for the default apply.
        return CameraBasePanel.buildApplyFutureWithFlag(camera, getBeautyMode(), panelButtons.isReady());
    }

    SkuUnit.Builder createSkuController() {
        SkuUnit.Builder builder = new SkuUnit.Builder(this)
                 .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                        @Override
                        public void onSeriesChange(SkuUnit skuUnit, SkuMetadata sku, boolean isCustom) {
                            // Every series change refreshes both the close-button state and the
                            // subclass preview.
                            updateMakeupPreview(skuUnit.isCustomSku());
                            updatePreview();
                        }
                    });
        if (getItemSubType() != null) {
            // Contour panels register both their own subtype and HIGHLIGHT_CONTOUR; with a null
            // subtype no subtypes are set at all.
            if ((getBeautyMode()) == BeautyMode.FACE_CONTOUR) { //for Contour take care two subItemtype by same panel
                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                builder.setSubTypes(new ItemSubType[]{getItemSubType()});
            }
        }

        if (isInWhitelist()) {
            builder.setWhitelistMode();
        }
        return builder;
    }

    private Single<Boolean> loadSkuTemplate() {
        // skuController is rebuilt on every load, including reinit, which replaces the earlier
        // instance.
        skuController = createSkuController().build();

        Bundle bundle = Objects.requireNonNull(getActivity()).getIntent().getExtras();
        // Missing extras map to UNDEFINED, which can never equal this panel's mode, so the
        // deep-link branch is skipped.
        BeautyMode beautyMode = bundle != null ?
                BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType")):
                BeautyMode.UNDEFINED;

        // The deep link is consumed only when its SkuType matches this panel and no SKU is stored
        // yet for the mode.
        if (bundle != null && beautyMode == getBeautyMode() && MakeupDataFactory.getSku(getBeautyMode()) == null) { // Deeplinking
            String skuType = bundle.getString("SkuType", "");
            String skuGuid = bundle.getString("SkuGuid", "");
            String skuItemGuid = bundle.getString("SkuItemGuid", "");
            String skuSubitemGuid = bundle.getString("SkuSubitemGuid", "");
            // Color and pattern guids are derived from the type, item and subitem guids rather
            // than read from extras.
            String color = SkuTemplateUtils.getColorGuid(skuType, skuItemGuid, skuSubitemGuid);
            String pattern = SkuTemplateUtils.getPatternGuid(skuType, skuItemGuid, skuSubitemGuid);

            SkuMetadata sku = SkuManager2.getSkuDownloadCompletable().getSkuMetadata(skuGuid, SkuUnit.isSkuWhiteListed(skuGuid));
            MakeupDataFactory.putSku(beautyMode, sku);
            if (!TextUtils.isEmpty(color)) {
                CameraSessionManager.getInstance().setPaletteGuid(beautyMode, color);
            }
            if (!TextUtils.isEmpty(pattern)) {
                CameraSessionManager.getInstance().setPatternGuid(beautyMode, pattern);
            }

            // An apply is requested only if at least one of item, subitem, color or pattern is
            // present. A link naming only the SKU stores it without applying, for example SkuGuid
            // set with the other three extras empty and both derived guids empty.
            boolean needApplyTemplate = !TextUtils.isEmpty(skuItemGuid) || !TextUtils.isEmpty(skuSubitemGuid) || !TextUtils.isEmpty(color) || !TextUtils.isEmpty(pattern);
            if (needApplyTemplate) {
                CameraSessionManager.getInstance().requestApply(beautyMode);
            }
        }

        View closeButton = findView(R.id.onebrand_back_button);
        // The layout must contain onebrand_back_button, because the listener is set without a null
        // check.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skuController.refreshPanel();
            }
        });

        // The template is built from the current session state, so deep-link guids stored above
        // are picked up. doOnSuccess updates the close button before the subscriber's onBrandReady
        // runs.
        return skuController.pickItem(EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType())).doOnSuccess(this::onSkuTemplateLoaded);
    }

    private void onSkuTemplateLoaded(Boolean value) throws Exception {
        updateMakeupPreview(skuController.isCustomSku());
    }

    private void bindMainMenuView() {
        mainMenuView = rootView.findViewById(R.id.livePanelMainMenuRecyclerView);
    }

    /**
     * The cast is unchecked: a wrong target type fails with ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    public final <V extends View> V findView(int id) {
        return (V) rootView.findViewById(id);
    }

    final void clearEffect() {
        CameraSessionManager.getInstance().resetMode(getBeautyMode());
    }

    protected abstract MultiBrandPatternAdapter createAdapter(final RecyclerView pattern);

    @Override
    public boolean isSkuSelectable() {
        return true;
    }

    protected boolean canFling() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {

        // Subclasses can veto flinging, for example while a locked palette item is selected.
        if (!canFling()) {
            return;
        }

        final MultiBrandPatternAdapter ptAdapter = getPatternAdapter();

        // Fewer than two patterns leave nothing to cycle, and flings are ignored while the live
        // makeup control is still processing.
        if (ptAdapter == null ||
                ptAdapter.getItemCount() <= 1 ||
                LiveMakeupCtrl.isProcessing()) {
            return;
        }

        // The next index comes from the direction, the pattern count and the single current
        // position.
        final int nextPatternPos = ConsultationBasePanel.getNextPatternIndex(direction, ptAdapter.getItemCount(), Collections.singleton(ptAdapter.getSelectedPosition()));
        setPatternPosition(nextPatternPos);
        final String hintFmt = Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern);
        // The hint shows a 1-based number: nextPatternPos 2 is shown as 3.
        camera.showHint(String.format(hintFmt, nextPatternPos + 1));
    }

    @Override
    public void onReinitRequested() {
        // Reinit reruns the whole setup, opening a new busy session and building a new controller.
        initPanel();
    }

    protected abstract void setPatternPosition(int pos);

    protected abstract void onItemSelected(int position);

    protected abstract void updatePreview();

    protected void applySkuItem(SkuUnit.Palette list) {
        productPanel.fetchProductInfo(null, list.getId());
        productPanel.showItemInfo();
    }

    @Override
    public void onColorCountChange(SkuUnit sku, int colorCount) {
        // Zero colors make the menu container INVISIBLE, which keeps its layout space, and switch
        // hair mode off.
        findView(R.id.liveCamMenuContainer).setVisibility(colorCount == 0 ? View.INVISIBLE : View.VISIBLE);
        setHairMode(colorCount != 0);
    }

    /**
     * The brand selection is synced first; the pattern sync is skipped when there is no pattern
     * adapter.
     */
    protected void syncSelection() {
        if (getPrimaryAdapter() == null) {
            return;
        }

        int brandIndex = getSelectedBrandIndex();
        // A brand index of -1 means the selected SKU is not in the primary adapter, so the
        // selection is cleared.
        if (brandIndex > -1) { // select brand item
            getPrimaryAdapter().setSelectedPosition(brandIndex);
        } else {
            getPrimaryAdapter().clearSelection();
        }
        RecyclerViewScroller.scrollToPosition(getMainMenuView(), brandIndex);

        if (getPatternAdapter() == null) {
            return;
        }

        int patternIndex = getSelectedPatternIndex();
        if (patternIndex > -1) { // select pattern item
            getPatternAdapter().setSelectedPosition(patternIndex);
        } else {
            getPatternAdapter().clearSelection();
        }
        RecyclerViewScroller.scrollToPosition(getSecondaryRecycler(), patternIndex);
    }

    protected int getSelectedBrandIndex() {
        if (getPrimaryAdapter() == null) {
            return -1;
        }
        return getPrimaryAdapter().indexOf(skuController.getSelectedSku());
    }

    protected int getSelectedPatternIndex() {
        // Without a selected brand there is no pattern to select, so -1 is returned; otherwise the
        // position is looked up by the selected pattern's id.
        if (getPatternAdapter() == null || getPrimaryAdapter().getSelectedPosition() == -1) {
            return -1;
        }
        return getPatternAdapter().getPositionByKey(skuController.getSelectedPattern().getId());
    }

    protected abstract CLMakeupLiveFilter applyEffect();

    private ListenableFuture<CLMakeupLiveFilter> loadFilterAsync() {
        final ListenableFutureTask<CLMakeupLiveFilter> futureTask = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>() {
            @Override
            public CLMakeupLiveFilter call() throws Exception {
                return applyEffect();
            }
        });
        // AsyncTask.execute uses the default serial executor, so queued filter loads run one at a
        // time in submission order.
        AsyncTask.execute(futureTask);
        return futureTask;
    }

    protected boolean isCurrentItemEnabled() {
        // False when there is no primary adapter; otherwise it reflects whether the selected brand
        // entry is enabled.
        return getPrimaryAdapter() != null && getPrimaryAdapter().isItemEnabled(getPrimaryAdapter().getSelectedPosition());
    }

    protected final void startFilterLoad() {
        // The callback is bound to run on the main thread, so the UI updates in applyCallback
        // happen there.
        FutureBinder.bind(loadFilterAsync(), applyCallback, CallingThread.MAIN);
    }

    protected abstract ColorAdapter<?, ?> getPrimaryAdapter();

    protected abstract ColorAdapter<?, ?> getSecondaryAdapter();

    protected abstract RecyclerView getSecondaryRecycler();

    protected abstract MultiBrandPatternAdapter getPatternAdapter();

    protected abstract boolean isBrandAvailable();

    protected abstract DataEditCenter.DataEditRecord getEditCenter();

    /**
     * Subclasses override this; null means the SKU builder gets no subtype filter.
     */
    public ItemSubType getItemSubType() {
        return null;
    }

    public final void setVisibilityOf(int visibility, int... ids) {
        // Ids whose view is not found are skipped.
        for(int id : ids) {
            final View view = findView(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    private void sendTryoutEvent() {
        // The event is built on the analytics scheduler, because creating it reads the edit record
        // and prepares the event.
        Single.fromCallable(this::createTryoutEvent)
                .subscribeOn(CLFlurryAgentHelper.EVENT_SCHEDULER)
                .subscribe(RxSchedulers2.singleObserver(YMKTryoutEvent::send));
    }

    private YMKTryoutEvent createTryoutEvent() throws Exception {
        final YMKTryoutEvent event = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getPageType());
        // Event details come from the subclass's edit record, for example the blush data for the
        // blush panel.
        YMKApplyBaseEvent.fillEventInfo(getBeautyMode().getEventFeature(), getEditCenter(), event);
        event.prepare();
        return event;
    }

    YMKTryoutEvent.Page getPageType() {
        // The default page is the live camera; other panels in this package can override it.
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    public static void configureOverlayViews(Activity activity) {
        // Only when the permission check passes, the screen-reader order becomes: vendor menu,
        // watermark, preview text, then the top bar buttons.
        if (PermissionChecker.check(activity).pass()) {
            final View shootButtons = activity.findViewById(R.id.cameraTopBarContainer);
            final View rightShootTexts = activity.findViewById(R.id.brand_watermark_container);
            final View leftShootTexts = activity.findViewById(R.id.consultation_mode_preview_text);
            AccessibilityText.setTraversalAfter(shootButtons, R.id.consultation_mode_preview_text);
            AccessibilityText.setTraversalAfter(leftShootTexts, R.id.brand_watermark_container);
            AccessibilityText.setTraversalAfter(rightShootTexts, R.id.skuVendorMenu);
        }
    }
}
