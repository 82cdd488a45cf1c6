/*
 * Drives the eye-color makeup panel, which has a pattern grid, a palette grid, two seek bars and a
 * color picker, all kept in step with a SKU controller and one shared edit record in the
 * DataEditCenter. Loading runs as Rx chains: the SKU's patterns are fetched and loaded into the
 * pattern adapter on the io scheduler, then on the main thread a pattern is selected and the
 * palette grid is filled. Clicks and seek-bar drags write into the edit record through the apply*
 * helpers, whose results decide whether a style request goes to the Stylist. The seek bars must
 * exist before the SKU controller that receives them, and the grids are built only when a template
 * is applied, so later handlers assume both adapters exist.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyecolor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.ErrorConsumers;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Views are inflated from panel_eyecolor in onCreateView, wired in onActivityCreated, and
 * completed in applyTemplate, which builds the two grids and starts the first load.
 */
public final class EyeColorPanel extends BaseMakeupPanel {

    private EyeColorPaletteAdapter paletteAdapter;
    private EyeColorPatternAdapter patternAdapter;
    /**
     * Both grid views stay null until applyTemplate runs initPatternGrid and initPaletteGrid,
     * which is why the tab callbacks check them before scrolling.
     */
    private RecyclerView patternGridView;
    private RecyclerView paletteGridView;
    /**
     * Index 0 of the SKU controller's seek bars; its progress mirrors the record's palette value,
     * and user drags write back into it.
     */
    private SeekBarUnit paletteSeekBar;
    /**
     * Index 1 of the SKU controller's seek bars, titled as size; its progress mirrors the record's
     * pattern value.
     */
    private SeekBarUnit patternSeekBar;
    private SkuItemActionUnit skuUnit;
    /**
     * Package-private so that the anonymous panel listener below can hand it out as the primary
     * SKU.
     */
    SkuUnit skuController;
    private ColorPickerUnit colorPicker;
    private ViewFlipper categoryFlipper;
    private EyeColorTabs categoryTabs;

    /**
     * Set when the applied template's source is a DownloadUseUtils.UseTemplate and read once in
     * previewPatternAndPalettes, where it is cleared after the template's palette has been kept.
     */
    private boolean usingTemplate;

