/*
 * Drives the foundation makeup panel: a grid of palettes for the selected foundation SKU, an
 * intensity seek bar and a color picker, all writing one SKIN_TONER record into the panel's edit
 * center before requesting a render. Series changes, template applies, session restores and
 * applied events all go through loadPalettes, which builds a new adapter with a background load
 * only when the SKU metadata differs from lastSkuMetadata; refreshPanel then chooses a grid
 * position. Taps, seek bar drags and picker actions end in applyFoundation, which writes the
 * record through storePaletteSelection and passes a style request to applyStyle. onActivityCreated
 * must run initViews before setupColorPicker, because the picker is wired to the seek bar that
 * initViews creates.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.foundation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.BackgroundTask;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collection;
import java.util.List;

import w.dialogs.BusyIndicatorDialog;

public class FoundationPanel extends BaseMakeupPanel {

    /**
     * Used only when a series changes, to seed the intensity seek bar through
     * skuController.getColorIndices(DEFAULT_CONFIG).
     */
    public static final SkuUnit.ColorIndices DEFAULT_CONFIG = new SkuUnit.ColorIndices.Builder()
            .setLeftIndex(20)
            .build();
    /**
     * Returned by getSkuPanelListener; its getPrimarySku reads skuController, which is assigned
     * only in initViews, so before that it yields null.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new FaceFoundationSkuSource(this);

    /**
     * Created in setupColorPicker; applyFoundation asks it through consumePending whether its
     * colors override the palette color.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Replaced by a new instance each time loadPalettes sees different SKU metadata; position 0 is
     * the no-foundation entry, as applyFoundation and isDefaultSelected treat it.
     */
    private FaceFoundationAdapter adapter;

    private SkuItemActionUnit skuAdapterBuilder;
    private SeekBarUnit intensitySeekBar;
    /**
     * Package-private so FaceFoundationSkuSource and FoundationHelper can read it; holds the
     * selected SKU and palette that loadPalettes, selectItem and resetItem read and change.
     */
    SkuUnit skuController;
    private FoundationHelper foundationHelper;
    private RecyclerView colorGrid;
    /**
     * SKU metadata the current adapter was built for; set only after a successful palette load,
     * cleared by onApplied and onDestroyView, and while it is null the color trigger ignores taps.
     */
    private SkuMetadata lastSkuMetadata;

    @Override
    public BeautyMode getBeautyMode() {
        // SKIN_TONER is also the mode under which loadPalettes looks up the foundation record and
        // under which custom palettes are stored.
        return BeautyMode.SKIN_TONER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_foundation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupColorPicker hands intensitySeekBar to the picker, so initViews must create it
        // first.
        initViews();
        setupColorPicker();
    }

    private void setupColorPicker(){
        // Captured for openCamera, which starts the camera activity from this panel.
        final FoundationPanel self = this;

        // One handler is shared by startCompare and stopCompare, so the same instance shows and
        // hides the comparison.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPicker = ColorPickerUnit.create(this,
                new InvokeAction() {
                    @Override
                    public void setColors(List<YMKPrimitiveData.DetectedColor> previousColors) {
                        // Ignores the argument and renders the current selection with history and
                        // saving; loadCloseUp false makes the new record's intensity mode NORMAL.
                        applyFoundation(true, true, false);
                    }

                    @Override
                    public Completable prepare() {
                        // Marks the selected palette as edited under its SKU GUID and palette id
                        // before applying the picker's colors; reset clears the same mark.
                        SkuUnit.Palette item = adapter.getSelectedItem().getPalette();
                        ColorPaletteEditor.getInstance().markEdited(item.getSkuGuid(), item.getId());

                        return applyPaletteChanges();
                    }

                    @Override
                    public void onColorEdited() {
                        // Runs after each edit, but only the first save for a palette creates a
                        // store entry.
                        saveCustomPalette();
                    }

                    @Override
                    public void onUploadConfirmed() {
                        // Redraws every grid item so the changed palette state shows.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void reset() {
                        SkuUnit.Palette item = adapter.getSelectedItem().getPalette();
                        // The edit data comes from buildEditCenter, so colors saved in
                        // ColorPaletteStore for this palette take precedence over the panel's
                        // current record; these are the colors the reset restores.
                        DataEditCenter.DataEditRecord palette = buildEditCenter().getEditData();
                        final List<YMKPrimitiveData.DetectedColor> previousColors = palette.getColors();

                        // With nothing to restore, the reset stops before any busy indicator or
                        // edited-mark change.
                        if(CollectionUtils2.isEmpty((Collection<?>) previousColors)) {
                            return;
                        }

                        // Loads the restored colors into the picker first, because
                        // applyPaletteChanges below reads the picker's colors and selected index.
                        applyPaletteState(palette);

                        BusySession session = showBusyIndicator();
                        // The edited mark is cleared before the asynchronous apply starts.
                        ColorPaletteEditor.getInstance().clearEdited(item.getSkuGuid(), item.getId());
                        // The result is handled on the main thread; doFinally closes the busy
                        // session on both success and error, and the disposable is tied to the
                        // panel.
                        FoundationPanel.this.addDisposable(applyPaletteChanges().observeOn(AndroidSchedulers.mainThread())
                                .doFinally(session::close)
                                .subscribe(() -> applyResetResult(item, previousColors), this::logResetError));
                    }

                    private void applyResetResult(SkuUnit.Palette item, List<YMKPrimitiveData.DetectedColor> previousColors) throws Exception {
                        // Writes a record from the first restored color with loadCloseUp true,
                        // then setColors renders with history.
                        storePaletteSelection(item, previousColors.get(0), true);
                        setColors(previousColors);
                    }

                    private void logResetError(Throwable err) throws Exception {
                        // Failures are only logged; the busy session is still closed by doFinally.
                        Log.e("FoundationPanel", "[onReset] failed.", err);
                    }

                    @Override
                    public void openCamera() {
                        // Both SkuItemGuid and PaletteGuid carry primitive.getGuid().
                        YMKPrimitiveData.ColorPrimitive primitive = adapter.getSelectedItem().getPalette().getData();
                        FoundationPanel panel = self;
                        // The extras carry the feature type, the selected SKU and the palette
                        // primitive's GUID; the BACK_TARGET_FINISH string resource is used as the
                        // key of a true flag.
                        panel.startActivity(new Intent(panel.getContext(), CameraActivity.class)
                                .putExtra(panel.getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                .putExtra("SkuType", panel.getBeautyMode().getFeatureType().toString())
                                .putExtra("SkuGuid", panel.skuController.getSelectedSku().getGuid())
                                .putExtra("SkuItemGuid", primitive.getGuid())
                                .putExtra("PaletteGuid", primitive.getGuid()));
                    }

                    @Override
                    public void startCompare() {
                        // Compares against buildEditCenter's data, so the handler shows the stored
                        // custom colors for the palette when there are any.
                        compareHandler.show(colorPicker, buildEditCenter());
                    }

                    @Override
                    public void stopCompare() {
                        compareHandler.hide(colorPicker);
                    }

                    Completable applyPaletteChanges(){
                        // The seek bar takes the intensity of the picker color at
                        // getSelectedIndex, so the picker's list must hold an entry at that index.
                        intensitySeekBar.setProgress(colorPicker.getColors().get(colorPicker.getSelectedIndex()).getIntensity());

                        // Only when adapter.hasSelection() holds does the selected palette take the picker's
                        // colors and get re-selected at the current position.
                        if(adapter.hasSelection()) {
                            adapter.getSelectedItem().setColors(colorPicker.getColors());
                            adapter.notifyItemChanged(adapter.getSelectedPosition());
                        }

                        // Applies the selected palette's primitive with pattern NONE to the
                        // panel's own edit center and beauty mode; the returned Completable
                        // carries this work for prepare and reset.
                        return PanelDataCenter.applyPalette(adapter.getSelectedItem().getPalette().getData(), YMKPrimitiveData.PatternData.NONE,
                                FoundationPanel.this.getEditCenter(),
                                FoundationPanel.this.getBeautyMode());
                    }

                    DataEditCenter buildEditCenter(){
                        YMKPrimitiveData.ColorPrimitive foundationPrimitive = adapter.getSelectedItem().getPalette().getData();

                        DataEditCenter dataCenter = new DataEditCenter(FoundationPanel.this.getEditCenter());
                        // Stored colors are looked up by the primitive's GUID and the NONE
                        // pattern's GUID.
                        List<YMKPrimitiveData.DetectedColor> palette = ColorPaletteStore.getInstance().getColors(foundationPrimitive.getGuid(),
                                YMKPrimitiveData.PatternData.NONE.getGuid());
                        if(!CollectionUtils2.isEmpty((Collection<?>) palette)) {
                            // A new record built from the edit data takes the stored colors and,
                            // as its intensity, the first stored color's intensity; stored
                            // intensities 60 then 30 give 60. With no stored colors the edit data
                            // is left as it is.
                            DataEditCenter.DataEditRecord editItem = new DataEditCenter.DataEditRecord(dataCenter.getEditData());
                            editItem.setColors(palette);
                            editItem.setIntensity(palette.get(0).getIntensity());
                            dataCenter.setEditData(editItem);
                        }

                        return dataCenter;
                    }

                    void saveCustomPalette(){
                        DataEditCenter.DataEditRecord dataEditRecord = FoundationPanel.this.getEditCenter().getEditData();
                        // No record means there is nothing edited to save.
                        if(dataEditRecord == null) {
                            return;
                        }

                        // An existing entry for this palette GUID and the NONE pattern is never
                        // overwritten, so only the first edit is kept.
                        if (!ColorPaletteStore.getInstance().contains(dataEditRecord.getPaletteGuid(), YMKPrimitiveData.PatternData.NONE.getGuid())) {
                            List<YMKPrimitiveData.DetectedColor> colors = dataEditRecord.getColors();
                            // Each color gets the record's single intensity; a record intensity of
                            // 40 sets every color to 40.
                            for (YMKPrimitiveData.DetectedColor color : colors) {
                                color.setIntensity(dataEditRecord.getIntensity());
                            }
                            ColorPaletteStore.ColorPaletteEntry entry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                                    .setBeautyMode(FoundationPanel.this.getBeautyMode())
                                    .setPaletteGuid(dataEditRecord.getPaletteGuid())
                                    .setPatternGuid(YMKPrimitiveData.PatternData.NONE.getGuid())
                                    .setColors(colors)
                                    .build();

                            ColorPaletteStore.getInstance().put(entry);
                        }
                    }
                }
        );
        colorPicker.setSeekBarUnits(intensitySeekBar);

        // Syncs the picker with any record already present when the panel opens.
        if (getEditCenter().getEditData() != null) {
            applyPaletteState(getEditCenter().getEditData());
        }
    }

    private void applyPaletteState(DataEditCenter.DataEditRecord editItem) {
        // A record without colors, or with NO_SKU as written while position 0 is selected,
        // disables the picker.
        if (CollectionUtils2.isEmpty((Collection<?>) editItem.getColors()) || editItem.getSku() == SkuManager2.NO_SKU) {
            colorPicker.setEnabled(false);
        } else {
            colorPicker.setColors(editItem.getColors());
            colorPicker.setEnabled(true);
        }
    }

    private void initViews() {
        final View view = getView();

        colorGrid = (RecyclerView) findView(R.id.colorGridView);
        colorGrid.setItemAnimator(null);

        intensitySeekBar = new SeekBarUnit.FirstSeekBarUnit(view) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean live) {
                // Only user drags re-apply the look, so programmatic setProgress() calls on the bar never
                // trigger rendering. History is recorded only for non-live updates.
                if (fromUser) {
                    logApplyEvent();
                    // refresh false requests a preview-only task with no default callback;
                    // loadCloseUp true keeps the current intensity mode.
                    applyFoundation(false, !live, true);
                }
            }
        };
        intensitySeekBar.setListener(UnitFactory.fromEditView(this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
        skuController = new SkuUnit.Builder(this)
                .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit sku,
                                               SkuMetadata skuMetadata,
                                               boolean ignored) {
                        // A series change rebinds the SKU and reloads palettes with
                        // isChangingSeries true and no edit center, so refreshPanel selects the
                        // controller's palette, seeds the seek bar from DEFAULT_CONFIG and
                        // renders.
                        FoundationPanel.this.bindSelectedSku(sku);
                        loadPalettes(true, false, null, OnFinishedCallback.NO_OP);

                        colorPicker.setSkuId(skuMetadata.getGuid());
                    }
                })
                .setSeekBar(0, intensitySeekBar)
                .withDefaults()
                .build();
        // Wraps each new adapter before loadPalettes attaches it to colorGrid.
        skuAdapterBuilder = new SkuItemActionUnit(skuController.getPanel());
        foundationHelper = new FoundationHelper(this);
    }

    // Rebuilds the palette adapter when the SKU metadata changed, then refreshes the selection.
    private void loadPalettes(final boolean isChangingSeries,
                              final boolean needSelect,
                              final DataEditCenter dataEditCenter,
                              final OnFinishedCallback callback) {
        // Only a reload that is not a series change and has an edit center seeds the seek bar from
        // its SKIN_TONER record, and it does so before any adapter work.
        if (!isChangingSeries && dataEditCenter != null) {
            final DataEditCenter.DataEditRecord record = dataEditCenter.getRecord(BeautyMode.SKIN_TONER);
            if (record != null) {
                intensitySeekBar.setProgress(getIntensity(record));
            }
        }

        // Held in a final local so the asynchronous load records the metadata it started for.
        final SkuMetadata metadata = skuController.getSelectedSku();

        // When SkuMetadata.isSameSku matches the metadata the adapter was built for, the adapter is
        // reused, and no busy session or background load starts.
        if (SkuMetadata.isSameSku(lastSkuMetadata, metadata)) {
            refreshPanel(isChangingSeries, needSelect, dataEditCenter);
            callback.onFinished();
            return;
        }

        // The new adapter replaces the old one at once, before the background load finishes.
        adapter = new FaceFoundationAdapter(getActivity());
        // Taps on the none item hide the product info and reset only when a different position is
        // tapped; returning true consumes the tap.
        adapter.setOnItemTriggerListener(FaceFoundationAdapter.ViewType.NONE.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                        foundationHelper.hide();
                        if (event.getAdapterPosition() != adapter.getSelectedPosition()) {
                            logApplyEvent();
                            resetItem(event.getAdapterPosition(), false, true);
                        }
                        return true;
                    }
                });
        // Taps on a color are refused while no load has completed; otherwise the product info is
        // shown and a new position is selected with isChangingSeries true, which reseeds the seek
        // bar and renders.
        adapter.setOnItemTriggerListener(FaceFoundationAdapter.ViewType.COLOR.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
                    @Override
                    public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                        if (lastSkuMetadata == null) {
                            return false;
                        }

                        foundationHelper.show(lastSkuMetadata);
                        if (event.getAdapterPosition() != adapter.getSelectedPosition()) {
                            logApplyEvent();
                            selectItem(event.getAdapterPosition(), false, true);
                        }
                        return true;
                    }
                });

        // The busy indicator opens here and UnitClosingTask closes it; in this branch the callback
        // runs only from onSuccess.
        FutureBinder.bind(loadPaletteList(),
                new UnitClosingTask<List<SkuUnit.Palette>>(showBusyIndicator()) {
                    @Override
                    public void onSuccess(List<SkuUnit.Palette> result) {
                        onPalettesLoaded(result);
                    }

                    public void onPalettesLoaded(List<SkuUnit.Palette> result) {
                        // The adapter gets its items before it is wrapped and attached, and
                        // lastSkuMetadata is set only after that, so a failed load leaves the old
                        // metadata in place.
                        adapter.setItems(skuController.getPalettes());
                        colorGrid.setAdapter(skuAdapterBuilder.bindItem(adapter));
                        lastSkuMetadata = metadata;

                        refreshPanel(isChangingSeries, needSelect, dataEditCenter);
                        callback.onFinished();
                    }
                });
    }

    private void refreshPanel(final boolean isChangingSeries,
                              final boolean needSelect,
                              final DataEditCenter dataEditCenter) {
        // The intensity bar is enabled only when a foundation record exists and its getIntensityMode().isIntensityEnabled()
        // reports true.
        final boolean enableIntensityBar =
                (dataEditCenter != null) &&
                        (dataEditCenter.getEditData() != null) &&
                        dataEditCenter.getEditData().getIntensityMode().isIntensityEnabled();

        // A forced selection with no edit data selects the none entry at 0; otherwise the
        // controller's palette is located by id, and an id missing from the adapter gives -1,
        // which falls back to position 0.
        if (needSelect && (dataEditCenter == null || dataEditCenter.getEditData() == null)) {
            resetItem(0, enableIntensityBar, isChangingSeries);
        } else {
            int index = adapter.positionOfId(skuController.getSelectedPalette().getId());
            index = index == -1 ? 0 : index;
            if(index >= 0) {
                selectItem(index, enableIntensityBar, isChangingSeries);
            }
        }

        // Product info follows the final position: hidden for the none entry, shown for the last
        // loaded SKU otherwise.
        if (isDefaultSelected()) {
            foundationHelper.hide();
        } else {
            foundationHelper.show(lastSkuMetadata);
        }
    }

    @Override
    protected Completable applyTemplate(EditTemplate template) {
        // loadSkuTemplate emits whether the series changed, and palettes are then reloaded against
        // the panel's edit center.
        return loadSkuTemplate(skuController)
                .flatMapCompletable((Boolean isChangingSeries) -> onApplyCompleted(isChangingSeries));
    }

    private CompletableSource onApplyCompleted(Boolean isChangingSeries) throws Exception {
        // The Completable completes at once; when a new adapter must load, syncFoundationState
        // runs later, after the load succeeds.
        loadPalettes(isChangingSeries, false, getEditCenter(), () -> syncFoundationState());
        return Completable.complete();
    }

    private void syncFoundationState() {
        // The picker is keyed to the selected SKU, and if the none entry ended up selected, the
        // product info and intensity bar are hidden.
        colorPicker.setSkuId(skuController.getSelectedSku().getGuid());
        bindSelectedSku(skuController);
        if (isDefaultSelected()) {
            resetIntensity();
        }
    }

    private ListenableFuture<List<SkuUnit.Palette>> loadPaletteList() {
        // Bridges BackgroundTask to a ListenableFuture: a result completes the future, while an
        // error is logged and fails it.
        final SettableFuture<List<SkuUnit.Palette>> future = SettableFuture.create();

        new BackgroundTask<Void, Void, List<SkuUnit.Palette>>() {
            @Override
            protected List<SkuUnit.Palette> doInBackground(Void... paramses) throws Throwable {
                return skuController.getPalettes();
            }
        }.execute(new BackgroundTask.Callback<List<SkuUnit.Palette>>() {
            @Override
            public void onDone(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, List<SkuUnit.Palette> result) {
                future.set(result);
            }

            @Override
            public void onError(BackgroundTask<?, ?, List<SkuUnit.Palette>> task, Throwable error) {
                Log.e("FoundationPanel", "getPalettes", error);
                future.setException(error);
            }
        }, new Void[0]);
        return future;
    }

    private boolean isDefaultSelected() {
        // Position 0 is the none entry; this needs the adapter that loadPalettes creates.
        return adapter.getSelectedPosition() == 0;
    }

    private void selectItem(int index, boolean intensityEnabled, boolean isChangingSeries) {
        // Indices that adapter.isValidPosition rejects leave both the selection and the controller unchanged.
        if (!adapter.isValidPosition(index)) {
            return;
        }

        // Selection and controller palette change together; without isChangingSeries nothing is
        // rendered and only the scroll follows.
        adapter.setSelectedPosition(index);
        skuController.setPalette(adapter.getItem(index).getPalette());

        if (isChangingSeries) {
            intensitySeekBar.setProgress(skuController.getColorIndices(DEFAULT_CONFIG).getLeftIndex());
            applyFoundation(true, true, intensityEnabled);
        }

        RecyclerViewScroller.scrollToPosition(colorGrid, index);
    }

    private void resetItem(int index, boolean intensityEnabled, boolean instantly) {
        // Unlike selectItem, the result of isValidPosition(index) is ignored, so a reset always proceeds.
        adapter.isValidPosition(index);
        // The controller's selection is cleared instead of being set to the item's palette.
        adapter.setSelectedPosition(index);

        skuController.resetSelection();

        // instantly renders with history and saving.
        if (instantly) {
            applyFoundation(true, true, intensityEnabled);
        }

        RecyclerViewScroller.scrollToPosition(colorGrid, index);
        // Product info and the intensity bar are hidden whether or not a render ran.
        resetIntensity();
    }

    /**
     * Hides the product info and makes the intensity bar invisible while it keeps its layout
     * space.
     */
    private void resetIntensity(){
        hideProductItemInfo();
        intensitySeekBar.setUnitVisibility(View.INVISIBLE);
    }

    @Override
    protected void onApplied() {
        // Clears the metadata that loadPalettes compares against, then reloads with no edit center
        // and no forced selection, so refreshPanel selects the controller's palette without a
        // render.
        lastSkuMetadata = null;
        loadPalettes(false, false, null, OnFinishedCallback.NO_OP);
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState state = event.getSessionState();

        // Events that are not state restores are ignored.
        if (!event.isStateRestored()) {
            return;
        }

        // pickSession restores the controller from the session; only after it completes is the SKU
        // rebound and palettes reloaded with needSelect true and the session's edit data, and
        // errors go to RxSchedulers.ERROR_CONSUMER.
        addDisposable(skuController.pickSession(state)
                .subscribe(() -> onSessionStateChanged(state), RxSchedulers.ERROR_CONSUMER));
    }

    private void onSessionStateChanged(SessionState state) throws Exception {
        bindSelectedSku(skuController);
        loadPalettes(false, true, state.getEditCenterData(), OnFinishedCallback.NO_OP);
    }

    @Override
    public void onDestroyView() {
        // Clears the metadata that loadPalettes compares against and that the color trigger
        // checks, before the view is torn down.
        lastSkuMetadata = null;
        super.onDestroyView();
    }

    private static int getIntensity(DataEditCenter.DataEditRecord record) {
        return record.getIntensity();
    }

    /**
     * Writes a foundation record from the current selection, then requests a render. Position 0
     * writes Palette.NONE with a zero color and zero intensity. Other positions take the palette's
     * first color, which must exist, at the seek bar's intensity.
     */
    private void applyFoundation(boolean refresh, boolean recordHistory, boolean loadCloseUp) {
        // Position 3 takes the first color of item 3's palette at the bar's progress, say 60;
        // position 0 gives Palette.NONE with color 0 at intensity 0.
        int snlItemPosition = adapter.getSelectedPosition();
        SkuUnit.Palette item;
        YMKPrimitiveData.DetectedColor previousColor;
        if (snlItemPosition > 0) {
            item = adapter.getItem(snlItemPosition).getPalette();
            final List<YMKPrimitiveData.DetectedColor> colors = PanelDataCenter.getColors(item.getData());
            previousColor = new YMKPrimitiveData.DetectedColor(colors.get(0));
            previousColor.setIntensity(intensitySeekBar.getProgress());
        } else {
            item = SkuUnit.Palette.NONE;
            previousColor = new YMKPrimitiveData.DetectedColor(0);
            previousColor.setIntensity(0);
        }

        // The SKU is bound before the record is written.
        bindSelectedSku(skuController);
        // When the picker is active, its first color and that color's intensity take precedence
        // over the palette color.
        if (colorPicker.consumePending()) {
            YMKPrimitiveData.DetectedColor currentColor = new YMKPrimitiveData.DetectedColor(colorPicker.getColors().get(0));
            currentColor.setIntensity(colorPicker.getColors().get(0).getIntensity());
            storePaletteSelection(item, currentColor, loadCloseUp);
        } else {
            storePaletteSelection(item, previousColor, loadCloseUp);
            // Only the palette path re-syncs the picker from the stored record, which disables it
            // for the none entry.
            applyPaletteState(getEditCenter().getEditData());
        }
        // refresh adds history and saving and uses the default callback; otherwise only a preview
        // is requested, with no callback. recordHistory separately sets whether the style request
        // records state.
        BeautifierTaskInfo taskInfo = refresh
                ? BeautifierTaskInfo.builder().withHistory().withPreview().withSave().build()
                : BeautifierTaskInfo.builder().withPreview().build();
        // The request's DataEditCenter is built after the record is stored, so it is made from the
        // panel's edit center holding the new foundation data.
        applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(getEditCenter()), taskInfo)
                .setCallback(refresh ? Stylist.getInstance().defaultCallback : null)
                .setRecordState(recordHistory)
                .build());
    }

    private void storePaletteSelection(SkuUnit.Palette palette,
                                       YMKPrimitiveData.DetectedColor previousColor,
                                       boolean loadCloseUp) {
        // The SKU comes from the adapter's current position, not from palette: position 0 stores
        // NO_SKU whatever palette was passed.
        DataEditCenter.DataEditRecord item = new DataEditCenter.DataEditRecord(isDefaultSelected() ? SkuManager2.NO_SKU : palette.getSkuMetadata());
        item.setPaletteGuid(palette.getId());
        item.setColor(previousColor);
        item.setIntensity(previousColor.getIntensity());
        // loadCloseUp keeps the previous record's intensity mode when a record exists; otherwise
        // the mode falls back to NORMAL.
        item.setIntensityMode(
                loadCloseUp
                        && getEditCenter().getEditData() != null
                        ? getEditCenter().getEditData().getIntensityMode()
                        : YMKPrimitiveData.FoundationIntensityMode.NORMAL);

        // Replaces the panel's edit data with this single record.
        getEditCenter().setEditData(item);
    }

    /**
     * Steps the bar by 20, capped at 100, and renders with history: 90 becomes 100, and a call at
     * 100 does nothing.
     */
    void increaseIntensity() {
        int progress = intensitySeekBar.getProgress();
        if (progress < 100) {
            progress = Math.min(progress + 20, 100);
            intensitySeekBar.setProgress(progress);
            applyFoundation(true, true, false);
        }
    }

    @Override
    public void onPatternCountChange(SkuUnit coordinator, int Position) {
        super.onPatternCountChange(coordinator, Position);

        // Product info shows for a nonzero Position unless the adapter exists with the none entry
        // selected, so before any adapter exists it shows whenever Position is nonzero.
        if (Position != 0 && (adapter == null || !isDefaultSelected())) {
            foundationHelper.show(coordinator.getSelectedSku());
        } else {
            foundationHelper.hide();
        }
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Lets loadPalettes run follow-up work after refreshPanel, either at once when the adapter is
     * reused or after the background load succeeds.
     */
    private interface OnFinishedCallback {
        OnFinishedCallback NO_OP = new OnFinishedCallback() {
            @Override
            public void onFinished() {

            }
        };

        void onFinished();
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    /**
     * Closes the busy session in onComplete(), so callers pass showBusyIndicator() when the load starts.
     */
    private abstract static class UnitClosingTask<Result> extends FutureResultListener<Result> {

        /**
         * Closed in onComplete.
         */
        final BusySession busySession;

        UnitClosingTask(BusySession busySession) {
            this.busySession = busySession;
        }

        @Override
        public void onComplete() {
            busySession.close();
        }

    }

    /**
     * Shows the product info and the intensity bar of the foundation SKU picked in the panel, or hides the info for
     * "none" (resetIntensity hides the bar).
     */
    private static final class FoundationHelper {
        private final FoundationPanel panel;

        FoundationHelper(FoundationPanel panel) {
            this.panel = panel;
        }

        void show(SkuMetadata sku) {
            // Loads product info for the given SKU GUID with the controller's selected palette and
            // makes the intensity bar visible.
            panel.loadProductInfo(sku.getGuid(), panel.skuController.getSelectedPalette());
            panel.intensitySeekBar.setUnitVisibility(View.VISIBLE);
        }

        void hide() {
            // Only the product info is hidden; the intensity bar keeps its visibility.
            panel.hideProductItemInfo();
        }
    }
}
