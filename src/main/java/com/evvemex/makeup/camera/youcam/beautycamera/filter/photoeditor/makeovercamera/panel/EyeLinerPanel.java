/*
 * Drives the live-camera eyeliner panel. It turns the selected palette and pattern into an
 * apply-effect request for the camera, and keeps a ColorPickerUnit in step with the colors that
 * were applied. The color picker is created in onActivityCreated, and until then updateColors and
 * the SKU hooks cannot use it. The picker's callbacks rebuild a DataEditRecord from
 * ColorPaletteStore, apply it for compare or reset, and write edited colors back to the store and
 * PanelDataCenter. applyEffect and applyRecord build requests the same way: mode, pattern and
 * palette guids, colors and the camera session id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter.DataEditRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LivePatterns;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore.ColorPaletteEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectBuilder;
import com.pf.makeupcam.camera.ApplyEffectCtrl.ApplyEffectRequest;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class EyeLinerPanel extends CameraPatternPalettePanel
{

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Builds colorPickerUnit and its callbacks. Until this runs the field is null, so
        // updateColors, onSkuMetadataChanged and the show/hide hooks would fail.
        isUnitReady();
    }

    /**
     * Created once in isUnitReady. It shows and edits the current eyeliner colors and is enabled
     * only while there are colors to show.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ListenableFuture<ApplyEffectRequest> applyEffect()
    {
        // Both adapters must have a selection here. These ids become the request's palette and
        // pattern guids.
        final String makeupColorId = paletteAdapter.getSelectedItem().getPalette().getId();
        final String patternId = patternAdapter.getSelectedItem().getPattern().getId();
        final DetectedColor makeupColor = resolveColor(skuUnit, getBeautyMode(), paletteAdapter);
        // When no color can be resolved, createApplyFuture is still called and the caller gets a
        // failed future, so no request reaches the camera.
        if (makeupColor == null) {
            createApplyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        } else {
            final ApplyEffectBuilder builder =
                    camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPatternGuid(patternId)
                            .setPaletteGuid(makeupColorId)
                            .setColors(Collections.singletonList(makeupColor))
                            .setSessionId(CameraSessionManager.getInstance().getSessionId());

            // The first effect comes from the same builder that produces the request, and it is
            // recorded in PanelDataCenter before build.
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            final ApplyEffectRequest request = builder.build();
            final ListenableFuture<ApplyEffectRequest> future = camera.getCameraSettings().apply(request);

            FutureBinder.addCallback(future, new FutureResultListener<ApplyEffectRequest>()
            {
                @Override
                public void onComplete()
                {
                    // Runs on the main thread after the apply finishes. The picker is skipped
                    // while the user is editing, so colors being edited are not overwritten.
                    // makeupColor's own intensity is passed back, so its value is kept.
                    if (!colorPickerUnit.isEditing()) {
                        updateColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                    }
                }
            }, CallingThread.MAIN);

            return future;
        }
    }

    @Override
    protected List<SkuUnit.Pattern2> createLocalSkuCompletable()
    {
        // A local SKU gets one pattern per built-in pattern id for this mode, and every pattern
        // shares the selected SKU.
        if (skuUnit.isBuiltinSku()) {
            final List<SkuUnit.Pattern2> patterns = new ArrayList<>();
            for (String effectId : LivePatterns.getPatternIds(getBeautyMode())) {
                patterns.add(new SkuUnit.Pattern2(skuUnit.getSelectedSku(), effectId));
            }
            return patterns;
        }

        // Any SKU that is not built in uses the parent's pattern list.
        return super.createLocalSkuCompletable();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean isShowDefaultColorRing)
    {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), isShowDefaultColorRing);
    }

    @Override
    protected DataEditRecord getEditCenterData()
    {
        // A fresh eyeliner record from MakeupDataFactory. startCompare uses the same call to
        // snapshot the current look.
        return MakeupDataFactory.createEyeLinesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode()
    {
        return listener;
    }

    /**
     * Sends the eyeliner feature page-view event each time the SKU panel is entered.
     * getDefaultSkuMode returns this listener.
     */
    SkuPanel.SkuPanelListener listener = new TryoutListener()
    {
        @Override
        public void onPanelEnter()
        {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };

    /**
     * Wires the picker's callbacks to this panel. The callbacks share pendingRecord, which only
     * startCompare fills and only stopCompare drains.
     */
    private void isUnitReady()
    {
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            // Holds the look saved by startCompare until stopCompare. Because stopCompare uses
            // getAndSet(null), a second stop, or a stop with no start, does nothing.
            private final AtomicReference<DataEditRecord> pendingRecord = new AtomicReference<>();

            @Override
            public void setColors(List<DetectedColor> detectedColors)
            {
                // Re-applies the panel's selected effect through applySelectedEffect.
                applySelectedEffect();
            }


            @Override
            public Completable prepare()
            {
                final SkuUnit.Palette colorItem = getPaletteAdapter().getSelectedItem().getPalette();
                // Marks the selected palette as edited for its SKU. createSaveCompletable then
                // pushes the picker's colors into the adapter and PanelDataCenter.
                ColorPaletteEditor.getInstance().markEdited(colorItem.getSkuGuid(), colorItem.getId());
                return createSaveCompletable();
            }

            @Override
            public void onColorEdited()
            {
                persistSelection();
            }

            @Override
            public void onUploadConfirmed()
            {
                // Redraws the palette swatches once the upload is confirmed.
                paletteAdapter.refresh();
            }

            @Override
            public void reset()
            {
                final SkuUnit.Palette colorItem = getPaletteAdapter().getSelectedItem().getPalette();
                final SkuUnit.Pattern2 patternItem = getPatternAdapter().getSelectedItem().getPattern();
                // The record and colors are read before any async step, so the chain works on the
                // state as it was at the moment of reset.
                final DataEditRecord record = currentCenter().getRecord(getBeautyMode());
                final List<DetectedColor> colors = record.getColors();
                final BusySession session = startBusySession();

                ColorPaletteEditor.getInstance().markEdited(colorItem.getSkuGuid(), colorItem.getId());
                // Steps run in this order: apply the stored colors (if any), restore the backup
                // entry into PanelDataCenter, then switch to the main thread. The busy session
                // closes on success or error. The backup is removed only when every step
                // succeeded, and errors go to RxSchedulers.ON_ERROR. Completable.defer keeps each
                // step from running before subscription.
                addDisposable(Completable.defer(() -> applyRecordCompletable(colors, record, colorItem, patternItem))
                        .andThen(Completable.defer(() -> loadStoredPalette(colorItem)))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(() -> clearStoredPalette(colorItem), RxSchedulers.ON_ERROR));
            }

            private CompletableSource loadStoredPalette(final SkuUnit.Palette colorItem) throws Exception
            {
                // When the callable returns null, fromCallable gives an empty Maybe. So with no
                // backup entry the completable finishes without restoring anything.
                return Maybe.fromCallable(() -> ColorPaletteStore.getInstance().getBackupEntry(colorItem.getId()))
                        .flatMapCompletable(this::toPanelData);
            }

            private void clearStoredPalette(final SkuUnit.Palette colorItem) throws Exception
            {
                ColorPaletteStore.getInstance().removeBackupEntry(colorItem.getId());
            }

            private void applyToStore(final List<DetectedColor> colors,
                    final SkuUnit.Palette colorItem,
                    final SkuUnit.Pattern2 patternItem)
            {
                setColors(colors);
                // setColors here is this callback's own method, which calls applySelectedEffect.
                // After that, the palette and pattern ids are saved as the store's selection.
                ColorPaletteStore.getInstance().saveSelection(colorItem.getId(), patternItem.getId());
            }

            private CompletableSource applyRecordCompletable(final List<DetectedColor> colors,
                    final DataEditRecord record,
                    final SkuUnit.Palette colorItem, final SkuUnit.Pattern2 patternItem)
                    throws Exception
            {
                // Null or empty colors skip the whole step, which then completes at once.
                if (!CollectionUtils2.isEmpty(colors)) {
                    updateColors(colors, record.getIntensity());
                    // The save runs first, and applyToStore follows on the main thread.
                    return createSaveCompletable().observeOn(AndroidSchedulers.mainThread())
                            .andThen(Completable.fromRunnable(() -> applyToStore(colors, colorItem, patternItem)));
                }
                return Completable.complete();
            }

            @Override
            public void startCompare()
            {
                final DataEditRecord record = currentCenter().getRecord(getBeautyMode());
                if (record != null) {
                    // Keeps the current look so that onPreviewEnd can put it back.
                    pendingRecord.set(MakeupDataFactory.createEyeLinesData());
                    // Shows in the camera the record that currentCenter rebuilt from the stored
                    // colors.
                    applyAsync(applyRecord(record));
                }
            }

            @Override
            public void stopCompare()
            {
                final DataEditRecord record = pendingRecord.getAndSet(null);
                if (record != null) {
                    // Puts back the look that startCompare snapshotted.
                    applyAsync(applyRecord(record));
                }
            }

            @Override
            public void openCamera()
            {
                startColorPickerActivity();
            }

            // Builds a new DataEditCenter from MakeupDataFactory and makes sure it has an eyeliner
            // record. It then overlays any colors that ColorPaletteStore holds for the selected
            // palette guid and pattern guid.
            DataEditCenter currentCenter()
            {
                final ColorPrimitive color = paletteAdapter.getSelectedItem().getPalette().getData();
                final PatternData pattern = patternAdapter.getSelectedItem().getPattern().getData();
                final DataEditCenter center = MakeupDataFactory.createMakeupData();

                // Keeps an existing eyeliner record or inserts a fresh one, so the getRecord call
                // below never returns null.
                center.setRecord(getBeautyMode(), center.getRecord(getBeautyMode()) != null ? center.getRecord(getBeautyMode()) : MakeupDataFactory.createEyeLinesData());

                final List<DetectedColor> colors = ColorPaletteStore.getInstance().getColors(color.getGuid(), pattern.getGuid());
                if (!CollectionUtils2.isEmpty(colors)) {
                    final DataEditRecord record = center.getRecord(getBeautyMode());
                    record.setColors(colors);
                    // The intensity comes from the first stored color. For example, stored colors
                    // at 35 and 80 give a record intensity of 35.
                    record.setIntensity(colors.get(0).getIntensity());
                    center.setRecord(getBeautyMode(), record);
                }
                return center;
            }

            // Writes a store entry for the current palette/pattern pair only when none exists yet.
            // An existing entry is left unchanged.
            void persistSelection()
            {
                final DataEditRecord record = MakeupDataFactory.createEyeLinesData();
                if (!ColorPaletteStore.getInstance().contains(record.getPaletteGuid(), record.getPatternGuid())) {
                    final ColorPaletteEntry oldEntry = ColorPaletteStore.getInstance().getEntry(record.getPaletteGuid());
                    final ImmutableList.Builder<DetectedColor> builder = ImmutableList.builder();
                    // The palette's old entry is reused only when its color count matches the
                    // record's. For example, a record with 2 colors and an old entry with 2 uses
                    // the old colors, while an old entry with 3 uses the record's colors.
                    final List<DetectedColor> colors =
                            oldEntry != null && oldEntry.getColors().size() == record.getColors().size()
                                    ? oldEntry.getColors()
                                    : record.getColors();

                    for (int i = 0; i < colors.size(); i++) {
                        // Each color is copied so the source list is left unchanged, and every
                        // copy gets the record's intensity.
                        final DetectedColor color = new DetectedColor(colors.get(i));
                        color.setIntensity(record.getIntensity());
                        builder.add(color);
                    }

                    final ColorPaletteEntry entry =
                            new ColorPaletteEntry.ColorPaletteEntryBuilder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(record.getPaletteGuid())
                                    .setPatternGuid(record.getPatternGuid())
                                    .setColors(builder.build())
                                    .build();
                    ColorPaletteStore.getInstance().put(entry);
                }
            }

            Completable createSaveCompletable()
            {
                // With a selection, the picker's colors go into the selected item and only that
                // row is redrawn.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // The selected palette and pattern are read whether or not hasSelection is true,
                // so both adapters must have a selection.
                return PanelDataCenter.applyPalette(
                        getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        getPatternAdapter().getSelectedItem().getPattern().getData(),
                        CameraSessionManager.getInstance(),
                        getBeautyMode());
            }

            private ListenableFuture<ApplyEffectRequest> applyRecord(final DataEditRecord record)
            {
                final List<DetectedColor> colors = record.getColors();
                // Null or empty colors produce a failed future and no engine call.
                if (CollectionUtils2.isEmpty(colors)) {
                    createApplyFuture();
                    return Futures.immediateFailedFuture(
                            new IllegalArgumentException("makeupColor == null"));
                } else {
                    // The picker takes the first color's intensity, and updateColors sets it on
                    // every color in the list.
                    updateColors(colors, colors.get(0).getIntensity());

                    final ApplyEffectBuilder builder =
                            camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPatternGuid(record.getPatternGuid())
                                    .setPaletteGuid(record.getPaletteGuid())
                                    .setColors(colors)
                                    .setSessionId(CameraSessionManager.getInstance().getSessionId());

                    PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
                    final ApplyEffectRequest request = builder.build();
                    return camera.getCameraSettings().apply(request);
                }
            }

            private CompletableSource toPanelData(final ColorPaletteEntry entry) throws Exception
            {
                // The entry's colors are converted to panel color data and restored under the
                // entry's palette and pattern guids.
                return PanelDataCenter.restoreColors(entry.getPaletteGuid(),
                        entry.getPatternGuid(),
                        PanelDataCenter.toColorData(entry.getColors()));
            }
        });

    }

    @Override
    void onSkuMetadataChanged(SkuMetadata metadata)
    {
        // Tells the picker which SKU it is editing.
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    @Override
    protected void onSkuPanelHidden()
    {
        // Hiding the SKU panel disables the picker.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown()
    {
        // Which helper supplies the colors depends on whether ConsoleSkuDownloader is active.
        final List<DetectedColor> colors = SkuDownloader.ConsoleSkuDownloader.isActive() ?
                resolveColors(skuUnit, getBeautyMode(), paletteAdapter) :
                fillUnsetColors(skuUnit, getBeautyMode(), paletteAdapter);
        // For empty colors the intensity passed is 0, and updateColors then disables the picker.
        updateColors(colors, CollectionUtils2.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    /**
     * Sets one intensity on every color in place, so the caller's objects change. For example,
     * colors at 40 and 60 with intensity 50 both become 50. A null or empty list disables the
     * picker instead.
     */
    private void updateColors(List<DetectedColor> colors, int intensity)
    {
        if (!CollectionUtils2.isEmpty(colors)) {
            for (final DetectedColor color : colors) {
                color.setIntensity(intensity);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }
}