    /**
     * Sends the eye-color feature-room event each time the panel is entered and reports
     * skuController as the SKU that drives the panel.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseSkuPanelListener() {
        @Override
        public void onPanelEnter() {
            new YMKFeatureRoomEvent(YMKFeatures.EventFeature.EyeColor).send();
        }

        @Override
        public SkuUnit getPrimarySku() {
            return skuController;
        }
    };

    // compares two colors ignoring the alpha channel
    public static boolean isSameRgb(int colorA, int colorB) {
        // XOR leaves a bit set wherever the colors differ, and the mask drops the top byte. For
        // 0xFF112233 and 0x80112233 the XOR is 0x7F000000, which masks to 0, so the result is
        // true.
        return ((colorA ^ colorB) & 0x00FFFFFF) == 0;
    }

    /**
     * True for both null and the empty string, so callers treat a missing id and an empty id the
     * same way.
     */
    private static boolean isBlank(String s) {
        return TextUtils.isEmpty(s);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected Completable applyTemplate(EditTemplate template) {
        // The Boolean from loadSkuTemplate becomes the reloadTemplate flag of buildPanelFlow
        // through applyTemplateWithFlag.
        return loadSkuTemplate(skuController).flatMapCompletable(x -> applyTemplateWithFlag(template, x));
    }

    private CompletableSource applyTemplateWithFlag(EditTemplate template, Boolean x) {
        final Object source = template.getSource();
        usingTemplate = source instanceof DownloadUseUtils.UseTemplate;
        // Needs a selected SKU; the picker is keyed by that SKU's guid before any grid is filled.
        colorPicker.setSkuId(skuController.getSelectedSku().getGuid());

        // The seek bars and both grids are built here, after the SKU template has loaded, so
        // everything below can rely on the adapters.
        initSeekBars();
        initPatternGrid();
        initPaletteGrid();

        // The load is subscribed separately and the returned Completable finishes at once, so the
        // caller does not wait for the grids; onTemplateApplied runs when the load completes on
        // the main thread.
        buildPanelFlow(x)
                .subscribe(CompletableObservers.toAction(this::onTemplateApplied));
        return Completable.complete();
    }

    /**
     * Runs after the grids are filled, syncing seek bars, the bound SKU and tab visibility to the
     * loaded state.
     */
    private void onTemplateApplied() throws Exception {
        updateSeekBarsFromData();
        bindSelectedSku(skuController);
        updateCategoryVisibility();
    }

    private void updateSeekBarsFromData() {
        final DataEditCenter.DataEditRecord entry = getEditData();
        // The record stores floats and the seek bars take ints, so the values are truncated; a
        // stored 40.0F becomes progress 40.
        final int paletteIndex = (int) entry.getPaletteValue();
        final int patternIndex = (int) entry.getPatternValue();

        patternSeekBar.setProgress(patternIndex);
        paletteSeekBar.setProgress(paletteIndex);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(R.layout.panel_eyecolor, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The SKU unit must come first: it builds the seek bars that initColorPicker hands to the
        // picker, and the controller that getEditData reads from.
        initSkuUnit();
        initColorPicker();
    }

    private void initSkuUnit() {
        initSeekBars();
        initSkuController();
        initCategoryTabs();

        // Removing the currently selected SKU item re-runs the pattern flow for whatever pattern
        // row is still selected, which refreshes palettes and restyles.
        skuUnit = new SkuItemActionUnit(skuController.getPanel()) {
            @Override
            protected void onItemDeleted(boolean isSkuSelected, String skuId) {
                if (isSkuSelected) {
                    buildPatternFlow(patternAdapter.getSelectedItem())
                            .subscribe(CompletableObservers.empty());
                }
            }
        };
    }

    private void initSeekBars() {
        // Only user drags are acted on, so a setProgress call made while syncing from data does
        // not write back or restyle. While the flag logged as isTracking is set, only a preview
        // task is built; once it clears, the request also records history and saves.
        patternSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean shouldEnsureTerminalCall) {
                Log.d("EyeColorPanel", "[onProgressChanged] pattern progress:" + progress
                        + " fromUser:" + fromUser
                        + " isTracking:" + shouldEnsureTerminalCall);
                if (fromUser) {
                    YMKApplyBaseEvent.markApplied();
                    applyPatternProgress(progress);
                    applyStyle(false, !shouldEnsureTerminalCall);
                }
            }
        };
        // Drags are reported through a listener from UnitFactory that uses the PROCESSING busy
        // text.
        patternSeekBar.setListener(UnitFactory.fromEditView(EyeColorPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
        patternSeekBar.setTitle(R.string.beautifier_size);

        // Same flow as the pattern bar, but the progress goes into the record's palette value.
        paletteSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean shouldEnsureTerminalCall) {
                Log.d("EyeColorPanel", "[onProgressChanged] palette progress:" + progress
                        + " fromUser:" + fromUser
                        + " isTracking:" + shouldEnsureTerminalCall);
                if (fromUser) {
                    YMKApplyBaseEvent.markApplied();
                    applyPaletteProgress(progress);
                    applyStyle(false, !shouldEnsureTerminalCall);
                }
            }
        };
        paletteSeekBar.setListener(UnitFactory.fromEditView(EyeColorPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
        paletteSeekBar.setTitle(R.string.beautifier_color);
    }

    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);

        // Each callback flips to the tab's page and scrolls that page's grid so its selected row
        // is visible. onTabSelected scrolls the palette grid and onTabChanged the pattern grid;
        // the null checks cover the time before applyTemplate builds the grids.
        categoryTabs = new EyeColorTabs(getView()) {
            @Override
            void onTabSelected(View view, int position, boolean fromUser) {
                categoryFlipper.setDisplayedChild(position);
                if (paletteGridView != null) {
                    RecyclerViewScroller.scrollToPosition(paletteGridView,
                            ((ActionTriggers) paletteGridView.getAdapter()).getSelectedPosition());
                }
            }

            @Override
            void onTabChanged(View view, int position, boolean fromUser) {
                categoryFlipper.setDisplayedChild(position);
                if (patternGridView != null) {
                    RecyclerViewScroller.scrollToPosition(patternGridView,
                            ((ActionTriggers) patternGridView.getAdapter()).getSelectedPosition());
                }
            }
        };
        // Starts on the tab held in tabSelectListener, which forwards to onTabChanged and so shows
        // the pattern page.
        categoryTabs.bindClickListeners();
        categoryTabs.selectTab(categoryTabs.tabSelectListener);
    }

    private void updateCategoryVisibility() {
        // The tab bar is visible only for built-in SKUs; when it is shown, it is reset to the
        // pattern tab.
        categoryTabs.setContainerVisibility(skuController.isBuiltinSku() ? View.VISIBLE : View.GONE);
        if (skuController.isBuiltinSku()) {
            categoryTabs.selectTab(categoryTabs.tabSelectListener);
        }
    }

    private void initSkuController() {
        // Seek bar slot 0 is the palette bar and slot 1 the pattern bar, so the seek bars must
        // already exist. SKU changes go to onSkuChanged, and the controller shows only while a
        // pattern is selected.
        skuController = new SkuUnit.Builder(this)
                .setSimpleSeriesListener(this::onSkuChanged)
                .setSeekBar(0, paletteSeekBar)
                .setSeekBar(1, patternSeekBar)
                .setShowCondition(this::hasSelectedSku)
                .withDefaults()
                .build();
    }

