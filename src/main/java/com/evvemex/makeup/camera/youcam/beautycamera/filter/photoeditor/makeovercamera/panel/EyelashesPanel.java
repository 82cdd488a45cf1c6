/*
 * Drives the eyelashes effect in the live camera and keeps a color picker in step with it.
 * applyEffect turns the selected palette, pattern and resolved color into an apply request,
 * records its effect in PanelDataCenter, sends it to the camera settings and, on completion on the
 * main thread, pushes the color into the picker. The picker's InvokeAction callbacks re-apply
 * palettes, reset to stored colors, swap records in and out for compare, and save colors to
 * ColorPaletteStore. colorPicker is created in onActivityCreated, so every path that touches it
 * needs that call to have run first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureUsedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveMakeupStyles;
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
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Panel for BeautyMode.EYE_LASHES; skuUnit, camera and both adapters are inherited state that
 * every method here reads.
 */
public final class EyelashesPanel extends CameraPatternPalettePanel {

    /**
     * Assigned only in initColorPicker, so it is null until onActivityCreated has run; applyColors
     * and the SKU hooks below dereference it.
     */
    private ColorPickerUnit colorPicker;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup so the picker exists before any later callback uses it.
        initColorPicker();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
        // Both adapters must have a selected item here, or these calls fail before any request is
        // built.
        final String colorId = paletteAdapter.getSelectedItem().getPalette().getId();
        final String patternId = patternAdapter.getSelectedItem().getPattern().getId();
        final YMKPrimitiveData.DetectedColor detected = resolveColor(skuUnit, getBeautyMode(), paletteAdapter);
        // With no resolvable color, buildApplyFuture is still invoked, and the caller then
        // receives an IllegalArgumentException instead of a request.
        if (null == detected) {
            buildApplyFuture(camera, getBeautyMode());
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        } else {
            // The single detected color becomes the whole color list, and the session id ties the
            // request to the current camera session.
            final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                    .setBeautyMode(getBeautyMode())
                    .setPatternGuid(patternId)
                    .setPaletteGuid(colorId)
                    .setColors(Collections.singletonList(detected))
                    .setSessionId(CameraSessionManager.getInstance().getSessionId());
            // The first effect of the builder is stored under this beauty mode before the request
            // is built and applied.
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
            final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = camera.getCameraSettings().apply(request);
            FutureBinder.bind(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
                @Override
                public void onComplete() {
                    // Skipped while the user is editing in the picker, so a finished apply does
                    // not overwrite colors they are changing.
                    if (!colorPicker.isEditing()) {
                        // Re-indexes the detected color with its own index and shows it in the
                        // picker.
                        applyColors(Collections.singletonList(detected), detected.getIndex());
                    }
                }
            }, CallingThread.MAIN);
            return future;
        }
    }

    @Override
    void updatePatternVisibility() {
        // The pattern row appears only with two or more patterns; with one or zero there is
        // nothing to choose.
        setPatternRowVisible(getPatternAdapter().getItemCount() > 1);
    }

    @Override
    protected List<SkuUnit.Pattern2> createLocalSkuCompletable() {
        // Built-in SKUs get one Pattern2 per style name for this mode, all tied to the selected
        // SKU and in getStyleNames order; no style names gives an empty list.
        if (skuUnit.isBuiltinSku()) {
            List<SkuUnit.Pattern2> patterns = new ArrayList<>();
            for (String styleName : LiveMakeupStyles.getStyleNames(getBeautyMode())) {
                patterns.add(new SkuUnit.Pattern2(skuUnit.getSelectedSku(), styleName));
            }
            return patterns;
        } else {
            return super.createLocalSkuCompletable();
        }
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean largeMode) {
        final ItemSubType subType = ItemSubType.of(getBeautyMode(), skuUnit.getSelectedSku().getSubType());
        final CameraPaletteAdapter adapter;
        // Only the EYELASHES subtype uses the eyelashes-specific adapter; any other subtype of the
        // selected SKU gets the generic live palette adapter.
        if (subType == ItemSubType.EYELASHES) {
            adapter = new CameraPaletteAdapter.EyelashesAdapter(getActivity(), largeMode);
        } else {
            adapter = new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), largeMode);
        }
        return adapter;
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenterData() {
        return MakeupDataFactory.createEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuCallback;
    }

    /**
     * Entering the SKU panel sends an Eyelashes feature-used event each time.
     */
    SkuPanel.SkuPanelListener skuCallback = new SkuPanel.DefaultSkuPanelListener() {
        @Override
        public void onPanelEnter() {
            new FeatureUsedEvent(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    private void initColorPicker() {
        // Callbacks through which the picker drives this panel's palette, compare and persistence
        // logic.
        colorPicker = ColorPickerUnit.create(this, new InvokeAction() {

            // Record to go back to after a stashed preview is restored.
            private AtomicReference<DataEditCenter.DataEditRecord> pendingRecord = new AtomicReference<>();

            @Override
            public void setColors(final List<YMKPrimitiveData.DetectedColor> colors) {
                // The passed colors are ignored; the panel re-applies its current selection
                // instead.
                applySelectedEffect();
            }

            @Override
            public Completable prepare() {
                final SkuUnit.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                // Flags this palette of its SKU as edited before the apply runs.
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                return createApplyCompletable();
            }

            @Override
            public void onColorEdited() {
                persistPalette();
            }

            @Override
            public void onUploadConfirmed() {
                paletteAdapter.clearSelection();
            }

            @Override
            public void reset() {
                final DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
                final List<YMKPrimitiveData.DetectedColor> colors = record.getColors();
                // No stored colors means nothing to reset to, so the picker and effect stay as
                // they are.
                if (CollectionUtils2.isEmpty(colors)) {
                    return;
                }
                // The picker shows the restored colors at once, before the apply below finishes.
                applyColors(colors, record.getColorType());
                final BusySession busySession = startBusySession();
                // Clears the edited flag for the record's SKU and palette, the counterpart of
                // markEdited in prepare.
                ColorPaletteEditor.getInstance().clearEdited(record.getSkuId(), record.getPaletteGuid());
                // The busy session is closed in doFinally, so it ends on both success and error;
                // only success re-notifies the colors.
                addDisposable(createApplyCompletable().observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(() -> notifyColorsChanged(colors), e -> logResetError(e)));
            }

            private void logResetError(final Throwable e) throws Exception {
                Log.e("CameraEyelashesPanel", "[onReset] failed.", e);
            }

            private void notifyColorsChanged(final List colors) throws Exception {
                setColors(colors);
            }

            @Override
            public void startCompare() {
                final DataEditCenter.DataEditRecord current = getEditCenter().getEditData();
                if (null != current) {
                    // Takes a snapshot of the current eyelashes data, then applies the edit-center
                    // record; stopCompare applies the snapshot back.
                    pendingRecord.set(MakeupDataFactory.createEyeLashesData());
                    applyAsync(buildRecordFuture(current));
                }
            }

            @Override
            public void stopCompare() {
                // getAndSet(null) means each startCompare is undone at most once; a stopCompare
                // without a pending snapshot does nothing.
                final DataEditCenter.DataEditRecord pending = pendingRecord.getAndSet(null);
                if (null != pending) {
                    applyAsync(buildRecordFuture(pending));
                }
            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> buildRecordFuture(final DataEditCenter.DataEditRecord record) {
                final List<YMKPrimitiveData.DetectedColor> colors = record.getColors();
                // Null or empty colors fail the request in the same way as a missing detected color.
                if (CollectionUtils2.isEmpty(colors)) {
                    buildApplyFuture(camera, getBeautyMode());
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // Every color is re-indexed to the first color's index, e.g. colors with indices 2
                // and 0 both end up with index 2, before the picker shows them.
                applyColors(colors, colors.get(0).getIndex());
                final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPatternGuid(record.getPatternGuid())
                        .setPaletteGuid(record.getPaletteGuid())
                        .setColors(colors)
                        .setSessionId(CameraSessionManager.getInstance().getSessionId());
                // Mirrors applyEffect, but takes the pattern, palette and full color list from the
                // record rather than the adapters.
                PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
                final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
                return camera.getCameraSettings().apply(request);
            }

            @Override
            public void openCamera() {
                startColorPickerActivity();
            }

            Completable createApplyCompletable() {
                if (paletteAdapter.hasSelection()) {
                    // Copies the picker's currently selected color into the selected palette item,
                    // then sets the same position again.
                    paletteAdapter.getSelectedItem().setPickedColor(colorPicker.getColors().get(colorPicker.getSelectedIndex()));
                    paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
                }
                // Applies whatever palette and pattern are selected, whether or not the picker
                // color was copied above.
                return PanelDataCenter.applyPalette(getPaletteAdapter().getSelectedItem().getPalette().getData(), getPatternAdapter().getSelectedItem().getPattern().getData(), CameraSessionManager.getInstance(), getBeautyMode());
            }

            DataEditCenter getEditCenter() {
                final YMKPrimitiveData.ColorPrimitive palette = paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData pattern = patternAdapter.getSelectedItem().getPattern().getData();
                // Edit data falls back to fresh eyelashes data, so getEditData is set before the
                // store lookup below.
                final DataEditCenter editCenter = MakeupDataFactory.createMakeupData();
                editCenter.setEditData(null != editCenter.getEditData() ? editCenter.getEditData() : MakeupDataFactory.createEyeLashesData());
                final List<YMKPrimitiveData.DetectedColor> colors = ColorPaletteStore.getInstance().getColors(palette.getGuid(), pattern.getGuid());
                // Colors saved for this palette and pattern pair replace the record's colors, and
                // the color type becomes the first saved color's index; with nothing saved, the
                // record keeps its own.
                if (!CollectionUtils2.isEmpty(colors)) {
                    final DataEditCenter.DataEditRecord current = editCenter.getEditData();
                    current.setColors(colors);
                    current.setColorType(colors.get(0).getIndex());
                    editCenter.setEditData(current);
                }
                return editCenter;
            }

            // Stores the current colors for this palette and pattern unless an entry already exists.
            void persistPalette() {
                final DataEditCenter.DataEditRecord current = MakeupDataFactory.createEyeLashesData();
                // Acts only when no entry exists for this palette and pattern pair, so an earlier
                // save is never overwritten.
                if (!ColorPaletteStore.getInstance().contains(current.getPaletteGuid(), current.getPatternGuid())) {
                    final ColorPaletteStore.ColorPaletteEntry existing = ColorPaletteStore.getInstance().getEntry(current.getPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.DetectedColor> builder = ImmutableList.builder();
                    final List<YMKPrimitiveData.DetectedColor> colors;
                    // A palette-level entry's colors are reused only when their count matches the
                    // current colors, e.g. 3 stored and 3 current reuses the stored ones, while 3
                    // stored and 2 current keeps the current 2.
                    if (null != existing && existing.getColors().size() == current.getColors().size()) {
                        colors = existing.getColors();
                    } else {
                        colors = current.getColors();
                    }
                    for (int i = 0; i < colors.size(); ++i) {
                        // Each color is copied before its index is set to the record's color type,
                        // so the source list is left unchanged.
                        final YMKPrimitiveData.DetectedColor color = new YMKPrimitiveData.DetectedColor(colors.get(i));
                        color.setIndex(current.getColorType());
                        builder.add(color);
                    }
                    final ColorPaletteStore.ColorPaletteEntry save = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(current.getPaletteGuid())
                            .setPatternGuid(current.getPatternGuid())
                            .setColors(builder.build())
                            .build();
                    ColorPaletteStore.getInstance().put(save);
                }
            }
        });
    }

    @Override
    void onSkuMetadataChanged(final SkuMetadata metadata) {
        // Keeps the picker's SKU id equal to the new metadata's guid.
        colorPicker.setSkuId(metadata.getGuid());
    }

    @Override
    protected void onSkuPanelHidden() {
        // Hiding the SKU panel disables the picker; onSkuPanelShown re-enables it only when colors
        // are found.
        colorPicker.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown() {
        List<YMKPrimitiveData.DetectedColor> colors;
        // An active console downloader takes the resolveColors path; otherwise fillUnsetColors
        // supplies the colors.
        if (SkuDownloader.ConsoleSkuDownloader.isActive()) {
            colors = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        } else {
            colors = fillUnsetColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        // An empty list passes index 0, and applyColors then just disables the picker.
        applyColors(colors, CollectionUtils2.isEmpty(colors) ? 0 : colors.get(0).getIndex());
    }

    /**
     * Overwrites the index of each given color object in place, so callers' DetectedColor
     * instances change too.
     */
    private void applyColors(List<YMKPrimitiveData.DetectedColor> colors, int indexBy) {
        if (!CollectionUtils2.isEmpty(colors)) {
            for (YMKPrimitiveData.DetectedColor color : colors) {
                color.setIndex(indexBy);
            }
            // Enabled only with at least one color; an empty list leaves the picker's colors
            // untouched and disables it.
            colorPicker.setColors(colors);
            colorPicker.setEnabled(true);
        } else {
            colorPicker.setEnabled(false);
        }
    }
}
