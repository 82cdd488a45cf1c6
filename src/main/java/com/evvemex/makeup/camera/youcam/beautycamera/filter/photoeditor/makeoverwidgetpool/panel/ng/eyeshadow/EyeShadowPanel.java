/*
 * Drives the eye-shadow editing panel. A tab bar flips between a palette list and a pattern list,
 * an optional category row groups built-in palettes by color count, and a palette browser and
 * color picker offer finer edits. User picks flow from the recycler adapters into SkuUnit, and
 * from there through the save helpers into the EYE_SHADOW record of the panel's DataEditCenter.
 * Each save helper reports UNCHANGED or MODIFIED, so applyCurrentSelection renders only when
 * something changed. Palette and pattern lists are fetched on AsyncTask's thread pool and
 * delivered on the main thread by FutureBinder, with a busy flag and one deferred reload
 * serialising reloads. InitMode flags decide which steps a reload takes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.pf.ymk.template.MakeupTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ViewAnimationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.FavoritePaletteSavedDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

/**
 * Relies on BaseMakeupPanel for the shared edit center (getEditCenter), rendering (applyStyle),
 * busy indicators, view lookup and disposable tracking. The methods below keep the EYE_SHADOW
 * record in that edit center in step with what the palette and pattern lists show.
 */
public final class EyeShadowPanel
        extends BaseMakeupPanel {

    /**
     * Checked at the top of loadItems, loadPatterns, applyEffect and the favorite click handler.
     * When pass() is false, those calls return at once, so no reload, render or save starts.
     */
    private final ActivityChecker.HangUpFilter hangUpFilter =
            PermissionChecker.of(this);

    /**
     * Editable palette state for built-in SKUs: the source palette, the edited colors, the pattern
     * and the step-by-step editing flag. Most code reads or writes it only after
     * skuUnit.isBuiltinSku() is true.
     */
    private PerfectStyleUnit paletteModel;

    private ColorPickerUnit colorPickerUnit;
    /**
     * Replaced by initPaletteAdapter on every palette reload. Built-in SKUs get the adapter that
     * paletteModel creates for the current category, and other SKUs get an
     * EyeShadowPaletteAdapter. This is why several methods test the concrete type before casting.
     */
    private DefaultColorAdapter<? extends ColorAdapter.ColorItem, ?> paletteAdapter;

    /**
     * Replaced on each successful pattern fetch by resetPatternViews, so its listeners are
     * registered in initPatternAdapter each time rather than once.
     */
    private EyeShadowPatternAdapter patternAdapter;

    /**
     * True from loadItems until markIdle. While it is set, scheduleInit parks its reload in
     * deferredAction instead of starting a second one.
     */
    private boolean busy;
    /**
     * Holds at most one pending reload. A later scheduleInit overwrites an earlier one, and
     * markIdle runs it once and then resets it to a no-op.
     */
    private Runnable deferredAction = Runnables.doNothing();

    /**
     * Source of the selected series, palette and pattern that the save helpers copy into the edit
     * record.
     */
    SkuUnit skuUnit;

    /**
     * Series whose palettes the adapter was last filled for. loadItems skips the palette fetch and
     * goes straight to refresh when the selected series matches it and the mode does not force a
     * fetch.
     */
    private SkuMetadata currentSeries;

    /**
     * Wraps the SKU panel's item actions. It is built with isActionEnabled returning false and is
     * rebound to every new palette adapter.
     */
    private SkuItemActionUnit skuItemActions;
    private EyeShadowToolHolder toolHolder;

    /**
     * Category row holding favorites and palettes grouped by color count. Its adapter and recycler
     * are rebuilt by refreshCategoryRow and refreshPaletteCategory, which then restore a
     * selection.
     */
    private View categoryContainer;
    private EyeShadowPaletteCategoryAdapter categoryAdapter;
    private RecyclerView categoryRecyclerView;

    /**
     * The displayed child follows the tab position. Child 0 is the palette page, and
     * handleTabSwitch treats that page as the state where editing must not start.
     */
    private ViewFlipper categoryFlipper;
    private EyeShadowTabs tabUnit;

    private RecyclerView paletteRecyclerView;
    private RecyclerView patternRecyclerView;

    /**
     * Overlay for browsing palettes. paletteBrowserContainer behind it is clickable only while the
     * browser is shown, so a tap outside the browser closes it.
     */
    private PaletteBrowser paletteBrowser;
    private View paletteBrowserContainer;

    /**
     * Created lazily on first use and then reused. Both look up the manual-edit button, and
     * editingGroup also looks up the color widgets.
     */
    private ViewGroupFinder editingGroup;
    private ViewGroupFinder colorGroup;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eye_shadow, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters here. tabUnit must exist before initPaletteModel registers a mode listener
        // that calls it. skuUnit must exist before the action unit wraps its panel. paletteModel
        // must exist before initPaletteAdapter asks it for a built-in adapter. The category
        // adapter is still null at this point, so the first palette adapter is built for the
        // UNDEFINED category.
        initCategoryFlipper();
        initSkuUnit();
        initSkuItemActions();
        initPaletteModel();
        initPaletteAdapter();
        initPaletteRecycler();
        initPatternAdapter();
        initPatternRecycler();
        initCategoryAdapter();
        initCategoryContainer();
        initPaletteBrowser();
        initToolHolder();
        // Runs before initColorPicker, which reads this record's colors to decide whether the
        // picker starts enabled.
        ensureEditRecord();
        initColorPicker();
    }

    /**
     * The listener passed here is the same colorPickerListener that initPaletteModel handed to
     * paletteModel, so the picker and the palette model report to one object.
     */
    private void initColorPicker() {
        colorPickerUnit = ColorPickerUnit.create(this, colorPickerListener);
        colorPickerUnit.setSeekBarUnits(new SeekBarUnit[]{paletteModel.getSeekBar()});
        applyColorPickerSelection(currentEditRecord());
    }

    /**
     * The picker mirrors the given record. It is enabled and filled with the record's colors when
     * the list has entries, and disabled otherwise.
     */
    private void applyColorPickerSelection(DataEditCenter.DataEditRecord data) {
        if (!CollectionUtils2.isEmpty((Collection) data.getColors())) {
            colorPickerUnit.setColors(data.getColors());
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    private void initCategoryFlipper() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        // The tab callbacks are defined inline so they can reach the panel's units.
        // bindClickListeners must run after construction to wire them.
        tabUnit = new EyeShadowTabs(getView()) {

            @Override
            void onPaletteTabSelected(View child, int pos, boolean switched) {
                //if mode if step up, always turn off and back to palette mode
                if (paletteModel.isEditing()) {
                    // Only a real tab switch leaves editing mode. Reselecting the palette tab
                    // while editing keeps the step-by-step state.
                    if (switched) {
                        paletteModel.setEditing(false);
                        skuUnit.disableEditing();
                    }
                } else {
                    // Outside editing mode, SKU editing is switched off on every palette-tab
                    // selection.
                    skuUnit.disableEditing();
                }

                //do not restore palette, trigger it when tab pattern is selected

                setBrowserVisible(skuUnit.isBuiltinSku());
                setBrowserClickable(true);
                categoryFlipper.setDisplayedChild(pos);
                scrollToRecyclerSelection(paletteRecyclerView);
            }

            @Override
            void onPatternTabSelected(View child, int pos, boolean switched) {
                // The page is flipped before handleTabSwitch, because that method reads
                // getDisplayedChild to decide whether editing may start.
                categoryFlipper.setDisplayedChild(pos);
                handleTabSwitch(switched);
                setBrowserVisible(skuUnit.isBuiltinSku());
                setBrowserClickable(false);
                scrollToRecyclerSelection(patternRecyclerView);
            }

            @Override
            void onBrowserButtonClick(View v) {
                // The browser's highlight is synced before it opens. When the user has edited
                // colors, no palette is highlighted.
                syncPaletteForSku(skuUnit.getSelectedSku());
                paletteBrowser.show();
                new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.UNFOLD)
                        .send();
            }
        };
        tabUnit.bindClickListeners();
    }

    /**
     * Starts editing for the pattern page. A built-in SKU enters step-by-step editing only on a
     * real tab switch, and then syncs SKU editing with the palette selection. Any other SKU always
     * gets SKU editing enabled and is handed to the tool holder.
     */
    private void handleTabSwitch(boolean switched) {
        //make sure it is not initial state
        if (categoryFlipper.getDisplayedChild() == 0) {
            return;
        }

        if (skuUnit.isBuiltinSku()) {
            //if switch from color mode, apply perfect mode palette
            if (switched) {
                paletteModel.setEditing(true);
                syncPatternSelection();
            }
        } else {
            skuUnit.enableEditing();
            toolHolder.bindSku(skuUnit);
        }
    }

    /**
     * SKU editing stays off when nothing is selected or when the selected palette is locked.
     * Otherwise it is enabled and the tool holder gets the model's colors. isLocked is evaluated
     * first, with position -1 when nothing is selected.
     */
    private void syncPatternSelection() {
        if (paletteAdapter.isLocked(paletteAdapter.getSelectedPosition()) || !paletteAdapter.hasSelection()) {
            skuUnit.disableEditing();
        } else {
            skuUnit.enableEditing();
            refreshToolSeries();
        }
    }

    /**
     * The series listener runs in order: bind the SKU's product info, make the new series the
     * selection (saving it and starting a SERIES_CHANGE reload), then point the color picker at
     * the series guid. The SKU listener shows the category row only for the PerfectStyle SKU.
     */
    private void initSkuUnit() {
        skuUnit =
                new SkuUnit.Builder(this)
                        .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {

                            @Override
                            public void onSeriesChange(
                                    SkuUnit skuUnit, SkuMetadata newSeries, boolean hasItem) {
                                bindSelectedSku(skuUnit);
                                selectSeries(newSeries);
                                colorPickerUnit.setSkuId(newSeries.getGuid());
                            }
                        })

                        .setSkuChangeListener(new SkuUnit.SkuChangeListener() {
                            @Override
                            public void onSkuChange(SkuUnit sender, SkuMetadata newSku) {
                                categoryContainer
                                        .setVisibility(
                                                SkuManager2.isPerfectStyleSku(newSku) ? View.VISIBLE : View.GONE);
                            }
                        })

                        .build();
        skuUnit.start();
    }

    /**
     * Order matters here. The SKU selection and the saved record are updated before loadItems
     * compares the selected series with currentSeries. SERIES_CHANGE always refetches palettes
     * and, for built-in SKUs, resets the palette model.
     */
    private void selectSeries(SkuMetadata newSeries) {
        skuUnit.setSelectedSku(newSeries);
        saveSeries(newSeries);
        loadItems(InitMode.SERIES_CHANGE);
    }

    /**
     * Palette actions load the named palette under a busy indicator that doFinally closes on
     * success or error. Afterwards the browser is refreshed when it was requested. Otherwise the
     * five-color category is selected when paletteAdapter.allDefault() is true.
     */
    private void initSkuItemActions() {
        skuItemActions = new SkuItemActionUnit(skuUnit.getPanel()) {

            protected boolean isActionEnabled() { return false; }

            protected void onPaletteAction(boolean show, String label) {
                final BusySession session = EyeShadowPanel.this.showBusyIndicator();
                EyeShadowPanel.this.fetchPalette(label)
                        .doFinally(session::close)
                        .subscribe(
                                RxConsumers.fromAction(
                                        () -> afterDialogShow(show)),
                                RxErrorHandlers.DEFAULT);
            }

            private void afterDialogShow(boolean showPaletteBrowser) throws Exception {
                if (showPaletteBrowser) {
                    paletteBrowser.refresh();
                } else {
                    if (paletteAdapter.allDefault()) {
                        selectFiveColorCategory();
                    }
                }
            }
        };
    }

    /**
     * Acts only for the PerfectStyle SKU. When hasColorChanges finds the model's colors differ
     * from its source palette, the browser is set to NONE so that no palette is highlighted;
     * otherwise it gets the model's palette.
     */
    private void syncPaletteForSku(SkuMetadata sku) {
        if (SkuManager2.isPerfectStyleSku(sku)) {
            PerfectStyleUnit.State state = paletteModel.getState();
            boolean modified = hasColorChanges(state);
            paletteBrowser.setPalette(modified ? SkuUnit.Palette.NONE : state.getPalette());
        }
    }

    /**
     * Position 0 collapses the palette model, hides the editing widgets and rebuilds the category
     * row. Any other position shows the manual-edit button. The category row stays visible only
     * for the built-in SKU at position 0.
     */
    @Override
    public void onPatternCountChange(final SkuUnit sku, int pos) {
        super.onPatternCountChange(sku, pos);

        if (pos == 0) {
            paletteModel.collapse();
            showEditingGroup();
            refreshCategoryRow();
        } else {
            showColorGroup();
        }

        categoryContainer.setVisibility(sku.isBuiltinSku() && pos == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Despite the name, this sets the manual button and the color widgets INVISIBLE, which hides
     * them while keeping their layout space.
     */
    private void showEditingGroup() {
        if (editingGroup == null) {
            editingGroup =
                    ViewGroupFinder.of(
                            getView(), R.id.editingManualButton, R.id.colorWidgets);
        }
        editingGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the manual-edit button visible. The color widgets are left as they are.
     */
    private void showColorGroup() {
        if (colorGroup == null) {
            colorGroup = ViewGroupFinder.of(getView(), R.id.editingManualButton);
        }
        colorGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the category row but keeps the previous category selected when it still exists,
     * falling back to DEFAULT and then to position 0. Example: FAVORITE was selected but the
     * rebuilt adapter lacks it, so positionOfCategory returns -1 and the three-color DEFAULT
     * position is used instead.
     */
    private void refreshCategoryRow() {
        PaletteCategory savedCategory = currentCategory();
        initCategoryAdapter();
        initCategoryContainer();

        int pos = findCategoryPosition(categoryAdapter, savedCategory);
        categoryAdapter.setSelectedPosition(pos);
        RecyclerViewScroller.scrollToPosition(categoryRecyclerView, pos);
    }

    private void initPaletteAdapter() {
        //初始化paletteAdapter 普通模式和PerfectStyle模式的展示各不相同
        paletteAdapter =
                skuUnit.isBuiltinSku()
                        ?
                        paletteModel.createPaletteAdapter(getActivity(), currentCategory()) :
                        new EyeShadowPaletteAdapter(getActivity());

        // Each new adapter is rebound to the item actions, because the previous adapter is
        // discarded.
        skuItemActions.bindItem(paletteAdapter);

        // Tapping the NONE item at a new position resets to the selected palette with no pattern
        // through applyNewPalette. Tapping the already selected position only scrolls.
        paletteAdapter.setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.NONE.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ActionTriggers.TriggerEvent p) {
                        int pos = p.getPosition();

                        if (pos != paletteAdapter.getSelectedPosition()) {
                            paletteAdapter.setSelectedPosition(pos);

                            clearApplyEvent();
                            applyNewPalette();
                        }
                        scrollPaletteToSelection();
                        return true;
                    }
                });

        // The palette row and its five sub-palette color cells share one handler, so a tap on any
        // of them selects the tapped position.
        ActionTriggers.OnItemTriggerListener paletteTrigger =
                this::onPaletteTriggered;
        paletteAdapter
                .setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.PALETTE.ordinal(), paletteTrigger);
        //sub palette
        paletteAdapter
                .setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), paletteTrigger);
        paletteAdapter
                .setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), paletteTrigger);
        paletteAdapter
                .setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), paletteTrigger);
        paletteAdapter
                .setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), paletteTrigger);
        paletteAdapter
                .setOnItemTriggerListener(EyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), paletteTrigger);
    }

    /**
     * A new position clears the apply event, selects and applies the palette, reloads patterns,
     * and highlights the same palette in the browser. The already selected position only scrolls.
     * Always returns true so the tap counts as handled.
     */
    private boolean onPaletteTriggered(ActionTriggers.TriggerEvent p) {
        int pos = p.getPosition();

        if (pos != paletteAdapter.getSelectedPosition()) {
            clearApplyEvent();
            selectPaletteIndex(pos);
            paletteBrowser.selectPalette(paletteAdapter.getItem(pos).getPalette());
        }

        scrollPaletteToSelection();
        return true;
    }

    /**
     * Works only for EyeShadowPaletteAdapter and for positions from 1 up to itemCount-1; position
     * 0 and anything out of range are skipped. It refreshes the palette row and its sub-palette
     * row, then scrolls to the later of the two. Example: palette at 4 with its sub palette
     * reported at 4 gives [4, 5] and scrolls to 5; a sub palette at 9 gives [4, 9] and scrolls to
     * 9.
     */
    private void scrollPaletteToSelection() {
        int pos = paletteAdapter.getSelectedPosition();
        if (pos > 0 && paletteAdapter.getItemCount() > pos) {
            if (paletteAdapter instanceof EyeShadowPaletteAdapter) {
                List<Integer> positions =
                        new ArrayList<>();

                positions.add(pos);
                ColorAdapter.ColorItem paletteUnit = paletteAdapter.getItem(pos);
                int nextPos = ((EyeShadowPaletteAdapter) paletteAdapter).findSubPalettePosition(paletteUnit.getPalette().getId());
                positions.add(nextPos == pos ? pos + 1 : nextPos);

                paletteAdapter.notifyPositions(positions);

                int scrollTo = Math.max(positions.get(0), positions.get(1));
                RecyclerViewScroller.scrollToPosition(paletteRecyclerView, scrollTo);
            }
        }
    }

    /**
     * Resets to the selected palette with no pattern. The model, the pattern list, the SKU and the
     * record all get the palette and Pattern2.NONE. The series is set to EMPTY_SKU and the colors
     * to an empty list. Patterns are then reloaded and the result is rendered, even when nothing
     * was modified.
     */
    private void applyNewPalette() {
        SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
        SkuUnit.Pattern2 pattern = SkuUnit.Pattern2.NONE;
        paletteModel.clearTemporaryState();

        if (skuUnit.isBuiltinSku()) {
            paletteModel.setPalette(palette);
            paletteModel.setPattern(pattern, null);
        }
        // Cleared directly because the pattern reload below runs asynchronously.
        patternAdapter.clearSelection();

        skuUnit.setPalette(palette);
        savePaletteId(palette);

        skuUnit.setPattern(pattern);
        savePatternId(pattern);

        // saveSeries builds a new record whenever the SKU guid differs, so the order of these
        // saves decides which record instance receives each value.
        saveSeries(SkuManager2.EMPTY_SKU);
        saveColors(Collections.emptyList());

        // UPDATE_ITEMS has no DO_APPLY flag, so the pattern callback targets the pattern id just
        // saved in the record (NONE's) and does not re-apply the selection.
        loadPatterns(InitMode.UPDATE_ITEMS);
        applyEffect(true, true);
        hideProductItemInfo();
    }

    /**
     * Must follow initCategoryAdapter. It looks up the row views again and attaches whatever
     * categoryAdapter currently holds.
     */
    private void initCategoryContainer() {
        categoryContainer = findView(R.id.eyeshadow_palette_category_container);

        categoryRecyclerView =
                (RecyclerView) categoryContainer.findViewById(R.id.theGridView);
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    /**
     * A category tap records the category's event name, marks it selected, hides the row and
     * switches to the PerfectStyle series. The SERIES_CHANGE reload started by selectSeries reads
     * this selection through currentCategory() when it fetches palettes, and selectFirstSeries
     * follows.
     */
    private void initCategoryAdapter() {
        categoryAdapter = new EyeShadowPaletteCategoryAdapter(getActivity());
        categoryAdapter.setOnItemTriggerListener(EyeShadowPaletteCategoryAdapter.ViewType.CATEGORY.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ActionTriggers.TriggerEvent p) {
                        skuUnit.setCategoryEvent(
                                categoryAdapter.getItem(p.getPosition())
                                        .category.eventName);
                        categoryAdapter.setSelectedPosition(p.getPosition());
                        categoryContainer.setVisibility(View.GONE);
                        selectSeries(SkuManager2.PERFECT_STYLE_SKU);

                        skuUnit.selectFirstSeries();
                        return true;
                    }
                });
    }

    /**
     * Path for a tapped palette: highlight it, push it to the SKU marked dirty, then reload
     * patterns with BUILD_IMAGE. The pattern callback then re-applies the selection and renders.
     */
    private void selectPaletteIndex(int pos) {
        paletteAdapter.setSelectedPosition(pos);
        applyPaletteToSku(paletteAdapter.getSelectedItem().getPalette());
        loadPatterns(InitMode.BUILD_IMAGE);
    }

    /**
     * Every palette change made through here marks the SKU dirty. A plain skuUnit.setPalette, as
     * in applyNewPalette, does not.
     */
    private void applyPaletteToSku(SkuUnit.Palette palette) {
        skuUnit.setPalette(palette);
        skuUnit.setDirty(true);
    }

    private void initPaletteRecycler() {
        paletteRecyclerView =
                (RecyclerView) findView(R.id.paletteRecyclerView);
        paletteRecyclerView.setAdapter(paletteAdapter);
    }

    /**
     * Builds a fresh pattern adapter. Its listeners are set here because resetPatternViews calls
     * this again on every pattern fetch.
     */
    private void initPatternAdapter() {
        patternAdapter =
                new EyeShadowPatternAdapter(this, patternRecyclerView);

        patternAdapter.setOnItemTriggerListener(
                EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ActionTriggers.TriggerEvent p) {
                        int paletteIndex = paletteAdapter.getSelectedPosition();
                        // A pattern needs a usable palette. With nothing selected (-1) or a locked
                        // palette selected, the palette highlight jumps to the first non-default
                        // palette before the pattern is applied.
                        if (paletteIndex == -1 || paletteAdapter.isLocked(paletteIndex)) {
                            paletteAdapter.setSelectedPosition(paletteAdapter.firstNonDefaultIndex());
                            scrollPaletteToSelection();
                        }
                        int patternIndex = p.getPosition();

                        // Tapping the already selected pattern does nothing more.
                        if (patternIndex != patternAdapter.getSelectedPosition()) {
                            clearApplyEvent();
                            selectPatternIndex(patternIndex);
                        }
                        return true;
                    }
                });

        // Long presses on patterns do nothing.
        patternAdapter
                .setOnItemLongTriggerListener(EyeShadowPatternAdapter.ViewType.PATTERN.ordinal(),
                        ActionTriggers.OnItemTriggerListener.NO_OP);

        patternAdapter.setOnItemTriggerListener(ActionTriggers.OnItemTriggerListener.NO_OP);
    }

    /**
     * handleTabSwitch(true) runs before saving, so the editing state matches the new pattern.
     * applyCurrentSelection then writes palette, pattern and colors into the record and renders if
     * any of them changed.
     */
    private void selectPatternIndex(int pos) {
        patternAdapter.setSelectedPosition(pos);
        SkuUnit.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
        skuUnit.setPattern(pattern);

        if (skuUnit.isBuiltinSku()) {
            paletteModel.setPattern(pattern, null);
        }

        handleTabSwitch(true);
        applyCurrentSelection();
    }

    private void initPatternRecycler() {
        patternRecyclerView =
                (RecyclerView) findView(R.id.patternRecyclerView);
        patternRecyclerView.setAdapter(patternAdapter);
    }

    private void initPaletteModel() {
        paletteModel =
                new PerfectStyleUnit(this, ActivityIntentSource.checkNotNull(getView()));

        // The tab container is INVISIBLE while the model reports index 0 and visible otherwise.
        paletteModel.setOnModeChangeListener(new PerfectStyleUnit.OnModeChangeListener() {
            @Override
            public void onModeChanged(int perfectStyleIndex) {
                tabUnit.setTabContainerVisibility(perfectStyleIndex == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // One listener object serves both the state callbacks and the apply callbacks.
        PaletteSelectionListener modeListener = new PaletteSelectionListener();
        paletteModel.setOnStateChangeListener((PerfectStyleUnit.OnStateChangeListener) modeListener);
        paletteModel.setOnApplyListener((PerfectStyleUnit.OnApplyListener) modeListener);

        paletteModel
                .setOnFavoriteClickListener(
                        new PerfectStyleUnit.OnFavoriteClickListener() {
                            @Override
                            public void onFavoriteClick(View v, PerfectStylePaletteAdapter.PaletteItem paletteUnit) {
                                if (!hangUpFilter.pass()) {
                                    return;
                                }
                                // An activated favorite button saves the current state as a user
                                // palette, shows a confirmation dialog and sends an event.
                                // Otherwise the palette whose id is in the record is opened.
                                if (v.isActivated()) {
                                    onPaletteSaveRequested(paletteUnit);
                                    new FavoritePaletteSavedDialog(getActivity())
                                            .show();

                                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FAVORITE)
                                            .send();
                                } else {
                                    openCurrentPalette();
                                }
                            }
                        });

        paletteModel.setColorPickerHost(colorPickerListener);
    }

    /**
     * The browser is built hidden. The clickability of the container behind it follows the
     * browser's visibility callbacks.
     */
    private void initPaletteBrowser() {
        paletteBrowser =
                new PaletteBrowser.Builder()
                        .setPanel(this)
                        .setView(findView(R.id.paletteBrowser))
                        .setSkuUnit(skuUnit)
                        .setActionUnit(skuItemActions)
                        .build();
        paletteBrowser.hide();

        View containerView = initBrowserContainer();

        paletteBrowser.setVisibilityListener(
                new PaletteBrowser.VisibilityListener() {

                    @Override
                    public void onShow(boolean willShow) {
                        containerView.setClickable(true);
                    }

                    @Override public void onHide(boolean willHide) { containerView.setClickable(false); }
                });

        paletteBrowser.setOnPaletteSelectedListener(
                new PaletteBrowser.OnPaletteSelectedListener() {
                    @Override public void onPaletteSelected(SkuUnit.Palette selectedPalette, boolean trigger) {
                        // A triggered pick while every adapter palette is a default one switches
                        // to the five-color category instead of applying the pick.
                        if (trigger && paletteAdapter.allDefault()) {
                            selectFiveColorCategory();
                            return;
                        }
                        clearApplyEvent();
                        // A browser pick is applied like a list pick, and BUILD_IMAGE then reloads
                        // patterns and renders.
                        applyPaletteSelection(selectedPalette);
                        loadPatterns(InitMode.BUILD_IMAGE);
                    }
                });

        paletteBrowser.setOnMoreClickListener(
                getClickWrapper().wrap(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                skuItemActions.startCategoryDownload(
                                        CategoryType.EYE_SHADOWS, getString(
                                                R.string.beautifier_eye_shadow));
                            }
                        }));
    }

    /**
     * Tapping the container closes the browser. The container starts non-clickable so that it does
     * not take touches while the browser is hidden.
     */
    private View initBrowserContainer() {
        paletteBrowserContainer = findView(R.id.paletteBrowserContainer);
        paletteBrowserContainer.setOnClickListener(
                getClickWrapper().wrap(
                        new View.OnClickListener() {
                            @Override public void onClick(View v) { hidePaletteBrowser(); }
                        }));
        paletteBrowserContainer.setClickable(false);
        return paletteBrowserContainer;
    }

    private void hidePaletteBrowser() {
        paletteBrowser.hide();
        paletteBrowserContainer.setClickable(false);
    }

    /**
     * Selects COLOR_5 in the row before switching to the PerfectStyle series, because the
     * resulting palette fetch reads the row's selection for its color count.
     */
    private void selectFiveColorCategory() {
        categoryAdapter.setSelectedPosition(categoryAdapter.positionOfCategory(PaletteCategory.COLOR_5));
        selectSeries(SkuManager2.PERFECT_STYLE_SKU);
    }

    /**
     * Lookup order is the saved category, then DEFAULT, then 0. Example: the saved FAVORITE is
     * absent (-1), so the DEFAULT position is used; if that is absent too, the result is 0.
     */
    private static int findCategoryPosition(
            EyeShadowPaletteCategoryAdapter adapter,
            PaletteCategory savedCategory) {
        int pos = adapter.positionOfCategory(savedCategory);

        if (pos < 0) {
            pos = findDefaultCategoryPosition(adapter);
        }

        return pos < 0 ? 0 : pos;
    }

    private static int findDefaultCategoryPosition(EyeShadowPaletteCategoryAdapter adapter) {
        return adapter.positionOfCategory(PaletteCategory.DEFAULT);
    }

    /**
     * The model is told first. If the adapter then has no selection, NONE is pushed to the SKU in
     * place of the given palette. The adapter then selects and highlights whichever id was pushed,
     * and the list scrolls to it.
     */
    private void applyPaletteSelection(SkuUnit.Palette palette) {
        paletteModel.selectPalette(palette);

        if (!paletteAdapter.hasSelection()) {
            palette = SkuUnit.Palette.NONE;
        }

        applyPaletteToSku(palette);
        refreshToolSeries();
        int paletteIndex = paletteAdapter.positionOfId(palette.getId());
        paletteAdapter.setSelectedPosition(paletteIndex);
        paletteAdapter.highlight(palette.getId());
        scrollToRecyclerSelection(paletteRecyclerView);
    }

    private void initToolHolder() {
        toolHolder = new EyeShadowToolHolder(this);
    }

    /**
     * Seeds a placeholder record (NO_SKU, empty palette and pattern ids, null colors) so later
     * reads of the EYE_SHADOW record find one. An existing record is kept.
     */
    private void ensureEditRecord() {
        DataEditCenter editCenter = getEditCenter();

        if (editCenter.getRecord(BeautyMode.EYE_SHADOW) == null) {
            editCenter.setRecord(BeautyMode.EYE_SHADOW, new DataEditCenter.DataEditRecord(SkuManager2.NO_SKU, "", "", null, 0));
        }
    }

    /**
     * The tool holder receives colors only while the model is in editing mode.
     */
    private void refreshToolSeries() {
        if (paletteModel.isEditing()) {
            toolHolder.setColors(paletteModel.getState().getColors());
        }
    }

    /**
     * Falls back to UNDEFINED before the category adapter exists and while nothing is selected.
     * UNDEFINED's colorCount is -1.
     */
    private PaletteCategory currentCategory() {
        if (categoryAdapter != null && categoryAdapter.hasSelection()) {
            return categoryAdapter.getSelectedItem().category;
        }
        return PaletteCategory.UNDEFINED;
    }

    private static void clearApplyEvent() { YMKApplyBaseEvent.markApplied(); }

    /**
     * Second half of a reload, run once the palette list is in place. It resolves and highlights
     * the palette and updates the product info. For the built-in SKU it then resets the model or
     * reloads the browser, depending on the mode. It finishes by either fetching patterns (whose
     * callback clears busy) or calling markIdle directly.
     */
    private void refresh(InitMode mode) {
        SkuUnit.Palette palette = resolvePalette(mode, skuUnit.getSelectedPalette());
        updateSkuUiForPalette(palette);

        if (skuUnit.isBuiltinSku()) {
            paletteModel.prepare();

            // Every mode except UPDATE_ITEMS resets the model and reloads the browser. The browser
            // is preset to the model's palette unless its colors were edited, in which case null
            // leaves the browser's palette as it is.
            if (mode.shouldResetPerfectStyleUnit()) {
                paletteModel.reset();
                prepareForMode(palette, mode);
                PerfectStyleUnit.State state = paletteModel.getState();

                SkuUnit.Palette statePalette = state.getPalette();
                bindPaletteLoad((hasColorChanges(state)) ? null : statePalette);
            } else {
                // UPDATE_ITEMS reaches this branch. After the browser reloads, its highlight is
                // resynced with the model.
                if (mode.shouldFetchPalette()) {
                    FutureBinder.bind(
                            bindPaletteLoad(null),
                            PermissionChecker
                                    .wrap(
                                            PermissionChecker.of(this),
                                            new FutureResultListener<Boolean>() {
                                                @Override
                                                public void onSuccess(Boolean result) {
                                                    syncPaletteForSku(skuUnit.getSelectedSku());
                                                }

                                                @Override public void onFailure(Throwable error) {
                                                }
                                            }));
                }
            }
        }

        if (mode.shouldFetchPattern()) {
            loadPatterns(mode);
        } else {
            markIdle();
        }
    }

    /**
     * Returns the palette to show. If the palette is found, it is highlighted and scrolled to. The
     * exception is the built-in SKU on SERIES_CHANGE with NONE: there, and whenever the palette is
     * missing on SERIES_CHANGE, the first non-default palette is picked instead. Other cases with
     * a missing palette either clear the highlight (history modes) or push NONE to the SKU.
     */
    private SkuUnit.Palette resolvePalette(InitMode mode, SkuUnit.Palette palette) {
        final int index = indexOfPalette(palette);

        if (index >= 0) {
            if (!skuUnit.isBuiltinSku() || mode != InitMode.SERIES_CHANGE
                    || palette != SkuUnit.Palette.NONE) {
                paletteAdapter.setSelectedPosition(index);
                scrollToRecyclerSelection(paletteRecyclerView);
                scrollPaletteToSelection();
            } else {
                palette = pickPaletteFromAdapter();
            }
        } else {
            if (skuUnit.isBuiltinSku() && mode == InitMode.SERIES_CHANGE) {
                palette = pickPaletteFromAdapter();
            } else if (mode.isHistoryChange()) {
                paletteAdapter.clearSelection();
            } else {
                palette = SkuUnit.Palette.NONE;
                applyPaletteToSku(palette);
            }
        }
        return palette;
    }

    private int indexOfPalette(SkuUnit.Palette palette) {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            int index = paletteAdapter.positionOfId(palette.getId());
            if (index < 0) {
                index = ((PerfectStylePaletteAdapter) paletteAdapter).positionOfId(palette.getId());
            }
            return index;
        } else {
            return paletteAdapter.positionOfId(palette.getId());
        }
    }

    /**
     * Chooses the first non-default item and uses its state palette when the adapter is the
     * PerfectStyle one, so edited colors come along. Returns NONE when there is no such item.
     * Either way it highlights the choice and pushes it to the SKU marked dirty.
     */
    private SkuUnit.Palette pickPaletteFromAdapter() {
        SkuUnit.Palette palette;
        int pos = paletteAdapter.firstNonDefaultIndex();
        if (pos >= 0) {
            if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
                palette =
                        ((PerfectStylePaletteAdapter) paletteAdapter)
                                .getItem(pos)
                                .getState()
                                .getPalette();
            } else {
                palette = paletteAdapter.getItem(pos).getPalette();
            }
        } else {
            palette = SkuUnit.Palette.NONE;
        }
        paletteAdapter.setSelectedPosition(paletteAdapter.positionOfId(palette.getId()));
        applyPaletteToSku(palette);
        return palette;
    }

    /**
     * NONE hides the product info, and any other palette rebinds the selected SKU's info.
     */
    private void updateSkuUiForPalette(SkuUnit.Palette palette) {
        if (palette == SkuUnit.Palette.NONE) {
            hideProductItemInfo();
        } else {
            bindSelectedSku(skuUnit);
        }
    }

    private boolean isBusy() { return busy; }

    private void markBusy() { busy = true; }

    /**
     * busy is cleared before the deferred reload runs so that reload can set it again. The no-op
     * reset afterwards makes the action run once.
     */
    private void markIdle() {
        busy = false;
        deferredAction.run();
        deferredAction = Runnables.doNothing();
    }

    /**
     * First half of a reload. Modes that fetch patterns clear the model and, unless
     * DO_NOT_CHANGE_TAB is set, return to the palette tab. A changed series or FETCH_PALETTE
     * rebuilds the palette adapter and fetches palettes off the main thread; otherwise refresh
     * runs at once. busy stays set until markIdle.
     */
    private void loadItems(final InitMode mode) {
        if (!hangUpFilter.pass()) {
            return;
        }
        markBusy();

        if (mode.shouldFetchPattern()) {
            paletteModel.clear();
            if (!mode.shouldKeepTab()) {
                tabUnit.selectTab(tabUnit.paletteTab);
            }
        }

        SkuMetadata series = skuUnit.getSelectedSku();

        if (!SkuMetadata.isSameSku(currentSeries, series) || mode.shouldFetchPalette()) {
            currentSeries = series;

            // The adapter and recycler are rebuilt before the fetch, so the result lands in a
            // fresh adapter and the old listeners are dropped.
            initPaletteAdapter();
            initPaletteRecycler();

            Callable<List<SkuUnit.Palette>> fetchCallable =
                    new Callable<List<SkuUnit.Palette>>() {

                        @Override
                        public List<SkuUnit.Palette> call() throws Exception {
                            List<SkuUnit.Palette> palettes = fetchPalettes();
                            // getData and getColors are called on each palette inside the worker
                            // task, so whatever loading those getters do runs off the main thread.
                            for (SkuUnit.Palette p : palettes) {
                                p.getData();
                                p.getColors();
                            }
                            return palettes;
                        }

                        private List<SkuUnit.Palette> fetchPalettes() {
                            List<SkuUnit.Palette> result;

                            if (skuUnit.isBuiltinSku()) {
                                // Built-in SKU: the favorite position gives the user's saved
                                // palettes, and any other category gives palettes with that
                                // category's color count (-1 for UNDEFINED). Other SKUs get all
                                // palettes.
                                final int pos = categoryAdapter.getSelectedPosition();
                                if (categoryAdapter.isFavoritePosition(pos)) {
                                    result = skuUnit.getUserPalettes();
                                } else {
                                    result =
                                            skuUnit.getPalettes(
                                                    currentCategory().colorCount);
                                }
                            } else {
                                result = skuUnit.getPalettes();
                            }

                            return result;
                        }
                    };

            ListenableFutureTask<List<SkuUnit.Palette>> fetchPaletteTask =
                    ListenableFutureTask.create(fetchCallable);

            // FutureBinder delivers the result on the main thread (CallingThread.MAIN) through the
            // permission-checked callback. The busy session it opens is closed in
            // FetchCallback.onComplete.
            FutureBinder.bind(
                    fetchPaletteTask,
                    PermissionChecker
                            .wrap(
                                    PermissionChecker.of(this),
                                    new PaletteFetchCallback(
                                            mode, showDelayedBusyIndicator(1500L, 0))),
                    CallingThread.MAIN);

            AsyncTask.THREAD_POOL_EXECUTOR
                    .execute(fetchPaletteTask);
        } else {
            refresh(mode);
        }
    }

    /**
     * Fetches patterns in the background and hands them to PatternFetchCallback with the mode,
     * which decides how the pattern is restored and whether to render. It does not set busy
     * itself, but the callback always ends with markIdle.
     */
    private void loadPatterns(final InitMode mode) {
        if (!hangUpFilter.pass()) {
            return;
        }

        ListenableFutureTask<List<EyeShadowPatternAdapter.PatternItem>> fetchPatternTask =
                ListenableFutureTask.create(this::fetchPatterns);

        FutureBinder.bind(
                fetchPatternTask,
                PermissionChecker
                        .wrap(
                                PermissionChecker.of(this),
                                new PatternFetchCallback(
                                        mode, showDelayedBusyIndicator(1500L, 0))),
                CallingThread.MAIN);

        AsyncTask.THREAD_POOL_EXECUTOR.execute(fetchPatternTask);
    }

    /**
     * A locked palette lists its SKU colors as patterns, and any other palette lists the SKU's
     * patterns. Lists.transform returns a lazily converted view, so each PatternItem is built when
     * the list is read, which happens in the main-thread callback.
     */
    private List<EyeShadowPatternAdapter.PatternItem> fetchPatterns()
            throws Exception {
        List<SkuUnit.Pattern2> patterns =
                paletteAdapter.isLocked(paletteAdapter.getSelectedPosition())
                        ? paletteAdapter.getSkuColors(skuUnit)
                        : skuUnit.getPatterns();
        return Lists.transform(patterns, EyeShadowPatternAdapter.PatternItem::new);
    }

    /**
     * Saves the palette and pattern ids, and colors when both are set, then renders if any save
     * reported MODIFIED. Colors come from the model's edits when the palette uses edited colors,
     * and from the palette itself otherwise.
     */
    private void applyCurrentSelection() {
        SkuUnit.Palette palette = currentPalette();
        SavingResult paletteResult = savePaletteId(palette);
        boolean modified = paletteResult.isSuccess();

        Log.debug("EyeShadowPanel",
                "applyWhenPaletteOrPatternChanged::ConfigErrorCode(palette)="
                        + paletteResult.name());

        SkuUnit.Pattern2 pattern;
        if (patternAdapter.hasSelection()) {
            pattern = patternAdapter.getSelectedItem().getPattern();
        } else {
            pattern = SkuUnit.Pattern2.NONE;
        }
        SavingResult patternResult = savePatternId(pattern);
        modified |= patternResult.isSuccess();
        Log.debug("EyeShadowPanel",
                "applyWhenPaletteOrPatternChanged::ConfigErrorCode(pattern)="
                        + patternResult.name());

        //应用默认palette或pattern，则不再应用颜色
        if (palette != SkuUnit.Palette.NONE && pattern != SkuUnit.Pattern2.NONE) {
            String patternId = pattern.getId();
            String paletteId = palette.getId();

            List<YMKPrimitiveData.DetectedColor> colors;
            if (palette.usesEditedColors()) {
                colors = paletteModel.getState().getEditedColors();
            } else {
                colors = palette.getColors();
            }
            SavingResult colorResult;

            // Sub-palette path. Example: indices [0, 2, 4], design intensities [60, 40, 80] and
            // five colors give colors[0]=60, colors[2]=40 and colors[4]=80. It then saves three
            // entries with positions 0, 1 and 2 pointing at color indices 0, 2 and 4. Indices at
            // or beyond the color count are skipped.
            if (!TextUtils.isEmpty(palette.getIndexString())) {
                List<Integer> colorsList = (List) PanelDataCenter
                        .getColorIntensityInDesignPackage(
                                patternId,
                                paletteId,
                                palette.getIndexString());

                // 为每个sub palette的颜色设置色彩强度
                for (int i = 0; i < palette.getIndices().size(); i++) {
                    if (i < colorsList.size()) {
                        if (palette.getIndices().get(i) < colors.size()) {
                            colors.get(palette.getIndices().get(i)).setIntensity(colorsList.get(i));
                        }
                    }
                }

                // 保存修改后的颜色
                List<DataEditCenter.DataEditRecord.ColorEntry> colorEntries =
                        new ArrayList<>();

                for (int i = 0; i < palette.getIndices().size(); i++) {
                    if (palette.getIndices().get(i) < colors.size()) {
                        colorEntries.add(
                                new DataEditCenter.DataEditRecord.ColorEntry(
                                        patternId,
                                        paletteId,
                                        palette.getIndices().get(i),
                                        i,
                                        colors));
                    }
                }
                colorResult = saveColorEntries(colorEntries);
            } else {
                // A full palette takes its intensities from PanelDataCenter for this pattern and
                // palette pair, and is saved as a plain color list.
                applyColorIndices(colors,
                        PanelDataCenter.getIntensities(patternId, paletteId));
                colorResult = saveColors(colors);
            }

            modified |= colorResult.isSuccess();
            Log.debug("EyeShadowPanel", "applyWhenPaletteOrPatternChanged::ConfigErrorCode(colors)="
                    + colorResult.name());
        }

        if (modified) {
            applyEffect(true, true);
        }
    }

    /**
     * Returns NONE without a selection. The PerfectStyle adapter yields its item's state palette,
     * which carries any edits, rather than the item's base palette.
     */
    private SkuUnit.Palette currentPalette() {
        if (!paletteAdapter.hasSelection()) {
            return SkuUnit.Palette.NONE;
        }

        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            return ((PerfectStylePaletteAdapter) paletteAdapter).getSelectedItem().getState()
                    .getPalette();
        }

        return paletteAdapter.getSelectedItem().getPalette();
    }

    /**
     * Never returns null. A missing EYE_SHADOW record is replaced by a stored placeholder before
     * returning.
     */
    private DataEditCenter.DataEditRecord currentEditRecord() {
        DataEditCenter dataEditPack = getEditCenter();

        DataEditCenter.DataEditRecord editData = dataEditPack.getRecord(BeautyMode.EYE_SHADOW);
        if (editData == null) {
            editData = new DataEditCenter.DataEditRecord(SkuManager2.NO_SKU, "", "", null, 0);
            dataEditPack.setRecord(BeautyMode.EYE_SHADOW, editData);
        }

        return editData;
    }

    /**
     * Two empty ids normalize the stored id to "" and report UNCHANGED. For a different id the
     * series is saved first; if that replaced the record, the new record is fetched and written,
     * otherwise the old one is. Example: stored "" and new "p1" writes "p1" and returns MODIFIED.
     */
    private SavingResult savePaletteId(SkuUnit.Palette palette) {
        final DataEditCenter.DataEditRecord editRecord = currentEditRecord();
        final String cachePaletteId = editRecord.getPaletteGuid();
        final String newPaletteId = palette.getId();
        if (TextUtils.isEmpty(cachePaletteId) && TextUtils.isEmpty(newPaletteId)) {
            editRecord.setPaletteGuid("");
            return SavingResult.UNCHANGED;
        }

        if (!TextUtils.equals(cachePaletteId, newPaletteId)) {
            DataEditCenter.DataEditRecord currentEditRecord = saveSeries(skuUnit.getSelectedSku()).isSuccess() ?
                    currentEditRecord() : editRecord;

            currentEditRecord.setPaletteGuid(palette.getId());

            return SavingResult.MODIFIED;
        }
        return SavingResult.UNCHANGED;
    }

    /**
     * Same rules as savePaletteId, applied to the pattern id.
     */
    private SavingResult savePatternId(SkuUnit.Pattern2 pattern) {
        final DataEditCenter.DataEditRecord editRecord = currentEditRecord();
        final String cachePatternId = editRecord.getPatternGuid();
        final String newPatternId = pattern.getId();
        if (TextUtils.isEmpty(cachePatternId) && TextUtils.isEmpty(newPatternId)) {
            editRecord.setPatternGuid("");
            return SavingResult.UNCHANGED;
        }

        if (!TextUtils.equals(cachePatternId, newPatternId)) {
            DataEditCenter.DataEditRecord currentEditRecord = saveSeries(skuUnit.getSelectedSku()).isSuccess() ?
                    currentEditRecord() : editRecord;

            currentEditRecord.setPatternGuid(pattern.getId());

            return SavingResult.MODIFIED;
        }
        return SavingResult.UNCHANGED;
    }

    /**
     * Skips the write when colorsEqual reports the same colors in the same order. Otherwise it
     * saves the series first and writes to whichever record is then current.
     */
    private SavingResult saveColors(List<YMKPrimitiveData.DetectedColor> colors) {
        final DataEditCenter.DataEditRecord editRecord = currentEditRecord();
        if (colorsEqual(editRecord.getColors(), colors)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditRecord currentEditRecord = saveSeries(skuUnit.getSelectedSku()).isSuccess() ?
                currentEditRecord() : editRecord;

        currentEditRecord.setColors(colors);

        return SavingResult.MODIFIED;
    }

    /**
     * Same flow as saveColors, but entries are compared with ColorEntry.isSame.
     */
    private SavingResult saveColorEntries(List<DataEditCenter.DataEditRecord.ColorEntry> colorEntries) {
        final DataEditCenter.DataEditRecord editRecord = currentEditRecord();
        if (colorEntriesEqual(editRecord.getColorEntries(), colorEntries)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditRecord currentEditRecord = saveSeries(skuUnit.getSelectedSku()).isSuccess() ?
                currentEditRecord() : editRecord;

        currentEditRecord.setColorEntries(colorEntries);

        return SavingResult.MODIFIED;
    }

    /**
     * Compares by guid only. A different series creates a fresh record carrying only the series
     * and the old color entries and stores it, which is why callers re-read currentEditRecord
     * after a MODIFIED result.
     */
    private SavingResult saveSeries(SkuMetadata series) {
        DataEditCenter.DataEditRecord oldRecord = currentEditRecord();
        String oldSeriesId = oldRecord.getSku().getGuid();
        String newSeriesId = series.getGuid();
        if (TextUtils.equals(oldSeriesId, newSeriesId)) {
            return SavingResult.UNCHANGED;
        }

        DataEditCenter.DataEditRecord newRecord =
                new DataEditCenter.DataEditRecord(
                        series,
                        oldRecord.getColorEntries());

        getEditCenter().setRecord(BeautyMode.EYE_SHADOW, newRecord);
        return SavingResult.MODIFIED;
    }

    /**
     * Renders the current record. It first refreshes the product info and the color picker from
     * the record. shouldRetoucher requests retoucher, makeup and preview; otherwise makeup only.
     * The request uses a new DataEditCenter built from the panel's edit center and the Stylist's
     * default callback.
     */
    private void applyEffect(boolean updateBuilder, boolean shouldRetoucher) {
        if (!hangUpFilter.pass()) {
            return;
        }

        if (paletteAdapter.hasSelection()) {
            updateSkuUiForPalette(currentPalette());
        }

        applyColorPickerSelection(currentEditRecord());

        BeautifierTaskInfo taskInfo =
                shouldRetoucher ?
                        BeautifierTaskInfo.builder().withRetoucher().withMakeup().withPreview().build()
                        : BeautifierTaskInfo.builder().withMakeup().build();

        DataEditCenter dataEditCenter =
                new DataEditCenter(getEditCenter());
        Stylist.StyleRequest request =
                new Stylist.StyleRequest.StyleRequestBuilder(
                        dataEditCenter, taskInfo)
                        .setCallback(Stylist.getInstance().defaultCallback)
                        .setUpdateBuilder(updateBuilder)
                        .build();
        applyStyle(request);
    }

    /**
     * Rebuilds the colors the source palette would produce unedited and compares them with the
     * state's colors. A sub palette keeps only its indexed colors: indices [1, 3] over five colors
     * give [c1, c3]. Intensities come from the design package or from PanelDataCenter for the
     * selected pattern, and true means the user changed something.
     */
    private boolean hasColorChanges(PerfectStyleUnit.State paletteState) {
        List<YMKPrimitiveData.DetectedColor> modifiedColors = paletteState.getColors();
        SkuUnit.Palette srcPalette = paletteState.getSourcePalette();

        List<YMKPrimitiveData.DetectedColor> oriColors = srcPalette.getColors();
        List<YMKPrimitiveData.DetectedColor> cacheColors = new ArrayList<>();

        if (TextUtils.isEmpty(srcPalette.getIndexString())) {
            cacheColors.addAll(srcPalette.getColors());
        } else {
            for (int posInPerfectStyle : srcPalette.getIndices()) {
                if (posInPerfectStyle < oriColors.size()) {
                    cacheColors.add(oriColors.get(posInPerfectStyle));
                }
            }
        }

        List<Integer> colorIntensity;
        if (!TextUtils.isEmpty(srcPalette.getIndexString())) {
            colorIntensity = (List) PanelDataCenter
                    .getColorIntensityInDesignPackage(
                            skuUnit.getSelectedPattern().getId(),
                            srcPalette.getId(),
                            srcPalette.getIndexString());
        } else {
            colorIntensity =
                    PanelDataCenter.getIntensities(skuUnit.getSelectedPattern().getId(), srcPalette.getId());
        }

        applyColorIndices(cacheColors, colorIntensity);
        return !colorsEqual(cacheColors, modifiedColors);
    }

    /**
     * Lists of different sizes differ. Otherwise each pair must match by equals, color value,
     * intensity and texture file name. Two empty lists are equal.
     */
    private static boolean colorsEqual(
            List<YMKPrimitiveData.DetectedColor> list1, List<YMKPrimitiveData.DetectedColor> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }

        for (int i = 0; i < list1.size(); i++) {
            YMKPrimitiveData.DetectedColor color1 = list1.get(i);
            YMKPrimitiveData.DetectedColor color2 = list2.get(i);
            if (!color1.equals(color2)
                    || color1.getColor() != color2.getColor()
                    || color1.getIntensity() != color2.getIntensity()
                    || !TextUtils.equals(color1.getTextureFileName(), color2.getTextureFileName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positional comparison; the same entries in a different order count as different.
     */
    private static boolean colorEntriesEqual(
            List<DataEditCenter.DataEditRecord.ColorEntry> entries1,
            List<DataEditCenter.DataEditRecord.ColorEntry> entries2) {
        if (entries1.size() != entries2.size()) {
            return false;
        }
        for (int i = 0; i < entries1.size(); i++) {
            if (!entries1.get(i).isSame(entries2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works out the tip flags off the main thread and applies them on success. The tip is visible
     * when colors were modified.
     */
    private void loadPaletteColors(final PerfectStyleUnit.State paletteState) {
        ListenableFutureTask<Pair<Boolean, Boolean>> task =
                ListenableFutureTask.create(
                        () -> computePaletteFlags(paletteState));

        FutureBinder.bind(
                task,
                PermissionChecker
                        .wrap(
                                PermissionChecker.of(this),
                                new FutureResultListener<Pair<Boolean, Boolean>>() {
                                    @Override
                                    public void onSuccess(Pair<Boolean, Boolean> pair) {
                                        boolean hasModifiedColor = pair.first;
                                        boolean isCustomColor = pair.second;

                                        int tip =
                                                hasModifiedColor ? View.VISIBLE : View.GONE;
                                        // The custom-color flag is set for a custom palette that
                                        // is either unmodified or whose id differs from its
                                        // source. A modified custom palette with the same id as
                                        // its source gives false, and a non-custom palette always
                                        // gives false.
                                        boolean shouldChangeCustomColor =
                                                isCustomColor && (
                                                        !hasModifiedColor ||
                                                                !paletteState
                                                                        .getPalette().getId().equals(paletteState.getSourcePalette().getId()));
                                        paletteModel.updateTip(tip, shouldChangeCustomColor);
                                        scrollToRecyclerSelection(paletteRecyclerView);
                                    }
                                }));

        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    private Pair<Boolean, Boolean> computePaletteFlags(PerfectStyleUnit.State paletteState)
            throws Exception {
        boolean hasModifiedColor = hasColorChanges(paletteState);

        boolean isCustomColor =
                PanelDataCenter
                        .isCustomColor(paletteState.getPalette().getId());

        return new Pair<>(hasModifiedColor, isCustomColor);
    }

    /**
     * The palette goes to both the model and the browser. Modes with
     * SETUP_PERFECT_STYLE_BY_SETTING also restore the record's colors and the SKU's pattern into
     * the model, keeping the model's current text entries.
     */
    private void prepareForMode(SkuUnit.Palette palette, InitMode mode) {
        paletteModel.setPalette(palette);
        paletteBrowser.setPalette(palette);

        if (mode.shouldSetupPerfectStyleBySetting()) {
            DataEditCenter.DataEditRecord record = currentEditRecord();
            paletteModel.setPaletteColors(palette, record.getColors());
            paletteModel.setPattern(skuUnit.getSelectedPattern(), paletteModel.getState().getTextEntries());
        }
    }

    /**
     * Leaves the selection as it is when the pattern is not in the list.
     */
    private void selectPatternFromSku(SkuUnit.Pattern2 pattern) {
        int index = patternAdapter.getPositionByKey(pattern.getId());

        if (index >= 0) {
            patternAdapter.setSelectedPosition(index);
        }
    }

    /**
     * Loads the SKU from the template and then continues in onDataReady with whether the SKU
     * changed.
     */
    @Override
    protected Completable applyTemplate(final EditTemplate tpl) {
        return
                loadSkuTemplate(skuUnit)
                        .flatMapCompletable(
                                sku -> onDataReady(sku));
    }

    /**
     * Picks the reload mode. A changed SKU gives SERIES_CHANGE when it is built-in and its
     * category changed, and BUILD_IMAGE otherwise. An unchanged SKU gives REENTER_PANEL. The
     * reload is scheduled and the browser closed, and the returned Completable finishes before the
     * reload does.
     */
    private CompletableSource onDataReady(final Boolean isSkuChanged)
            throws Exception {
        colorPickerUnit.setSkuId(skuUnit.getSelectedSku().getGuid());

        saveSeries(skuUnit.getSelectedSku());
        syncPerfectStyleSelection();

        final boolean isChangedCategory = refreshPaletteCategory();

        final InitMode mode;
        if (isSkuChanged) {
            if (skuUnit.isBuiltinSku() && isChangedCategory) {
                mode = InitMode.SERIES_CHANGE;
            } else {
                mode = InitMode.BUILD_IMAGE;
            }
        } else {
            mode = InitMode.REENTER_PANEL;
        }

        scheduleInit(mode);
        hidePaletteBrowser();

        return Completable.complete();
    }

    /**
     * Only for the PerfectStyle adapter. The SKU's palette is applied when the adapter already
     * lists it.
     */
    private void syncPerfectStyleSelection() {
        if (!(paletteAdapter instanceof PerfectStylePaletteAdapter)) return;
        String paletteId = skuUnit.getSelectedPalette().getId();
        PerfectStylePaletteAdapter paletteAdapter =
                (PerfectStylePaletteAdapter) this.paletteAdapter;
        int paletteIndex = paletteAdapter.positionOfId(paletteId);
        if (paletteIndex >= 0) {
            applyPaletteSelection(skuUnit.getSelectedPalette());
        }
    }

    /**
     * Rebuilds the category row and selects a category: DEFAULT for other SKUs; for the built-in
     * SKU, FAVORITE for a custom-sourced palette when that row exists, otherwise the count of its
     * indices or colors, otherwise the saved one. Example: indices [0, 2, 4] give COLOR_3, and no
     * indices with four colors gives COLOR_4.
     */
    private boolean refreshPaletteCategory() {
        PaletteCategory savedCategory = currentCategory();
        initCategoryAdapter();
        initCategoryContainer();
        int pos = findDefaultCategoryPosition(categoryAdapter);
        if (skuUnit.isBuiltinSku()) {
            PaletteCategory paletteCategory =
                    skuUnit.getSelectedPalette().getData()
                            .getSourceType() == YMKPrimitiveData.SourceType.CUSTOM
                            && categoryAdapter.positionOfCategory(PaletteCategory.FAVORITE) >= 0
                            ?
                            PaletteCategory.FAVORITE :
                            skuUnit.getSelectedPalette() !=
                                    SkuUnit.Palette.NONE
                                    ? PaletteCategory
                                    .fromColorCount(
                                            CollectionUtils2.isEmpty((Collection) skuUnit.getSelectedPalette().getIndices())
                                                    ?
                                                    skuUnit.getSelectedPalette().getData().getColorCount()
                                                    : skuUnit.getSelectedPalette()
                                                    .getIndices().size())
                                    : savedCategory;
            pos = findCategoryPosition(categoryAdapter, paletteCategory);
        }
        categoryAdapter.setSelectedPosition(pos);
        RecyclerViewScroller.scrollToPosition(categoryRecyclerView, pos);
        // Reports a change only when a category was selected before. On the first call the saved
        // category is UNDEFINED, so this is false.
        return (categoryAdapter.getSelectedItem().category != savedCategory
                && savedCategory != PaletteCategory.UNDEFINED);
    }

    /**
     * Starts the reload now when idle. When busy, it replaces any pending reload, so only the
     * latest mode runs after the current one finishes.
     */
    private void scheduleInit(final InitMode mode) {
        if (!isBusy()) {
            loadItems(mode);
        } else {
            deferredAction = new Runnable() {
                @Override
                public void run() {
                    loadItems(mode);
                }
            };
        }
    }

    /**
     * Outside the favorites category, item updates reload with UPDATE_ITEMS, which refetches
     * palettes and patterns but keeps the current tab.
     */
    @Override
    protected void onItemsUpdated() {
        if (currentCategory() != PaletteCategory.FAVORITE) {
            scheduleInit(InitMode.UPDATE_ITEMS);
        }
    }

    /**
     * Ignores events whose state was not restored. skuUnit.pickSession selects from the session
     * first, and the panel reloads once that completes; the subscription is tracked with
     * addDisposable.
     */
    @Override
    public void onImageStateChanged(final ImageStateChangedEvent e) {
        super.onImageStateChanged(e);

        final SessionState history = e.getSessionState();
        if (!e.isStateRestored()) {
            return;
        }

        addDisposable(
                skuUnit.pickSession(history)
                        .subscribe(
                                () -> onHistoryChanged(history, e),
                                RxErrorHandlers.DEFAULT));
    }

    private void onHistoryChanged(SessionState history, ImageStateChangedEvent event)
            throws Exception {
        // A restored session that has edit data but no eye-shadow record resets the saved series
        // to EMPTY_SKU.
        if (history.getEditCenterData() != null && history.getEditCenterData().getRecord(BeautyMode.EYE_SHADOW) == null) {
            saveSeries(SkuManager2.EMPTY_SKU);
        }

        boolean isChangedCategory = refreshPaletteCategory();
        boolean isPaletteChange = hasPaletteChange(event);
        // A category change on the built-in SKU or a palette change needs the palette list
        // refetched, so it uses the PerfectStyle variant. Both variants keep the current tab.
        InitMode mode =
                (skuUnit.isBuiltinSku() && isChangedCategory) || isPaletteChange ?
                        InitMode.HISTORY_CHANGE_FOR_PERFECT_STYLE
                        : InitMode.HISTORY_CHANGE;
        loadItems(mode);
        bindSelectedSku(skuUnit);
    }

    /**
     * Returns "" whenever the state, its edit data or its eye-shadow record is missing.
     */
    private static String paletteIdOf(SessionState s) {
        return (s != null && s.getEditCenterData() != null && s.getEditCenterData().getRecord(BeautyMode.EYE_SHADOW) != null ?
                s.getEditCenterData().getRecord(BeautyMode.EYE_SHADOW).getPaletteGuid() : "");
    }

    /**
     * Reports whether the palette list must change. This is true when the new id is set but
     * missing from the adapter, or when the old id is a non-custom palette the adapter still lists
     * and differs from the new id. Example: new "A" not in the adapter gives true; two empty ids
     * give false.
     */
    private boolean hasPaletteChange(ImageStateChangedEvent event) {
        SessionState newState = event.getSessionState();
        SessionState oldState = event.getOldState();

        String newId = paletteIdOf(newState);
        String oldId = paletteIdOf(oldState);
        boolean needHideCategory = false;
        boolean needShowCategory = false;

        if (!TextUtils.isEmpty(newId)) {
            if (paletteAdapter.positionOfId(newId) < 0) {
                needHideCategory = true;
            }
        }

        if (!TextUtils.isEmpty(oldId)) {
            if (!PanelDataCenter.isCustomColor(oldId)
                    && !TextUtils.equals(newId, oldId)) {
                if (paletteAdapter.positionOfId(oldId) >= 0) {
                    needShowCategory = true;
                }
            }
        }
        return needHideCategory || needShowCategory;
    }

    /**
     * Applies the given intensities to the colors through TemplateConsts.ColorIntensity, with
     * offset 0.
     */
    protected static void applyColorIndices(List<YMKPrimitiveData.DetectedColor> colors, List<Integer> colorNumIndices) {
        TemplateConsts.ColorIntensity.apply(colors, colorNumIndices, 0);
    }

    private void onPaletteSaveRequested(PerfectStylePaletteAdapter.PaletteItem paletteUnit) {
        if (ActivityChecker.isAlive(getActivity())) {
            // With a live activity, 100 saved user palettes is the limit; reaching it shows a
            // message and nothing is saved.
            if (skuUnit.getUserPalettes().size() >= 100) {
                new AlertDialog.Builder(getActivity())
                        .setDefaultStyle()
                        .setMessage(R.string.beautifier_my_palette_reach_maximum)
                        .setPositiveButton(R.string.dialog_Ok, (android.content.DialogInterface.OnClickListener) null)
                        .show();

                return;
            }
        }

        String paletteIdx =
                PanelDataCenter.createCustomPalette(
                        paletteUnit.getPalette().getData(),
                        skuUnit.getSelectedPattern().getData(),
                        paletteUnit.getState().getColors());
        // An empty id means creation failed. The model's save is cancelled and an error is shown.
        if (ActivityChecker.isAlive(getActivity()) && TextUtils.isEmpty(paletteIdx)) {
            paletteModel.cancelSave();
            new AlertDialog.Builder(getActivity())
                    .setDefaultStyle()
                    .setMessage(R.string.CAF_Message_Info_Save_Error)
                    .setPositiveButton(R.string.dialog_Ok, (android.content.DialogInterface.OnClickListener) null)
                    .show();

            return;
        }
        DataEditCenter.DataEditRecord record = currentEditRecord();

        String currentPaletteId = record.getPaletteGuid();
        String activePaletteId = paletteUnit.getPrimitive();
        String customPaletteId = paletteUnit.getState().getPalette().getId();
        boolean isPaletteActive = false;
        // The saved palette counts as active when the record holds either the item's primitive id
        // or its state palette's id. Only then does it become the current palette.
        if (TextUtils.equals(currentPaletteId, activePaletteId) ||
                TextUtils.equals(currentPaletteId, customPaletteId)) {
            isPaletteActive = true;
        }
        SkuUnit.Palette palette =
                new SkuUnit.Palette(SkuManager2.PERFECT_STYLE_SKU, paletteIdx);

        paletteModel.setCustomPalette(palette, paletteUnit);
        if (isPaletteActive) {
            saveCustomPalette(palette);
        }
    }

    /**
     * Makes the new custom palette current: id, SKU and colors are saved, the session state is
     * updated, and the panel reloads with SAVE_CUSTOM_PALETTE. That mode resets the model from the
     * record without fetching patterns, so refresh ends with markIdle.
     */
    private void saveCustomPalette(SkuUnit.Palette customPalette) {
        savePaletteId(customPalette);

        applyPaletteToSku(customPalette);
        saveColors(paletteModel.getState().getColors());

        updateStatusPalette();

        loadItems(InitMode.SAVE_CUSTOM_PALETTE);
    }

    /**
     * Reloads the browser for the current category. On success, a non-null prepare palette is
     * selected in it; failures are ignored. Returns the bound future so callers can chain on it.
     */
    private ListenableFuture<Boolean> bindPaletteLoad(
            SkuUnit.Palette prepare) {
        return FutureBinder.bind(
                paletteBrowser.loadPalettes(currentCategory()),
                PermissionChecker
                        .wrap(
                                PermissionChecker.of(this),
                                new FutureResultListener<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean isChangedPattern) {
                                        if (prepare != null) {
                                            paletteBrowser.setPalette(prepare);
                                        }
                                    }

                                    @Override public void onFailure(Throwable error) { }
                                }));
    }

    /**
     * Copies the panel's edit center into the current provider's session data, when both exist.
     */
    private void updateStatusPalette() {
        StatusProvider statusStack =
                StatusManager.getInstance().getCurrentProvider();
        if (statusStack.getSessionState() != null
                && statusStack.getSessionState().getEditCenterData() != null) {
            statusStack.getSessionState().getEditCenterData()
                    .update(getEditCenter());
        }
    }

    private void openCurrentPalette() { openPalette(currentEditRecord().getPaletteGuid()); }

    /**
     * Loads the palette, then continues on the main thread in onPaletteOpened. Errors go to the
     * default handler.
     */
    private void openPalette(final String paletteId) {
        PanelDataCenter
                .loadPalette(
                        paletteId, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (Consumer<Boolean>) (fetched) -> onPaletteOpened(paletteId, fetched),
                        RxErrorHandlers.DEFAULT);
    }

    /**
     * A palette the adapter lists is saved to the record and set as the model's custom palette.
     * The item is cast to the PerfectStyle item type, so the adapter is expected to be the
     * PerfectStyle one. The browser shows the palette in every case.
     */
    private void onPaletteOpened(String paletteId, Boolean fetched)
            throws Exception {
        int index = paletteAdapter.positionOfId(paletteId);

        if (index >= 0) {
            PerfectStylePaletteAdapter.PaletteItem paletteUnit =
                    (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getItem(index);
            SkuUnit.Palette palette = paletteUnit.getPalette();

            savePaletteId(palette);

            paletteModel.setCustomPalette(palette, paletteUnit);
            paletteBrowser.setPalette(palette);
        }
        paletteBrowser.showPalette(paletteId);
    }

    /**
     * Loads a palette and, on the main thread, lets selectPaletteAfterLoad adjust the PerfectStyle
     * list. The loader's Boolean is passed through unchanged.
     */
    private Single<Boolean> fetchPalette(
            final String paletteId) {
        return PanelDataCenter
                .loadPalette(
                        paletteId, true)
                .observeOn(AndroidSchedulers.mainThread())
                .map((found) -> selectPaletteAfterLoad(paletteId, found));
    }

    /**
     * For the PerfectStyle adapter, a palette it lists has its item removed. The selection then
     * moves to the neighbour chosen by PaletteNavigationTask, or stays on the shifted current
     * selection.
     */
    private Boolean selectPaletteAfterLoad(
            final String paletteId, Boolean fetched)
            throws Exception {
        if (paletteAdapter instanceof PerfectStylePaletteAdapter) {
            PerfectStylePaletteAdapter adapter =
                    (PerfectStylePaletteAdapter) paletteAdapter;

            int index = adapter.positionOfId(paletteId);

            if (index >= 0) {
                new PaletteNavigationTask(
                        adapter, index) {
                    @Override
                    void onPositionResolved(int position) {
                        selectPaletteIndex(position);
                    }
                }
                        .run();
            }
        }
        return fetched;
    }

    /**
     * Skips a null recycler view. The adapter must implement ActionTriggers, or the cast fails.
     */
    private static void scrollToRecyclerSelection(RecyclerView recyclerView) {
        if (recyclerView != null) {
            int pos =
                    (
                            (ActionTriggers)
                                    recyclerView.getAdapter()).getSelectedPosition();
            RecyclerViewScroller.scrollToPosition(recyclerView, pos);
        }
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    /**
     * Finishing an SKU adjustment resets to the selected palette with no pattern and closes the
     * browser. A category data change only closes the browser.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener =
            new SkuPanel.DefaultSkuPanelListener() {

                @Override
                public void onAdjustComplete() {
                    applyNewPalette();

                    paletteBrowser.hide();
                    paletteBrowserContainer.setClickable(false);
                }

                @Override public void onCategoryDataChange() { hidePaletteBrowser(); }
            };

    /**
     * Reload modes. Each one is a fixed set of flags that loadItems, refresh, resolvePalette and
     * the pattern callback query through the methods below.
     */
    private enum InitMode {
        /**
         * Keeps the palette list when the series is unchanged, refetches patterns, applies the
         * SKU's pattern and resets the model.
         */
        BUILD_IMAGE(
                Flag.FETCH_PATTERN,
                Flag.DO_APPLY,
                Flag.RESET_PERFECT_STYLE_UNIT),

        /**
         * Resets the model from the record without fetching patterns, so the reload ends directly
         * in markIdle.
         */
        SAVE_CUSTOM_PALETTE(
                Flag.SETUP_PERFECT_STYLE_BY_SETTING,
                Flag.RESET_PERFECT_STYLE_UNIT),

        /**
         * Like a history change, but with no palette refetch and the tab reset to the palette tab.
         */
        REENTER_PANEL(
                Flag.FETCH_PATTERN,
                Flag.SETUP_PERFECT_STYLE_BY_SETTING,
                Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.ON_HISTORY_CHANGE),

        /**
         * Restores from the record. A palette missing from the adapter clears the highlight
         * instead of forcing NONE, and the tab is kept.
         */
        HISTORY_CHANGE(
                Flag.FETCH_PATTERN,
                Flag.SETUP_PERFECT_STYLE_BY_SETTING,
                Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.DO_NOT_CHANGE_TAB,
                Flag.ON_HISTORY_CHANGE),

        /**
         * HISTORY_CHANGE plus a forced palette refetch.
         */
        HISTORY_CHANGE_FOR_PERFECT_STYLE(
                Flag.FETCH_PALETTE,
                Flag.FETCH_PATTERN,
                Flag.SETUP_PERFECT_STYLE_BY_SETTING,
                Flag.RESET_PERFECT_STYLE_UNIT,
                Flag.DO_NOT_CHANGE_TAB,
                Flag.ON_HISTORY_CHANGE),

        /**
         * The only mode without RESET_PERFECT_STYLE_UNIT, so refresh resyncs the browser instead
         * of resetting the model.
         */
        UPDATE_ITEMS(
                Flag.FETCH_PALETTE, Flag.FETCH_PATTERN, Flag.DO_NOT_CHANGE_TAB),

        /**
         * Forces a palette refetch, applies the result and resets the model. For the built-in SKU
         * it also lets resolvePalette pick the first non-default palette.
         */
        SERIES_CHANGE(
                Flag.FETCH_PALETTE,
                Flag.FETCH_PATTERN,
                Flag.DO_APPLY,
                Flag.RESET_PERFECT_STYLE_UNIT);

        private enum Flag {
            FETCH_PALETTE,
            FETCH_PATTERN,
            DO_APPLY,
            SETUP_PERFECT_STYLE_BY_SETTING,
            RESET_PERFECT_STYLE_UNIT,
            DO_NOT_CHANGE_TAB,
            ON_HISTORY_CHANGE,
        }

        private final Set<Flag> flags;

        /**
         * Requires at least one flag, matching EnumSet.of(first, rest).
         */
        InitMode(Flag flag, Flag... others) {
            flags = EnumSet.of(flag, others);
        }

        public final boolean shouldFetchPalette() { return flags.contains(Flag.FETCH_PALETTE); }

        public final boolean shouldFetchPattern() { return flags.contains(Flag.FETCH_PATTERN); }

        public final boolean shouldApply() { return flags.contains(Flag.DO_APPLY); }

        public final boolean shouldSetupPerfectStyleBySetting() { return flags.contains(Flag.SETUP_PERFECT_STYLE_BY_SETTING); }

        public final boolean shouldResetPerfectStyleUnit() { return flags.contains(Flag.RESET_PERFECT_STYLE_UNIT); }

        public final boolean shouldKeepTab() { return flags.contains(Flag.DO_NOT_CHANGE_TAB); }

        public final boolean isHistoryChange() { return flags.contains(Flag.ON_HISTORY_CHANGE); }
    }

    /**
     * Connects the model's callbacks to the record. A full apply always renders with retoucher. A
     * state change renders only when it came from the model, without rebuilding the builder, and
     * with retoucher only when the change was not recommended.
     */
    private final class PaletteSelectionListener
            implements PerfectStyleUnit.OnApplyListener, PerfectStyleUnit.OnStateChangeListener {

        @Override
        public void onApply(PerfectStyleUnit.State state) {
            applyState(state);
            applyEffect(true, true);
        }

        @Override
        public void onStateChanged(PerfectStyleUnit.State state, boolean fromPerfectStyleUnit, boolean recommended) {
            if (fromPerfectStyleUnit) {
                applyState(state);
                applyEffect(false, !recommended);
            }
        }

        /**
         * Records the model's colors and source palette id and re-selects the SKU's pattern in the
         * list. With a palette selected, it refreshes the model's custom palette and the tip
         * flags; the selected item is cast to the PerfectStyle item type.
         */
        private void applyState(PerfectStyleUnit.State state) {
            clearApplyEvent();

            selectPatternFromSku(skuUnit.getSelectedPattern());
            saveColors(state.getColors());
            savePaletteId(state.getSourcePalette());

            if (paletteAdapter.hasSelection()) {
                PerfectStylePaletteAdapter.PaletteItem paletteUnit =
                        (PerfectStylePaletteAdapter.PaletteItem) paletteAdapter.getSelectedItem();
                paletteModel.setCustomPalette(paletteUnit.getPalette(), paletteUnit);
                loadPaletteColors(paletteUnit.getState());
            }
        }
    }

    private final class PatternFetchCallback
            extends FetchCallback<List<EyeShadowPatternAdapter.PatternItem>> {

        PatternFetchCallback(InitMode mode, BusySession loadingUnit) {
            super(mode, loadingUnit);
        }

        /**
         * Rebuilds the pattern views and fills them. Apply modes target the SKU's pattern, and
         * other modes target the record's pattern id. A pattern is selected only when it is found
         * and a non-default palette is selected; otherwise NONE is pushed to the SKU. It ends with
         * the model update, the tab state, an optional apply and markIdle.
         */
        @Override
        public void onSuccess(List<EyeShadowPatternAdapter.PatternItem> patternUnits) {
            resetPatternViews();
            if (patternUnits != null && !patternUnits.isEmpty()) {
                patternAdapter.replaceItems(patternUnits);

                final String targetPatternId = mode.shouldApply()
                        ? skuUnit.getSelectedPattern().getId() : currentEditRecord().getPatternGuid();
                int pos = patternAdapter.getPositionByKey(targetPatternId);

                SkuUnit.Pattern2 pattern;
                // Without a selected non-default palette, no pattern may stay selected, even when
                // the id is found.
                if (pos >= 0 && paletteAdapter.isSelectedNotDefault()) {
                    patternAdapter.setSelectedPosition(pos);
                    pattern = patternAdapter.getSelectedItem().getPattern();

                    scrollToRecyclerSelection(patternRecyclerView);
                } else {
                    pattern = SkuUnit.Pattern2.NONE;
                    skuUnit.setPattern(pattern);
                    patternAdapter.clearSelection();
                }

                if (skuUnit.isBuiltinSku()) {
                    List textEntries =
                            mode.shouldSetupPerfectStyleBySetting() ? paletteModel.getState().getTextEntries()
                                    : null;
                    paletteModel.setPattern(pattern, textEntries);
                    syncPaletteForSku(skuUnit.getSelectedSku());
                    loadPaletteColors(paletteModel.getState());
                }

                handleTabSwitch(true);

                if (mode.shouldApply()) {
                    applyCurrentSelection();
                }

                markIdle();
            } else {
                markIdle();
            }
        }

        private void resetPatternViews() {
            initPatternAdapter();
            initPatternRecycler();
        }

        @Override
        public void onFailure(Throwable error) {
            Log.e("EyeShadowPanel", "PatternFetchCallback", error);
            markIdle();
        }
    }

    /**
     * A non-empty result fills the adapter and continues in refresh, which leaves busy set until
     * the pattern step ends. An empty result or a failure clears busy at once.
     */
    private final class PaletteFetchCallback
            extends FetchCallback<List<SkuUnit.Palette>> {

        PaletteFetchCallback(InitMode mode, BusySession loadingUnit) {
            super(mode, loadingUnit);
        }

        @Override
        public void onSuccess(List<SkuUnit.Palette> paletteUnits) {
            if (paletteUnits != null && !paletteUnits.isEmpty()) {
                paletteAdapter.setItems(paletteUnits);
                refresh(mode);
            } else {
                markIdle();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            Log.e("EyeShadowPanel", "PaletteFetchCallback", error);
            markIdle();
        }
    }

    /**
     * Base for both fetch callbacks. It holds the reload mode and the busy session from
     * showDelayedBusyIndicator, and closes that session in onComplete.
     */
    private abstract static class FetchCallback<Result>
            extends FutureResultListener<Result> {

        final InitMode mode;
        private final BusySession loadingUnit;

        FetchCallback(InitMode mode,
                      BusySession loadingUnit) {
            this.mode = mode;
            this.loadingUnit = loadingUnit;
        }

        @Override public void onComplete() {
            loadingUnit.close();
        }
    }

    /**
     * Categories in the row. colorCount selects which palettes are fetched; FAVORITE uses 0 and
     * UNDEFINED uses -1. The other fields give the row's image, label and event name.
     */
    enum PaletteCategory {
        UNDEFINED(-1, "", 0, ""),

        FAVORITE(0, SkuTemplateUtils.getImagePath("img_favorite_color.png"),
                R.string.eye_shadow_category_favorite,
                "Eyeshadow_favorite_color"),

        COLOR_5(5, SkuTemplateUtils.getImagePath("img_5color.png"),
                R.string.eye_shadow_category_5_colors,
                "Eyeshadow_5color"),

        COLOR_4(4, SkuTemplateUtils.getImagePath("img_4color.png"),
                R.string.eye_shadow_category_4_colors,
                "Eyeshadow_4color"),

        COLOR_3(3, SkuTemplateUtils.getImagePath("img_3color.png"),
                R.string.eye_shadow_category_3_colors,
                "Eyeshadow_3color"),

        COLOR_2(2, SkuTemplateUtils.getImagePath("img_2color.png"),
                R.string.eye_shadow_category_2_colors,
                "Eyeshadow_2color"),

        COLOR_1(1, SkuTemplateUtils.getImagePath("img_1color.png"),
                R.string.eye_shadow_category_1_colors,
                "Eyeshadow_1color"),;

        /**
         * The first constant with three colors, COLOR_3. It is initialised after the constants
         * exist, and the AssertionError fires only if no constant has three colors.
         */
        static final PaletteCategory DEFAULT = findDefault();

        public final int colorCount;
        public final String imagePath;
        public final int textRes;
        public final String eventName;

        private static PaletteCategory findDefault() {
            for (PaletteCategory category : values()) {
                if (category.colorCount == 3) {
                    return category;
                }
            }
            throw new AssertionError();
        }

        PaletteCategory(
                int numOfColors, String imagePath, int textRes, String event) {
            this.colorCount = numOfColors;
            this.imagePath = imagePath;
            this.textRes = textRes;
            this.eventName = event;
        }

        /**
         * Returns the first category with that count. Example: 4 gives COLOR_4, 0 gives FAVORITE,
         * and 6 gives UNDEFINED.
         */
        public static PaletteCategory fromColorCount(int colors) {
            for (PaletteCategory category : values()) {
                if (category.colorCount == colors) {
                    return category;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Initialised with the fragment instance, so it already exists when onActivityCreated passes
     * it to the picker and the palette model.
     */
    private final ColorPickerListener colorPickerListener = new ColorPickerListener();

    private final class ColorPickerListener extends InvokeAction
            implements PerfectStyleUnit.ColorPickerHost { //色板面板点击事件

        ColorPickerUnit.EditCompareHandler compareHandler =
                new ColorPickerUnit.EditCompareHandler(EyeShadowPanel.this);

        /**
         * Saves the picked colors into the record and renders. For a sub palette, entries are
         * rebuilt from the palette data's own colors with its intensities. Example: indices [1, 3]
         * and intensities [50, 70] over five colors set colors[1]=50 and colors[3]=70, and save
         * entries (color index 1, position 0) and (3, 1).
         */
        @Override
        public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            SkuUnit.Pattern2 pattern = skuUnit.getSelectedPattern();
            SkuUnit.Palette palette = skuUnit.getSelectedPalette();

            if (!CollectionUtils2.isEmpty((Collection) palette.getIndices())) {

                List<YMKPrimitiveData.DetectedColor> usedColors =
                        PanelDataCenter.getColors(palette.getData());

                for (int i = 0; i < palette.getData().getIntensities().size(); i++) {
                    if (i < palette.getIndices().size()) {
                        if (palette.getIndices().get(i) < usedColors.size()) {
                            usedColors.get(palette.getIndices().get(i))
                                    .setIntensity(palette.getData().getIntensities().get(i));
                        }
                    }
                }
                List<DataEditCenter.DataEditRecord.ColorEntry> colorEntries =
                        new ArrayList<>();
                for (int i = 0; i < palette.getIndices().size(); i++) {
                    if (palette.getIndices().get(i) < usedColors.size()) {
                        colorEntries
                                .add(
                                        new DataEditCenter.DataEditRecord.ColorEntry(
                                                pattern.getId(),
                                                palette.getId(),
                                                palette.getIndices().get(i),
                                                i,
                                                usedColors));
                    }
                }
                saveColorEntries(colorEntries);
            } else {
                saveColors(colors);
            }

            applyEffect(true, true);
        }

        /**
         * Writes the color of the record entry at the picker's selected index into
         * ColorPaletteEditor, then applies the edited colors. The record must hold an entry at
         * that index, or List.get throws.
         */
        @Override
        public Completable prepare() {
            SkuUnit.Palette palette = skuUnit.getSelectedPalette();
            DataEditCenter.DataEditRecord.ColorEntry entry =
                    currentEditRecord().getColorEntries().get(colorPickerUnit.getSelectedIndex());
            ColorPaletteEditor.getInstance()
                    .updateColor(palette.getSkuGuid(), palette.getId(), entry.getColorIndex(),
                            entry.getColors().get(entry.getColorIndex()));
            return applyEditedColors();
        }

        /**
         * Stores a user override snapshot for this palette, pattern and sub palette the first time
         * a color is edited.
         */
        @Override public void onColorEdited() {
            saveOverrideColors();
        }

        @Override public void onUploadConfirmed() {
            paletteAdapter.reloadItems();
        }

        /**
         * Selecting the already selected index is ignored.
         */
        @Override
        public void onColorSelected(int pos) {
            if (colorPickerUnit.getSelectedIndex() == pos) {
                return;
            }
            colorPickerUnit.setSelectedIndex(pos);
        }

        /**
         * Writes each color from the user-color view back to the editor, then runs saveAndApply
         * and restoreUserColors, switches to the main thread, closes the busy session in doFinally
         * and removes the store entry on success. Example: index string set with indices [0, 2, 4]
         * maps row 1 to color index 2; without it, row 1 stays 1.
         */
        @Override
        public void reset() {
            SkuUnit.Palette palette = skuUnit.getSelectedPalette();
            SkuUnit.Pattern2 pattern = skuUnit.getSelectedPattern();

            DataEditCenter.DataEditRecord editedRecord = createEditCenterWithUserColors().getRecord(BeautyMode.EYE_SHADOW);
            List<YMKPrimitiveData.DetectedColor> editedColors =
                    editedRecord.getColors();
            BusySession session = EyeShadowPanel.this.showBusyIndicator();
            for (int rowIndex = 0; rowIndex < editedColors.size(); rowIndex++) {
                int index = !TextUtils.isEmpty(palette
                        .getIndexString())
                        ? palette.getIndices().get(rowIndex)
                        : rowIndex;
                ColorPaletteEditor
                        .getInstance()
                        .saveColor(
                                palette.getSkuGuid(), palette.getId(), index,
                                editedColors.get(rowIndex));
            }

            addDisposable(
                    Completable.defer((Callable<CompletableSource>) () -> saveAndApply(editedColors, editedRecord, palette, pattern))
                        .andThen(Completable.defer((Callable<CompletableSource>)
                                () -> restoreUserColors(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(
                                () -> clearPendingColors(palette), RxErrorHandlers.DEFAULT));
        }

        /**
         * With edited colors present, updates the picker, applies them, and then commits them on
         * the main thread. An empty or missing list completes at once.
         */
        private CompletableSource saveAndApply(List<YMKPrimitiveData.DetectedColor> editedColors,
                                 DataEditCenter.DataEditRecord editedRecord,
                                 SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) throws Exception {
            if (!CollectionUtils2.isEmpty((Collection) editedColors)) {
                applyColorPickerSelection(editedRecord);

                return
                    applyEditedColors()
                            .observeOn(AndroidSchedulers.mainThread())
                            .andThen(
                                    Completable.fromRunnable((Runnable)
                                            () -> commitColors(editedColors, palette, pattern)));
            }
            return Completable.complete();
        }

        /**
         * Saves the colors through setColors, which also renders, then records the palette,
         * pattern and sub-palette selection in ColorPaletteStore.
         */
        private void commitColors(
                List<YMKPrimitiveData.DetectedColor> editedColors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
            setColors(editedColors);

            ColorPaletteStore.getInstance().saveSelection(
                    palette.getId(), pattern.getId(),
                    palette.getIndexString());
        }

        private CompletableSource restoreUserColors(final SkuUnit.Palette palette)
                throws Exception {
            // Observable.just rejects null in RxJava 2, so the store must hold an entry for this
            // palette and sub palette. Otherwise the chain ends in RxErrorHandlers.DEFAULT.
            return Observable
                    .just(
                            ColorPaletteStore.getInstance().getSubPaletteEntry(
                                    palette.getId(),
                                    palette.getIndexString()))
                    .flatMapCompletable(
                            userCustomColors ->
                                    PanelDataCenter.restoreColors(
                                            userCustomColors.getPaletteGuid(), userCustomColors.getPatternGuid(),
                                            PanelDataCenter.toColorData((Iterable) userCustomColors.getColors())));
        }

        private void clearPendingColors(SkuUnit.Palette palette)
                throws Exception {
            ColorPaletteStore.getInstance().removeEntry(
                    palette.getId());
        }

        /**
         * Opens the camera for the current selection. The SkuItemGuid and PaletteGuid extras both
         * carry the palette data's guid, and subPalette carries the index string.
         */
        @Override
        public void openCamera() {
            YMKPrimitiveData.ColorPrimitive paletteData = skuUnit.getSelectedPalette().getData();
            YMKPrimitiveData.PatternData patternData = skuUnit.getSelectedPattern().getData();

            EyeShadowPanel.this.startActivity(
                    new Intent(EyeShadowPanel.this.getContext(), CameraActivity.class).putExtra(
                            EyeShadowPanel.this.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                            .putExtra(
                                    "SkuType", getBeautyMode().getFeatureType().toString())
                            .putExtra("SkuGuid", EyeShadowPanel.this.skuUnit.getSelectedSku().getGuid())
                            .putExtra("SkuItemGuid", paletteData.getGuid())
                            .putExtra("PatternGuid", patternData.getGuid())
                            .putExtra("PaletteGuid", paletteData.getGuid())
                            .putExtra("subPalette", EyeShadowPanel.this.skuUnit.getSelectedPalette().getIndexString()));
        }

        @Override
        public void startCompare() {
            // Compares using the edit center with the user's stored colors applied.
            compareHandler.show(colorPickerUnit, createEditCenterWithUserColors());
        }

        @Override
        public void stopCompare() {
            compareHandler.hide(colorPickerUnit);
        }

        /**
         * 预览面板的pattern、palette更新逻辑
         */
        Completable applyEditedColors() {
            // While the model is editing, it mirrors the picker's colors and selected index first.
            if (paletteModel.isEditing()) {
                List<YMKPrimitiveData.DetectedColor> colors = colorPickerUnit.getColors();
                paletteModel.setSelectedColorIndex(colorPickerUnit.getSelectedIndex());
                paletteModel.setColors(colors);
            }

            List<YMKPrimitiveData.DetectedColor> cacheColors = colorPickerUnit.getColors();

            YMKPrimitiveData.ColorPrimitive paletteData = skuUnit.getSelectedPalette().getData();
            YMKPrimitiveData.PatternData patternData = skuUnit.getSelectedPattern().getData();
            List<YMKPrimitiveData.DetectedColor> copyColor =
                    PanelDataCenter.getColors(paletteData);

            // 切换palette,替换部分palette数据
            skuUnit.setPalette(currentPalette());
            // A sub palette overwrites only its indexed slots of the palette data's colors.
            // Example: indices [1, 3] with picker colors [x, y] set slot 1 to x and slot 3 to y. A
            // full palette takes the picker's list as it is.
            if (!TextUtils.isEmpty(skuUnit.getSelectedPalette().getIndexString())) {
                List<Integer> colorPos = skuUnit.getSelectedPalette().getIndices();
                for (int i = 0; i < cacheColors.size(); i++) {
                    if (i < colorPos.size()) {
                        copyColor.set(colorPos.get(i), cacheColors.get(i));
                    }
                }
                paletteData.setColorIndices(colorPos);
            } else {
                copyColor = cacheColors;
            }
            paletteData.setColors(copyColor);
            // Only an editable row in EyeShadowPaletteAdapter gets its displayed colors updated.
            if (paletteAdapter.isEditable(paletteAdapter.getSelectedPosition())
                    && paletteAdapter instanceof EyeShadowPaletteAdapter) {
                ((EyeShadowPaletteAdapter) paletteAdapter)
                        .updateColors(copyColor, paletteData.getGuid());
            }
            // Intensities follow the picker's colors in order, one per picker color.
            List<Integer> colorIntensity = new ArrayList<>();
            for (YMKPrimitiveData.DetectedColor color : cacheColors) {
                colorIntensity.add(color.getIntensity());
            }
            paletteData.setIntensities(colorIntensity);

            return PanelDataCenter
                    .applyPalette(
                            skuUnit.getSelectedPalette().getData(), patternData,
                            getEditCenter(),
                            getBeautyMode());
        }

        /**
         * Builds a new DataEditCenter from the panel's edit center. When the store holds user
         * colors for this palette, pattern and sub palette, every color entry is rebuilt with
         * those colors, keeping its indices and positions.
         */
        DataEditCenter createEditCenterWithUserColors() {
            YMKPrimitiveData.ColorPrimitive paletteData = skuUnit.getSelectedPalette().getData();
            YMKPrimitiveData.PatternData patternData = skuUnit.getSelectedPattern().getData();

            DataEditCenter editDataPack =
                new DataEditCenter(getEditCenter());

            List<YMKPrimitiveData.DetectedColor> userCustomColors = ColorPaletteStore
                    .getInstance()
                    .getColors(
                            paletteData.getGuid(), patternData.getGuid(), skuUnit.getSelectedPalette().getIndexString());

            if (!CollectionUtils2.isEmpty((Collection) userCustomColors)) {
                DataEditCenter.DataEditRecord recordData = editDataPack.getRecord(BeautyMode.EYE_SHADOW);
                List<DataEditCenter.DataEditRecord.ColorEntry> colorEntries =
                        new ArrayList<>();

                for (DataEditCenter.DataEditRecord.ColorEntry colorEntry : recordData.getColorEntries()) {
                    colorEntries
                            .add(
                                    new DataEditCenter.DataEditRecord.ColorEntry(
                                            colorEntry.getPatternGuid(),
                                            colorEntry.getPaletteGuid(),
                                            colorEntry.getColorIndex(),
                                            colorEntry.getPosition(),
                                            userCustomColors));
                }
                recordData.setColorEntries(colorEntries);

                editDataPack.setRecord(BeautyMode.EYE_SHADOW, recordData);
            }

            return editDataPack;
        }

        /**
         * Stores an override only when none exists for this palette, pattern and sub palette. It
         * returns at once when there is no eye-shadow record. The record needs at least one color
         * entry, because the first entry's colors are read.
         */
        void saveOverrideColors() {
            DataEditCenter.DataEditRecord currentEditData = getEditCenter().getRecord(BeautyMode.EYE_SHADOW);

            if (currentEditData == null) {
                return;
            }

            if (!ColorPaletteStore.getInstance()
                    .contains(
                            currentEditData.getPaletteGuid(),
                            currentEditData.getPatternGuid(),
                            skuUnit.getSelectedPalette().getIndexString())) {
                ColorPaletteStore.ColorPaletteEntry presetData =
                        ColorPaletteStore.getInstance()
                                .getSubPaletteEntry(
                                        currentEditData.getPaletteGuid(),
                                        skuUnit.getSelectedPalette().getIndexString());

                ImmutableList.Builder<YMKPrimitiveData.DetectedColor> colors =
                        ImmutableList.builder();

                // With a preset entry, each preset color is copied with the intensity at the same
                // index in the first entry. Example: preset [a, b] and first-entry intensities
                // [30, 60, ...] give a at 30 and b at 60.
                if (presetData != null) {
                    for (int i = 0; i < presetData.getColors().size(); i++) {
                        YMKPrimitiveData.DetectedColor originColor =
                                new YMKPrimitiveData.DetectedColor(
                                        presetData.getColors().get(i));
                        originColor.setIntensity(
                                currentEditData.getColorEntries()
                                        .get(0).getColors()
                                        .get(i).getIntensity());
                        colors.add(originColor);
                    }
                } else {
                    List<YMKPrimitiveData.DetectedColor> clonedColor =
                            new ArrayList<>(
                                    currentEditData.getColorEntries()
                                            .get(0)
                                            .getColors());

                    // Without a preset entry, the slot of each entry takes the editor's adjusted
                    // color at that entry's intensity. When the editor has no color stored, or the
                    // slot was not adjusted, the entry's own color is used.
                    for (DataEditCenter.DataEditRecord.ColorEntry colorEntry : currentEditData.getColorEntries()) {
                        if (ColorPaletteEditor.getInstance()
                                .isAdjusted(
                                        skuUnit.getSelectedPalette().getSkuGuid(),
                                        skuUnit.getSelectedPalette().getId(), colorEntry.getColorIndex())) {
                            YMKPrimitiveData.DetectedColor userCustomColor =
                                    ColorPaletteEditor.getInstance()
                                            .getColor(
                                                    skuUnit.getSelectedPalette().getSkuGuid(),
                                                    skuUnit.getSelectedPalette().getId(), colorEntry.getColorIndex());

                            if (userCustomColor != null) {
                                YMKPrimitiveData.DetectedColor customColor =
                                        new YMKPrimitiveData.DetectedColor(
                                                userCustomColor);
                                customColor.setIntensity(
                                        colorEntry
                                                .getColors()
                                                .get(colorEntry.getColorIndex())
                                                .getIntensity());
                                clonedColor.set(
                                        colorEntry.getColorIndex(), customColor);
                            } else {
                                clonedColor.set(
                                        colorEntry.getColorIndex(),
                                        colorEntry.getColors().get(colorEntry.getColorIndex()));
                            }
                        } else {
                            clonedColor.set(
                                    colorEntry.getColorIndex(), colorEntry.getColors().get(colorEntry.getColorIndex()));
                        }
                    }
                    colors.addAll(clonedColor);
                }
                ColorPaletteStore.ColorPaletteEntry overrideData =
                        new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                                .setBeautyMode(
                                        EyeShadowPanel.this.getBeautyMode())
                                .setPaletteGuid(currentEditData.getPaletteGuid())
                                .setPatternGuid(currentEditData.getPatternGuid())
                                .setSubPaletteGuid(skuUnit.getSelectedPalette().getIndexString())
                                .setColors(colors.build())
                                .build();

                ColorPaletteStore.getInstance().put(overrideData);
            }
        }
    }

    /**
     * UNCHANGED and MODIFIED; isSuccess is true only for MODIFIED, and callers OR the results to
     * decide whether to render.
     */
    private enum SavingResult {
        UNCHANGED(false), MODIFIED(true);

        private final boolean isSuccess;

        SavingResult(boolean success) {
            isSuccess = success;
        }

        public boolean isSuccess() { return isSuccess; }
    }

    /**
     * Decides the next selection before removing an item, storing ids rather than positions
     * because removal shifts later positions. Example: with items 0 to 4 and 2 selected, removing
     * 2 remembers item 3's id, finds it at 2 afterwards and calls onPositionResolved(2).
     */
    private abstract static class PaletteNavigationTask
            implements Runnable {
        private String nextSkuId;
        private String fallbackSkuId;
        private final PerfectStylePaletteAdapter adapter;
        private final int position;

        PaletteNavigationTask(PerfectStylePaletteAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public final void run() {
            updateTarget();
            adapter.removeItem(position);
            applySelection();
        }

        /**
         * Does nothing without a selection. Removing the selected item picks a neighbour. Removing
         * an earlier item remembers the selected id so the highlight can follow it down one place.
         * Removing a later item leaves the selection alone.
         */
        private void updateTarget() {
            if (!adapter.hasSelection()) {
                return;
            }
            int selected = adapter.getSelectedPosition();
            if (position == selected) {
                chooseNeighbor();
            } else if (position < selected) {
                PerfectStylePaletteAdapter.PaletteItem unit =
                        adapter.getSelectedItem();
                fallbackSkuId = unit.getPrimitive();
            }
        }

        /**
         * Prefers the following item, even when it is locked. At the end of the list it takes the
         * previous item when that is not locked, and otherwise the first non-default item unless
         * that is the one being removed.
         */
        private void chooseNeighbor() {
            if (position + 1 < adapter.getItemCount()) {
                nextSkuId =
                        adapter.getItem(position + 1).getPrimitive();
            } else {
                if ((position - 1) >= 0
                        && !adapter.isLocked(position - 1)) {
                    nextSkuId =
                            adapter.getItem(position - 1).getPrimitive();
                } else {
                    if (!adapter.allDefault() && adapter.firstNonDefaultIndex() != position) {
                        nextSkuId =
                                adapter.getItem(
                                        adapter.firstNonDefaultIndex())
                                        .getPrimitive();
                    }
                }
            }
        }

        /**
         * A neighbour goes through onPositionResolved, which in the panel applies the palette. A
         * remembered selection only moves the highlight to its new position.
         */
        private void applySelection() {
            if (nextSkuId != null) {
                int pos = adapter.positionOfId(nextSkuId);
                onPositionResolved(pos);
            } else {
                if (!TextUtils.isEmpty(fallbackSkuId)) {
                    int pos = adapter.positionOfId(fallbackSkuId);
                    adapter.setSelectedPosition(pos);
                }
            }
        }

        abstract void onPositionResolved(int position);
    }

    /**
     * Two tabs plus the palette browser button. Subclasses decide what each tab selection and the
     * browser button do.
     */
    private abstract static class EyeShadowTabs
            extends FeatureTabUnit {

        private final View.OnClickListener browserClickListener =
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        EyeShadowTabs.this.onBrowserButtonClick(v);
                    }
                };

        abstract void onBrowserButtonClick(View container);

        private final FeatureTabUnit.ColorTab paletteTab;
        private final FeatureTabUnit.PatternTab patternTab;
        private final List<FeatureTabUnit.Tab> tabs;

        private final View tabContainer;
        private final View browserButton;

        EyeShadowTabs(View parent) {
            super(parent);

            tabContainer = parent.findViewById(R.id.tabContainerView);

            paletteTab =
                    new FeatureTabUnit.ColorTab() {

                        @Override public void onTabSelected(View v, int pos, boolean switched) {
                            EyeShadowTabs.this.onPaletteTabSelected(v, pos, switched);
                        }

                        @Override
                        protected String getName() {
                            return FeatureTabUnit.FeatureTab.PALETTE.getValue();
                        }
                    };

            patternTab =
                    new FeatureTabUnit.PatternTab() {
                        @Override public void onTabSelected(View v, int pos, boolean switched) {
                            EyeShadowTabs.this.onPatternTabSelected(v, pos, switched);
                        }
                    };

            // The palette tab is listed before the pattern tab. The panel passes the tab position
            // straight to the flipper's setDisplayedChild, so this order must match the flipper's
            // children.
            tabs = Arrays.asList(new FeatureTabUnit.Tab[]{paletteTab, patternTab});

            browserButton = parent.findViewById(R.id.openPaletteBrowserBtn);
            browserButton.setOnClickListener(browserClickListener);
        }

        abstract void onPaletteTabSelected(View child, int pos, boolean switched);

        abstract void onPatternTabSelected(View child, int pos, boolean switched);

        void setBrowserVisible(boolean visible) {
            browserButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        void setBrowserClickable(boolean clickable) {
            browserButton.setClickable(clickable);
        }

        @Override protected List<FeatureTabUnit.Tab> getTabs() { return tabs; }

        /**
         * Used by the palette model's mode listener; it affects only the tab container view.
         */
        final void setTabContainerVisibility(int visibility) { tabContainer.setVisibility(visibility); }

    }
}