    /**
     * A SKU switch resets the tabs and the flipper to page 0, rekeys the picker, and reloads with
     * reloadTemplate true so that a selected pattern row is applied again through
     * buildPatternFlow.
     */
    private void onSkuChanged(SkuUnit unit, SkuMetadata metadata, boolean fromUser) {
        bindSelectedSku(unit);

        categoryTabs.selectTab(categoryTabs.tabSelectListener);
        updateCategoryVisibility();
        categoryFlipper.setDisplayedChild(0);
        colorPicker.setSkuId(metadata.getGuid());

        buildPanelFlow(true)
                .subscribe(CompletableObservers.empty());
    }

    /**
     * Pattern2.NONE marks no selection; anything else lets the SKU controller show.
     */
    private boolean hasSelectedSku() {
        return skuController.getSelectedPattern() != SkuUnit.Pattern2.NONE;
    }

    private void initPaletteGrid() {
        paletteGridView = (RecyclerView) findView(R.id.colorGridView);
        paletteGridView.setItemAnimator(null); // no animation
        paletteAdapter = new EyeColorPaletteAdapter(getActivity());
        paletteGridView.setAdapter(paletteAdapter);

        // Only rows of the COLOR view type react to clicks.
        registerPaletteViewType();
    }

    private void initPatternGrid() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyeColorPatternAdapter(this, patternGridView);

