/*
 * Runs the live-camera foundation (SKIN_TONER) color panel. applyEffect takes the selected
 * palette's color and builds an ApplyEffectRequest. It stores the request's effect in
 * PanelDataCenter and sends the request through the camera settings. When the request completes,
 * the colors are copied into a ColorPickerUnit on the main thread. The picker is created in
 * onActivityCreated with an InvokeAction callback, which handles picker edits, reset, before/after
 * compare and opening the picker activity. colorPickerUnit is null before onActivityCreated, and
 * the members that use it need that call to have happened first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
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
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class MakeupColorPanel extends CameraPatternPalettePanel
{
    private ColorPickerUnit colorPickerUnit;
    /**
     * Returned by getDefaultSkuMode. Its onPanelEnter sends the Foundation feature event.
     */
    SkuPanel.SkuPanelListener skuListener = new FoundationEventListener(this);

    public MakeupColorPanel()
    {

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Creates colorPickerUnit. It runs after the superclass setup, and everything that touches
        // the picker depends on it.
        isUnitReady();
    }
    @Override
    public BeautyMode getBeautyMode()
    {
        // Every request, palette entry and PanelDataCenter key in this panel uses this mode.
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect()
    {
        final String colorId = paletteAdapter.getSelectedItem().getPrimitive();

        final DetectedColor makeupColor = resolveColor(skuUnit, getBeautyMode(), paletteAdapter);

        // No request reaches the camera here. buildApplyFuture is still called for the mode before
        // the caller gets a future failed with IllegalArgumentException.
        if (makeupColor == null)
        {
            buildApplyFuture(camera, getBeautyMode());

            // fail the pending task
            return Futures.<ApplyEffectCtrl.ApplyEffectRequest>immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings()
                .requestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(makeupColor))
                .setSessionId(CameraSessionManager.getInstance().getSessionId());

        // The effect is stored before the request is built and applied, so PanelDataCenter holds
        // it even if the apply future later fails.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> result = camera.getCameraSettings()
                .apply(request);

        FutureBinder.bind(result, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>()
        {
            @Override
            public void onComplete()
            {
                // Runs on the main thread once the apply finishes. The picker is refreshed only
                // when the user isn't editing, so a live edit isn't overwritten by the applied
                // color.
                if (!colorPickerUnit.isEditing())
                {
                    applyColors(Collections.singletonList(makeupColor), makeupColor.getIntensity());
                }
            }
        }, CallingThread.MAIN);

        return result;
    }

    private void isUnitReady()
    {
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            // Holds the record to restore when compare ends. stopCompare takes it with
            // getAndSet(null), so it is restored at most once, and a stop without a start does
            // nothing.
            private AtomicReference<DataEditCenter.DataEditRecord> pendingEditState = new AtomicReference<>();

            @Override
            public void setColors(List<DetectedColor> colors)
            {
                // The passed list isn't used: the effect is re-applied from the panel's current
                // selection.
                applySelectedEffect();
            }

            @Override
            public Completable prepare()
            {
                final SkuUnit.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                // The palette is marked as edited before the palette is re-applied.
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                return applySelectedPalette();
            }

            @Override
            public void onColorEdited()
            {
                saveDefaultColor();
            }

            @Override
            public void onUploadConfirmed()
            {
                paletteAdapter.clearSelection();
            }

            @Override
            public void reset()
            {
                final SkuUnit.Palette palette = getPaletteAdapter().getSelectedItem().getPalette();
                final DataEditCenter.DataEditRecord editState = buildEditCenter().getEditData();
                final List<DetectedColor> colors = editState.getColors();
                // Reset does nothing when neither the stored entry nor the default record gives
                // any colors.
                if (CollectionUtils2.isEmpty(colors))
                {
                    return;
                }

                // The picker shows the stored colors at once, before the asynchronous re-apply
                // finishes.
                applyColors(colors, editState.getIntensity());

                final BusySession loadingSession = startBusySession();

                ColorPaletteEditor.getInstance().clearEdited(palette.getSkuGuid(), palette.getId());
                // The busy session is closed in doFinally, so it ends on success and on error. On
                // success, notifyColorsSelected goes through setColors and re-applies the selected
                // effect. addDisposable ties the subscription to the panel.
                addDisposable(applySelectedPalette()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(loadingSession::close)
                        .subscribe(() -> notifyColorsSelected(colors), this::logResetError));


            }

            private void notifyColorsSelected(final List<DetectedColor> colors) throws Exception
            {
                setColors(colors);
            }

            private void logResetError(final Throwable e) throws Exception
            {
                Log.e("CameraFoundationPanel", "[onReset] failed.", e);
            }

            @Override
            public void startCompare()
            {
                DataEditCenter.DataEditRecord editState = buildEditCenter().getEditData();

                if (editState != null)
                {
                    // Stores a fresh default skin-toner record for stopCompare to apply, then
                    // applies the current edit record now.
                    pendingEditState.set(MakeupDataFactory.createSkinTonerData());
                    applyAsync(applyRecord(editState));
                }

            }
            @Override
            public void stopCompare()
            {
                DataEditCenter.DataEditRecord editState = pendingEditState.getAndSet(null);

                if (editState != null)
                {
                    applyAsync(applyRecord(editState));
                }
            }
            @Override
            public void openCamera()
            {
                startColorPickerActivity();
            }

            Completable applySelectedPalette()
            {
                // In video mode, the picker's selected color is first written into the selected
                // palette item and that row is redrawn. getSelectedIndex must be a valid index
                // into getColors.
                if (paletteAdapter.isVideoMode())
                {
                    ColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
                    colorItem.setPickedColor(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()));

                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                final ColorPrimitive primitive = getPaletteAdapter().getSelectedItem().getPalette().getData();
                // Foundation has no pattern, so the palette is always applied with
                // PatternData.NONE.
                return PanelDataCenter.applyPalette(primitive, YMKPrimitiveData.PatternData.NONE,
                        CameraSessionManager.getInstance(), getBeautyMode());
            }

            DataEditCenter buildEditCenter()
            {
                final ColorPrimitive colorPrimitive = getPaletteAdapter().getSelectedItem().getPalette().getData();
                final ColorPaletteEntry colorPaletteEntry = ColorPaletteStore.getInstance().getEntry(colorPrimitive.getGuid());
                // With no stored entry for the selected palette, an empty DataEditCenter is
                // returned.
                if (colorPaletteEntry == null)
                {
                    return new DataEditCenter();
                }

                final DataEditCenter defaultEditCenter = MakeupDataFactory.createMakeupData();

                // Fills in a default skin-toner record when the default makeup data has none, so
                // the code below has a record to write into.
                defaultEditCenter.setEditData(defaultEditCenter.getEditData() != null ? defaultEditCenter.getEditData()
                        : MakeupDataFactory.createSkinTonerData());
                final List<DetectedColor> colors = colorPaletteEntry.getColors();

                if (!CollectionUtils2.isEmpty(colors))
                {
                    final DataEditCenter.DataEditRecord editState = defaultEditCenter.getEditData();
                    editState.setColors(colors);
                    // The record's intensity comes from the first stored color. For example,
                    // stored colors with intensities 60 and 40 give a record intensity of 60.
                    editState.setIntensity(colors.get(0).getIntensity());

                    defaultEditCenter.setEditData(editState);
                }

                return defaultEditCenter;
            }


            void saveDefaultColor()
            {
                final DataEditCenter.DataEditRecord defaultEditPattern = MakeupDataFactory.createSkinTonerData();
                final ColorPaletteStore palletteStore = ColorPaletteStore.getInstance();
                // Runs only once for each pair of default palette and NONE pattern. Once an entry
                // exists, later edits don't overwrite it.
                if (palletteStore.contains(defaultEditPattern.getPaletteGuid(), YMKPrimitiveData.PatternData.NONE.getGuid()))
                {
                    return;
                }

                final ColorPaletteEntry paletteEntry = palletteStore.getEntry(defaultEditPattern.getPaletteGuid());
                final ImmutableList.Builder<DetectedColor> colorBuilder = ImmutableList.builder();
                final List<DetectedColor> defaultColors;
                // Stored colors are used only when their count matches the default's. For example,
                // 2 stored colors against 1 default color fall back to the default list.
                if (paletteEntry != null && paletteEntry.getColors().size() == defaultEditPattern.getColors().size())
                {
                    defaultColors = paletteEntry.getColors();
                }
                else
                {
                    defaultColors = defaultEditPattern.getColors();
                }

                for (int i = 0; i < defaultColors.size(); ++i)
                {
                    final DetectedColor copiedColor = new DetectedColor(defaultColors.get(i));
                    // Every saved color gets the default record's intensity, whatever intensity
                    // its source had.
                    copiedColor.setIntensity(defaultEditPattern.getIntensity());
                    colorBuilder.add(copiedColor);
                }

                final ColorPaletteEntry newPalette = new ColorPaletteEntry.ColorPaletteEntryBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(defaultEditPattern.getPaletteGuid())
                        .setPatternGuid(YMKPrimitiveData.PatternData.NONE.getGuid())
                        .setColors(colorBuilder.build())
                        .build();

                palletteStore.put(newPalette);
            }
            // Shows the record's colors in the picker and applies them. Null or empty colors end in a
            // failed future, like the missing-color path in hideCloseButton.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyRecord(DataEditCenter.DataEditRecord record)
            {
                final List<DetectedColor> colors = record.getColors();
                if (CollectionUtils2.isEmpty(colors))
                {
                    // Same failure path as in applyEffect: buildApplyFuture is called, and no
                    // request is sent.
                    buildApplyFuture(camera, getBeautyMode());

                    // fail the pending task
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // The picker is updated before the request is sent, with the first color's
                // intensity applied to all colors.
                applyColors(colors, colors.get(0).getIntensity());

                final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings()
                        .requestBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(record.getPaletteGuid())
                        .setColors(colors)
                        .setSessionId(CameraSessionManager.getInstance().getSessionId());

                // As in applyEffect, the effect is stored in PanelDataCenter before the apply,
                // keyed by the beauty mode.
                PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
                ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
                return camera.getCameraSettings()
                        .apply(request);
            }



        });

    }

    @Override
    void onSkuMetadataChanged(final SkuMetadata sku)
    {
        // The picker follows the SKU that is currently selected.
        colorPickerUnit.setSkuId(sku.getGuid());
    }

    @Override
    boolean isPatternSelectionReady()
    {
        // Pattern selection counts as ready only while the palette adapter is in video mode.
        return paletteAdapter.isVideoMode();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean multiSelect)
    {
        return new CameraPaletteAdapter.LivePaletteAdapter(getActivity(), multiSelect);
    }

    @Override
    DataEditCenter.DataEditRecord getEditCenterData()
    {
        return MakeupDataFactory.createSkinTonerData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode()
    {
        return skuListener;
    }

    @Override
    protected void onSkuPanelHidden()
    {
        // The picker is disabled while the SKU panel is hidden and enabled again by applyColors.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown()
    {
        final List<DetectedColor> colors;

        // With the console SKU downloader active, colors come from resolveColors; otherwise, from
        // fillUnsetColors.
        if (SkuDownloader.ConsoleSkuDownloader.isActive())
        {
            colors = resolveColors(skuUnit, getBeautyMode(), paletteAdapter);
        }
        else
        {
            colors = fillUnsetColors(skuUnit, getBeautyMode(), paletteAdapter);
        }

        // The 0 intensity for an empty list is never used, because applyColors disables the picker
        // on empty input.
        applyColors(colors, CollectionUtils2.isEmpty(colors) ? 0 : colors.get(0).getIntensity());
    }

    // sets the intensity on every color and shows them in the picker; disables the picker when there are none
    private void applyColors(final List<DetectedColor> makeupColors, final int intensity)
    {
        // Each passed DetectedColor is changed in place, so the caller's objects end up with the
        // new intensity too.
        if (!CollectionUtils2.isEmpty(makeupColors))
        {
            for (final DetectedColor makeupColor : makeupColors)
            {
                makeupColor.setIntensity(intensity);
            }

            colorPickerUnit.setColors(makeupColors);
            colorPickerUnit.setEnabled(true);
        }
        else
        {
            colorPickerUnit.setEnabled(false);
        }
    }

}
