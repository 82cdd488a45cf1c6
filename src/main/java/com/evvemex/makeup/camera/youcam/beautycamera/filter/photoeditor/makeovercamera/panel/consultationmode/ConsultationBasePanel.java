/*
 * Base for a single-brand consultation live-makeup panel: it inflates its layout, builds a SKU
 * controller, and on first load may read deep-link extras from the host activity's intent to
 * preset a SKU and session templates. It then picks an item and applies the selection once the
 * controller is ready. Subclasses supply the menu and pattern adapters, the edit record and the
 * actual effect. The effect runs on a background thread, and its result comes back on the main
 * thread, where it drives the camera zoom callback and a tryout event. Horizontal flings cycle
 * through patterns with wrap-around. The skuController field is only assigned inside
 * loadDeepLinkState, so anything that uses it must run after initValue has started that chain.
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

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class ConsultationBasePanel
        extends LiveBaseFragment
        implements SkuUnit.ColorCountListener
{
    /**
     * Runs on the main thread (see subscribeLiveFilter) after applyEffect finishes. It checks the
     * session rather than the returned filter. When the mode's effect is active, the camera is
     * told the preview changed and the default SKU mode gets onTryOut; otherwise the exception is
     * only logged for context and the preview is reported as unchanged.
     */
    private final FutureCallback<CLMakeupLiveFilter> applyCallback = new FutureResultListener<CLMakeupLiveFilter>()
    {
        @Override
        public void onSuccess(CLMakeupLiveFilter filter)
        {
            if (CameraSessionManager.getInstance().isEffectApplied(ConsultationBasePanel.this.getBeautyMode()))
            {
                ConsultationBasePanel.this.notifyPreviewChanged(true);
                ConsultationBasePanel.this.getDefaultSkuMode().onTryOut();
                return;
            }
            Log.d("OneBrandBasePanel", "applyFutureCallback", new IllegalArgumentException("CLMakeupLiveFilter is disabled!"));
            ConsultationBasePanel.this.notifyPreviewChanged(false);
        }
    };
    /**
     * Bound from rootView in findMenuRecycler, so it stays null until initValue runs.
     */
    private RecyclerView menuRecycler;
    /**
     * Set to true only when deep-link extras matched this panel in loadDeepLinkState; nothing
     * resets it, so it stays true for later reloads.
     */
    private boolean deepLinkApplied;
    protected View rootView;

    protected RecyclerView getMenuRecycler()
    {
        return menuRecycler;
    }

    /**
     * Returns null here, so the sub-type branches in buildSkuPanelController are skipped unless a
     * subclass overrides it. Subclasses for EYE_LASHES must return non-null, because
     * getSkuTypeName dereferences it.
     */
    public ItemSubType getItemSubType()
    {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand, container, false);
        return this.rootView;
    }

    protected abstract void onMenuIndexChanged(int index);

    @Override
    public void onResume()
    {
        super.onResume();
        getDefaultSkuMode().onPanelEnter();
    }

    protected boolean isFlingEnabled()
    {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // initValue needs both rootView (from onCreateView) and the activity's intent, which is
        // why it waits for this callback.
        super.onActivityCreated(savedInstanceState);
        initValue();
    }

    /**
     * Menu views and the recycler must be set up before loading, because the load path calls
     * findView on rootView. The recycler comes first: the menu views' setup binds it.
     */
    private void initValue()
    {
        // Runs again on each reload, rebuilding the controller and re-running the deep-link check.
        findMenuRecycler();
        updateMenuViews();
        BeautyMode beautyMode = getBeautyMode();
        if (!((beautyMode == BeautyMode.SKIN_TONER) && (ConsultationModeUnit.isShadeFinderMode())))
        {
            boolean applied = deepLinkApplied;
        }
        // The busy session is opened before subscribing, and doFinally closes it on success, error
        // or dispose, so an exception from the load does not leave it open.
        final BusySession busySession = ((BaseFragmentActivity)Objects.requireNonNull(getActivity())).openDefaultSession();
        // Chain: build the controller and read the deep link, pick an item, pass through the
        // overridable createBooleanSingle hook, then apply the initial selection; errors are only
        // logged.
        addDisposable(loadDeepLinkState()
                .flatMap(this::createBooleanSingle)
                .doFinally(busySession::close)
                .subscribe(this::applyInitialState, ConsultationBasePanel::logInitError));
    }

    private static void logInitError(Throwable throwable)
    {
        Log.e("OneBrandBasePanel", "initValue()", throwable);
    }

    /**
     * The value forwarded is the deepLinkApplied field, not the emitted value, so the live-filter
     * flag is true only when deep-link extras were applied.
     */
    private void applyInitialState(boolean deepLinkState)
    {
        applyWhenReady(deepLinkApplied);
    }

    /**
     * Hook between the item pick and the apply step; a subclass can return a deferred Single to
     * insert asynchronous work, and the default passes the value straight through.
     */
    protected Single<Boolean> createBooleanSingle(boolean deepLinkState)
    {
        return Single.just(Boolean.valueOf(deepLinkState));
    }

    @Override
    public View getPanelView()
    {
        return findView(R.id.container_for_transition);
    }

    @Override
    public String getLiveTag() {
        return null;
    }

    @Override
    public String getPanelTitle()
    {
        return null;
    }

    @Override
    public boolean isOneBrand()
    {
        return true;
    }

    /**
     * Rebuilds the whole panel state through the same path as first creation.
     */
    @Override
    public void reload()
    {
        initValue();
    }

    @Override
    public void onColorCountChange(SkuUnit skuUnit, int colorCount)
    {
        // INVISIBLE keeps the menu's layout space, so the panel doesn't reflow when the color
        // count drops to zero and comes back.
        View rootView = this.rootView.findViewById(R.id.liveCamMenuContainer);
        if (colorCount == 0) {
            rootView.setVisibility(View.INVISIBLE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
        setHairMode(colorCount != 0);
    }

    /**
     * No-op until the controller reports ready, and again once a selection is applied, so repeated
     * calls from the init chain and reloads apply the selection at most once per controller.
     */
    protected void applyWhenReady(boolean applyLiveFilter) {
        if (!skuController.isReady()) {
            return;
        }
        if (skuController.isApplied()) {
            return;
        }
        this.skuController.applySelection();
        setSkuApplied(applyLiveFilter);
    }

    protected abstract void setSkuApplied(boolean applyLiveFilter);

    /** Shows the product info of the chosen palette (MultiBrandBasePanel.applySkuItem's twin). */
    protected void applyTabSelection(SkuUnit.Palette palette) {
        productPanel.fetchProductInfo(null, palette.getId());
        productPanel.showItemInfo();
    }

    abstract DataEditCenter.DataEditRecord getEditRecord();

    /**
     * Missing views are tolerated: findView returns null for IDs absent from this layout, and each
     * use is guarded.
     */
    protected void updateMenuViews()
    {
        if (!isReadyForLive()) {
            setChildrenVisibility(View.GONE, new int[] { R.id.live_brand });
        }
        if (ConsultationModeUnit.isAccessibilityMode())
        {
            View showPatternButton = findView(R.id.liveCamShowPatternButton);
            if ((showPatternButton instanceof ImageView)) {
                ((ImageView)showPatternButton).setImageResource(R.drawable.btn_show_pattern);
            }
            View liveMakeupMenuLayout = findView(R.id.live_makeup_main_menu);
            if (liveMakeupMenuLayout != null) {
                liveMakeupMenuLayout.setBackgroundResource(R.color.accessibility_panel_background);
            }
        }
    }

    protected abstract boolean isReadyForLive();

    protected float getPreviewMargin()
    {
        return 0.0F;
    }

    @Override
    protected String getSkuTypeName()
    {
        // Eye lashes are keyed by their sub-type's deep-link type; every other mode uses the
        // beauty mode's own type.
        if (getBeautyMode() == BeautyMode.EYE_LASHES) {
            return getItemSubType().getDeepLinkType();
        }
        return getBeautyMode().getDeepLinkType();
    }

    protected void notifyPreviewChanged(boolean effectApplied) {
        // With no brands listed, the camera callback is never told about zoom.
        if (CollectionUtils2.isEmpty(ConsultationModeUnit.getBrandSetting().getBrandList())) {
            return;
        }
        // The zoom flag is true only when the effect is applied and the brand setting treats this
        // SKU type as specific; the last argument reports whether the transition container is on
        // screen.
        if ((camera instanceof CameraViewListener)) {
            ((CameraViewListener)camera).onZoomChanged(effectApplied && ConsultationModeUnit.isSpecificBrand(getSkuTypeName()), getPreviewMargin(), (getPanelView() != null) && (getPanelView().getVisibility() == View.VISIBLE));
        }
    }

    /**
     * Order matters: the session mode is reset before the effect is rebuilt, so the rebuilt
     * request sees the cleared state. Palette, pattern and panel are cleared next, and the camera
     * is told the preview no longer holds an effect.
     */
    protected void resetAndApplyMakeup() {
        resetMakeupState();
        applyEffectAsync();
        productPanel.hideItemInfo();
        skuController.setPalette(SkuUnit.Palette.NONE);
        skuController.setPattern(SkuUnit.Pattern2.NONE);
        skuController.hidePanel();
        if ((camera instanceof CameraViewListener)) {
            ((CameraViewListener)camera).onCameraClosed();
        }
        notifyPreviewChanged(false);
    }

    final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffectAsync()
    {
        // The label is cleared before building the request; the request also carries whether the
        // panel buttons are ready.
        panelButtons.setLabel("");
        return CameraBasePanel.buildApplyFutureWithFlag(camera, getBeautyMode(), panelButtons.isReady());
    }

    void  applySkuMetadata(SkuMetadata skuMetadata)
    {
        skuController.setSelectedSku(skuMetadata);
    }

    SkuUnit.Builder buildSkuPanelController() {
        // On every series change, the controller's current SKU is copied into the selection and
        // the subclass is told a SKU is applied with the live filter on.
        SkuUnit.Builder skuUnitB = new SkuUnit.Builder(this).setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener()
        {
            @Override
            public void onSeriesChange(SkuUnit controller, SkuMetadata metadata, boolean initDefaultItem)
            {
                ConsultationBasePanel.this.applySkuMetadata(controller.getSelectedSku());
                ConsultationBasePanel.this.setSkuApplied(true);
            }
        }).enableOneBrand();
        if (getItemSubType() != null)
        {
            // Face contour also lists HIGHLIGHT_CONTOUR next to its own sub-type; other modes get
            // only their own sub-type.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                skuUnitB.setSubTypes(getItemSubType(),
                        ItemSubType.HIGHLIGHT_CONTOUR);
            } else {
                skuUnitB.setSubTypes(new ItemSubType[] { getItemSubType() });
            }

        }

        if (isPatternPanelEnabled()) {
            skuUnitB.enablePatternPanel();
        }
        return skuUnitB;
    }

    private Single<Boolean> loadDeepLinkState()
    {
        // Assigns the shared controller first; every method that touches skuController depends on
        // this line having run.
        skuController = buildSkuPanelController().build();

        Bundle bundle = ((Activity)java.util.Objects.requireNonNull(getActivity())).getIntent().getExtras();
        BeautyMode deepLinkMode = BeautyMode.UNDEFINED;
        if (bundle != null) {
            deepLinkMode = BeautyMode.valueOfDeepLinkType(bundle.getString("SkuType"));
        }
        // Extras are used only when they exist, their SkuType maps to this panel's mode, and no
        // SKU is stored yet for that mode. After a SKU is stored, reloads skip the extras.
        if ((bundle != null) && (deepLinkMode == getBeautyMode()) && (MakeupDataFactory.getSku(getBeautyMode()) == null)) {
            this.deepLinkApplied = true;
            String sku_type = bundle.getString("SkuType", "");
            String sku_guid = bundle.getString("SkuGuid", "");
            String itemGuid = bundle.getString("SkuItemGuid", "");
            String subItemGuid = bundle.getString("SkuSubitemGuid", "");
            String templateColorName = SkuTemplateUtils.getColorTemplateName(sku_type, itemGuid, subItemGuid);
            String templateSliderName = SkuTemplateUtils.getSliderTemplateName(sku_type, itemGuid, subItemGuid);
            // The SKU is stored before any template or set is registered, so the session sees it
            // when the apply request below runs.
            MakeupDataFactory.putSku(deepLinkMode, SkuManager2.getSkuDownloadCompletable().getSkuMetadata(sku_guid, SkuUnit.isSkuWhiteListed(sku_guid)));
            List<String> skuGuids = bundle.getStringArrayList("SkuSetGuids");
            String skuSetGuid = bundle.getString("focusSkuSetGuid", "");
            if (!TextUtils.isEmpty(templateColorName))
            {
                CameraSessionManager.getInstance().setColorTemplate(deepLinkMode, templateColorName);
            }
            if (!TextUtils.isEmpty(templateSliderName))
            {
                CameraSessionManager.getInstance().setSliderTemplate(deepLinkMode, templateSliderName);
            }
            // A focused set GUID takes priority; otherwise the first entry of SkuSetGuids is used,
            // and with neither, no set is registered.
            if (!TextUtils.isEmpty(skuSetGuid))
            {
                CameraSessionManager.getInstance().setSkuSetGuid(deepLinkMode, skuSetGuid);
            }
            else if (!CollectionUtils2.isEmpty(skuGuids)) {
                CameraSessionManager.getInstance().setSkuSetGuid(deepLinkMode, skuGuids.get(0));
            }
            // A deep link with only a SkuGuid stores the SKU but requests no apply; any one of the
            // six other fields being non-empty triggers the request.
            boolean isDeepLink = (!TextUtils.isEmpty(itemGuid)) || (!TextUtils.isEmpty(subItemGuid)) || (!TextUtils.isEmpty(templateColorName)) || (!TextUtils.isEmpty(templateSliderName)) || (!TextUtils.isEmpty(skuSetGuid)) || (!CollectionUtils2.isEmpty(skuGuids));
            if (isDeepLink) {
                CameraSessionManager.getInstance().requestApply(deepLinkMode);
            }
        }

        findView(R.id.onebrand_back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                skuController.refreshPanel();
            }
        });
        // The item is picked from a template built from the session state just written; on
        // success, the controller's chosen SKU becomes the selection.
        return skuController.pickItem(EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType())).doOnSuccess(this::refreshSkuSelection);
    }

    private void refreshSkuSelection(boolean result) {
        applySkuMetadata(skuController.getSelectedSku());
    }

    private void findMenuRecycler() {
        menuRecycler = ((RecyclerView)rootView.findViewById(R.id.livePanelMainMenuRecyclerView));
    }

    /**
     * Returns null when the ID isn't in this layout. The result is cast to whatever type the
     * caller assigns, so a wrong type fails with ClassCastException at the call site.
     */
    public final <V extends View> V findView(int id)
    {
        return rootView.findViewById(id);
    }

    /**
     * Created in loadDeepLinkState and replaced on each reload; it is null before the first
     * initValue.
     */
    protected SkuUnit skuController;

    protected abstract ColorAdapter<?, ?> getMenuAdapter();

    protected abstract ColorAdapter<?, ?> createPaletteAdapter();

    protected abstract OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler);


    /**
     * Clears this panel's mode in the shared camera session only; other modes keep their state.
     */
    final void resetMakeupState()
    {
        CameraSessionManager.getInstance().resetMode(getBeautyMode());
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction)
    {
        if (!isFlingEnabled()) {
            return;
        }
        if ((direction == FlingGestureListener.Direction.LEFT) || (direction == FlingGestureListener.Direction.RIGHT))
        {
            OneBrandPatternAdapter patternAdapter = getPatternAdapter();
            // Flings are ignored with no pattern adapter, with one pattern or fewer, or while live
            // makeup is still processing.
            if ((patternAdapter == null) || (patternAdapter.getItemCount() <= 1) || (LiveMakeupCtrl.isProcessing())) {
                return;
            }
            // Passes the current position as a one-element set. With no selection (-1), LEFT gives
            // 0, while RIGHT gives -2, which wraps to the last pattern.
            int index = getNextPatternIndex(direction, patternAdapter.getItemCount(), Collections.singleton(patternAdapter.getSelectedPosition()));
            setPatternIndex(index);
            // The hint is 1-based: moving to index 2 shows pattern 3.
            String text = String.format(Globals.getInstance().getString(R.string.camera_live_preview_hint_pattern), new Object[] { Integer.valueOf(index + 1) });
            camera.showHint(text);
        }
    }



    protected abstract RecyclerView getPatternRecycler();

    /** The SKU panel lists patterns when this panel has a pattern list. */
    protected boolean isPatternPanelEnabled() {
        return getPatternRecycler() != null;
    }

    protected abstract OneBrandPatternAdapter getPatternAdapter();

    protected abstract void setPatternIndex(int index);

    /**
     * Throws NoSuchElementException on an empty collection. With count 5: {2} LEFT gives 3, and
     * {2} RIGHT gives 1. {0} RIGHT gives -1, which wraps to 4, and {4} LEFT gives 5, which wraps
     * to 0. {1,4} RIGHT starts at 4 and gives 3, while {1,2} RIGHT starts at 1 and gives 0.
     */
    public static int getNextPatternIndex(FlingGestureListener.Direction direction, int maxPatternCount, Collection<Integer> lastPatterns)
    {
        int max = Collections.max(lastPatterns);
        int min = Collections.min(lastPatterns);
        // Step from the highest selected pattern unless the selection is contiguous and the fling goes right.
        int start;
        if ((max - min > 1) || (direction == FlingGestureListener.Direction.LEFT))
        {
            start = max;
        }
        else
        {
            start = min;
        }
        int index = start + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
        if (index < 0) {
            index = maxPatternCount - 1;
        } else if (index >= maxPatternCount) {
            index = 0;
        }
        return index;
    }

    protected void refreshRecyclerSelectionPalette(SkuUnit.Palette selectedPalette)
    {
        productPanel.fetchProductInfo(null, selectedPalette.getId());
        productPanel.showItemInfo();
    }

    /**
     * The menu is updated before the pattern list, because getPatternSelectedIndex reads the menu
     * adapter's selected position. A SKU not found in the menu clears both selections.
     */
    protected final void refreshRecyclerSelection() {
        if (getMenuAdapter() == null) {
            return;
        }
        int selectedMenuIndex = getMenuSelectedIndex();
        if (selectedMenuIndex > -1) {
            getMenuAdapter().setSelectedPosition(selectedMenuIndex);
        } else {
            getMenuAdapter().clearSelection();
        }
        RecyclerViewScroller.scrollToPosition(getMenuRecycler(), selectedMenuIndex);
        if (getPatternAdapter() == null) {
            return;
        }
        int colorIndex = getPatternSelectedIndex();
        if (colorIndex > -1) {
            getPatternAdapter().setSelectedPosition(colorIndex);
        } else {
            getPatternAdapter().clearSelection();
        }
        RecyclerViewScroller.scrollToPosition(getPatternRecycler(), colorIndex);
    }

    protected int  getMenuSelectedIndex()
    {
        if (getMenuAdapter() == null) {
            return -1;
        }
        return this.getMenuAdapter().indexOf(this.skuController.getSelectedSku());
    }

    /**
     * Returns -1 with no pattern adapter or no menu selection. Otherwise, the selected pattern's
     * ID is mapped to its row in the pattern adapter.
     */
    protected int  getPatternSelectedIndex()
    {
        if (getPatternAdapter() == null) {
            return -1;
        }
        if (getMenuAdapter().getSelectedPosition() == -1) {
            return -1;
        }
        return getPatternAdapter().getPositionByKey(skuController.getSelectedPattern().getId());
    }


    private ListenableFuture<CLMakeupLiveFilter> loadLiveFilterAsync()
    {
        // Runs applyEffect on AsyncTask's shared executor, and the task itself is returned as the
        // future. Subclass implementations therefore run off the main thread.
        ListenableFutureTask<CLMakeupLiveFilter> retVal = ListenableFutureTask.create(new Callable<CLMakeupLiveFilter>()
        {
            @Override
            public CLMakeupLiveFilter call()
                    throws Exception
            {
                return applyEffect();
            }
        });
        AsyncTask.execute(retVal);
        return retVal;
    }


    protected abstract CLMakeupLiveFilter applyEffect();

    protected boolean  isCurrentItemEnabled()
    {
        // False when there is no menu adapter; otherwise, the adapter decides for its currently
        // selected row.
        return (getMenuAdapter() != null) && (getMenuAdapter().isItemEnabled(getMenuAdapter().getSelectedPosition()));
    }

    protected final void subscribeLiveFilter()
    {
        // Binds the background effect to applyCallback, delivered on the main thread so the
        // callback can touch views and the camera.
        FutureBinder.addCallback(loadLiveFilterAsync(), applyCallback, CallingThread.MAIN);
    }

    /**
     * IDs not found in the layout are skipped rather than failing.
     */
    public final void setChildrenVisibility(int visibility, int... ids) {
        int id;
        int length = ids.length;
        for (int i = 0; i < length; ++i) {
            id = ids[i];
            View view = findView(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    private void sendTryoutEvent()
    {
        // The event is built and prepared on the analytics event scheduler, then sent by the
        // observer.
        Single.fromCallable(new Callable<YMKTryoutEvent>()
        {
            @Override
            public YMKTryoutEvent call()
                    throws Exception
            {
                return ConsultationBasePanel.this.buildTryoutEvent();
            }
        }).subscribeOn(CLFlurryAgentHelper.EVENT_SCHEDULER).subscribe(RxSchedulers2.singleObserver(YMKTryoutEvent::send));
    }



    private YMKTryoutEvent buildTryoutEvent()
            throws Exception
    {
        // Feature and page come first, then edit-record details are filled in, and prepare runs
        // last on the assembled event.
        YMKTryoutEvent tryoutEvent = new YMKTryoutEvent(getBeautyMode().getEventFeature(), getTryoutPage());
        YMKApplyBaseEvent.fillEventInfo(getBeautyMode().getEventFeature(), getEditRecord(), tryoutEvent);
        tryoutEvent.prepare();
        return tryoutEvent;
    }

    /**
     * Package-private default page; subclasses can override it to report a different page.
     */
    YMKTryoutEvent.Page getTryoutPage()
    {
        return YMKTryoutEvent.Page.LIVE_CAM;
    }

    /**
     * Sends one tryout event for each onTryOut callback.
     */
    public class TryoutEventListener
            extends SkuPanel.DefaultSkuPanelListener
    {
        public TryoutEventListener() {}

        @Override
        public void onTryOut()
        {
            ConsultationBasePanel.this.sendTryoutEvent();
        }
    }

    /**
     * Does not change visibility. When the permission check passes, it only sets accessibility
     * traversal order: the top bar after the preview text, the preview text after the watermark,
     * and the watermark after the series grid. Otherwise it returns without changes.
     */
    public static void hideTopBarViews(Activity activity)
    {
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        View topbar = activity.findViewById(R.id.cameraTopBarContainer);
        View modeLayout = activity.findViewById(R.id.brand_watermark_container);
        View shootButton = activity.findViewById(R.id.consultation_mode_preview_text);
        AccessibilityText.setTraversalAfter(topbar, R.id.consultation_mode_preview_text);
        AccessibilityText.setTraversalAfter(shootButton, R.id.brand_watermark_container);
        AccessibilityText.setTraversalAfter(modeLayout, R.id.skuSeriesGridView);
    }

    /**
     * Also only sets traversal order when the permission check passes. The chain runs top bar
     * after preview text after watermark after product info, and separately main menu after the
     * category container, after the media buttons, after the camera mode container.
     */
    public static void hideMenuOverlays(Activity activity)
    {
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        View topbar = activity.findViewById(R.id.cameraTopBarContainer);
        View modeLayout = activity.findViewById(R.id.brand_watermark_container);
        View shootButton = activity.findViewById(R.id.consultation_mode_preview_text);
        View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
        View cameraModeContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
        View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
        AccessibilityText.setTraversalAfter(topbar, R.id.consultation_mode_preview_text);
        AccessibilityText.setTraversalAfter(shootButton, R.id.brand_watermark_container);
        AccessibilityText.setTraversalAfter(modeLayout, R.id.product_item_info);
        AccessibilityText.setTraversalAfter(mainMenu, R.id.liveCameraCategoryContainer);
        AccessibilityText.setTraversalAfter(cameraModeContainer, R.id.cameraMediaButtonContainer);
        AccessibilityText.setTraversalAfter(cameraMediaButtonContainer, R.id.cameraModeContainer);
    }

}
