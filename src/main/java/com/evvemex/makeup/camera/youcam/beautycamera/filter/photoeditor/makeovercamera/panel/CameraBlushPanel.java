/*
 * Runs the blush panel of the live makeup camera: it builds camera effect requests from the
 * palette and pattern chosen in two adapters, and it keeps a color picker unit in step with the
 * colors applied. applyEffect turns the current selection into a request. It records that
 * request's effect in PanelDataCenter and submits it to the camera settings. When the request
 * completes, the colors go to the picker. The picker's callbacks, wired in initColorPicker, handle
 * edits, reset and before/after comparison through the same adapters, PanelDataCenter and
 * ColorPaletteStore. colorPicker is assigned only in onActivityCreated, so the other callers that
 * use it depend on that call having run first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Blush-specific panel. Palette and pattern handling comes from CameraPatternPalettePanel, and
 * this class adds the color picker wiring and the blush beauty mode.
 */
public final class CameraBlushPanel extends CameraPatternPalettePanel {
    /**
     * Assigned once in initColorPicker. Every method that uses it assumes onActivityCreated has
     * already run.
     */
    private ColorPickerUnit colorPicker;
    /**
     * Listener returned by getDefaultSkuMode. Entering the panel sends one page-view event tagged
     * with the Blush feature.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new TryoutListener() {
        @Override
        public void onPanelEnter() {
            (new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush)).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Super runs first so the adapters and camera state from the base panel exist before the
        // picker is created.
        super.onActivityCreated(savedInstanceState);
        this.initColorPicker();
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
        // Reads the selected palette and pattern before resolving the color; their SKU ids go into
        // the request.
        ColorAdapter.ColorItem paletteItem = this.paletteAdapter.getSelectedItem();
        String colorSkuId = paletteItem.getPalette().getSkuGuid();
        BaseFragmentListAdapter.PatternItem eventFeature = this.patternAdapter.getSelectedItem();
        String patternSkuId = eventFeature.getSkuId();
        YMKPrimitiveData.DetectedColor intensity = this.resolveColor(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        // With no resolvable color, the palette selection is cleared and the caller receives a
        // failed future, so nothing is submitted to the camera.
        if(intensity == null) {
            this.paletteAdapter.clearSelection();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        } else {
            // The request carries exactly one color, wrapped as a single-element list, plus the
            // current camera session id.
            ApplyEffectCtrl.ApplyEffectBuilder builder = this.camera.getCameraSettings().requestBuilder().setBeautyMode(this.getBeautyMode()).setPatternGuid(patternSkuId).setSkuGuid(colorSkuId).setColors(Collections.singletonList(intensity)).setSessionId(CameraSessionManager.getInstance().getSessionId());
            // The first effect of the builder is stored in PanelDataCenter before the request is
            // built and applied.
            PanelDataCenter.putEffect(this.getBeautyMode(), builder.getEffect(0));
            final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
            ListenableFuture future = this.camera.getCameraSettings().apply(request);
            // On completion, on the main thread, the color is pushed to the picker with its own
            // intensity. The push is skipped while the picker is editing, so an edit in progress
            // is not overwritten.
            FutureBinder.bind(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
                @Override
                public void onComplete() {
                    if(!CameraBlushPanel.this.colorPicker.isEditing()) {
                        CameraBlushPanel.this.applyColors(Collections.singletonList(intensity), intensity.getIntensity());
                    }

                }
            }, CallingThread.MAIN);
            return future;
        }
    }

    /**
     * Creates the picker with callbacks that tie its actions back to this panel's adapters,
     * PanelDataCenter and ColorPaletteStore.
     */
    private void initColorPicker() {
        this.colorPicker = ColorPickerUnit.create(this, new InvokeAction() {
            // Holds the record saved by startCompare until stopCompare takes it. getAndSet(null)
            // makes a second stopCompare with no matching startCompare do nothing.
            private AtomicReference<DataEditCenter.DataEditRecord> pendingRecord;

            {
                this.pendingRecord = new AtomicReference<>();
            }

            // Ignores the list it is given and reapplies whatever the adapters currently select.
            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                CameraBlushPanel.this.applySelectedEffect();
            }

            // Marks the selected palette as edited in ColorPaletteEditor, then reapplies the
            // palette and pattern through buildSelectionData.
            @Override
            public Completable prepare() {
                SkuUnit.Palette selected = CameraBlushPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                ColorPaletteEditor.getInstance().markEdited(selected.getSkuGuid(), selected.getId());
                return buildSelectionData();
            }

            @Override
            public void onColorEdited() {
                this.savePalette();
            }

            @Override
            public void onUploadConfirmed() {
                CameraBlushPanel.this.paletteAdapter.clearSelection();
            }

            // Restores the palette entry stored for the selected palette. Colors from the edit
            // center are reapplied first, then the stored entry is restored, and only after both
            // succeed is the entry removed.
            @Override
            public void reset() {
                final SkuUnit.Palette palette = CameraBlushPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                final SkuUnit.Pattern2 pattern = CameraBlushPanel.this.getPatternAdapter().getSelectedItem().getPattern();
                final DataEditCenter.DataEditRecord data = this.buildEditCenter().getRecord(getBeautyMode());
                final List<YMKPrimitiveData.DetectedColor> colors = data.getColors();
                // The busy session is closed in doFinally, so it ends on success and on error
                // alike.
                BusySession session = CameraBlushPanel.this.startBusySession();
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                // Apply the edited colors, then the stored palette entry, and drop that entry once done
                CameraBlushPanel.this.addDisposable(Completable.defer(() -> applyEditedColors(colors, data, palette, pattern))
                        .andThen(Completable.defer(() -> applyStoredEntry(palette)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> removeStoredEntry(palette), RxSchedulers.logError));
            }

            // An empty color list completes at once. Otherwise the colors go to the picker with
            // the record's intensity, the palette is reapplied, and the selection is committed on
            // the main thread.
            private CompletableSource applyEditedColors(List<YMKPrimitiveData.DetectedColor> colors, DataEditCenter.DataEditRecord data, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) throws Exception {
                if (!CollectionUtils2.isEmpty(colors)) {
                    CameraBlushPanel.this.applyColors(colors, data.getIntensity());
                    return buildSelectionData().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                        finishCommit(colors, palette, pattern);
                    }));
                }
                return Completable.complete();
            }

