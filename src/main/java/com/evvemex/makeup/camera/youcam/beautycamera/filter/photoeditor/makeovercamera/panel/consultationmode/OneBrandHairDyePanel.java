/*
 * Runs the live camera's hair dye panel, where the user picks either one palette color from a list
 * or a multi-color SKU set from a second grid, with two category tabs switching between them.
 * Every selection ends in applyEffect. It builds a HairDyeSource and an apply request from the
 * current SKU set's first pattern or from the selected palette plus the two seek bars, stores the
 * effect in PanelDataCenter, and blocks on the camera's apply future. SKU sets load through a
 * reactive chain: candidates are filtered, and the first vendor key picks the set. Its states then
 * load into the multi-color adapter on the main thread, followed by the current set's patterns.
 * The tab unit, grid adapter and seek bars are only created by updateMenuViews, getFirstSkuId and
 * setSkuApplied.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SkuSetProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FeatureToggle;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.skuset.adapter.MultiColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.HairDyeSource;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Hair dye panel in the camera page
 */
public final class OneBrandHairDyePanel extends ConsultationBasePanel {

    /**
     * Palette adapter for the single-color list. findMenuRecycler replaces it with a new instance
     * each time, so item listeners and items must be bound again afterwards, as
     * loadLiveFilterAsync does.
     */
    protected ColorAdapter<?, ?> adapter;
    /**
     * Product details for the selected SKU set; showProductInfo creates it on demand and reuses it
     * while its source is unchanged.
     */
    SkuSetProductItemInfoUnit productInfoUnit;
    private RecyclerView recyclerView;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    /**
     * Two-tab switch between single-color and two-color modes; built in initCategoryTabs and
     * hidden until SKU sets have loaded.
     */
    private ColorTabUnit categoryTab;
    /**
     * Shows the child whose index matches the selected tab.
     */
    private ViewFlipper categoryFlipper;
    private RecyclerView multiColorRecyclerView;
    /**
     * Stays null until the SKU set chain reaches getFirstSkuId, which is why resetColorGrid and
     * resetAndApplyMakeup check it first.
     */
    private MultiColorAdapter multiColorAdapter;
    private View mainMenu;
    /**
     * Default SKU panel listener; its onPanelEnter does nothing, and getDefaultSkuMode returns it.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new TryoutEventListener() {
        @Override
        public void onPanelEnter() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_onebrand_hair_dye, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With the toggle off, the hair dye effect is switched on for this panel's lifetime;
        // onDestroy switches it off under the same condition, so the two calls must stay paired.
        if (!FeatureToggle.isEnabled()) {
            camera.getCameraSettings().getApplyEffectCtrl().setHairDyeEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureToggle.isEnabled()) {
            camera.getCameraSettings().getApplyEffectCtrl().setHairDyeEnabled(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        // Without a live filter nothing can be rendered, so the method returns null without
        // touching the controller.
        final CLMakeupLiveFilter nonNullLiveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (nonNullLiveFilter == null) {
            return null;
        }
        // These ids stay empty on whichever path does not set them: the palette path leaves the
        // pattern and SKU set ids empty, and the SKU set path leaves itemGuid empty.
        String itemGuid = "";
        String patternGuid = "";
        String skuId = "";
        final List<YMKPrimitiveData.DetectedColor> detectedColors = new ArrayList<>();
        final HairDyeSource.Builder sourceBuilder = new HairDyeSource.Builder();
        // Remains null on the palette path; the check further down relies on this to choose how
        // the effect is saved.
        SkuSetUnit.SkuSetState currentSkuSet = null;

        // The sentinel guid means a multi-color SKU set is selected, so colors and ombre settings
        // come from the set's first pattern instead of the palette list.
        if ("SKU_SET_SKU_ID".equals(skuController.getSelectedSku().getGuid())) {
            // Queues a reset of the SKU selection and a palette list refresh through
            // AppContext.post instead of running them inline.
            AppContext.post(this::refreshPanels);
            currentSkuSet = skuController.getSkuDataSource().getCurrentSkuSet();
            skuId = currentSkuSet.getSkuSet().getGuid();
            // Both ombre values fall back to 0 when there is no pattern or no metadata entry; for
            // example, a stored range of "0.4" becomes 0.4f. A non-numeric string would make
            // Float.valueOf throw NumberFormatException.
            float ombreRange = 0;
            float ombreLineOffset = 0;
            List<String> colors = new ArrayList<>();
            if (currentSkuSet != SkuSetUnit.SkuSetState.EMPTY) {
                SkuSetSupportedPattern pattern = currentSkuSet.getFirstPattern();
                detectedColors.addAll(SkuSetUnit.colorsOf(pattern));
                colors = SkuSetUnit.SkuSetState.colorPaletteIds(pattern);
                if (pattern != null) {
                    patternGuid = pattern.getGuid();
                    String range = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    ombreRange = Float.valueOf(range == null ? "0" : range);
                    String lineOffset = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineOffset = Float.valueOf(lineOffset == null ? "0" : lineOffset);
                } else {
                    patternGuid = "";
                }
            } else {
                patternGuid = "";
            }
            // The source carries the set's palette ids, its detected colors and both ombre values.
            sourceBuilder.setColorSource(HairDyeSource.fromColors(colors, detectedColors)).setOmbreLineOffset(ombreLineOffset).setOmbreRange(ombreRange);
        } else {
            // Palette path: nothing is applied unless the current item is enabled.
            if (!isCurrentItemEnabled()) {
                return null;
            }
            // Queues a refresh of the SKU source and of the multi-color grid, if that grid exists
            // yet.
            AppContext.post(this::resetColorGrid);

            // The palette id becomes the item guid; with nothing selected it stays empty.
            if (adapter.getSelectedItem() != null) {
                itemGuid = ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette().getId();
            } else {
                itemGuid = "";
            }

            // When no color resolves, buildApplyFuture is still called for this mode before the
            // method returns null.
            YMKPrimitiveData.DetectedColor detectedColor = resolveColor(skuController, getBeautyMode(), adapter);
            if (detectedColor == null) {
                CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
                return null;
            }
            // The color and shine seek bars set the two intensities; both bars start at 50 when
            // buildTryoutEvent creates them.
            detectedColor.setIntensity(colorSeekBar.getProgress());
            detectedColor.setShineIntensity(shineSeekBar.getProgress());
            detectedColors.add(detectedColor);
            // A single-color source wraps the one palette id together with the one detected color.
            sourceBuilder.setColorSource(HairDyeSource.fromColors(Collections.singletonList(itemGuid), detectedColors));
        }
        final ApplyEffectCtrl.ApplyEffectBuilder applyEffectBuilder =
                camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode())
                        .setPatternGuid(patternGuid)
                        .setPaletteGuid(itemGuid)
                        .setSkuSetGuid(skuId)
                        .setColors(detectedColors)
                        .setSource(sourceBuilder.build());
        // Only the SKU set path saves the effect together with that set's metadata; the palette
        // path stores the plain effect. Both run before the request is applied, so the effect is
        // recorded even if the apply later fails.
        if (currentSkuSet != null) {
            PanelDataCenter.saveSkuSetEffectParam(getBeautyMode(), applyEffectBuilder.getEffect(0),
                    SkuSetUnit.getMetadataFor(currentSkuSet));
        } else {
            PanelDataCenter.putEffect(getBeautyMode(), applyEffectBuilder.getEffect(0));
        }
        final ApplyEffectCtrl.ApplyEffectRequest request = applyEffectBuilder.build();
        // get() blocks until the camera's apply future completes. Interruption or failure is
        // logged and reported as a null filter instead of being rethrown.
        try {
            camera.getCameraSettings()
                    .apply(request).get();
            return nonNullLiveFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandFoundationPanel", "", e);
            return null;
        }
    }

    /**
     * Clears the SKU controller's selection and redraws the palette list.
     */
    private void refreshPanels() {
        skuController.resetSelection();
        adapter.refresh();
    }