        // The pattern adapter is wrapped by the SKU item unit, and the click listener is
        // registered on the adapter that the wrappers share.
        patternGridView.setAdapter(skuUnit.bindItem(patternAdapter));
        registerPatternClick();
        // The barrier wrapper keeps item focus while the activity's barrier is visible, shows the
        // barrier over the pattern grid on request, and hides it when it is dismissed.
        patternGridView.setAdapter(skuUnit.bindItemWithBarrier(
                patternAdapter,
                new SkuItemActionUnit.ItemBarrierListener() {
                    @Override
                    public boolean shouldRetainFocus() {
                        return getEditViewActivity().isBarrierShown();
                    }

                    @Override
                    public void onBarrierEvent(BarrierView.OnBarrierTouchListener ev) {
                        getEditViewActivity().showBarrier(patternGridView, ev);
                    }

                    @Override
                    public void onBarrierDismissed() {
                        getEditViewActivity().hideBarrier();
                    }
                }));
    }

    private void registerPaletteViewType() {
        ActionTriggers.OnItemTriggerListener onPaletteClicked = this::onPaletteClicked;
        paletteAdapter.setOnItemTriggerListener(
                EyeColorPaletteAdapter.ViewType.COLOR.ordinal(), onPaletteClicked);
    }

    /**
     * Clicking the row that is already selected is consumed without changes. Otherwise the palette
     * goes to the SKU controller, and when findFirstTextureIndex gives null or empty, the pattern
     * grid moves to findPatternPosition and that pattern is pushed as well before the record is
     * updated and restyled.
     */
    private boolean onPaletteClicked(ActionTriggers.TriggerEvent event) {
        int position = event.getAdapterPosition();
        if (position == paletteAdapter.getSelectedPosition()) {
            return true;
        }
        YMKApplyBaseEvent.markApplied();

        paletteAdapter.setSelectedPosition(position);
        EyeColorPaletteAdapter.ColorItem selectedItem = (EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem();
        skuController.setPalette(selectedItem.getPalette());

        if (isBlank(patternAdapter.findFirstTextureIndex())) {
            patternAdapter.setSelectedPosition(patternAdapter.findPatternPosition());
            skuController.setPattern(patternAdapter.getSelectedItem().getPattern());
        }
        applyChanges();
        return true;
    }

    private void registerPatternClick() {
        ActionTriggers.OnItemTriggerListener onPatternSelected = this::onPatternClicked;
        patternAdapter.setOnItemTriggerListener(onPatternSelected);
    }

    /**
     * Clicking the selected row again does nothing; a new row runs the full pattern flow, which
     * refills the palettes and applies the change.
     */
    private boolean onPatternClicked(ActionTriggers.TriggerEvent event) {
        int position = event.getAdapterPosition();
        if (position == patternAdapter.getSelectedPosition()) {
            return true;
        }
        YMKApplyBaseEvent.markApplied();
        patternAdapter.setSelectedPosition(position);
        EyeColorPatternAdapter.PatternItem item = patternAdapter.getSelectedItem();
        buildPatternFlow(item).subscribe(CompletableObservers.empty());
        return true;
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState sessionState = event.getSessionState();
        if (!event.isStateRestored()) {
            return;
        }

        final String prevSkuId = skuController.getSelectedSku().getGuid();
        addDisposable(skuController.pickSession(sessionState)
                .toSingleDefault(Boolean.TRUE)
                .flatMapCompletable(forceReload -> reloadForEvent(prevSkuId, forceReload))
                .subscribe(this::onReloadComplete, ErrorConsumers.logErrors));
    }

    /**
     * For the same SKU, only the pattern row is reselected, and the palette is either cleared,
     * when the pattern guid is blank, or refreshed. For a different SKU, the full panel load runs
     * without reapplying a template, followed by a palette refresh.
     */
    private CompletableSource reloadForEvent(String oldSkuId, Boolean forceReload)
            throws Exception {
        final String skuId = skuController.getSelectedSku().getGuid();
        updateSeekBarsFromData();

        final YMKPrimitiveData.PatternData data = skuController.getSelectedPattern().getData();

        Completable op = Completable.complete();
        if (skuId.equals(oldSkuId)) {
            selectPaletteForPattern(data);
            if (isBlank(data.getGuid())) {
                paletteAdapter.clearSelection();
            } else {
                op = buildPatternPreview();
            }
        } else {
            return buildPanelFlow(false).andThen(buildPatternPreview());
        }
        return op;
    }

    private void onReloadComplete() throws Exception {
        bindSelectedSku(skuController);
        updateCategoryVisibility();
    }

    /**
     * getPatterns and the adapter's loadItems run on the io scheduler; selection and palette work
     * then continue on the main thread, since they touch views.
     */
    private Completable buildPanelFlow(boolean reloadTemplate) {
        return Single.fromCallable((Callable<List>) this::loadSkuList)
                .flatMap((Function<List, SingleSource<List>>) this::loadPatternsFor)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(list -> afterSkuLoad(reloadTemplate, list));
    }

    private List loadSkuList() throws Exception {
        return skuController.getPatterns();
    }

    private SingleSource loadPatternsFor(List skuItems) throws Exception {
        return patternAdapter.loadItems(skuItems);
    }

    /**
     * The pattern row matching the controller's pattern is selected first. With reloadTemplate and
     * a selected row, the pattern flow also writes the record and restyles; otherwise only the
     * palette grid is refilled.
     */
    private CompletableSource afterSkuLoad(boolean reloadTemplate, List patternItems) throws Exception {
        final SkuUnit.Pattern2 selectedPattern = skuController.getSelectedPattern();

        final YMKPrimitiveData.PatternData data = selectedPattern.getData();
        selectPaletteForPattern(data);

        if (reloadTemplate && patternAdapter.hasSelection()) {
            return buildPatternFlow(patternAdapter.getSelectedItem());
        }

        return buildPatternPreview();
    }

    /**
     * No scheduler is set here, so the list is built on whichever thread subscribes; in
     * reloadForEvent that is the main thread, after buildPanelFlow has switched to it.
     */
    private Completable buildPatternPreview() {
        return Single.fromCallable((Callable<List>) this::loadPatternItems)
                .flatMapCompletable(this::applyPreviewList);
    }

    private CompletableSource applyPreviewList(List paletteItems) throws Exception {
        return Completable.fromRunnable((Runnable) () -> applyPalettes(paletteItems));
    }

    /**
     * After the palette grid is refilled, the row of the controller's selected palette is
     * selected.
     */
    private void applyPalettes(List palettes) {
        paletteAdapter.setItems(palettes);
        selectPaletteItem(skuController.getSelectedPalette());
    }

    /**
     * Selects a pattern row by guid. An unknown guid falls back to row 0, and an empty adapter
     * leaves the selection untouched; for example, a missing guid among 5 rows selects row 0.
     */
    private void selectPaletteForPattern(YMKPrimitiveData.PatternData selectedPattern) {
        int index = patternAdapter.getPositionByKey(selectedPattern.getGuid());
        if (index == -1) {
            if (patternAdapter.getItemCount() == 0) {
                return;
            }
            index = 0;
        }
        patternAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPosition(patternGridView, index);
    }

    /**
     * With a pattern row selected and no texture index, no palette row is selected. Otherwise the
     * row is found by palette id, and an id not in the grid also clears the selection.
     */
    private void selectPaletteItem(SkuUnit.Palette palette) {
        if (patternAdapter.hasSelection() && isBlank(patternAdapter.findFirstTextureIndex())) {
            paletteAdapter.clearSelection();
            return;
        }

        final int index = paletteAdapter.positionOfId(palette.getId());
        if (index == -1) {
            paletteAdapter.clearSelection();
            return;
        }

        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPosition(paletteGridView, index);
    }

    /**
     * A custom pattern row supplies its own textures as the palette list; any other row uses the
     * SKU controller's palettes.
     */
    private List<SkuUnit.Palette> loadPatternItems() {
        return hasPatternSelection()
                ? patternAdapter.getTextures(skuController)
                : skuController.getPalettes();
    }

    private boolean hasPatternSelection() {
        return patternAdapter.isCustomItem(patternAdapter.getSelectedPosition());
    }

    /**
     * The pattern is pushed to the controller at once, before the async load, so loadPatternItems
     * and any later reads see the new pattern. Auto-pick is switched on for the controller.
     */
    private Completable buildPatternFlow(EyeColorPatternAdapter.PatternItem pattern) {
        skuController.setPattern(pattern.getPattern());
        skuController.setAllowAutoPick(true);
        final SkuUnit.Pattern2 selected = pattern.getPattern();

        return Single.fromCallable((Callable<List>) this::loadPatternItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable((patternItems) -> previewPatternAndPalettes(selected, patternItems));
    }

    /**
     * A blank pattern id means no pattern, so the palette is set to NONE. Otherwise the palette
     * row is chosen in this order: the template's palette when a template is pending and that
     * palette is among the SKU's palettes, then the pattern's default palette from PanelDataCenter
     * for an assigned pattern, then the controller's selected palette, and last the first COLOR
     * row. If there is no COLOR row at all, it returns without applying changes.
     */
    private CompletableSource previewPatternAndPalettes(
            SkuUnit.Pattern2 selected, List patternItems) throws Exception {
        paletteAdapter.setItems(patternItems);

        if (isBlank(selected.getId())) {
            paletteAdapter.clearSelection();
            skuController.setPalette(SkuUnit.Palette.NONE);
            paletteAdapter.clearSelection();
        } else {

            int index = -1;
            if (selected.isAssigned()) {
                // The template branch runs once: clearing usingTemplate makes later pattern
                // changes fall through to the pattern's default palette.
                if (usingTemplate && containsSku(skuController.getSelectedPalette().getId())) {
                    usingTemplate = false;

                    index = paletteAdapter.positionOfId(skuController.getSelectedPalette().getId());
                } else {
                    index = paletteAdapter.positionOfId(PanelDataCenter.getPaletteIdOfPattern(selected.getId()));
                }
            }

            if (index == -1) {
                final SkuUnit.Palette selectedPalette = skuController.getSelectedPalette();
                index = paletteAdapter.positionOfId(selectedPalette.getId());
            }

            if (index < 0) {
                paletteAdapter.clearSelection();
                Log.e("EyeColorPanel", "updatePreviewForPalettesAndPattern::index couldn't be invalid");

                index = findFirstColorIndex();
                if (index == -1) {
                    Log.warn("EyeColorPanel",
                            "is there no palette in adapter?", new NotAnError());
                    return Completable.complete();
                }
            }

            // The chosen row becomes the controller's palette, and selectPaletteItem then scrolls
            // to it or clears it under the texture rule.
            paletteAdapter.setSelectedPosition(index);
            final SkuUnit.Palette selectedPalette = ((EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette();
            skuController.setPalette(selectedPalette);
            selectPaletteItem(selectedPalette);
        }
        applyChanges();
        return Completable.complete();
    }

    /**
     * Rows of other view types are skipped; with view types [other, COLOR, COLOR] the result is 1.
     * It returns -1 when no COLOR row exists, including on an empty adapter.
     */
    private int findFirstColorIndex() {
        for (int i = 0; i < paletteAdapter.getItemCount(); i++) {
            if (paletteAdapter.getItemViewType(i) == EyeColorPaletteAdapter.ViewType.COLOR.ordinal()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches by palette id among the controller's palettes; skuId must not be null, since equals
     * is called on it.
     */
    private boolean containsSku(String skuId) {
        final List<SkuUnit.Palette> palettes = skuController.getPalettes();
        for (SkuUnit.Palette p : palettes) {
            if (skuId.equals(p.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built-in SKUs take the value from the record; other SKUs start from 40, the same value as
     * the record's default palette value. The result is passed through the controller's
     * getColorIndices as the left index before it reaches the palette bar.
     */
    private void updateAlphaFromData() {
        int alpha = skuController.isBuiltinSku() ? (int) getEditData().getPaletteValue() : 40;
        SkuUnit.ColorIndices indices = new SkuUnit.ColorIndices.Builder().setLeftIndex(alpha).build();
        alpha = skuController.getColorIndices(indices).getLeftIndex();
        paletteSeekBar.setProgress(alpha);
    }

    /**
     * Built-in SKUs take the record's pattern value; other SKUs start from 0. The value is mapped
     * through getColorIndices as the right index before it reaches the pattern bar.
     */
    private void updateBlurFromData() {
        int blur = skuController.isBuiltinSku() ? (int) getEditData().getPatternValue() : 0;
        SkuUnit.ColorIndices indices = new SkuUnit.ColorIndices.Builder().setRightIndex(blur).build();
        blur = skuController.getColorIndices(indices).getRightIndex();
        patternSeekBar.setProgress(blur);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    /**
     * Creates a default record on first use: the selected SKU, empty pattern and palette guids, no
     * colors, palette value 40 and pattern value 0. The record is then read back from the center,
     * so callers always get the stored instance.
     */
    private DataEditCenter.DataEditRecord getEditData() {
        final DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.DataEditRecord entry = dataEditCenter.getEditData();
        if (entry == null) {
            dataEditCenter.setEditData(
                    new DataEditCenter.DataEditRecord(
                            skuController.getSelectedSku(),
                            "",
                            "",
                            Collections.emptyList(),
                            40.0F,
                            0.0F));

            entry = dataEditCenter.getEditData();
        }
        return entry;
    }

    /**
     * When the pattern id matches the record, it reports UNCHANGED. Otherwise the record is
     * replaced with a new one that keeps the palette guid, colors and both values; a custom
     * pattern row stores NO_SKU instead of the pattern's SKU. The id must not be null.
     */
    private SavingResult applyPatternSelection(SkuUnit.Pattern2 selectedPattern) {
        final DataEditCenter.DataEditRecord entry = getEditData();
        final String prevPatternId = entry.getPatternGuid();
        if (selectedPattern.getId().equals(prevPatternId)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditRecord editEntry = new DataEditCenter.DataEditRecord(
                hasPatternSelection() ? SkuManager2.NO_SKU : selectedPattern.getSkuMetadata(),
                selectedPattern.getId(),
                entry.getPaletteGuid(),
                entry.getColors(),
                entry.getPaletteValue(),
                entry.getPatternValue());
        getEditCenter().setEditData(editEntry);
        return SavingResult.MODIFIED;
    }

    /**
     * Unlike the pattern step, this one changes the current record in place, setting both the
     * palette guid and the palette's colors.
     */
    private SavingResult applyPaletteSelection(SkuUnit.Palette selectedPalette) {
        final DataEditCenter.DataEditRecord entry = getEditData();
        final String prevPaletteId = entry.getPaletteGuid();
        if (selectedPalette.getId().equals(prevPaletteId)) {
            return SavingResult.UNCHANGED;
        }

        entry.setPaletteGuid(selectedPalette.getId());
        entry.setColors(selectedPalette.getData().getColors());
        return SavingResult.MODIFIED;
    }

    /**
     * An int is compared with the stored float; a stored 40.0F and progress 40 give UNCHANGED.
     */
    private SavingResult applyPaletteProgress(int paletteProgress) {
        final DataEditCenter.DataEditRecord entry = getEditData();
        if (paletteProgress == entry.getPaletteValue()) {
            return SavingResult.UNCHANGED;
        }
        entry.setPaletteValue(paletteProgress);

        return SavingResult.MODIFIED;
    }

    /**
     * Same check as the palette value, but for the pattern value that the size bar drives.
     */
    private SavingResult applyPatternProgress(int blur) {
        final DataEditCenter.DataEditRecord entry = getEditData();
        if (blur == entry.getPatternValue()) {
            return SavingResult.UNCHANGED;
        }
        entry.setPatternValue(blur);

        return SavingResult.MODIFIED;
    }

    /**
     * Pending Stylist tasks are cancelled before anything else. Seek bars are then synced from the
     * record, and the pattern, palette and both seek bar values are written back. UNCHANGED and
     * MODIFIED both carry isSuccess true, so the flag is true once the palette step runs, and a
     * style is requested whenever a pattern row is selected.
     */
    private void applyChanges() {
        Stylist.getInstance().cancelPendingTasks();

        updateBlurFromData();
        updateAlphaFromData();

        boolean liveStylingRequired = false;
        SkuUnit.Pattern2 pattern = null;
        if (patternAdapter.hasSelection()) {
            final EyeColorPatternAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
            pattern = patternItem.getPattern();
            SavingResult result = applyPatternSelection(pattern);
            liveStylingRequired = result.isSuccess;
            Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());
        }

        // The palette comes from the selected row; with rows but no selection, the controller's
        // palette is used; with no rows, it logs and returns before any palette or progress is
        // saved.
        SkuUnit.Palette palette;
        if (paletteAdapter.hasSelection()) {
            final EyeColorPaletteAdapter.ColorItem colorItem = (EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem();
            palette = colorItem.getPalette();
        } else if (paletteAdapter.getItemCount() > 0) {
            // pretend we've got the palette
            Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::None pattern with fake palette");
            palette = skuController.getSelectedPalette();
        } else {
            Log.e("EyeColorPanel", "applyWhenPatternOrPaletteChanged::palette list couldn't be empty");
            return;
        }
        SavingResult result = applyPaletteSelection(palette);
        liveStylingRequired |= result.isSuccess;
        Log.info("EyeColorPanel", "applyWhenPatternOrPaletteChanged::ConfigErrorCode=" + result.name());

        liveStylingRequired |= applyPaletteProgress(paletteSeekBar.getProgress()).isSuccess;
        liveStylingRequired |= applyPatternProgress(patternSeekBar.getProgress()).isSuccess;

        if (liveStylingRequired && pattern != null) {
            applyStyle(true, true);
        }
    }

    /**
     * A pending picker edit overrides the record's colors, and the first color's value becomes the
     * palette value, so the list must not be empty. Otherwise the picker is refreshed from the
     * record. advanced builds a history, preview and save task; otherwise preview only. The
     * request wraps a new DataEditCenter built from the panel's center, with the Stylist's no-op
     * task.
     */
    private void applyStyle(boolean skipNonMakeup, boolean advanced) {
        bindSelectedSku(skuController);

        if (colorPicker.consumePending()) {
            final DataEditCenter.DataEditRecord entry = getEditData();
            entry.setColors(colorPicker.getColors());
            entry.setPaletteValue(colorPicker.getColors().get(0).getValue());
        } else {
            applyPickerState(getEditData());
        }

        BeautifierTaskInfo taskInfo = advanced
                ?
                BeautifierTaskInfo.builder()
                        .withHistory()
                        .withPreview()
                        .withSave()
                        .build()
                :
                BeautifierTaskInfo.builder()
                        .withPreview()
                        .build();

        Stylist.StyleRequest request = new Stylist.StyleRequest.StyleRequestBuilder(
                new DataEditCenter(getEditCenter()), taskInfo)
                .setTask(Stylist.getInstance().noopTask)
                .setForced(skipNonMakeup)
                .build();

        applyStyle(request);
    }

    private void initColorPicker() {
        // The compare handler is shared by startCompare and stopCompare.
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this, new InvokeAction() {
            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> newColors) {
                // newColors is not read; the restyle takes colors from the picker when it has a
                // pending edit, and otherwise from the record.
                applyStyle(true, true);
            }

            @Override
            public Completable prepare() {
                // The current SKU and pattern pair is marked as edited in ColorPaletteEditor
                // before the save flow is returned.
                ColorPaletteEditor.getInstance().markEdited(
                        getEditData().getSku().getGuid(), getEditData().getPatternGuid());
                return buildSaveFlow();
            }

            @Override
            public void onColorEdited() {
                saveNewPalette();
            }

            @Override
            public void onUploadConfirmed() {
                patternAdapter.clearSelection();
            }

            // Stored colors for the selected palette and pattern are looked up through
            // buildDataEditCenter; if there are none, nothing happens. Otherwise they are written
            // into the palette data and the record, the record is replaced, the picker is
            // refreshed, the edited mark is cleared, and the save flow runs on the main thread.
            // The busy indicator closes in doFinally on success or failure, and only success
            // restyles.
            @Override
            public void reset() {
                final DataEditCenter.DataEditRecord entry = buildDataEditCenter().getEditData();
                final List<YMKPrimitiveData.DetectedColor> colors = entry.getColors();
                if (CollectionUtils.isEmpty(colors)) {
                    return;
                }
                final YMKPrimitiveData.ColorPrimitive colorData = ((EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                colorData.setColors(colors);
                getEditData().setColors(colors);
                getEditCenter().setEditData(entry);
                applyPickerState(entry);
                final BusySession busySession = showBusyIndicator();
                ColorPaletteEditor.getInstance()
                        .clearEdited(entry.getSku().getGuid(), entry.getPatternGuid());
                addDisposable(buildSaveFlow()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> applyResetColors(colors), e -> logResetFailure(e)));
            }

            private void applyResetColors(List<YMKPrimitiveData.DetectedColor> colors) throws Exception {
                setColors(colors);
            }

            private void logResetFailure(Throwable e) throws Exception {
                Log.e("EyeColorPanel", "[onReset] failed.", e);
            }

            @Override
            public void openCamera() {
                // Needs a selected palette row and a selected pattern row. The pattern guid is
                // sent under both SkuItemGuid and PatternGuid, along with the feature type, the
                // SKU guid and the palette guid.
                final YMKPrimitiveData.ColorPrimitive palette = ((EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = patternAdapter.getSelectedItem().getPattern().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuController.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", pattern.getGuid())
                        .putExtra("PatternGuid", pattern.getGuid())
                        .putExtra("PaletteGuid", palette.getGuid()));
            }

            @Override
            public void startCompare() {
                compareHandler.show(colorPicker, buildDataEditCenter());
            }

            @Override
            public void stopCompare() {
                compareHandler.hide(colorPicker);
            }

            // The palette bar is set from the first picker color, so the picker must hold at least
            // one color. Locked rows are redrawn, and a locked palette row also takes the picker's
            // colors. The palette data is then applied with the pattern looked up by the record's
            // pattern guid.
            Completable buildSaveFlow() {
                paletteSeekBar.setProgress(colorPicker.getColors().get(0).getValue());
                if (paletteAdapter.isLocked(paletteAdapter.getSelectedPosition())) {
                    ((EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem()).setColors(colorPicker.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                if (patternAdapter.isLocked(patternAdapter.getSelectedPosition())) {
                    patternAdapter.notifyItemChanged(patternAdapter.getSelectedPosition());
                }
                return PanelDataCenter.applyPalette(
                        ((EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem())
                                .getPalette().getData(),
                        PanelDataCenter.getPattern(getEditData().getPatternGuid()),
                        getEditCenter(),
                        getBeautyMode());
            }

            // Returns a new center built from the panel's center. When ColorPaletteStore holds
            // colors for the selected palette and pattern guids, a new record with those colors
            // replaces its data, with the first color's value as the palette value; otherwise the
            // data is left as it was.
            DataEditCenter buildDataEditCenter() {
                final EyeColorPaletteAdapter.ColorItem item = (EyeColorPaletteAdapter.ColorItem) paletteAdapter.getSelectedItem();
                final YMKPrimitiveData.ColorPrimitive paletteData = item.getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = patternAdapter.getSelectedItem().getPattern().getData();
                final DataEditCenter dataEditCenter = new DataEditCenter(getEditCenter());
                final List<YMKPrimitiveData.DetectedColor> colors = ColorPaletteStore.getInstance()
                        .getColors(paletteData.getGuid(), pattern.getGuid());
                if (!CollectionUtils.isEmpty(colors)) {
                    final DataEditCenter.DataEditRecord entry = new DataEditCenter.DataEditRecord(dataEditCenter.getEditData());
                    entry.setColors(colors);
                    entry.setPaletteValue(colors.get(0).getValue());
                    dataEditCenter.setEditData(entry);
                }

                return dataEditCenter;
            }

            // Does nothing without a record or when the store already has an entry for the palette
            // and pattern pair. Otherwise each color's value is set to the truncated palette
            // value, for example 40.0F becomes 40, and the colors are stored under the beauty mode
            // and both guids.
            void saveNewPalette() {
                final DataEditCenter.DataEditRecord entry = getEditCenter().getEditData();
                if (entry == null) {
                    return;
                }

                if (!ColorPaletteStore.getInstance().contains(entry.getPaletteGuid(), entry.getPatternGuid())) {
                    final List<YMKPrimitiveData.DetectedColor> colors = entry.getColors();
                    for (YMKPrimitiveData.DetectedColor c : colors) {
                        c.setValue((int) entry.getPaletteValue());
                    }
                    ColorPaletteStore.ColorPaletteEntry colorEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(entry.getPaletteGuid())
                            .setPatternGuid(entry.getPatternGuid())
                            .setColors(colors)
                            .build();
                    ColorPaletteStore.getInstance().put(colorEntry);
                }
            }
        });

        // The picker gets both seek bars, and when a record already exists its colors are pushed
        // in at once.
        colorPicker.setSeekBarUnits(paletteSeekBar, patternSeekBar);
        if (getEditCenter().getEditData() != null) {
            applyPickerState(getEditCenter().getEditData());
        }
    }

    /**
     * The picker is enabled only when the entry has colors. Each non-null color in the panel's
     * record gets the record's palette value before the entry's colors are handed to the picker.
     */
    private void applyPickerState(DataEditCenter.DataEditRecord entry) {
        if (!CollectionUtils.isEmpty(entry.getColors())) {
            for (YMKPrimitiveData.DetectedColor color : getEditData().getColors()) {
                if (color == null) {
                    continue;
                }
                color.setValue((int) getEditData().getPaletteValue());
            }
            colorPicker.setColors(entry.getColors());
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }

    /**
     * isSuccess is true for UNCHANGED and MODIFIED and false for ERROR_OCCURRED; applyChanges ORs
     * it into its restyle flag.
     */
    private enum SavingResult {
        UNCHANGED(true),
        MODIFIED(true),
        ERROR_OCCURRED(false);

        public final boolean isSuccess;

        SavingResult(boolean success) {
            this.isSuccess = success;
        }
    }

    /**
     * Two tabs under tabContainerView. The PatternTab forwards to onTabChanged and the ColorTab to
     * onTabSelected, so subclasses handle the pattern page in onTabChanged and the color page in
     * onTabSelected.
     */
    private abstract static class EyeColorTabs extends FeatureTabUnit {
        private final View tabContainer;
        private final FeatureTabUnit.PatternTab tabSelectListener;
        private final FeatureTabUnit.ColorTab tabChangeListener;
        private final List<FeatureTabUnit.Tab> tabListeners;

        EyeColorTabs(View view) {
            super(view);
            tabContainer = view.findViewById(R.id.tabContainerView);

            tabSelectListener = new FeatureTabUnit.PatternTab() {
                @Override
                public void onTabSelected(View v, int position, boolean fromUser) {
                    EyeColorTabs.this.onTabChanged(v, position, fromUser);
                }
            };
            tabChangeListener = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View v, int position, boolean fromUser) {
                    EyeColorTabs.this.onTabSelected(v, position, fromUser);
                }
            };
            // The order of this fixed-size list is the order that getTabs reports: the pattern tab
            // first, then the color tab.
            tabListeners = Arrays.asList(tabSelectListener, tabChangeListener);
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabListeners;
        }

        /**
         * Hides or shows the whole tab bar; updateCategoryVisibility shows it only for built-in
         * SKUs.
         */
        final void setContainerVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onTabSelected(View view, int position, boolean fromUser);

        abstract void onTabChanged(View view, int position, boolean fromUser);
    }
}