            // Reapplies the selected effect, then saves the palette and pattern ids as the current
            // selection in ColorPaletteStore.
            private void finishCommit(List<YMKPrimitiveData.DetectedColor> colors, SkuUnit.Palette palette, SkuUnit.Pattern2 pattern) {
                this.setColors(colors);
                ColorPaletteStore.getInstance().saveSelection(palette.getId(), pattern.getId());
            }

            private CompletableSource applyStoredEntry(SkuUnit.Palette palette) throws Exception {
                // If getEntry yields null, the Maybe completes empty and flatMapCompletable
                // completes without restoring anything.
                return Maybe.fromCallable(() -> ColorPaletteStore.getInstance().getEntry(palette.getId())).flatMapCompletable(entry -> toPanelData(entry));
            }

            private CompletableSource toPanelData(ColorPaletteStore.ColorPaletteEntry entry) throws Exception {
                // Converts the stored colors to primitives and restores them under the palette and
                // pattern guids recorded in the entry.
                return PanelDataCenter.restoreColors(entry.getPaletteGuid(), entry.getPatternGuid(), PanelDataCenter.toPrimitives((Iterable)entry.getColors()));
            }

            // Called only from the success path of the reset chain. An error is passed to
            // RxSchedulers.logError instead, and the entry stays in the store.
            private void removeStoredEntry(SkuUnit.Palette palette) throws Exception {
                ColorPaletteStore.getInstance().removeEntry(palette.getId());
            }

            // Shows the stored colors for comparison. The record from
            // MakeupDataFactory.createBlushData is saved first so stopCompare can apply it again.
            // Nothing happens when the edit center has no blush record.
            @Override
            public void startCompare() {
                DataEditCenter dataEditCenter = this.buildEditCenter();
                DataEditCenter.DataEditRecord record = dataEditCenter.getRecord(getBeautyMode());
                if(record != null) {
                    this.pendingRecord.set(MakeupDataFactory.createBlushData());
                    CameraBlushPanel.this.applyAsync(this.applyRecord(record));
                }
            }

