/*
 * Drives the eyeliner makeup panel. It loads palettes and patterns for the selected SKU on
 * background tasks, shows them in two recycler lists switched by tabs, and turns each pick or
 * intensity change into a style request. Template loads, series changes and some restored sessions
 * all run the same chain: load palettes, rebuild the palette adapter and select a palette, then
 * load patterns, rebuild the pattern adapter, pick a pattern, run an intensity step, optionally
 * apply, and signal completion. Selections pass through skuController, the Stylist singleton,
 * StatusManager and the panel's edit center, and applyPaletteAndPattern is where they meet to
 * render. A color picker can override palette colors, and its edits are cached per palette and
 * pattern in ColorPaletteStore.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeliner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BeautyModeBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ViewAnimationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.OnItemTriggerListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.TriggerEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore.ColorPaletteEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * UI controller for {@link BeautyMode#EYE_LINES}
 */
public class EyeLinerPanel extends BaseMakeupPanel {
    private static final String TAG = "EyeLinerPanel";
    /**
     * These tasks are strategy objects handed to switchPaletteTask and switchPatternTask. A
     * CurrentPatternTask chooses which pattern to select after the pattern list is rebuilt, and a
     * NoopTask runs its intensity step right after that selection. They hold no state of their own
     * and read the panel's fields when run, so one instance of each is reused across loads.
     */
    private final CurrentPatternTask currentPatternTask = new CurrentPatternTask();
    private final CurrentPatternTask selectedPatternTask = new SelectedPatternTask();
    private final NoopTask noopTask = new NoopTask();
    private final NoopTask restoreTask = new RestoreIntensityTask();
    private final NoopTask intensityTask = new IntensityTask();
    private final NoopTask refreshTask = new ApplyEditCenterTask();
    /**
     * Listener returned by getSkuPanelListener; it names skuController as the primary SKU and
     * sends a feature page-view event each time the panel is entered.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseSkuPanelListener() {
        @Override
        public SkuUnit getPrimarySku() {
            return skuController;
        }

        @Override
        public void onPanelEnter() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }

        @Override
        public void onStyleApplied() {
        }
    };
    private RecyclerView colorRecyclerView;
    private RecyclerView patternRecyclerView;
    private BeautyModeBar modeUnit;
    private ViewFlipper categoryFlipper;
    private SeekBarUnit seekBarUnit;
    /**
     * Set when the mode bar starts a category download; onResume consumes it once to reload the
     * pattern list, after which it is false again.
     */
    private boolean needsPatternMenu;
    private EyelinerPaletteAdapter paletteAdapter;
    private EyelinerPatternAdapter patternAdapter;
    private ColorPickerUnit colorPickerUnit;
    private SkuItemActionUnit skuActionUnit;
    /**
     * Owns SKU, palette and pattern selection and is created in initSkuController during
     * onActivityCreated; many methods here read it, so they cannot run before then.
     */
    SkuUnit skuController;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    /**
     * Clears needsPatternMenu so a pending flag does not trigger a second pattern reload on
     * resume, then loads the SKU template and hands its Boolean result to onPickItem.
     */
    @Override
    protected Completable applyTemplate(EditTemplate template) {
        needsPatternMenu = false;
        return loadSkuTemplate(skuController).flatMapCompletable(b -> onPickItem(b));
    }

    /**
     * Rebuilds the panel for the picked SKU: it points the color picker at the SKU, builds the
     * mode bar, finds both grids, then starts the palette-then-pattern chain. With isNeedApply
     * true, the chain maps the seekbar value through the SKU's color indices and applies unless
     * palette 0 is selected. With false, it takes the seekbar value from the edit record and does
     * not apply. The returned Completable completes at once; the chain finishes later, where the
     * completion binds the SKU and, with palette 0 selected, hides the product info and seekbar.
     */
    private CompletableSource onPickItem(Boolean isNeedApply) throws Exception {
        Log.d(TAG, "onPickItem isNeedApply: " + isNeedApply);
        colorPickerUnit.setSkuId(skuController.getSelectedSku().getGuid());
        initModeUnit();
        initColorGrid();
        initPatternGrid();
        switchPaletteTask(isNeedApply, currentPatternTask,
                isNeedApply ? restoreTask : refreshTask, new Completion() {
                    @Override
                    public void onDone() {
                        bindSelectedSku(skuController);
                        if (isDefaultPaletteSelected()) {
                            resetUi();
                        }
                    }
                });
        return Completable.complete();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + needsPatternMenu);
        if (needsPatternMenu) {
            needsPatternMenu = false;
            Log.d(TAG, "setPatternMenu");
            switchPatternTask(false, currentPatternTask, noopTask, Step.NO_OP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyeliner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initColorPicker();
    }

    private void initColorPicker() {
        // The compare handler shows the edit center built by buildEditCenter in startCompare and
        // hides it again in stopCompare.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(EyeLinerPanel.this);
        // Callbacks the color picker invokes. They share the palette and pattern adapters' current
        // selections, the edit center and ColorPaletteStore, and most of them read the selected
        // item of both adapters directly.
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            @Override
            public void setColors(List<DetectedColor> colors) {
                // Re-applies through applyPaletteAndPattern with preview and full panel data; that
                // method takes the picker's own colors when the picker reports pending edits.
                applyPaletteAndPattern(true, true);
            }

            @Override
            public Completable prepare() {
                SkuUnit.Palette curPalette = paletteAdapter.getSelectedItem().getPalette();
                ColorPaletteEditor.getInstance().markEdited(curPalette.getSkuGuid(), curPalette.getId());
                return buildPanelData();
            }

            @Override
            public void onColorEdited() {
                saveColorRecord();
            }

            @Override
            public void onUploadConfirmed() {
                paletteAdapter.refresh();
            }

            @Override
            public void reset() {
                final SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                final SkuUnit.Pattern2 pattern2 = patternAdapter.getSelectedItem().getPattern();
                final DataEditCenter.DataEditRecord dataEditRecord = buildEditCenter().getEditData();
                final List<YMKPrimitiveData.DetectedColor> oriColors = dataEditRecord.getColors();

                BusySession busySession = showBusyIndicator();
                ColorPaletteEditor.getInstance().clearEdited(palette.getSkuGuid(), palette.getId());
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> buildApplySingle(oriColors, dataEditRecord, palette, pattern2))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> loadPaletteSingle(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> removePalette(palette), RxSchedulers.ERROR_CONSUMER)
                );
            }

