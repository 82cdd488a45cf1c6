/*
 * Runs the blush editing panel. It loads palettes, palette colors and patterns on background tasks
 * and shows them in two recycler grids switched by colour and pattern tabs. Each palette, pattern
 * or seek-bar action copies the blush record from the shared edit center, changes a field and
 * stores it back. refreshRecords then asks the stylist for a preview, with history when requested.
 * A colour picker edits per-palette colours, kept in ColorPaletteStore and restored on reset,
 * while restored session states re-sync the grids from the SKU model. Widgets are built in
 * onActivityCreated, and applyTemplate starts the palette and pattern load.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.blush;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter.DataEditRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.ColorIndices;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Palette;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Pattern2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ViewAnimationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter.BaseColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore.ColorPaletteEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.concurrent.FutureUtils;
import com.pf.common.rx.RxHelper;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Fragment panel for BeautyMode.BLUSH. getEditCenter, applyStyle, bindSelectedSku,
 * showBusyIndicator and addDisposable come from BaseMakeupPanel and are used throughout as the
 * shared edit state and rendering path.
 */
public final class BlushPanel extends BaseMakeupPanel {

    /**
     * Fallback colour written by applyPalette(Palette) when the palette's data yields no colours.
     */
    private static final DetectedColor DEFAULT_COLOR = new DetectedColor(Color.parseColor("#fc288f"));

    /**
     * Shown or hidden by onPatternCountChange: hidden when the reported index is 0, visible
     * otherwise.
     */
    private ViewGroupFinder manualButtonHelper;

    private RecyclerView colorGridView;
    private ViewFlipper categoryFlipper;
    /**
     * Replaced by a fresh adapter, wrapped by skuPicker, on every setPalettes call. It stays null
     * until the first palette fetch, which is why fetchPatterns checks it for null.
     */
    private BlushPaletteAdapter paletteAdapter;
    private RecyclerView patternGridView;
    /**
     * Rebuilt unwrapped by every successful fetchPatterns. Only initPatternGrid adds the trigger
     * listener and the barrier wrapper and attaches it to the grid, so that call must follow each
     * fetch.
     */
    private BlushPatternAdapter patternAdapter;
    private SeekBarUnit seekBarUnit;
    private ColorPickerUnit colorPickerUnit;
    private SkuItemActionUnit skuPicker;
    /**
     * Package-private so BlushPanelListener can return it as the primary SKU. It is built in
     * initSkuController and read by nearly every method here.
     */
    SkuUnit skuPanelModel;

    /**
     * Created with the panel and holding a reference back to it; handed out by
     * getSkuPanelListener.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BlushPanelListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected Completable applyTemplate(EditTemplate defaultTemplate) {
        // The template argument is not read. The SKU template is loaded into skuPanelModel, and
        // its boolean result decides in finishPanelLoad whether the selected palette's colours are
        // fetched.
        return loadSkuTemplate(skuPanelModel).flatMapCompletable(this::finishPanelLoad);
    }

    /**
     * Points the colour picker at the selected SKU before reloading, so picker edits are keyed to
     * that SKU. ok is passed on as reloadPanel's initColor flag.
     */
    private CompletableSource finishPanelLoad(Boolean ok) throws Exception {
        colorPickerUnit.setSkuId(skuPanelModel.getSelectedSku().getGuid());
        reloadPanel(ok);
        return Completable.complete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_blush, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initPanel must come first: it creates seekBarUnit and skuPanelModel, which
        // setupColorPicker and its applyEditRecord depend on.
        initPanel();
        setupColorPicker();
    }

    /**
     * Position 0 is the special first palette entry. While it is selected, patterns come from
     * getSkuColors, applyPalette uses SkuManager2.NO_SKU metadata, and refreshPanelState hides the
     * adjustment controls.
     */
    private boolean isFirstPaletteSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Looks up both grids before the asynchronous load, because the palette and pattern callbacks
     * set adapters on them. The completion gets initColor, or true when colours were applied, and
     * chooses the follow-up in refreshAfterPaletteSwitch.
     */
    private void reloadPanel(boolean initColor) {
        initColorGrid();
        setupPatternAdapter();
        loadPalettesAndPatterns(initColor, false, (isColorConfirm) -> refreshAfterPaletteSwitch(isColorConfirm));
    }