            @Override
            public void stopCompare() {
                // Applies the record saved by startCompare, if one is still pending.
                DataEditCenter.DataEditRecord record = this.pendingRecord.getAndSet(null);
                if(record != null) {
                    CameraBlushPanel.this.applyAsync(this.applyRecord(record));
                }
            }

            @Override
            public void openCamera() {
                CameraBlushPanel.this.startColorPickerActivity();
            }

            // Puts the picker's current selection onto the selected palette item when one exists.
            // It then applies the selected palette and pattern data for this beauty mode and
            // session through PanelDataCenter.
            Completable buildSelectionData() {
                if(CameraBlushPanel.this.paletteAdapter.hasSelection()) {
                    ColorAdapter.ColorItem colorBaseItem = CameraBlushPanel.this.paletteAdapter.getSelectedItem();
                    colorBaseItem.setPickedColor(CameraBlushPanel.this.colorPicker.getColorSelection());
                    // Sets the selected position to its current value again, which passes the
                    // updated picked color back through the adapter's selection handling.
                    CameraBlushPanel.this.paletteAdapter.setSelectedPosition(CameraBlushPanel.this.paletteAdapter.getSelectedPosition());
                }

                YMKPrimitiveData.ColorPrimitive colorPrimitive = CameraBlushPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = CameraBlushPanel.this.getPatternAdapter().getSelectedItem().getPattern().getData();
                return PanelDataCenter.applyPalette(colorPrimitive, patternData, CameraSessionManager.getInstance(), CameraBlushPanel.this.getBeautyMode());
            }

            // Starts from fresh makeup data and makes sure a blush record exists, using
            // createBlushData when the record is missing. If the store holds colors for the
            // selected palette guid and pattern guid, they replace the record's colors, and the
            // first color's intensity becomes the record's intensity. For example, three stored
            // colors at intensity 40 give a record with those three colors and colorIntensity
            // 40.0f.
            DataEditCenter buildEditCenter() {
                YMKPrimitiveData.ColorPrimitive colorPrimitive = CameraBlushPanel.this.paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData patternData = CameraBlushPanel.this.patternAdapter.getSelectedItem().getPattern().getData();
                DataEditCenter dataEditCenter = MakeupDataFactory.createMakeupData();
                dataEditCenter.setRecord(getBeautyMode(), dataEditCenter.getRecord(getBeautyMode()) != null?dataEditCenter.getRecord(getBeautyMode()):MakeupDataFactory.createBlushData());
                List<YMKPrimitiveData.DetectedColor> colorList = ColorPaletteStore.getInstance().getColors(colorPrimitive.getGuid(), patternData.getGuid());
                if (!CollectionUtils2.isEmpty(colorList)) {
                    DataEditCenter.DataEditRecord dataEditRecord = dataEditCenter.getRecord(getBeautyMode());
                    dataEditRecord.setColors(colorList);
                    dataEditRecord.setColorIntensity((float)colorList.get(0).getIntensity());
                    dataEditCenter.setRecord(getBeautyMode(), dataEditRecord);
                }

                return dataEditCenter;
            }