            // Completes at once when there are no original colors. Otherwise it loads them into
            // the picker, rebuilds panel data, and then, on the main thread, calls setColors with
            // them and saves the palette and pattern as the selection in ColorPaletteStore.
            private CompletableSource buildApplySingle(List<YMKPrimitiveData.DetectedColor> oriColors,
                                         DataEditCenter.DataEditRecord oriRecord,
                                         SkuUnit.Palette palette,
                                         SkuUnit.Pattern2 pattern2) throws Exception {
                if (CollectionUtils2.isEmpty(oriColors)) {
                    return Completable.complete();
                }
                syncColorPicker(oriRecord);
                return buildPanelData()
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable((Runnable) () -> applyPaletteChange(oriColors, palette, pattern2)));
            }

            private void applyPaletteChange(List<DetectedColor> oriColors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern2) {
                // setColors here is this callback's own method, so it triggers a full re-apply
                // through applyPaletteAndPattern.
                setColors(oriColors);
                ColorPaletteStore.getInstance().saveSelection(palette.getId(), pattern2.getId());
            }

            private CompletableSource loadPaletteSingle(SkuUnit.Palette palette) throws Exception {
                // Reads the stored entry before removePalette deletes it; with no entry there is
                // nothing to restore, and the step completes.
                final ColorPaletteEntry storedEntry = ColorPaletteStore.getInstance().getEntry(palette.getId());
                return storedEntry == null ? Completable.complete() : Observable.just(storedEntry).flatMapCompletable(entry -> buildPanelDataSingle(entry));
            }

            private CompletableSource buildPanelDataSingle(ColorPaletteEntry colorPaletteEntry) throws Exception {
                // Writes the stored colors back through PanelDataCenter, keyed by the entry's
                // palette and pattern GUIDs.
                return PanelDataCenter.restoreColors(colorPaletteEntry.getPaletteGuid(), colorPaletteEntry.getPatternGuid(), PanelDataCenter.toColorData(colorPaletteEntry.getColors()));
            }

            private void removePalette(SkuUnit.Palette palette) throws Exception {
                ColorPaletteStore.getInstance().removeEntry(palette.getId());
            }

            @Override
            public void openCamera() {
                final ColorPrimitive colorPrimitive = paletteAdapter.getSelectedItem().getPalette().getData();
                final PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuController.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", colorPrimitive.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", colorPrimitive.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void startCompare() {
                compareHandler.show(colorPickerUnit, buildEditCenter());
            }

            @Override
            public void stopCompare() {
                compareHandler.hide(colorPickerUnit);
            }

            // Pushes the picker's state into the panel. The seekbar takes the intensity of the
            // picker's selected color, and the selected palette item takes the picker's colors and
            // is redrawn. PanelDataCenter.applyPalette then gets the selected palette data, the
            // pattern looked up from the edit record's pattern GUID, the edit center and the mode.
            // Example: picker colors with intensities 40 and 70 and selected index 1 put the
            // seekbar at 70.
            Completable buildPanelData() {
                seekBarUnit.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());

                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                return PanelDataCenter.applyPalette(
                        paletteAdapter.getSelectedItem().getPalette().getData(),
                        PanelDataCenter.getPattern(getOriginalPatternId()),
                        getEditCenter(),
                        getBeautyMode());
            }

            // Returns a new DataEditCenter built from the panel's. When ColorPaletteStore holds
            // colors for the selected palette and pattern GUIDs, its record is replaced by one
            // carrying those colors and the first color's intensity. Example: cached colors with
            // intensities 30 and 80 give the record intensity 30.
            DataEditCenter buildEditCenter() {
                final ColorPrimitive colorPrimitive = paletteAdapter.getSelectedItem().getPalette().getData();
                final PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();

                DataEditCenter newEdit = new DataEditCenter(getEditCenter());
                List<YMKPrimitiveData.DetectedColor> cachedColors = ColorPaletteStore.getInstance().getColors(colorPrimitive.getGuid(), patternData.getGuid());
                if (!CollectionUtils2.isEmpty(cachedColors)) {
                    DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(newEdit.getEditData());
                    record.setColors(cachedColors);
                    record.setIntensity(cachedColors.get(0).getIntensity());
                    newEdit.setEditData(record);
                }
                return newEdit;
            }

            void saveColorRecord() {
                // Caches the edit record's colors for its palette and pattern pair only when the
                // store has no entry for that pair yet, so an existing entry is never overwritten
                // here. Does nothing when there is no edit record.
                DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
                if (record == null) {
                    return;
                }

                if (!ColorPaletteStore.getInstance().contains(record.getPaletteGuid(), record.getPatternGuid())) {
                    ColorPaletteEntry entry = ColorPaletteStore.getInstance().getEntry(record.getPaletteGuid());
                    ImmutableList.Builder<DetectedColor> builder = ImmutableList.builder();
                    // Takes the entry stored for the palette when its color count matches the
                    // record's, otherwise the record's colors; each one is copied and given the
                    // record's intensity. Example: a record with 3 colors at intensity 70 and a
                    // stored palette entry with 3 colors yields those 3 stored colors at 70, while
                    // a stored entry with 2 colors yields the record's 3 colors at 70.
                    List<DetectedColor> listToSave = (entry != null && entry.getColors().size() == record.getColors().size()) ? entry.getColors() : record.getColors();
                    for (int i = 0; i < listToSave.size(); i++) {
                        DetectedColor newColor = new DetectedColor(listToSave.get(i));
                        newColor.setIntensity(record.getIntensity());
                        builder.add(newColor);
                    }

                    ColorPaletteEntry cachedEntry = new ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(getBeautyMode()).setPaletteGuid(record.getPaletteGuid()).setPatternGuid(record.getPatternGuid()).setColors(builder.build()).build();
                    ColorPaletteStore.getInstance().put(cachedEntry);
                }
            }

        });

        // The picker drives the shared seekbar, and an existing edit record seeds the picker's
        // colors so it opens on the applied state.
        colorPickerUnit.setSeekBarUnits(
                new SeekBarUnit[]{seekBarUnit}
        );
        if (getEditCenter().getEditData() != null) {
            syncColorPicker(getEditCenter().getEditData());
        }
    }

    /**
     * The picker is enabled only when the record has colors; an empty list disables it without
     * calling setColors, so its previous colors stay in place.
     */
    private void syncColorPicker(DataEditCenter.DataEditRecord record) {
        if (!CollectionUtils2.isEmpty(record.getColors())) {
            colorPickerUnit.setColors(record.getColors());
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();
        if (!event.isStateRestored()) {
            return;
        }

        final String skuId = skuController.getSelectedSku().getGuid();
        addDisposable(
                skuController.pickSession(state)
                        .subscribe(() -> restoreSession(skuId, state), RxSchedulers.ERROR_CONSUMER));
    }

    private void restoreSession(String skuId, final SessionState state) throws Exception {
        // Handles three cases. Without edit data in the state, palettes reload if the SKU changed,
        // and patterns reload with palette position 0 selected. With edit data, the seekbar is
        // first set from the state's record. Then, if the SKU changed, the whole chain reruns and
        // takes the seekbar value from the panel's edit center; if not, the existing adapters
        // reselect the controller's palette and pattern. Both edit-data cases end in syncUi.
        final boolean isChangeSession = !skuController.getSelectedSku().getGuid().equals(skuId);
        if (!hasPatternData(state)) {
            refreshPalettes(isChangeSession);
        } else {
            restoreIntensity(state.getEditCenterData());
            final SkuUnit.Pattern2 pattern2 = skuController.getSelectedPattern();
            final SkuUnit.Palette selectedPalette = skuController.getSelectedPalette();
            if (isChangeSession) {
                switchPaletteTask(false, currentPatternTask, refreshTask, new Completion() {
                    @Override
                    public void onDone() {
                        syncUi();
                    }
                });
            } else {
                selectPalette(selectedPalette);
                selectPatternData(pattern2.getData());
                syncUi();
            }
        }
    }

    /**
     * Pushes the controller's palette and pattern, together with the seekbar value, into Stylist
     * and rebinds the SKU views; no StyleRequest is built here.
     */
    private void syncUi() {
        applyStyle(skuController.getSelectedPalette(), skuController.getSelectedPattern(), seekBarUnit.getProgress());
        bindSelectedSku(skuController);
    }

    @Override
    public void onPatternCountChange(SkuUnit controller, final int seriesIndex) {
        // Series index 0 hides the manual edit button with INVISIBLE, which keeps its layout
        // space; any other index shows it.
        super.onPatternCountChange(controller, seriesIndex);
        int visibility = seriesIndex == 0 ? View.INVISIBLE : View.VISIBLE;
        ViewGroupFinder.find(getView(), R.id.editingManualButton).setVisibility(visibility);
    }

    /**
     * True only when the state carries both an edit center and a record inside it.
     */
    private static boolean hasPatternData(SessionState state) {
        return state.getEditCenterData() != null && state.getEditCenterData().getEditData() != null;
    }

    /**
     * Position 0 is treated as the default palette throughout: patterns then load from the palette
     * adapter, the switchPatternTask apply is skipped, and pattern picks move the selection to
     * position 1.
     */
    private boolean isDefaultPaletteSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * When the SKU changed, the palette adapter is rebuilt first. In both branches patterns then
     * reload with palette position 0 selected and pkg false, so finishEditing only records the
     * selection.
     */
    private void refreshPalettes(boolean isChangeSession) {
        if (isChangeSession) {
            FutureBinder.bind(
                    loadPalettesFuture(),
                    new BusySessionFutureListener<List<SkuUnit.Palette>>(showBusyIndicator()) {
                        @Override
                        public void onSuccess(List<SkuUnit.Palette> palettes) {
                            setPalettes(palettes);
                            refreshPatterns(0, false);
                        }
                    });
        } else {
            refreshPatterns(0, false);
        }

    }

    /**
     * Order matters: the seekbar exists before skuController binds it, and skuController exists
     * before the action unit wraps its panel.
     */
    private void initViews() {
        initSeekBar();
        initSkuController();
        initSkuActionUnit();
        initCategoryTabs();
    }

    private void initSeekBar() {
        // Only user changes are handled, so setProgress calls made by the code do not re-render.
        // While dragging, the change applies with full panel data; on release it applies with
        // mode-only task info. Neither path sets preview.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isToStop) {
                if (!fromUser) {
                    return;
                }

                recordApply();
                applyPaletteAndPattern(false, !isToStop);
            }
        };

        seekBarUnit.setListener(
                UnitFactory.fromEditView(this).setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build()
        );

        // Starts at 50, the same value restoreIntensity falls back to without a record.
        setSeekBarValue(50);
    }

    private void initCategoryTabs() {
        // Each tab shows the flipper child at its tabLocation and scrolls its list to the selected
        // item; the color tab is selected first.
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        final FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tabView, int tabLocation, boolean touched) {
                categoryFlipper.setDisplayedChild(tabLocation);
                if (colorRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(colorRecyclerView, paletteAdapter.getSelectedPosition());
                }
            }
        };
        final FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tabView, int tabLocation, boolean touched) {
                categoryFlipper.setDisplayedChild(tabLocation);
                // patternAdapter is only set once a pattern load has finished, so the pattern tab
                // checks it before scrolling.
                if (patternRecyclerView != null && patternAdapter != null) {
                    RecyclerViewScroller.scrollToPosition(patternRecyclerView, patternAdapter.getSelectedPosition());
                    scrollPatternTo(patternAdapter.getSelectedPosition());
                }
            }
        };

        findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        FeatureTabUnit tab = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(colorTab, patternTab);

            }
        };
        tab.bindClickListeners();
        tab.selectTab(colorTab);
    }

    /*scroll the pattern list back to the start when the index is between 1 and 3*/
    private void scrollPatternTo(int position) {
        if (patternRecyclerView == null || position <= 0 || position >= 4) {
            return;
        }

        // Posted to the view's message queue, so the smooth scroll runs after the caller's
        // immediate jump to the selected position.
        patternRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                patternRecyclerView.smoothScrollToPosition(0);
            }
        });
    }

    private void initSkuController() {
        // Series changes rebind the SKU views, rerun the load chain through
        // refreshPatternIntensity, and move the picker to the new SKU. colorPickerUnit is created
        // later in initColorPicker, so the listener relies on it existing by the time a series
        // change arrives.
        skuController = new SkuUnit.Builder(this)
                .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit controller, SkuMetadata selectedMeta, boolean isUserTouch) {
                        bindSelectedSku(controller);
                        refreshPatternIntensity();
                        colorPickerUnit.setSkuId(selectedMeta.getGuid());
                    }
                })
                .setSeekBar(0, seekBarUnit)
                .build();
                skuController.initialize();
    }

    private void initSkuActionUnit() {
        // After a downloaded item is deleted, reruns selectPatternItem for whatever item the
        // pattern adapter now has selected.
        skuActionUnit = new SkuItemActionUnit(skuController.getPanel()) {
            @Override
            protected void onItemDeleted(boolean isDownloaded, String itemId) {
                if (isDownloaded) {
                    selectPatternItem((PatternItem) patternAdapter.getSelectedItem());
                }
            }
        };
    }

    /*
    * Sort out pattern data
    * */
    private void refreshPatternIntensity() {
        // Reloads palettes and patterns, keeping the controller's current pattern. The intensity
        // step uses 50 for built-in SKUs and the seekbar value otherwise, mapped through the SKU's
        // color indices, and the result is applied unless palette 0 is selected.
        switchPaletteTask(true, currentPatternTask, intensityTask, Completion.NO_OP);
    }

    private void initColorGrid() {
        colorRecyclerView = (RecyclerView) findView(R.id.colorGridView);
        // Item animations are off, so notifyItemChanged from the color picker redraws the item in
        // place without a cross-fade.
        colorRecyclerView.setItemAnimator(null);
    }

    private void setPalettes(List<SkuUnit.Palette> palettes) {
        // A new adapter replaces the old one on each load, so triggers are registered again before
        // it is attached, wrapped by skuActionUnit.
        paletteAdapter = new EyelinerPaletteAdapter(getActivity(), palettes);
        registerPaletteTriggers();
        colorRecyclerView.setAdapter(skuActionUnit.bindItem(paletteAdapter));
    }

    private void registerPaletteTriggers() {
        // NONE-type items reload the pattern list for the tapped position with preview. Taps on
        // the already selected position are ignored, and both listeners return true to consume the
        // event.
        paletteAdapter.setOnItemTriggerListener(EyelinerPaletteAdapter.ViewType.NONE.ordinal(), new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    recordApply();
                    refreshPatterns(event.getPosition(), true);
                }
                return true;
            }
        });
        // COLOR-type items move the selection and switch palette through selectColorItem, which
        // reloads patterns via changePalette.
        paletteAdapter.setOnItemTriggerListener(EyelinerPaletteAdapter.ViewType.COLOR.ordinal(), new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    recordApply();
                    paletteAdapter.setSelectedPosition(event.getPosition());
                    selectColorItem(paletteAdapter.getSelectedItem());
                }
                return true;
            }
        });
    }

    /**
     * The palette selection and scroll happen at once. Because palette position 0 makes
     * loadPatternsFuture read from the palette adapter, setting the selection before the load
     * decides which source is used. When the load returns, the pattern adapter is rebuilt with no
     * pattern selected, and finishEditing applies.
     */
    private void refreshPatterns(final int colorItemPosition, final boolean pkg) {
        paletteAdapter.setSelectedPosition(colorItemPosition);
        RecyclerViewScroller.scrollToPosition(colorRecyclerView, colorItemPosition);

        FutureBinder.bind(
                loadPatternsFuture(),
                new BusySessionFutureListener<List<SkuUnit.Pattern2>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<SkuUnit.Pattern2> patterns) {
                        refreshPatternsAdapter(patterns);
                        patternAdapter.clearSelection();
                        finishEditing(pkg);
                    }
                }
        );
    }

    /**
     * Commits the controller's selection before applying, so the apply reads the committed pick.
     * With pkg true it renders via applyPaletteAndPattern; with false it only updates
     * StatusManager, Stylist and the edit record. Either way, the product info and seekbar are
     * hidden afterwards.
     */
    private void finishEditing(boolean pkg) {
        skuController.commitSelection();
        if (pkg) {
            applyPaletteAndPattern(true, true);
        } else {
            applyCurrentSelection();
        }
        resetUi();
    }

    private void resetUi() {
        hideProductItemInfo();
        seekBarUnit.setUnitVisibility(View.INVISIBLE);
    }

    private void initModeUnit() {
        modeUnit = new BeautyModeBar(ActivityIntentSource.checkNotNull(getView()), BeautyMode.EYE_LINES);
        // The wrapped click handler prepares the pattern adapter for the store, hides any barrier,
        // flags onResume to reload patterns, and starts the eyeliner category download.
        modeUnit.setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patternAdapter.prepareForStore();
                getEditViewActivity().hideBarrier();
                needsPatternMenu = true;
                skuActionUnit.startCategoryDownload(CategoryType.EYE_LINES, getString(R.string.beautifier_eye_lines));
            }
        }));
    }

    private void initPatternGrid() {
        patternRecyclerView = (RecyclerView) findView(R.id.patternGridView);
    }

    private void refreshPatternsAdapter(List<SkuUnit.Pattern2> patterns) {
        // Rebuilt on every pattern load. The mode bar shows only for built-in SKUs; modeUnit is
        // created in onPickItem, which has to have run before this.
        patternAdapter = new EyelinerPatternAdapter(EyeLinerPanel.this, patternRecyclerView, patterns);
        modeUnit.setVisibility(skuController.isBuiltinSku() ? View.VISIBLE : View.GONE);
        registerPatternTriggers();
        // The barrier listener keeps focus on the pattern list while the activity's barrier is
        // shown, and shows or hides that barrier over the list on barrier events.
        patternRecyclerView.setAdapter(
                skuActionUnit.bindItemWithBarrier(
                        patternAdapter,
                        new SkuItemActionUnit.ItemBarrierListener() {
                            @Override
                            public boolean shouldRetainFocus() {
                                return getEditViewActivity().isBarrierShown();
                            }

                            @Override
                            public void onBarrierEvent(BarrierView.OnBarrierTouchListener event) {
                                getEditViewActivity().showBarrier(patternRecyclerView, event);
                            }

                            @Override
                            public void onBarrierDismissed() {
                                getEditViewActivity().hideBarrier();
                            }
                        }));
    }

    /*register Pattern Triggers for user Pattern UI event*/
    private void registerPatternTriggers() {
        // Taps on a new position record the apply, move the selection and run selectPatternItem;
        // repeated taps on the selected item are ignored.
        patternAdapter.setOnItemTriggerListener(new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (patternAdapter.getSelectedPosition() != event.getPosition()) {
                    recordApply();
                    patternAdapter.setSelectedPosition(event.getPosition());
                    PatternItem gridItem = (PatternItem) patternAdapter.getSelectedItem();
                    selectPatternItem(gridItem);
                }
                return true;
            }
        });
    }

    /**
     * The common logic to select a pattern.
     */
    private void selectPatternItem(PatternItem itemData) {
        // Ignored when the pattern is already the edit record's pattern, unless palette 0 is
        // selected. Picking a pattern while palette 0 is selected moves the palette selection to
        // position 1, so this path does not apply a pattern with palette 0. The seekbar is then
        // remapped through the SKU's color indices before the full apply.
        final SkuUnit.Pattern2 pattern2 = itemData.getPattern();
        final PatternData patternData = pattern2.getData();
        if (patternData.getGuid().equals(getPatternId()) && !isDefaultPaletteSelected()) {
            return;
        }

        skuController.setPattern(pattern2);

        if (isDefaultPaletteSelected()) {
            final int position = 1;
            paletteAdapter.setSelectedPosition(position);
            skuController.setPalette(paletteAdapter.getSelectedItem().getPalette());
        }

        applyIntensity(seekBarUnit.getProgress());

        applyPaletteAndPattern(true, true);
    }

    private void selectColorItem(ColorItem itemData) {
        // Nothing to do when the palette is already the edit record's palette.
        if (itemData.getPalette().getId().equals(getPaletteId())) {
            return;
        }

        skuController.setPalette(itemData.getPalette());
        skuController.getDefaultPattern(true);
        changePalette(itemData.getPalette());
    }

    private void selectPalette(SkuUnit.Palette palette) {
        // Falls back to position 0 when the id is not found, and does nothing on an empty adapter.
        // The selection only changes while the color list view exists.
        int paletteIndex = paletteAdapter.positionOfId(palette.getId());
        if (paletteIndex == -1) {//Not found
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            paletteIndex = 0;
        }
        if (colorRecyclerView != null) {
            paletteAdapter.setSelectedPosition(paletteIndex);
            RecyclerViewScroller.scrollToPosition(colorRecyclerView, paletteIndex);
        }
    }

    private void selectPatternData(PatternData patternData) {
        if(patternRecyclerView == null || patternAdapter == null) {
            return;
        }
        // EMPTY is matched by reference and clears the selection. NONE is matched by GUID and is
        // replaced by the edit record's pattern GUID before the lookup.
        if (patternData == PatternData.EMPTY) {
            patternAdapter.clearSelection();
            return;
        }
        String patternGUID = patternData.getGuid();
        Log.d(TAG, "patternGUID: " + patternGUID);
        if (patternGUID.equals(PatternData.NONE.getGuid())) {
            Log.d(TAG, "patternGUID equals Original");
            patternGUID = getOriginalPatternId();
        }
        // The position found is selected and scrolled to, then scrollPatternTo may smooth-scroll
        // back to the start.
        int patternIndex = patternAdapter.getPositionByKey(patternGUID);
        Log.d(TAG, "patternIndex: " + patternIndex);
        if (patternRecyclerView != null) {
            patternAdapter.setSelectedPosition(patternIndex);
            RecyclerViewScroller.scrollToPosition(patternRecyclerView, patternIndex);
            scrollPatternTo(patternIndex);
        }
    }

    private String getOriginalPatternId() {
        // Unlike getPatternId, this has no null guard, so callers need an edit record to exist.
        return getEditCenter().getEditData().getPatternGuid();
    }

    private void changePalette(SkuUnit.Palette paletteItem) {
        // Stops for palettes without colors, and for a palette whose GUID equals the edit record's
        // palette GUID. Otherwise it reloads patterns, keeps the selected pattern if it is still
        // listed, remaps the intensity, and applies with preview unless palette 0 is selected.
        if (CollectionUtils2.isEmpty(PanelDataCenter.getColors(paletteItem.getData()))) {
            return;
        }

        final String currentPatternId = getPaletteId();
        if (paletteItem.getData().getGuid().equals(currentPatternId)) {
            return;
        }

        final BeautyMode beautyMode = getBeautyMode();
        Log.info(TAG, "MultiColorToolPanelMenu changePalette, "
                + "BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , "
                + "palette = " + (paletteItem.getId() != null ? paletteItem.getId() : "null"));

        switchPatternTask(true, selectedPatternTask, restoreTask, Step.NO_OP);
    }

    private String getPaletteId() {
        final DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
        return record != null ? record.getPaletteGuid() : "";
    }

    private String getPatternId() {
        final DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
        return record != null ? record.getPatternGuid() : "";
    }

    /**
     * Second half of the load chain. Once patterns load, it rebuilds the pattern adapter, asks
     * task for the pattern, stores that pattern in the controller and highlights it, then runs the
     * after step. It applies with preview when pkg is set and palette 0 is not selected, and
     * finally calls done. The after step runs before the apply, so the seekbar value it sets is
     * the one rendered.
     */
    private void switchPatternTask(final boolean pkg, final CurrentPatternTask task, final NoopTask after, final Step done) {
        FutureBinder.bind(
                loadPatternsFuture(),
                new BusySessionFutureListener<List<SkuUnit.Pattern2>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<SkuUnit.Pattern2> patterns) {
                        refreshPatternsAdapter(patterns);
                        final SkuUnit.Pattern2 selectedPattern = task.pickPattern();
                        skuController.setPattern(selectedPattern);
                        selectPatternData(selectedPattern.getData());
                        after.run();
                        if (pkg && !isDefaultPaletteSelected()) {
                            applyPaletteAndPattern(true, true);
                        }
                        done.onStep();
                    }
                }
        );
    }

    /**
     * After step that sets the seekbar from the panel's edit record, or 50 without one; used by
     * template loads without apply and by restored sessions that switch SKU.
     */
    private final class ApplyEditCenterTask extends NoopTask {
        @Override
        public Void run() {
            restoreIntensity(getEditCenter());
            return null;
        }
    }

    /**
     * After step that passes the current seekbar value through the SKU's color indices; used by
     * template loads with apply and by changePalette.
     */
    private final class RestoreIntensityTask extends NoopTask {
        @Override
        public Void run() {
            applyIntensity(seekBarUnit.getProgress());
            return null;
        }
    }

    /**
     * After step for series changes: built-in SKUs restart at 50 and others keep the current
     * value, both mapped through the color indices. Example: a built-in SKU at seekbar 80 is set
     * to the index mapped from 50.
     */
    private final class IntensityTask extends NoopTask {
        @Override
        public Void run() {
            final int progress = skuController.isBuiltinSku() ? 50 : seekBarUnit.getProgress();
            applyIntensity(progress);
            return null;
        }
    }

    /**
     * Picks the controller's current pattern. call only delegates to pickPattern, which is what
     * switchPatternTask invokes.
     */
    private class CurrentPatternTask implements Callable {
        @Override
        public Object call() throws Exception {
            return pickPattern();
        }

        public SkuUnit.Pattern2 pickPattern() {
            return skuController.getSelectedPattern();
        }
    }

    /**
     * Reads the adapter that switchPatternTask has just rebuilt. It keeps that adapter's selected
     * pattern when one is selected and its id is found in the list, and otherwise falls back to
     * the controller's default pattern.
     */
    private final class SelectedPatternTask extends CurrentPatternTask {
        @Override
        public Object call() throws Exception {
            return pickPattern();
        }

        @Override
        public SkuUnit.Pattern2 pickPattern() {
            String patternId = patternAdapter.getSelectedPosition() != -1 ? patternAdapter.getSelectedItem().getPattern().getId() : null;
            return patternId != null && patternAdapter.getPositionByKey(patternId) != -1 ? patternAdapter.getSelectedItem().getPattern() : skuController.getDefaultPattern(true);
        }
    }

    /**
     * Base after step that does nothing; subclasses override run, and call forwards to it.
     */
    private static class NoopTask implements Callable {
        @Override
        public Object call() throws Exception {
            return run();
        }

        public Void run() {
            return null;
        }
    }

    /**
     * Completion ends a switchPaletteTask chain and Step ends a switchPatternTask, and
     * switchPaletteTask adapts one to the other. The NO_OP instances serve callers with nothing
     * left to do.
     */
    private interface Completion {
        void onDone();

        Completion NO_OP = new Completion() {
            @Override
            public void onDone() {
            }
        };
    }

    private interface Step {
        void onStep();

        Step NO_OP = new Step() {
            @Override
            public void onStep() {

            }
        };
    }

    /**
     * Holds the busy indicator opened by the caller of FutureBinder.bind and closes it in
     * onComplete; subclasses only implement onSuccess.
     */
    private abstract static class BusySessionFutureListener<Result> extends FutureResultListener<Result> {
        final BusySession busySession;

        BusySessionFutureListener(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }
    }

    private ListenableFuture<List<SkuUnit.Pattern2>> loadPatternsFuture() {
        // Completed through futureCallback, so the listener bound by the caller receives either
        // the pattern list or the background error.
        final SettableFuture<List<SkuUnit.Pattern2>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit.Pattern2>>() {
            @Override
            protected List<SkuUnit.Pattern2> doInBackground(Void... params) throws Throwable {
                // This runs off the main thread. When the default palette at position 0 is
                // selected, patterns come from the palette adapter; otherwise, and on the first
                // load while paletteAdapter is still null, they come from the SKU controller.
                // Each caller builds and attaches a new patternAdapter in its onSuccess, on the main
                // thread.
                return paletteAdapter != null && isDefaultPaletteSelected() ? paletteAdapter.getSkuColors(skuController) : skuController.getPatterns();
            }
        }.executeWith(futureCallback(future, "getPatterns"), new Void[0]);
        return future;
    }

    /**
     * First half of the load chain. After the background palette load succeeds, it builds a new
     * palette adapter and selects the controller's palette, falling back to position 0 when that
     * palette is missing. Then switchPatternTask runs with restore as pkg and after as the pattern
     * picker. The NoopTask passed as before runs right after the pattern is chosen, and done fires
     * once the pattern step ends.
     */
    private void switchPaletteTask(final boolean restore, final CurrentPatternTask after, final NoopTask before, final Completion done) {
        FutureBinder.bind(
                loadPalettesFuture(),
                new BusySessionFutureListener<List<SkuUnit.Palette>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<SkuUnit.Palette> palettes) {
                        setPalettes(palettes);
                        final SkuUnit.Palette selectedPalette = skuController.getSelectedPalette();
                        Log.d(TAG, "palette id: " + selectedPalette.getId());
                        selectPalette(selectedPalette);
                        switchPatternTask(restore, after, before, new Step() {
                            @Override
                            public void onStep() {
                                done.onDone();
                            }
                        });
                    }
                }
        );
    }

    private ListenableFuture<List<SkuUnit.Palette>> loadPalettesFuture() {
        final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<SkuUnit.Palette>>() {
            @Override
            protected List<SkuUnit.Palette> doInBackground(Void... params) throws Throwable {
                // Reads the controller's palettes inside the background task; the result reaches
                // the caller through the settable future.
                return skuController.getPalettes();
            }
        }.executeWith(futureCallback(future, "getPalettes"), new Void[0]);
        return future;
    }

    /** Hands a background load's result to future, or its error (logged under what). */
    private static <T> BackgroundTask.Callback<T> futureCallback(final SettableFuture<T> future, final String what) {
        return new BackgroundTask.Callback<T>() {
            @Override
            public void onDone(BackgroundTask<?, ?, T> task, T result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, T> task, Throwable error) {
                Log.e(TAG, what, error);
                future.setException(error);
            }
        };
    }

    /**
     * 50 is the fallback when the edit center has no record. Example: a record at intensity 35
     * puts the seekbar at 35.
     */
    private void restoreIntensity(DataEditCenter editCenter) {
        final DataEditCenter.DataEditRecord record = editCenter.getEditData();
        final int progress = record != null ? record.getIntensity() : 50;
        setSeekBarValue(progress);
    }

    private void applyIntensity(int progress) {
        // The SKU maps the requested value to its color indices, and the seekbar takes the primary
        // index, so the value shown can differ from the one requested.
        final SkuUnit.ColorIndices colorIndices = new SkuUnit.ColorIndices.Builder().setIndex(progress).build();
        final SkuUnit.ColorIndices indices = skuController.getColorIndices(colorIndices);
        setSeekBarValue(indices.getPrimaryIndex());
    }

    private void setSeekBarValue(int value) {
        seekBarUnit.setProgress(value);
    }

    /**
     * Stores the GUIDs in the StatusManager singleton, where code outside this panel can read
     * them.
     */
    private static void saveEditState(String paletteId, String patternId) {
        StatusManager.getInstance().setPaletteGuid(paletteId);
        StatusManager.getInstance().setPatternGuid(patternId);
    }

    /**
     * Writes the pick into the Stylist singleton: pattern, palette, the palette's colors and
     * intensity, plus a one-element color index list holding the same value. Example: value 60
     * sets intensity 60 and indices [60].
     */
    private static void applyStyle(SkuUnit.Palette palette, SkuUnit.Pattern2 pattern2, int value) {
        final Stylist stylist = Stylist.getInstance();
        stylist.setPattern(pattern2);
        stylist.setPalette(palette);
        stylist.setColors(PanelDataCenter.getColors(palette.getData()));
        stylist.setIntensity(value);
        List<Integer> list = new ArrayList<>();
        list.add(value);
        stylist.setColorIndices(list);
    }

    private void saveEditRecord() {
        // Non-default palettes take the record Stylist creates; applyCurrentSelection calls this
        // after applyStyle, so Stylist already holds the pick. Palette 0 gets a record built here
        // from NO_SKU, the controller's pattern and palette ids, the palette's colors and the
        // seekbar value.
        DataEditCenter.DataEditRecord record = !isDefaultPaletteSelected()
                ? Stylist.getInstance().createEditRecord()
                : new DataEditCenter.DataEditRecord(
                SkuManager2.NO_SKU,
                skuController.getSelectedPattern().getId(),
                skuController.getSelectedPalette().getId(),
                null,
                PanelDataCenter.getColors(skuController.getSelectedPalette().getData()), seekBarUnit.getProgress()
        );
        getEditCenter().setEditData(record);
    }

    private static boolean hasSelection(ActionTriggers adapter) {
        // -1 is the adapters' no-selection position, the same value SelectedPatternTask checks.
        return adapter.getSelectedPosition() != -1;
    }

    /**
     * Apply the current pick to edit center.
     */
    private void applyCurrentSelection() {
        // Records the controller's pick without building a style request. A palette with no colors
        // stops here, except palette 0, which is let through even when empty. The order is
        // StatusManager, then Stylist, then the edit record, which for non-default palettes is
        // built from Stylist.
        final SkuUnit.Palette palette = skuController.getSelectedPalette();
        final SkuUnit.Pattern2 pattern2 = skuController.getSelectedPattern();
        final ColorPrimitive colorPrimitive = palette.getData();
        final PatternData patternData = pattern2.getData();
        if (CollectionUtils2.isEmpty(PanelDataCenter.getColors(colorPrimitive)) && !isDefaultPaletteSelected()) {
            return;
        }

        //Save the new pick status to StatusManager
        saveEditState(colorPrimitive.getGuid(), patternData.getGuid());
        applyStyle(palette, pattern2, seekBarUnit.getProgress());
        saveEditRecord();
    }

    /**
     * Central render path. It binds the SKU and selects item 1 when no pattern is selected, the
     * list has more than one item and palette 0 is not selected. It records the pick, then lets
     * pending picker edits override Stylist's colors, or otherwise refreshes the picker from the
     * edit record. pkg sets preview; updatePanelData chooses preview, mode and palette task info
     * with Stylist's target, or mode-only info with no target. Any error while building or sending
     * the request is logged and not rethrown.
     */
    private void applyPaletteAndPattern(final boolean pkg, final boolean updatePanelData) {
        bindSelectedSku(skuController);

        boolean hasSelection = hasSelection(patternAdapter);
        Stylist.StyleTarget noTarget = null;
        EyelinerPatternAdapter.PatternItem patternItem = hasSelection ? patternAdapter.getSelectedItem() : null;

        if (patternItem == null && patternAdapter.getItemCount() > 1 && !isDefaultPaletteSelected()) {
            // select first pattern
            SkuUnit.Pattern2 pattern2 = patternAdapter.getItem(1).getPattern();
            skuController.setPattern(pattern2);
            selectPatternData(pattern2.getData());
        }
        applyCurrentSelection();

        // Pending picker edits replace the palette colors in Stylist, with a single index taken
        // from the first picker color's intensity. Example: picker colors at 45 and 90 set indices
        // [45].
        if (colorPickerUnit.consumePending()) {
            final Stylist stylist = Stylist.getInstance();
            stylist.setColors(colorPickerUnit.getColors());
            List<Integer> list = new ArrayList<>();
            list.add(colorPickerUnit.getColors().get(0).getIntensity());
            stylist.setColorIndices(list);
        }
        else {
            syncColorPicker(getEditCenter().getEditData());
        }

        Stylist.getInstance().prepareApply();
        try {
            final BeautifierTaskInfo info = updatePanelData
                    ? BeautifierTaskInfo.builder().withPreview().withMode().withPalette().build()
                    : BeautifierTaskInfo.builder().withMode().build();
            final Stylist.StyleRequest styleRequest = new Stylist.StyleRequest.StyleRequestBuilder(
                    new DataEditCenter(getEditCenter()),
                    info)
                    .setTarget(updatePanelData ? Stylist.getInstance().target : noTarget)
                    .setPreview(pkg)
                    .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                    .build();
            applyStyle(styleRequest);
        } catch (Throwable e) {
            Log.wtf(TAG, "updatePreview", e);
        }
    }

    /**
     * Marks an apply event through YMKApplyBaseEvent; called before each user-driven change.
     */
    private static void recordApply() {
        YMKApplyBaseEvent.markApplied();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }
}