    /**
     * Fetches palettes off the main thread, installs a new palette adapter and selects the model's
     * palette. With initPalette and a selection, the palette's colours are fetched next and
     * applyPaletteColors calls cb. Otherwise the model's palette is written to the record and cb
     * gets initPalette.
     */
    private void loadPalettesAndPatterns(boolean initPalette, boolean isColorConfirm, FetchCallback cb) {
        // Each fetch opens its own busy indicator, and FetchTask closes it in onFinish. On a
        // failed future onSuccess does not run, so cb is not called.
        FutureUtils.addCallback(fetchPalettes(),
                new FetchTask<List<Palette>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<Palette> v) {
                        setPalettes(v);
                        Palette palette = skuPanelModel.getSelectedPalette();
                        selectPaletteFor(palette);
                        // -1 means nothing is selected, so there is no BaseColorItem to cast and load.
                        if (initPalette && paletteAdapter.getSelectedPosition() != -1) {
                            BaseColorItem pal = (BaseColorItem) paletteAdapter.getSelectedItem();
                            refreshPaletteSelection(pal, isColorConfirm, cb);
                        } else {
                            applyPalette(skuPanelModel.getSelectedPalette());
                            cb.onFetchFinished(initPalette);
                        }
                    }
                }
        );
    }

    /**
     * The model's palette is set before the asynchronous colour fetch, so getSelectedPalette
     * already returns this palette while the fetch runs.
     */
    private void refreshPaletteSelection(BaseColorItem pal, boolean isColorConfirm, FetchCallback cb) {
        skuPanelModel.setPalette(pal.getPalette());
        Palette palette = pal.getPalette();
        FutureUtils.addCallback(fetchColors(palette.getData()),
                new FetchTask<List<DetectedColor>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<DetectedColor> v) {
                        applyPaletteColors(v, palette, isColorConfirm, cb);
                    }
                });
    }

    /**
     * Three outcomes. With no colours, the intensity and the model's palette and pattern are
     * written and the pattern grid is refetched. With colours whose palette guid differs from the
     * record's, the palette, default pattern and intensity are written and rendered with history.
     * With the same guid, only cb runs. Every branch calls cb with true.
     */
    private void applyPaletteColors(Collection<DetectedColor> colors,
                                    Palette palette,
                                    boolean isColorConfirm,
                                    FetchCallback cb) {
        // Empty colour list, for example a palette without colour data. The record keeps the
        // model's selection and only the intensity is possibly reset.
        if (CollectionUtils2.isEmpty(colors)) {
            int seekProgress = getCurrentSeekValue();
            if (isColorConfirm && skuPanelModel.usesDefaultIntensity()) {
                // Example: stored intensity 60, isColorConfirm true and usesDefaultIntensity true
                // gives 35. With either flag false, 60 is kept.
                seekProgress = 35;
            }
            applyLevel(seekProgress);
            // The record's intensity is read back from the seek bar after applyLevel, because the
            // model may map the value to a different index. The bar and the record then agree.
            applySeekBarValue(seekBarUnit.getProgress());
            applyPalette(skuPanelModel.getSelectedPalette());
            applyPattern(skuPanelModel.getSelectedPattern());
            FutureUtils.addCallback(fetchPatterns(),
                    new FetchTask<List<Pattern2>>(showBusyIndicator()) {
                        @Override
                        public void onSuccess(List<Pattern2> v) {
                            initPatternGrid();
                            applyPatternData(skuPanelModel.getSelectedPattern().getData());
                            cb.onFetchFinished(true);
                        }
                    }
            );
            return;
        }
        // Returns "" when the record has no palette guid, so a first application always takes the
        // change branch below.
        String currentPaletteGuid = getCurrentPaletteGuid();
        ColorPrimitive primitive = palette.getData();
        if (!primitive.getGuid().equals(currentPaletteGuid)) {
            Log.debug("BlushPanel", "MultiColorToolPanelMenu changePalette" + ", BeautyMode = " + (getBeautyMode() == null ? "null" : getBeautyMode()) + " , palette = " + (palette.getId() == null ? "null" : palette.getId()));
            // Captured before the fetch, so the callback applies the model's default pattern even
            // if the selection changes while patterns load.
            Pattern2 currentPattern = skuPanelModel.getDefaultPattern(true);
            PatternData patternData = currentPattern.getData();
            int newSeekValue = 35;
            // The mirror of the empty branch: 35 only when confirming with default intensity,
            // otherwise the stored intensity (35 if negative).
            if (!isColorConfirm || !skuPanelModel.usesDefaultIntensity()) {
                newSeekValue = getCurrentSeekValue();
            }
            applyLevel(newSeekValue);
            applySeekBarValue(seekBarUnit.getProgress());
            FutureUtils.addCallback(fetchPatterns(),
                    new FetchTask<List<Pattern2>>(showBusyIndicator()) {
                        @Override
                        public void onSuccess(List<Pattern2> v) {
                            initPatternGrid();
                            applyPatternData(patternData);
                            applyPattern(currentPattern);
                            applyPalette(palette);
                            // concurrent and hasApplied are both true: a non-blocking render that
                            // is recorded in history.
                            refreshRecords(true, true);
                            cb.onFetchFinished(true);
                        }
                    }
            );
            return;
        }
        // The palette is already in the record, so there is no re-render and no pattern refetch.
        cb.onFetchFinished(true);
    }

    /**
     * true means colours were applied and the pattern grid was already handled, so only the SKU
     * binding is refreshed. false refetches patterns and reselects the model's pattern and
     * intensity first.
     */
    private void refreshAfterPaletteSwitch(boolean isColorConfirm) {
        if (isColorConfirm) {
            refreshPanelState();
        } else {
            FutureUtils.addCallback(fetchPatterns(), new FetchTask<List<Pattern2>>(showBusyIndicator()) {
                @Override
                public void onSuccess(List<Pattern2> v) {
                    initPatternGrid();
                    PatternData patternData = skuPanelModel.getSelectedPattern().getData();
                    applyPattern(skuPanelModel.getSelectedPattern());
                    applyPatternData(patternData);
                    syncSeekBarValues();
                    refreshPanelState();
                }
            });
        }
    }

    /**
     * Rebinds the SKU view. Adjustment controls are hidden while the first palette entry is
     * selected.
     */
    private void refreshPanelState() {
        bindSelectedSku(skuPanelModel);
        if (isFirstPaletteSelected())
            hideAdjustmentControls();
    }

    /**
     * Bridges BackgroundTask callbacks to a ListenableFuture. A failure is logged and set as the
     * future's exception instead of a result.
     */
    private static ListenableFuture<List<DetectedColor>> fetchColors(final ColorPrimitive colorPrimitive) {
        final SettableFuture<List<DetectedColor>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<DetectedColor>>() {
            @Override
            protected List<DetectedColor> doInBackground(Void... params) {
                return PanelDataCenter.getColors(colorPrimitive);
            }
        }.execute(new BackgroundTask.Callback<List<DetectedColor>>() {
            @Override
            public void onDone(BackgroundTask<?, ?, List<DetectedColor>> task, List<DetectedColor> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<DetectedColor>> task, Throwable error) {
                Log.e("BlushPanel", "getColors", error);
                future.setException(error);
            }
        });
        return future;
    }

    /**
     * The pattern source depends on the palette selection. With the first entry selected, the
     * palette adapter derives patterns from the SKU; otherwise the model's patterns are used. The
     * selection is read on the background thread.
     */
    private ListenableFuture<List<Pattern2>> fetchPatterns() {
        final SettableFuture<List<Pattern2>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<Pattern2>>() {
            @Override
            protected List<Pattern2> doInBackground(Void... params) {
                List<Pattern2> patterns;
                if (paletteAdapter != null && isFirstPaletteSelected())
                    patterns = paletteAdapter.getSkuColors(skuPanelModel);
                else
                    patterns = skuPanelModel.getPatterns();

                return patterns;
            }
        }.execute(new BackgroundTask.Callback<List<Pattern2>>() {
            @Override
            public void onDone(BackgroundTask<?, ?, List<Pattern2>> task, List<Pattern2> result) {
                // Side effect on completion: patternAdapter is replaced before the future is set,
                // so every onSuccess that follows sees the new, unwrapped adapter.
                patternAdapter = new BlushPatternAdapter(BlushPanel.this, patternGridView, result);
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<Pattern2>> task, Throwable error) {
                Log.e("BlushPanel", "getPatterns", error);
                future.setException(error);
            }
        });
        return future;
    }

    /**
     * Same future bridge as fetchColors, reading the model's palettes in the background.
     */
    private ListenableFuture<List<Palette>> fetchPalettes() {
        final SettableFuture<List<Palette>> future = SettableFuture.create();
        new BackgroundTask<Void, Void, List<Palette>>() {
            @Override
            protected List<Palette> doInBackground(Void... voids) {
                return skuPanelModel.getPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<Palette>>() {
            @Override
            public void onDone(BackgroundTask<?, ?, List<Palette>> task, List<Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<Palette>> task, Throwable error) {
                Log.e("BlushPanel", "getPalettes", error);
                future.setException(error);
            }
        });
        return future;
    }

    /**
     * Builds the colour picker and its InvokeAction callbacks, which tie picker edits to the
     * selected palette item, the pattern grid and the edit center. It then links the seek bar and
     * loads the current record's colours into the picker.
     */
    private void setupColorPicker() {
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            @Override
            public Completable prepare() {
                // Marks the palette edited for its SKU before previewing, and reset clears the
                // mark. The cast assumes a palette item is selected.
                Palette palette = ((BaseColorItem) paletteAdapter.getSelectedItem()).getPalette();
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                return buildPreview();
            }

            @Override
            public void setColors(List<DetectedColor> colors) {
                // The passed list is not read. refreshRecords uses any pending picker colours, or
                // else reloads the picker from the record, then renders with history.
                refreshRecords(true, true);
            }

            @Override
            public void onColorEdited() {
                persistColors();
            }

            @Override
            public void onUploadConfirmed() {
                paletteAdapter.notifyDataSetChanged();
            }

            // Restores the palette's stored colours. With stored colours, it writes them to the
            // picker, previews, and saves the palette and pattern selection on the main thread. It
            // then restores the entry saved for the palette id through PanelDataCenter and finally
            // removes that entry. The busy indicator closes on both success and error.
            @Override
            public void reset() {
                final Palette palette = ((BaseColorItem) paletteAdapter.getSelectedItem()).getPalette();
                final Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                // Built before clearEdited and before any change, so the snapshot reflects the
                // stored colours for this palette and pattern.
                final DataEditCenter editCenter = buildEditRecord();
                final DataEditRecord record = editCenter.getRecord(getBeautyMode());
                final List<DetectedColor> colors = record.getColors();
                final BusySession close = showBusyIndicator();
                ColorPaletteEditor.getInstance().clearEdited(palette.getSkuGuid(), palette.getId());
                // defer postpones the preview and the restore until subscription, so they run in
                // sequence inside one disposable chain.
                addDisposable(Completable.defer(new Callable<CompletableSource>() {
                            @Override
                            public CompletableSource call() throws Exception {
                                if (!CollectionUtils2.isEmpty(colors)) {
                                    applyEditRecord(record);
                                    return buildPreview()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .andThen(Completable.fromRunnable(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             saveSelection(colors, palette, pattern);
                                                         }
                                                     }
                                            ));
                                }
                                return Completable.complete();
                            }
                        }
                ).andThen(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return loadSavedColors(palette);
                    }
                })).observeOn(AndroidSchedulers.mainThread()).doFinally(close::close).subscribe(() -> removeSavedColors(palette), RxHelper.ERROR_CONSUMER));
            }

            @Override
            public void openCamera() {
                // Passes the selected palette, pattern and SKU guids to CameraActivity as intent
                // extras. The palette guid is sent under both SkuItemGuid and PaletteGuid.
                ColorPrimitive colorPrimitive = ((BaseColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuPanelModel.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", colorPrimitive.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", colorPrimitive.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void startCompare() {
                // Compares against an edit-center copy that carries the colours stored for this
                // palette and pattern.
                compareHandler.show(colorPickerUnit, buildEditRecord());
            }

            @Override
            public void stopCompare() {
                compareHandler.hide(colorPickerUnit);
            }

            // Saves the record's colours once per palette and pattern pair; an existing entry for
            // the pair is left unchanged. An older entry for the palette supplies the colours if
            // its count matches. Example: an old entry with 3 colours and a record with 3 reuses
            // the old colours, while a record with 2 uses its own. Every copy takes the record's
            // intensity.
            void persistColors() {
                DataEditRecord record = getEditCenter().getRecord(getBeautyMode());
                if (record == null) {
                    return;
                }
                ColorPaletteStore store = ColorPaletteStore.getInstance();
                if (!store.contains(record.getPaletteGuid(), record.getPatternGuid())) {
                    ColorPaletteEntry oldEntry = store.getEntry(
                            record.getPaletteGuid());
                    ImmutableList.Builder<DetectedColor> colorBuilder = ImmutableList.builder();
                    List<DetectedColor> paletteColors = oldEntry != null && oldEntry.getColors().size() == record.getColors().size()
                            ? oldEntry.getColors() : record.getColors();
                    for (int i = 0; i < paletteColors.size(); i++) {
                        DetectedColor src = paletteColors.get(i);
                        DetectedColor copy = new DetectedColor(src);
                        copy.setIntensity(record.getIntensity());
                        colorBuilder.add(copy);
                    }
                    ColorPaletteEntry entry = new ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(record.getPaletteGuid())
                            .setPatternGuid(record.getPatternGuid())
                            .setColors(colorBuilder.build()).build();
                    store.put(entry);
                }
            }

            // The seek bar first follows the selected picker colour's intensity. The palette item
            // shows the picker colours, and the returned Completable applies the palette and
            // pattern to the edit center.
            Completable buildPreview() {
                setSeekBarProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                if (paletteAdapter.hasSelection()) {
                    ((BaseColorItem) paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                ColorPrimitive colors = ((BaseColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();
                return PanelDataCenter.applyPalette(colors, patternData, getEditCenter(), getBeautyMode());
            }

            // Works on a copy of the edit center, so the live one is untouched. When the store has
            // colours for the palette and pattern, the copied blush record gets those colours and
            // takes its intensity from the first one.
            DataEditCenter buildEditRecord() {
                ColorPrimitive colors = ((BaseColorItem) paletteAdapter.getSelectedItem()).getPalette().getData();
                PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();
                DataEditCenter nextEditCenter = new DataEditCenter(getEditCenter());

                ColorPaletteStore store = ColorPaletteStore.getInstance();
                List<DetectedColor> paletteColors = store.getColors(colors.getGuid(), patternData.getGuid());
                if (!CollectionUtils2.isEmpty(paletteColors)) {
                    DataEditRecord record = new DataEditRecord(nextEditCenter.getRecord(getBeautyMode()));
                    record.setColors(paletteColors);
                    DetectedColor selected = paletteColors.get(0);
                    record.setIntensity(selected.getIntensity());
                    nextEditCenter.setRecord(getBeautyMode(), record);
                }

                return nextEditCenter;
            }

            // colors is a raw list. Its first element is treated as a DetectedColor and written to
            // the record before the whole list goes to setColors.
            private void saveSelection(List colors, SkuUnit.Palette palette, Pattern2 pattern) {
                applyPalette((DetectedColor) colors.get(0));
                setColors(colors);
                ColorPaletteStore.getInstance().saveSelection(palette.getId(), pattern.getId());
            }

            // Entries are looked up by palette id. With no entry, the step completes with nothing
            // to restore.
            private CompletableSource loadSavedColors(Palette palette) throws Exception {
                final ColorPaletteEntry storedEntry = ColorPaletteStore.getInstance().getEntry(palette.getId());
                return storedEntry == null ? Completable.complete() : Observable.just(storedEntry)
                        .flatMapCompletable(this::buildColorPalette);
            }

            private CompletableSource buildColorPalette(ColorPaletteEntry palette) throws Exception {
                // Converts the stored colours to colour data and restores them for the entry's
                // palette and pattern guids.
                return PanelDataCenter.restoreColors(palette.getPaletteGuid(), palette.getPatternGuid(),
                        PanelDataCenter.toColorData(palette.getColors()));
            }

            private void removeSavedColors(Palette palette) throws Exception {
                ColorPaletteStore.getInstance().removeEntry(palette.getId());
            }
        });

        colorPickerUnit.setSeekBarUnits(new SeekBarUnit[]{seekBarUnit});
        applyEditRecord(getOrCreateEditState());
    }

    /**
     * The picker is disabled when the record has no colours or its palette guid equals
     * Palette.NONE's id. Otherwise each colour in the record's list is given the record's
     * intensity before being passed to the picker.
     */
    private void applyEditRecord(DataEditRecord record) {
        List<DetectedColor> colors = record.getColors();
        if (CollectionUtils2.isEmpty(colors)
                || SkuUnit.Palette.NONE.getId().equals(record.getPaletteGuid())) {
            colorPickerUnit.setEnabled(false);
        } else {
            for (DetectedColor color : colors) {
                color.setIntensity(record.getIntensity());
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        }
    }

    /**
     * Acts only on restored states. The SKU guid is captured before pickSession so
     * handleSessionState can tell whether the restore switched the SKU.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState state = event.getSessionState();
        if (!event.isStateRestored()) return;

        final String panelGuid = skuPanelModel.getSelectedSku().getGuid();
        addDisposable(skuPanelModel.pickSession(state)
                .subscribe(() -> handleSessionState(panelGuid, state), RxHelper.ERROR_CONSUMER));
    }

    /**
     * Without a blush record in the restored state, palette index 0 is selected, and palettes are
     * refetched first only if the SKU changed. With a record and the same SKU, the grids are
     * reselected in place. With a different SKU, palettes and patterns are reloaded before
     * refreshAfterHistory runs.
     */
    private void handleSessionState(String panelGuid, SessionState state) throws Exception {
        final boolean panelAvailable = skuPanelModel.getSelectedSku().getGuid().equals(panelGuid);
        if (!hasEditableState(state)) {
            refreshPalettes(!panelAvailable);
            return;
        }
        syncSeekBarValues();
        final HistoryListener afterHistoryTask = this::refreshAfterHistory;
        if (panelAvailable) {
            selectPaletteFor(skuPanelModel.getSelectedPalette());
            applyPatternData(skuPanelModel.getSelectedPattern().getData());
            afterHistoryTask.onPostHistoryChanged();
        } else
            reloadWithCallback(false, false, afterHistoryTask);
    }

    /**
     * Writes the model's palette, pattern and the seek-bar intensity into the record, then rebinds
     * the SKU view. No render is requested here.
     */
    private void refreshAfterHistory() {
        applyPalette(skuPanelModel.getSelectedPalette());
        applyPattern(skuPanelModel.getSelectedPattern());
        applySeekBarValue(seekBarUnit.getProgress());
        bindSelectedSku(skuPanelModel);
    }

    private static boolean hasEditableState(SessionState state) {
        // True only when the restored edit center has a blush record.
        return state.getEditCenterData() != null && state.getEditCenterData().getRecord(BeautyMode.BLUSH) != null;
    }

    @Override
    public void onPatternCountChange(SkuUnit skuUnit, int index) {
        super.onPatternCountChange(skuUnit, index);
        manualButtonHelper.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The flag from the fetch is not read; patterns are always refetched.
     */
    private void runHistoryCallback(HistoryListener afterHistoryTask, boolean isOngoing) {
        applyColor(afterHistoryTask);
    }

    /**
     * Chains the palette reload, the pattern reload and the history listener in that order.
     */
    private void reloadWithCallback(boolean initPalette, boolean isColorConfirm, HistoryListener afterHistoryTask) {
        loadPalettesAndPatterns(initPalette, isColorConfirm, (isOngoing) -> runHistoryCallback(afterHistoryTask, isOngoing));
    }

    /**
     * Refetches patterns, reselects the model's pattern, then hands control to the history
     * listener.
     */
    private void applyColor(HistoryListener afterHistoryTask) {
        FutureUtils.addCallback(fetchPatterns(),
                new FetchTask<List<Pattern2>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<Pattern2> v) {
                        initPatternGrid();
                        PatternData patternData = skuPanelModel.getSelectedPattern().getData();
                        applyPattern(skuPanelModel.getSelectedPattern());
                        applyPatternData(patternData);
                        afterHistoryTask.onPostHistoryChanged();
                    }
                }
        );
    }

    /**
     * The parameter decides only whether palettes are refetched before index 0 is selected.
     */
    private void refreshPalettes(boolean isColorConfirm) {
        if (isColorConfirm)
            FutureUtils.addCallback(fetchPalettes(),
                    new FetchTask<List<Palette>>(showBusyIndicator()) {
                        @Override
                        public void onSuccess(List<Palette> v) {
                            setPalettes(v);
                            selectPaletteIndex(0, false);
                        }
                    });
        else
            selectPaletteIndex(0, false);
    }

    /**
     * Selecting a palette invalidates the pattern list, since patterns depend on whether the first
     * entry is chosen. Patterns are refetched and the selection cleared before the model is
     * resynced. cancelOtherPaletteAction true also renders with history.
     */
    private void selectPaletteIndex(int index, boolean cancelOtherPaletteAction) {
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPosition(colorGridView, index);
        FutureUtils.addCallback(fetchPatterns(),
                new FetchTask<List<Pattern2>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<Pattern2> v) {
                        initPatternGrid();
                        patternAdapter.clearSelection();
                        refreshAfterSkuChange(cancelOtherPaletteAction);
                    }
                }
        );
    }

    /**
     * Lets the SKU model map a raw level through ColorIndices and shows its primary index on the
     * bar. The record is not changed.
     */
    private void applyLevel(int value) {
        ColorIndices indices = new ColorIndices.Builder().setIndex(value).build();
        setSeekBarProgress(skuPanelModel.getColorIndices(indices).getPrimaryIndex());
    }

    /**
     * Pushes the record's intensity (35 if negative) to the bar and writes the same value back.
     */
    private void syncSeekBarValues() {
        int seekBarValue = getCurrentSeekValue();
        setSeekBarProgress(seekBarValue);
        applySeekBarValue(seekBarValue);
    }

    private void setSeekBarProgress(int value) {
        seekBarUnit.setProgress(value);
    }

    /**
     * Order matters: initSkuController passes seekBarUnit to the model, and initSkuPicker needs
     * skuPanelModel.getPanel().
     */
    private void initPanel() {
        initSeekBar();
        initSkuController();
        initSkuPicker();
        initCategoryTabs();
        manualButtonHelper = ViewGroupFinder.create(getView(), R.id.editingManualButton);
    }

    private void initSeekBar() {
        // Only changes flagged fromUser are marked as applied, written and rendered.
        // reapplyHistory true turns off history for the render.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int seekValue, boolean fromUser, boolean reapplyHistory) {
                Log.debug("BlushPanel", "fromUser: " + fromUser);
                if (!fromUser) return;
                markApplyEvent();
                applySeekBarValue(seekValue);
                // Non-blocking render. Example: reapplyHistory false gives hasApplied true, a
                // preview with history.
                refreshRecords(false, !reapplyHistory);
            }
        };
        seekBarUnit.setListener(UnitFactory.fromEditView(BlushPanel.this).setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        syncSeekBarFromState();
    }

    /**
     * With no record, 35 is used. Unlike getCurrentSeekValue, an existing record's intensity is
     * used even when negative.
     */
    private void syncSeekBarFromState() {
        DataEditRecord editRecord = getEditCenter().getRecord(getBeautyMode());
        int seekValue = editRecord != null ? editRecord.getIntensity() : 35;
        setSeekBarProgress(seekValue);
    }

    /**
     * Writes the bar's intensity, then either applies the picker's pending first colour or reloads
     * the picker from the record. It then requests a render from a copy of the edit center.
     * hasApplied adds history and the stylist's default callback, and concurrent false makes the
     * request blocking.
     */
    private void refreshRecords(boolean concurrent, boolean hasApplied) {
        bindSelectedSku(skuPanelModel);
        applySeekBarValue(seekBarUnit.getProgress());
        if (colorPickerUnit.consumePending()) {
            applyPalette(colorPickerUnit.getColors().get(0));
        } else {
            applyEditRecord(getOrCreateEditState());
        }
        BeautifierTaskInfo beautifierTaskInfo = hasApplied ?
                BeautifierTaskInfo.builder().withHistory().withPreview().build()
                : BeautifierTaskInfo.builder().withPreview().build();
        DataEditCenter serializer = new DataEditCenter(getEditCenter());
        applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(serializer, beautifierTaskInfo)
                .setCallback(hasApplied ? Stylist.getInstance().defaultCallback : null)
                .setBlocking(!concurrent)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
    }

    /**
     * Tab order from getTabs matches the flipper children: colour is index 0, pattern is index 1.
     * Each tab scrolls its grid to the selected item when shown.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        categoryFlipper.setInAnimation(ViewAnimationUtils.createInAnimation());
        categoryFlipper.setOutAnimation(ViewAnimationUtils.createOutAnimation());

        FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View v, int index, boolean isCurrent) {
                categoryFlipper.setDisplayedChild(index);
                if (colorGridView != null)
                    RecyclerViewScroller.scrollToPosition(colorGridView, ((ActionTriggers) colorGridView.getAdapter()).getSelectedPosition());
            }
        };

        FeatureTabUnit.Tab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View v, int index, boolean isCurrent) {
                categoryFlipper.setDisplayedChild(index);
                if (patternGridView != null)
                    RecyclerViewScroller.scrollToPosition(patternGridView, ((ActionTriggers) patternGridView.getAdapter()).getSelectedPosition());
            }
        };

        FeatureTabUnit tabView = new FeatureTabUnit(getView()) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(colorTab, patternTab);
            }
        };

        tabView.bindClickListeners();
        tabView.selectTab(colorTab);
    }

    /**
     * The seek bar is registered at index 0, so initSeekBar must already have run.
     */
    private void initSkuController() {
        skuPanelModel = new SkuUnit.Builder(BlushPanel.this)
                .setSimpleSeriesListener((skuUnit, metadata, allowPostReload) -> {
                    BlushPanel.this.onSkuChanged(skuUnit, metadata, allowPostReload);
                }).setSeekBar(0, seekBarUnit)
                .withDefaults()
                .build();
    }

    /**
     * A SKU change rebinds the view and reloads palettes with colour initialisation and
     * isColorConfirm true. The picker is also re-keyed to the new SKU guid.
     */
    private void onSkuChanged(SkuUnit skuUnit, SkuMetadata metadata, boolean allowPostReload) {
        bindSelectedSku(skuUnit);
        reloadDefaults();
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    /**
     * When the deleted item was selected, the current pattern item is re-applied.
     * selectPatternItem returns early if that pattern is still the one in the record.
     */
    private void initSkuPicker() {
        skuPicker = new SkuItemActionUnit(skuPanelModel.getPanel()) {
            @Override
            protected void onItemDeleted(boolean selected, String newSelectedPackGuid) {
                if (selected) {
                    selectPatternItem((PatternItem) patternAdapter.getSelectedItem());
                }
            }
        };
    }

    private void initColorGrid() {
        colorGridView = (RecyclerView) findView(R.id.colorGridView);
        // No item animator, so selection changes do not animate.
        colorGridView.setItemAnimator(null);
    }

    /**
     * Trigger listeners are bound on the raw adapter before skuPicker wraps it, and the wrapped
     * adapter replaces the field.
     */
    private void setPalettes(List<Palette> palettes) {
        paletteAdapter = new BlushPaletteAdapter(getActivity(), palettes);
        bindPaletteCallbacks();
        paletteAdapter = skuPicker.bindItem(paletteAdapter);
        colorGridView.setAdapter(paletteAdapter);
    }

    private void bindPaletteCallbacks() {
        paletteAdapter.setOnItemTriggerListener(BlushPaletteAdapter.ViewType.NONE.ordinal(), c -> onNoneViewTriggered(c));
        paletteAdapter.setOnItemTriggerListener(BlushPaletteAdapter.ViewType.COLOR.ordinal(), c -> onColorViewTriggered(c));
    }

    /**
     * Re-tapping the selected entry does nothing. A new selection goes through selectPaletteIndex
     * with true, so it renders with history.
     */
    private boolean onNoneViewTriggered(ActionTriggers.TriggerEvent c) {
        if (paletteAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            markApplyEvent();
            selectPaletteIndex(c.getAdapterPosition(), true);
        }
        return true;
    }

    /**
     * Only a change of position counts. The tapped palette's colours are fetched with
     * isColorConfirm false, and nothing runs afterwards.
     */
    private boolean onColorViewTriggered(ActionTriggers.TriggerEvent c) {
        if (paletteAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            markApplyEvent();
            showAdjustmentControls();
            paletteAdapter.setSelectedPosition(c.getAdapterPosition());
            refreshPaletteSelection((BaseColorItem) paletteAdapter.getSelectedItem(), false, BlushPanel.FetchCallback.NO_OP);
        }
        return true;
    }

    private void setupPatternAdapter() {
        patternGridView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * Must run after fetchPatterns completes, since that is where patternAdapter is recreated.
     * While the activity's barrier is shown the item keeps focus, and barrier events show and hide
     * it over the pattern grid.
     */
    private void initPatternGrid() {
        patternAdapter.setOnItemTriggerListener(c -> onPatternTriggered(c));
        patternAdapter = skuPicker.bindItemWithBarrier(patternAdapter,
                new SkuItemActionUnit.ItemBarrierListener() {
                    @Override
                    public boolean shouldRetainFocus() {
                        return getEditViewActivity().isBarrierShown();
                    }

                    @Override
                    public void onBarrierEvent(BarrierView.OnBarrierTouchListener barrier) {
                        getEditViewActivity().showBarrier(patternGridView, barrier);
                    }

                    @Override
                    public void onBarrierDismissed() {
                        getEditViewActivity().hideBarrier();
                    }
                });
        patternGridView.setAdapter(patternAdapter);
    }

    /**
     * Same-position taps are ignored. Otherwise the adjustment controls appear and the pattern is
     * applied.
     */
    private boolean onPatternTriggered(ActionTriggers.TriggerEvent c) {
        if (patternAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            markApplyEvent();
            showAdjustmentControls();
            patternAdapter.setSelectedPosition(c.getAdapterPosition());
            selectPatternItem((PatternItem) patternAdapter.getSelectedItem());
        }
        return true;
    }

    private void applyPattern(Pattern2 pattern) {
        // Copy, change, store: the record only changes through setRecord.
        DataEditRecord record = getOrCreateEditState();
        record.setPatternGuid(pattern.getId());
        getEditCenter().setRecord(getBeautyMode(), record);
    }

    /**
     * Rebuilds the record from the palette's SKU metadata, or NO_SKU for the first entry. It keeps
     * the old palette and pattern guids, extra info and intensity, then sets this palette's guid.
     * The first colour comes from PanelDataCenter.getColors on the calling thread, and the
     * intensity is the seek bar's current value.
     */
    private void applyPalette(Palette palette) {
        DataEditRecord record = withPaletteCopy(getOrCreateEditState(),
                isFirstPaletteSelected() ? SkuManager2.NO_SKU : palette.getSkuMetadata());
        record.setPaletteGuid(palette.getId());
        List<DetectedColor> paletteColors = PanelDataCenter.getColors(palette.getData());
        DetectedColor selected = !CollectionUtils2.isEmpty(paletteColors) ? paletteColors.get(0) : DEFAULT_COLOR;
        record.setColor(selected);
        record.setIntensity(seekBarUnit.getProgress());
        getEditCenter().setRecord(getBeautyMode(), record);
    }

    @Deprecated
    private void applyPalette(DetectedColor selectedColor) {
        DataEditRecord record = getOrCreateEditState();
        record.setColor(selectedColor);
        record.setIntensity(selectedColor.getIntensity());
        getEditCenter().setRecord(getBeautyMode(), record);
    }

    /**
     * Only the intensity changes; the palette, pattern and colours are kept.
     */
    private void applySeekBarValue(int seekValue) {
        DataEditRecord record = getOrCreateEditState();
        record.setIntensity(seekValue);
        getEditCenter().setRecord(getBeautyMode(), record);
    }

    /**
     * Always returns a copy, never the live record, so edits here take effect only after
     * getEditCenter().setRecord(getBeautyMode(), record). An absent record yields a fresh empty one.
     */
    private DataEditRecord getOrCreateEditState() {
        DataEditRecord record = getEditCenter().getRecord(getBeautyMode());
        if (record == null) {
            return new DataEditRecord();
        }
        return new DataEditRecord(record);
    }

    /**
     * Copies the guids, extra info and intensity into a record built from the given metadata;
     * colours are not copied. applyPalette(Palette) sets the colour afterwards.
     */
    private static DataEditRecord withPaletteCopy(DataEditRecord record,
                                                  SkuMetadata copy) {
        DataEditRecord copied = new DataEditRecord(copy);
        copied.setPaletteGuid(record.getPaletteGuid());
        copied.setPatternGuid(record.getPatternGuid());
        copied.setExtraInfo(record.getExtraInfo());
        copied.setIntensity(record.getIntensity());
        return copied;
    }

    private static void markApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Used on SKU changes. NO_OP means nothing else runs after the palettes and colours are
     * applied.
     */
    private void reloadDefaults() {
        loadPalettesAndPatterns(true, true, BlushPanel.FetchCallback.NO_OP);
    }

    /**
     * Returns at once if the pattern is already in the record. If the first palette entry is
     * selected, palette position 1 is chosen so the pattern has a palette. The record is then
     * rebuilt and rendered with history.
     */
    private void selectPatternItem(PatternItem item) {
        Pattern2 pattern = item.getPattern();
        if (pattern.getData().getGuid().equals(getCurrentPatternGuid())) {
            return;
        }
        skuPanelModel.setPattern(pattern);
        if (isFirstPaletteSelected()) {
            paletteAdapter.setSelectedPosition(1);
            skuPanelModel.setPalette(((BaseColorItem) paletteAdapter.getSelectedItem()).getPalette());
        }
        Palette palette = skuPanelModel.getSelectedPalette();
        applyLevel(seekBarUnit.getProgress());
        applySeekBarValue(seekBarUnit.getProgress());
        applyPattern(pattern);
        applyPalette(palette);
        refreshRecords(true, true);
    }

    /**
     * Resyncs the model's selection into the record, renders only when asked, and always hides the
     * adjustment controls.
     */
    private void refreshAfterSkuChange(boolean isPanelChangeInvolved) {
        skuPanelModel.refreshSelection();
        applyPalette(skuPanelModel.getSelectedPalette());
        applyPattern(skuPanelModel.getSelectedPattern());
        if (isPanelChangeInvolved)
            refreshRecords(true, true);
        hideAdjustmentControls();
    }

    private void hideAdjustmentControls() {
        // Hiding also clears the product info, whereas showAdjustmentControls only reveals the
        // seek bar.
        hideProductItemInfo();
        seekBarUnit.setUnitVisibility(View.INVISIBLE);
    }

    private void showAdjustmentControls() {
        seekBarUnit.setUnitVisibility(View.VISIBLE);
    }

    private void applyPatternData(PatternData patternData) {
        applyPattern(patternData.getGuid());
    }

    /**
     * An unknown guid (index -1) clears the pattern selection rather than keeping a stale one.
     */
    private void applyPattern(String patternGuid) {
        int idx = patternAdapter.getPositionByKey(patternGuid);
        if (idx == -1) {
            patternAdapter.clearSelection();
        } else {
            patternAdapter.setSelectedPosition(idx);
            RecyclerViewScroller.scrollToPosition(patternGridView, idx);
        }
    }

    /**
     * A palette missing from the adapter falls back to position 0. With an empty adapter, the
     * selection is left as it was.
     */
    private void selectPaletteFor(Palette palette) {
        int idx = paletteAdapter.positionOfId(palette.getId());
        if (idx == -1) {
            if (paletteAdapter.getItemCount() == 0) {
                return;
            }
            idx = 0;
        }
        paletteAdapter.setSelectedPosition(idx);
        RecyclerViewScroller.scrollToPosition(colorGridView, idx);
    }

    private String getCurrentPaletteGuid() {
        // Returns "" when the record or its guid is missing, so comparisons against real guids
        // simply fail.
        String guid = getOrCreateEditState().getPaletteGuid();
        return guid == null ? "" : guid;
    }

    private String getCurrentPatternGuid() {
        String guid = getOrCreateEditState().getPatternGuid();
        return guid == null ? "" : guid;
    }

    private int getCurrentSeekValue() {
        // A negative stored intensity means none was set. Example: -1 returns 35, and 50 returns
        // 50.
        int seekValue = getOrCreateEditState().getIntensity();
        if (seekValue < 0) seekValue = 35;
        return seekValue;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    /** Closes the busy indicator once the fetch is done. */
    private static abstract class FetchTask<Result> extends AbstractFutureCallback<Result> {
        final BusySession unit;

        FetchTask(BusySession unit) {
            this.unit = unit;
        }

        @Override
        public void onFinish() {
            unit.close();
        }
    }

    /**
     * Run after a restored session has resynced the grids; see refreshAfterHistory.
     */
    private interface HistoryListener {
        void onPostHistoryChanged();
    }

    /**
     * The argument is the value passed by loadPalettesAndPatterns or applyPaletteColors
     * (initPalette, or true after colours were handled). NO_OP ignores it.
     */
    private interface FetchCallback {
        FetchCallback NO_OP = isPanelChangeInvolved -> {};

        void onFetchFinished(boolean isPanelChangeInvolved);
    }
}