    /**
     * Reloads the SKU source, then redraws the multi-color grid if it has been built.
     */
    private void resetColorGrid() {
        skuController.refreshSource();
        if (multiColorAdapter != null) {
            multiColorAdapter.refresh();
        }
    }

    /**
     * The base views are set up first, then the main menu, the tabs and a fresh palette adapter,
     * so the tab unit exists before any SKU set load touches it.
     */
    @Override
    protected void updateMenuViews() {
        super.updateMenuViews();
        mainMenu = findView(R.id.live_makeup_main_menu);
        initCategoryTabs();
        findMenuRecycler();
    }

    /**
     * Emits isUserBehavior on the main thread once the SKU set chain completes. If the filter
     * rejects the candidate list, the chain completes with nothing loaded and the value is still
     * emitted.
     */
    @Override
    protected Single<Boolean> createBooleanSingle(final boolean isUserBehavior) {
        return createSkuLoadCompletable(skuController.getSkuDataSource()).toSingleDefault(isUserBehavior).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void applyWhenReady(boolean isUserBehavior) {
        // A stored SKU set guid for this mode selects the two-color path.
        String ymkSkuId = CameraSessionManager.getInstance().getSkuSetGuid(getBeautyMode());
        // Because && binds tighter than ||, this reads (custom and not built-in) or a SKU set guid
        // is present.
        if (skuController.isCustomSku() && !skuController.isBuiltinSku() || !TextUtils.isEmpty(ymkSkuId)) {
            // With no SKU set guid, the custom single-color SKU is applied and the SKU panel is
            // updated.
            if (TextUtils.isEmpty(ymkSkuId)) {
                setSkuApplied(isUserBehavior);
                skuController.updatePanel();
            } else {
                // With a guid, the two-color tab is selected and the grid position of that set's
                // state is opened as if it were tapped.
                categoryTab.selectTab(categoryTab.twoColorTab);
                SkuSetUnit.SkuSetState skuSetState = skuController.getSkuDataSource().getSkuSetState(ymkSkuId);
                onColorPageChanged(multiColorAdapter.indexOf(skuSetState));
            }
        }
    }

    /**
     * Selects a grid entry. The EMPTY state resets the makeup and hides the product info. Any
     * other state points the controller at that set, shows its product info and applies it at
     * once.
     */
    private void onColorPageChanged(int index) {
        multiColorAdapter.setSelectedPosition(index);
        final SkuSetUnit.SkuSetState state = multiColorAdapter.getSelectedItem().getState();
        skuController.hidePanel();
        if (state == SkuSetUnit.SkuSetState.EMPTY) {
            resetAndApplyMakeup();
            loadDeepLinkState();
        } else {
            setCamera(state);
            showProductInfo(skuController.getSkuDataSource());
            applyEffect();
        }
    }

    /**
     * Rebuilds the seek bars and the palette adapter, then applies the effect only when a palette
     * is selected and apply is true.
     */
    @Override
    protected void setSkuApplied(boolean apply) {
        buildTryoutEvent();
        loadLiveFilterAsync();
        refreshRecyclerSelection();
        // -1 means nothing is selected, so the tab selection and live filter are left alone.
        if (adapter.getSelectedPosition() != -1) {
            applyTabSelection(((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette());
            if (apply) {
                subscribeLiveFilter();
            }
        }
    }

    @Override
    protected ColorAdapter<?, ?> getMenuAdapter() {
        return adapter;
    }


    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    /**
     * Every call replaces the adapter, discarding its listeners and items.
     */
    private void findMenuRecycler() {
        recyclerView = getMenuRecycler();
        adapter = createPaletteAdapter();
    }

    /**
     * The order matters: a new adapter is created, item actions and palettes are bound to it, it
     * is attached to the list, and only then are the click listeners set.
     */
    private void loadLiveFilterAsync() {
        findMenuRecycler();
        new SkuItemActionUnit(skuController.getPanel()).bindItem(adapter);
        adapter.setItems(skuController.getPalettes());
        recyclerView.setAdapter(adapter);
        sendTryoutEvent();
    }

    /**
     * Color items select a palette through onMenuIndexChanged; the none item resets the makeup.
     */
    private void sendTryoutEvent() {
        adapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), this::onColorClick);
        adapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), this::onNoneClick);
    }

    private boolean onColorClick(ActionTriggers.TriggerEvent event) {
        logTryoutShown();
        onMenuIndexChanged(event.getPosition());
        return true;
    }

    private boolean onNoneClick(ActionTriggers.TriggerEvent event) {
        logTryoutShown();
        resetAndApplyMakeup();
        return true;
    }

    /**
     * Selects and scrolls to the palette, syncs the tab, pattern index and controller palette,
     * then loads the saved seek bar settings.
     */
    @Override
    protected void onMenuIndexChanged(int index) {
        adapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPosition(recyclerView, index);
        final SkuUnit.Palette palette = ((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette();
        applyTabSelection(palette);
        setPatternIndex(palette.getPatternIndex());
        skuController.selectPatternIndex(palette.getPatternIndex());
        skuController.setPalette(((ColorAdapter.ColorItem) adapter.getSelectedItem()).getPalette());
        // The live filter is subscribed only after the seek bar settings finish loading, so the
        // effect uses the restored intensities.
        HairDyePanel.loadSkuSettings(skuController, colorSeekBar, shineSeekBar).subscribe(RxActions.wrap(this::subscribeLiveFilter));
    }


    /**
     * Hides the seek bars and moves both the palette list and the multi-color grid, if built, back
     * to their first item.
     */
    @Override
    protected void resetAndApplyMakeup() {
        super.resetAndApplyMakeup();
        setSeekBarsValue(View.INVISIBLE);
        adapter.setSelectedPosition(0);
        skuController.refreshSource();
        if (multiColorAdapter != null) {
            multiColorAdapter.setSelectedPosition(0);
        }
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createHairDyeData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuPanelListener;
    }

    /**
     * Index 0 turns hair mode off and hides the main menu and seek bars; any other index, for
     * example 2, turns hair mode on and shows them.
     */
    @Override
    public void onColorCountChange(SkuUnit sku, int index) {
        setHairMode(index != 0);
        skuController.refreshState();
        if (0 != index) {
            mainMenu.setVisibility(View.VISIBLE);
            setSeekBarsValue(View.VISIBLE);
        } else {
            mainMenu.setVisibility(View.INVISIBLE);
            setSeekBarsValue(View.INVISIBLE);
        }
    }

    /**
     * Limits the SKU controller to live-supported modes and uses a hair dye SkuSetUnit as its data
     * source.
     */
    @Override
    SkuUnit.Builder buildSkuPanelController() {
        return super.buildSkuPanelController()
                .setSupportedModes(SupportedMode.LIVE_SUPPORTED)
                .setSkuDataSource(buildSkuConfig());
    }

    /**
     * Creates new seek bars each time. Only drag-driven progress re-applies the effect, and an
     * analytics event is sent on each non-final drag update.
     */
    private void buildTryoutEvent() {
        colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean isBySeekBarDrag, boolean isFinal) {
                if (isBySeekBarDrag) {
                    applyEffect();
                    if (!isFinal) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitle(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean isBySeekBarDrag, boolean isFinal) {
                if (isBySeekBarDrag) {
                    applyEffect();
                    if (!isFinal) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        // Registers both bars with the controller.
        skuController.addSeekBars(colorSeekBar, shineSeekBar);
    }

    /**
     * Does nothing until both seek bars exist.
     */
    private void setSeekBarsValue(int visibilityByte) {
        if (colorSeekBar != null && shineSeekBar != null) {
            colorSeekBar.setUnitVisibility(visibilityByte);
            shineSeekBar.setUnitVisibility(visibilityByte);
        }
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    /**
     * This panel has no pattern list: the pattern adapter and recycler hooks return null, and
     * setPatternIndex does nothing.
     */
    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected void setPatternIndex(int colorIndex) {

    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    private SkuSetUnit buildSkuConfig() {
        return new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE).build();
    }

    /**
     * The candidate list is filtered, then mapped on the main thread to the first vendor's
     * customer key, which names the SKU set whose items are loaded.
     */
    private Completable createSkuLoadCompletable(final SkuSetUnit skuSet) {
        return skuSet.getSkuSetsObservable().toSingle(this::getSkuList).filter((Predicate<List>) skuList -> isSkuListValid(skuSet, skuList))
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::getFirstSkuId)
                .flatMapCompletable(skuId -> loadSkuSetItems(skuSet, skuId));
    }

    private List getSkuList() throws Exception {
        return skuController.getFilteredSkuCandidates();
    }

    /**
     * Passes only when the list is non-empty and the first entry's customer key has at least one
     * SKU set state.
     */
    private static boolean isSkuListValid(SkuSetUnit skuSet, List skuList) throws Exception {
        return !CollectionUtils2.isEmpty(skuList) && !CollectionUtils2.isEmpty(skuSet.getSkuSetStates(((VendorEntry) skuList.get(0)).getCustomerKey()));
    }

    /**
     * Runs on the main thread and has side effects: it shows the tab row and builds the
     * multi-color grid before returning the key.
     */
    private String getFirstSkuId(List skuList) throws Exception {
        categoryTab.setTabVisibility(View.VISIBLE);
        initMultiColorGrid();
        return ((VendorEntry) skuList.get(0)).getCustomerKey();
    }

    private CompletableSource loadSkuSetItems(final SkuSetUnit skuSet, String skuSetId) throws Exception {
        return loadSkuFromSet(skuSet, skuSetId);
    }

    /**
     * States are fetched on io, loaded into the grid adapter on the main thread, then the current
     * set's patterns load on io. The defer makes the current set be read only after the grid load
     * completes.
     */
    private Completable loadSkuFromSet(final SkuSetUnit skuSet, String skuSetId) {
        return Single.fromCallable(() -> fetchSkus(skuSet, skuSetId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::applyPatternList)
                .observeOn(Schedulers.io())
                .andThen(Completable.defer((Callable<CompletableSource>) this::applyCurrentSkuSet));
    }

    private static List fetchSkus(SkuSetUnit skuSet, String skuSetId) throws Exception {
        return skuSet.getSkuSetStates(skuSetId);
    }

    private CompletableSource applyPatternList(List list) throws Exception {
        return multiColorAdapter.load(list);
    }

    private CompletableSource applyCurrentSkuSet() throws Exception {
        return skuController.getSkuDataSource().getCurrentSkuSet().loadPatterns();
    }

    /**
     * Builds the grid with one layout for the none entry and one for color entries, then binds its
     * clicks.
     */
    private void initMultiColorGrid() {
        multiColorRecyclerView = (RecyclerView) findView(R.id.multiColorGridView);
        multiColorAdapter = new MultiColorAdapter(getActivity(),
                new MultiColorAdapter.ItemLayout.NoneEditLayout(R.layout.item_color_hairdye_sku_set_none_live_y4b),
                new MultiColorAdapter.ItemLayout.ColorEditLayout(R.layout.item_color_hairdye_sku_set_color_live_y4b)
        );
        multiColorRecyclerView.setAdapter(multiColorAdapter);
        bindMultiColorClicks();
    }

    private void bindMultiColorClicks() {
        multiColorAdapter.setOnItemTriggerListener(this::onMultiColorClick);
    }

    private boolean onMultiColorClick(ActionTriggers.TriggerEvent ev) {
        onColorPageChanged(ev.getAdapterPosition());
        return true;
    }

    /**
     * Looks up SKU metadata by the set's series guid. With none found, or for EMPTY, the source is
     * just refreshed. Otherwise the first metadata becomes the selected SKU, the current set is
     * updated, and the brand setting uses the first pattern's guid, or an empty one when the set
     * has no pattern.
     */
    private void setCamera(SkuSetUnit.SkuSetState event) {
        if (event == SkuSetUnit.SkuSetState.EMPTY) {
            skuController.refreshSource();
        } else {
            final List<SkuMetadata> sku2candidateIds = skuController.getSkuDataSource().getMetadataList(SkuSetUnit.metadataOf(event.getSkuSet()).getSeriesGuid());
            if (CollectionUtils2.isEmpty(sku2candidateIds)) {
                skuController.refreshSource();
            } else {
                final SkuMetadata metadata = sku2candidateIds.get(0);
                skuController.setSelectedSku(metadata);
                skuController.getSkuDataSource().updateCurrentSkuSet(event);
                String patternId = "";
                if (event.getFirstPattern() != null) {
                    patternId = event.getFirstPattern().getGuid();
                }
                skuController.getSkuDataSource().updateBrandSetting(new SkuUnit.Pattern2(SkuSetUnit.getMetadataFor(event), patternId, getBeautyMode()));
            }
        }
    }

    /**
     * A new info unit is built only when none exists or the current one has a different source.
     */
    protected void showProductInfo(SkuSetUnit skuSet) {
        if (productInfoUnit == null || productInfoUnit.hasDifferentSource(skuSet)) {
            productInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), skuSet, false);
        }
        productInfoUnit.show();
    }

    protected void showProductInfoUnit() {
        if (productInfoUnit != null) {
            productInfoUnit.show();
        }
    }

    /**
     * Only hides the product info, if it exists.
     */
    protected void loadDeepLinkState() {
        if (productInfoUnit != null) {
            productInfoUnit.hide();
        }
    }

    @Override
    protected boolean isReadyForLive() {
        return true;
    }

    /**
     * The tabs start hidden with the single-color tab selected. Single-color shows the seek bars
     * and hides the product info; two-color does the reverse. Both flip to the child at the tab's
     * index.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryTab = new ColorTabUnit(getView()) {
            @Override
            void onSingleColorTabSelected(View v, int index, boolean isByUser) {
                categoryFlipper.setDisplayedChild(index);
                loadDeepLinkState();
                setSeekBarsValue(View.VISIBLE);
            }

            @Override
            void onTwoColorTabSelected(View v, int index, boolean isByUser) {
                categoryFlipper.setDisplayedChild(index);
                showProductInfoUnit();
                setSeekBarsValue(View.INVISIBLE);
            }
        };
        categoryTab.bindClickListeners();
        categoryTab.setTabVisibility(View.GONE);
        categoryTab.selectTab(categoryTab.singleColorTab);
    }

    /**
     * Tab unit with two fixed tabs, single-color then two-color; each tab's selection is forwarded
     * to the abstract callback that subclasses implement.
     */
    private static abstract class ColorTabUnit extends FeatureTabUnit {

        private final SingleColorTab singleColorTab;
        private final TwoColorTab twoColorTab;
        private final List<Tab> tabs;
        private final View selectedTabView;

        ColorTabUnit(View rootView) {
            super(rootView);
            selectedTabView = rootView.findViewById(R.id.selectedTab);
            singleColorTab = new SingleColorTab() {
                @Override
                public void onTabSelected(View v, int index, boolean isByUser) {
                    ColorTabUnit.this.onSingleColorTabSelected(v, index, isByUser);
                }
            };
            twoColorTab = new TwoColorTab() {
                @Override
                public void onTabSelected(View v, int index, boolean isByUser) {
                    ColorTabUnit.this.onTwoColorTabSelected(v, index, isByUser);
                }
            };
            tabs = Arrays.asList(singleColorTab, twoColorTab);
        }

        @Override
        protected List<Tab> getTabs() {
            return tabs;
        }

        /**
         * Only the selected-tab view is shown or hidden.
         */
        final void setTabVisibility(int visibility) {
            selectedTabView.setVisibility(visibility);
        }

        abstract void onSingleColorTabSelected(View v, int index, boolean isByUser);

        abstract void onTwoColorTabSelected(View v, int index, boolean isByUser);

        private static abstract class SingleColorTab extends Tab {

            SingleColorTab() {
                super(R.id.room_tab_single_color);
            }

            @Override
            protected String getName() {
                return ColorUtils.getString(R.string.hair_dye_multi_color_tab_single_color);
            }
        }

        private static abstract class TwoColorTab extends Tab {
            TwoColorTab() {
                super(R.id.room_tab_two_colors);
            }

            @Override
            protected String getName() {
                return ColorUtils.getString(R.string.hair_dye_multi_color_tab_two_colors);
            }
        }
    }

}