            // Writes an entry only when the store has none yet for the record's SKU id and pattern
            // guid. The stored entry for that SKU id supplies the base colors when its color count
            // equals the record's; otherwise the record's own colors are used. For example, an
            // entry with three colors and a record with two gives two colors based on the
            // record's. Every color in the new entry gets the record's intensity.
            void savePalette() {
                DataEditCenter.DataEditRecord record = MakeupDataFactory.createBlushData();
                boolean shouldUpdateEntry = !ColorPaletteStore.getInstance().contains(record.getSkuId(), record.getPatternGuid());
                if(shouldUpdateEntry) {
                    ColorPaletteStore.ColorPaletteEntry entry = ColorPaletteStore.getInstance().getEntry(record.getSkuId());
                    ImmutableList.Builder<YMKPrimitiveData.DetectedColor> builder = ImmutableList.builder();
                    List<YMKPrimitiveData.DetectedColor> originColors = entry != null && entry.getColors().size() == record.getColors().size()?entry.getColors():record.getColors();

                    for(int i = 0; i < originColors.size(); ++i) {
                        // A new DetectedColor is built from each source color, and the intensity
                        // is set on that new object before it is added.
                        YMKPrimitiveData.DetectedColor colorBase = new YMKPrimitiveData.DetectedColor(originColors.get(i));
                        colorBase.setIntensity(record.getIntensity());
                        builder.add(colorBase);
                    }

                    // The entry is keyed by the record's SKU id and pattern guid and tagged with
                    // the blush beauty mode.
                    ColorPaletteStore.ColorPaletteEntry colorPaletteEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder().setBeautyMode(CameraBlushPanel.this.getBeautyMode()).setSkuId(record.getSkuId()).setPatternGuid(record.getPatternGuid()).setColors(builder.build()).build();
                    ColorPaletteStore.getInstance().put(colorPaletteEntry);
                }

            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyRecord(DataEditCenter.DataEditRecord record) {
                final List<YMKPrimitiveData.DetectedColor> colors = record.getColors();
                // A null or empty list clears the selection and fails the future without
                // submitting. Otherwise the list holds at least one color, whose intensity is read
                // next.
                if(CollectionUtils2.isEmpty(colors)) {
                    CameraBlushPanel.this.paletteAdapter.clearSelection();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    // Every color is given the first color's intensity before it is handed to the
                    // picker.
                    CameraBlushPanel.this.applyColors(colors, colors.get(0).getIntensity());
                    ApplyEffectCtrl.ApplyEffectBuilder builder = CameraBlushPanel.this.camera.getCameraSettings().requestBuilder().setBeautyMode(CameraBlushPanel.this.getBeautyMode()).setPatternGuid(record.getPatternGuid()).setSkuGuid(record.getSkuId()).setColors(colors).setSessionId(CameraSessionManager.getInstance().getSessionId());
                    // As in applyEffect, the effect is recorded in PanelDataCenter before the
                    // request is built and submitted.
                    PanelDataCenter.putEffect(CameraBlushPanel.this.getBeautyMode(), builder.getEffect(0));
                    final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
                    return CameraBlushPanel.this.camera.getCameraSettings().apply(request);
                }
            }
        });
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata metadata) {
        // Keeps the picker's SKU id equal to the guid of the metadata now shown.
        this.colorPicker.setSkuId(metadata.getGuid());
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView host, boolean falsePatternItem) {
        return new CameraPatternAdapter.LivePatternExAdapter(this, host, falsePatternItem);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean flag) {
        return new CameraPaletteAdapter.LivePaletteExAdapter(this.getActivity(), flag);
    }

    @Override
    DataEditCenter.DataEditRecord getEditCenterData() {
        return MakeupDataFactory.createBlushData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.skuPanelListener;
    }

    @Override
    protected void onSkuPanelHidden() {
        // Hiding the SKU panel disables the picker; onSkuPanelShown enables it again when it has
        // colors.
        this.colorPicker.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown() {
        List<YMKPrimitiveData.DetectedColor> intensityColors;
        // When the console SKU downloader is active, colors are resolved from the SKU unit;
        // otherwise fillUnsetColors supplies them.
        if(SkuDownloader.ConsoleSkuDownloader.isActive()) {
            intensityColors = this.resolveColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        } else {
            intensityColors = this.fillUnsetColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        }

        // An empty list has no first color to read; applyColors then disables the picker.
        this.applyColors(intensityColors, CollectionUtils2.isEmpty(intensityColors) ? 0 : intensityColors.get(0).getIntensity());
    }

    /**
     * Sets the same intensity on each color in the given list, changing those color objects, then
     * passes the list to the picker and enables it. For example, two colors with intensity 30 both
     * end at 30 and the picker is enabled. An empty list only disables the picker.
     */
    private void applyColors(List<YMKPrimitiveData.DetectedColor> intensityColors, int intensity) {
        if (!CollectionUtils2.isEmpty(intensityColors)) {
            for (YMKPrimitiveData.DetectedColor detectedColor : intensityColors) {
                detectedColor.setIntensity(intensity);
            }
            this.colorPicker.setColors(intensityColors);
            this.colorPicker.setEnabled(true);
            return;
        }

        this.colorPicker.setEnabled(false);
    }
}
