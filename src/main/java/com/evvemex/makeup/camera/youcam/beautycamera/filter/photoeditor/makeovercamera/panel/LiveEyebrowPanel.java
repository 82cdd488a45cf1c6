/*
 * Drives the live-camera eyebrow makeup panel: it turns the selected pattern, the selected
 * palette, two seek bars and the colour picker's brow controls into an eyebrow effect request for
 * the camera. The seek bars and the shared EyebrowState feed applyEffect, which builds the
 * EyebrowSetting and sends it to the camera. patternStates keeps the colour/shape pair for the
 * THREE_D mode between refreshes. Pattern and palette taps go through selectPattern or
 * selectPalette, then buildRefreshCompletable, which reloads the stored or mask defaults before
 * the effect is re-applied. The colour picker's callbacks read and write ColorPaletteStore and
 * PanelDataCenter so edited colours and brow values persist per palette and pattern pair.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppSchedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ValueConverter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.OnItemTriggerListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.TriggerEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.CollectionUtils2;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Hooks the base panel's adapter factories, triggers and refresh steps to eyebrow data; the colour
 * picker is created in onActivityCreated, so the methods that touch colorPickerUnit assume that
 * has run.
 */
public class LiveEyebrowPanel extends CameraPatternPalettePanel {
    /**
     * Intensity of the makeup colour; its progress becomes the DetectedColor intensity in
     * applyEffect.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Shape intensity of the brow; applyEffect reads this bar rather than state.shapeIntensity, so
     * the bar is the value that reaches the camera.
     */
    private SeekBarUnit shapeSeekBar;
    /**
     * Starts at the ORIGINAL eyebrow mode values, so a panel with no stored record still builds a
     * valid EyebrowSetting.
     */
    private EyebrowState state = new EyebrowState(YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle());
    /**
     * Only ever holds a THREE_D key: loadStateFromRecord is the one call that inserts, and
     * putPatternState only overwrites a key already present.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternStates = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Created in initColorPickerUnit; null until onActivityCreated runs.
     */
    private ColorPickerUnit colorPickerUnit;

    /**
     * Mutable holder of the brow geometry sent with each effect. Most code swaps in a new instance
     * and carries positionX and positionY over from the old one; loadStateFromRecord writes the
     * fields in place.
     */
    public static class EyebrowState {
        public int shapeIntensity;
        public int thickness;
        public int offset;
        public int positionX;
        public int positionY;
        public int blur;
        public int angle;

        public EyebrowState(int shapeIntensity, int thickness, int offset, int positionX, int positionY, int blur, int angle) {
            this.shapeIntensity = shapeIntensity;
            this.thickness = thickness;
            this.offset = offset;
            this.positionX = positionX;
            this.positionY = positionY;
            this.blur = blur;
            this.angle = angle;
        }
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
        // A position of -1 means no pattern is selected, so the panel falls back to ORIGINAL
        // values and the returned future fails at once instead of throwing.
        if (patternAdapter.getSelectedPosition() == -1) {
            resetPanelState();
            return Futures.immediateFailedFuture(new IllegalArgumentException("can't find valid pattern in the pattern list"));
        }
        String paletteGuid = this.paletteAdapter.getSelectedItem().getPalette().getId();
        String patternGuid = this.patternAdapter.getSelectedItem().getPattern().getId();
        // A null colour ends the request the same way, with the panel state reset and a failed
        // future.
        final YMKPrimitiveData.DetectedColor makeupColor = resolveColor(this.skuUnit, getBeautyMode(), this.paletteAdapter);
        if (makeupColor == null) {
            resetPanelState();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }
        makeupColor.setIntensity(this.colorSeekBar.getProgress());
        // Thickness, offset, positions, blur and angle come from state, while shape intensity
        // comes from the shape seek bar's current progress.
        EyebrowSetting setting = new EyebrowSetting.Builder().setThickness(this.state.thickness).setOffset(this.state.offset).setPositionX(this.state.positionX).setPositionY(this.state.positionY).setShapeIntensity(this.shapeSeekBar.getProgress()).setBlur(this.state.blur).setAngle(this.state.angle).build();
        ApplyEffectCtrl.ApplyEffectBuilder builder = this.camera.getCameraSettings().getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setColors(Collections.singletonList(makeupColor)).setSkuGuid(this.skuUnit.getSelectedSku().getGuid()).setEyebrowSetting(setting);
        // The first effect of the builder is recorded in PanelDataCenter before build, so the
        // stored effect matches the request sent to the camera.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = this.camera.getCameraSettings().apply(request);
        // While the user is editing in the colour picker, its colours are left alone; otherwise
        // the picker is refreshed with the applied colour once the future completes.
        if (this.colorPickerUnit.isEditing()) {
            return future;
        }
        // The listener runs on the main thread because updateColorPicker changes views.
        FutureBinder.addCallback(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
            @Override
            public void onComplete() {
                LiveEyebrowPanel.this.updateColorPicker(Collections.singletonList(makeupColor));
            }
        }, CallingThread.MAIN);
        return future;
    }

    @Override
    protected int getLayoutResId() {
        // The video and still camera modes use different layouts, each holding two grids and the
        // seek bars.
        return this.camera.isVideoMode() ? R.layout.panel_unit_live_2gridview_video_seekbar : R.layout.panel_unit_live_2gridview_camera_seekbar;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView patternView, boolean isSkuAvailable) {
        return new CameraPatternAdapter.LiveEyebrowPatternAdapter(this, patternView, isSkuAvailable);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean isSkuAvailable) {
        return new CameraPaletteAdapter.LiveColorSkuPaletteAdapter(getActivity(), isSkuAvailable);
    }

    @Override
    protected void initPatternPicker() {
        // Three listeners are registered by view type ordinal. Each one ignores a tap on the
        // already selected item and any tap while the SKU unit is processing, and returns true so
        // the tap counts as handled.
        this.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.NONE.ordinal(), new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (event.getPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                }
                if (LiveEyebrowPanel.this.skuUnit.isProcessing()) {
                    return true;
                }
                // The NONE item clears the palette and returns the brow values to ORIGINAL; an
                // empty SKU message is sent, so no product is reported.
                logTryoutShown();
                LiveEyebrowPanel.this.onPatternSelected(event.getPosition());
                LiveEyebrowPanel.this.resetPanelState();
                LiveEyebrowPanel.this.sendSkuMessage("", "", "");
                return true;
            }
        });

        this.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (event.getPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                }
                if (LiveEyebrowPanel.this.skuUnit.isProcessing()) {
                    return true;
                }
                // Both the ORIGINAL item and regular patterns go through selectPattern, which
                // reloads pattern-specific seek bar values.
                logTryoutShown();
                LiveEyebrowPanel.this.selectPattern(event.getPosition());
                return true;
            }
        });

        this.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (event.getPosition() == LiveEyebrowPanel.this.patternAdapter.getSelectedPosition()) {
                    return true;
                }
                if (LiveEyebrowPanel.this.skuUnit.isProcessing()) {
                    return true;
                }
                logTryoutShown();
                LiveEyebrowPanel.this.selectPattern(event.getPosition());
                return true;
            }
        });
    }

    /**
     * Handles the NONE item. It selects the position, clears the palette and resets the SKU
     * selection. It marks the panel for applying again only if that was already pending, then
     * hides the SKU panel, which also disables the colour picker.
     */
    private void onPatternSelected(int position) {
        this.patternAdapter.setSelectedPosition(position);
        this.paletteAdapter.clearSelection();
        refreshUi();
        refreshSelection();
        this.skuUnit.resetSelection();
        if (this.needToApply) {
            markNeedToApply(true);
        }
        onSkuPanelHidden();
        // In a video consultation the local SKU list is built off the main thread and then handed
        // to the pattern adapter; errors and results go to an empty observer.
        if (VideoConsultationUtility.isVideoConsultation()) {
            Single.fromCallable(this::createLocalSkuCompletable)
                    .subscribeOn(AppSchedulers.BACKGROUND)
                    .flatMap(list -> applyPaletteList(list))
                    .subscribe(RxSchedulers2.emptyObserver());
        }
    }

    /**
     * Returns the pattern adapter's load of the given list as the next stage of the Single chain
     * in onPatternSelected.
     */
    private SingleSource applyPaletteList(List list) throws Exception {
        return this.patternAdapter.loadPatterns(list);
    }

    @Override
    void initPaletteTriggers() {
        // Applies the same guards as the pattern listeners: a repeat tap on the selected palette
        // or a tap during SKU processing is consumed without change.
        this.paletteAdapter.setOnItemTriggerListener(new OnItemTriggerListener() {
            @Override
            public boolean onTrigger(TriggerEvent event) {
                if (event.getPosition() == LiveEyebrowPanel.this.paletteAdapter.getSelectedPosition()) {
                    return true;
                }
                if (LiveEyebrowPanel.this.skuUnit.isProcessing()) {
                    return true;
                }
                logTryoutShown();
                LiveEyebrowPanel.this.selectPalette(event.getPosition());
                return true;
            }
        });
    }

    @Override
    DataEditCenter.DataEditRecord getEditCenterData() {
        // Each call builds a fresh record of the live eyebrow data.
        return MakeupDataFactory.createEyeBrowData();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base setup runs first so getView and the adapters exist; the seek bars must be built
        // before the colour picker, because setSeekBarUnits receives them.
        super.onActivityCreated(savedInstanceState);
        initSeekBars();
        initColorPickerUnit();
    }

    private void initColorPickerUnit() {
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            // Snapshot of the live record taken by startCompare and re-applied by stopCompare; it
            // stays null until a compare starts with a stored record.
            private DataEditCenter.DataEditRecord cachedRecord;

            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                // A new colour list only triggers the selection broadcast; the effect itself is
                // applied through prepare or buildApplyCompletable.
                LiveEyebrowPanel.this.onEffectChanged();
            }

            @Override
            public Completable onBrowValuesChanged(int red, int green, int opacity, int blur, int offset) {
                // The values are saved only when the live record names both a pattern and a
                // palette; without either there is no key to store them under, so nothing changes.
                DataEditCenter.DataEditRecord entry = MakeupDataFactory.createEyeBrowData();
                if (TextUtils.isEmpty(entry.getPatternGuid()) || TextUtils.isEmpty(entry.getPaletteGuid())) {
                    return Completable.complete();
                }
                shapeSeekBar.setProgress(opacity);
                // The picker's red, green, blur and offset values are converted from progress and
                // become thickness, offset, blur and angle; opacity goes unconverted into shape
                // intensity and the shape bar. positionX and positionY are kept from the current
                // state.
                state = new EyebrowState(opacity, ValueConverter.fromProgress(red), ValueConverter.fromProgress(green), state.positionX, state.positionY, ValueConverter.fromProgress(blur), ValueConverter.fromProgress(offset));
                entry.setShapeIntensity(state.shapeIntensity);
                entry.setThickness(state.thickness);
                entry.setOffset(state.offset);
                entry.setBlur(state.blur);
                entry.setAngle(state.angle);
                // The completable persists the brow values in the palette info stored for this
                // pattern and palette pair.
                return PanelDataCenter.savePaletteInfo(entry.getPatternGuid(), entry.getPaletteGuid(), toPaletteInfo(entry));
            }

            private YmkDatabase.PaletteInfos.PaletteInfo toPaletteInfo(DataEditCenter.DataEditRecord entry) {
                // Argument order matters here: thickness, offset, shape intensity, positionX,
                // positionY, blend, blur and angle land in createPaletteInfo's parameters as i,
                // red, opacity, green, blue, blur, offset and angle.
                return createPaletteInfo(entry.getThickness(), entry.getOffset(), entry.getShapeIntensity(), entry.getPositionX(), entry.getPositionY(), entry.getBlend(), entry.getBlur(), entry.getAngle());
            }

            private YmkDatabase.PaletteInfos.PaletteInfo createPaletteInfo(int i, int red, int opacity, int green, int blue, int blur, int offset, int angle) {
                // String fields are filled in this order: i, red, green, blue, opacity, blur,
                // offset, angle; through toPaletteInfo that is thickness, offset, positionX,
                // positionY, shape intensity, blend, blur, angle.
                return new YmkDatabase.PaletteInfos.PaletteInfo("",
                        "", "", "", "", String.valueOf(i), String.valueOf(red), String.valueOf(green), String.valueOf(blue), String.valueOf(opacity),
                        String.valueOf(blur), String.valueOf(offset), String.valueOf(angle), "");
            }

            @Override
            public Completable prepare() {
                SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
                // The palette is marked edited under its SKU and id before the apply, so the edit
                // is recorded even if the apply later fails.
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                return buildApplyCompletable();
            }

            @Override
            public void onColorEdited() {
                saveCurrentPalette();
            }

            @Override
            public void onUploadConfirmed() {
                paletteAdapter.refresh();
            }

            @Override
            public void reset() {
                // A reset only runs when the stored entry for the current pair has colours;
                // otherwise it does nothing.
                DataEditCenter.DataEditRecord entry = currentRecord().getRecord(getBeautyMode());
                if (entry != null && !CollectionUtils2.isEmpty(entry.getColors())) {
                    SkuUnit.Palette selectedPalette = paletteAdapter.getSelectedItem().getPalette();
                    SkuUnit.Pattern2 selectedPattern = patternAdapter.getSelectedItem().getPattern();
                    List<YMKPrimitiveData.DetectedColor> colors = entry.getColors();
                    // The busy session is held until the chain ends, because doFinally closes it
                    // on success, error or dispose.
                    final BusySession lock = LiveEyebrowPanel.this.startBusySession();
                    ColorPaletteEditor.getInstance().markEdited(selectedPalette.getSkuGuid(), selectedPalette.getId());
                    // The steps run in order: restore the stored values and apply them, then write
                    // back any backed-up palette info. The backup is removed only on success; on
                    // error it stays and the error goes to the default handler.
                    LiveEyebrowPanel.this.addDisposable(Completable.defer(() -> saveToLocalDatabase(colors, entry, selectedPalette, selectedPattern))
                            .andThen(Completable.defer(() -> rollback(selectedPalette)))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(lock::close)
                            .subscribe(() -> clearPaletteBackup(selectedPalette), RxErrorHandlers.DEFAULT));
                }
            }

            private CompletableSource saveToLocalDatabase(final List<YMKPrimitiveData.DetectedColor> colors, final DataEditCenter.DataEditRecord entry, final SkuUnit.Palette selectedPalette, final SkuUnit.Pattern2 selectedPattern) throws Exception {
                // An empty colour list completes right away, so the seek bar, state and picker
                // keep their current values.
                if (CollectionUtils2.isEmpty(colors)) {
                    return Completable.complete();
                }
                shapeSeekBar.setProgress(entry.getShapeIntensity());
                // Only shape intensity, thickness and offset are restored from the entry;
                // positions, blur and angle are kept from the current state.
                state = new EyebrowState(entry.getShapeIntensity(), entry.getThickness(), entry.getOffset(), state.positionX, state.positionY, state.blur, state.angle);

                LiveEyebrowPanel.this.updateColorPicker(entry.getColors());
                // After the apply completes, the colours are set and the selection saved on the
                // main thread.
                return buildApplyCompletable().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                    onPaletteSaved(colors, selectedPalette, selectedPattern);
                }));
            }

            private void onPaletteSaved(List<YMKPrimitiveData.DetectedColor> colors, SkuUnit.Palette palette, SkuUnit.Pattern2 selectedPattern) {
                // This calls the InvokeAction's own setColors, which fires onEffectChanged.
                setColors(colors);
                ColorPaletteStore.getInstance().saveSelection(palette.getId(), selectedPattern.getId());
            }

            private CompletableSource rollback(SkuUnit.Palette selectedPalette) throws Exception {
                // Maybe.fromCallable completes empty when no backup exists, so the chain ends
                // without a write in that case.
                return Maybe.fromCallable(() -> ColorPaletteStore.getInstance().getBackupEntry(selectedPalette.getId())).flatMapCompletable(entry -> restoreFromLocalDatabase(entry));
            }

            private CompletableSource restoreFromLocalDatabase(final ColorPaletteStore.ColorPaletteEntry entry) throws Exception {
                return PanelDataCenter.savePaletteInfo(entry.getPatternGuid(), entry.getPaletteGuid(), entry.getPaletteInfo());
            }

            // Clears the backup only after a successful rollback, so an unfinished reset can still
            // find it.
            private void clearPaletteBackup(final SkuUnit.Palette selectedPalette) throws Exception {
                ColorPaletteStore.getInstance().removeBackupEntry(selectedPalette.getId());
            }

            @Override
            public void startCompare() {
                // A compare only starts when a stored record exists; the live record is saved
                // first so stopCompare can return to it.
                DataEditCenter.DataEditRecord entry = currentRecord().getRecord(getBeautyMode());
                if (entry != null) {
                    // backup current record
                    cachedRecord = MakeupDataFactory.createEyeBrowData();
                    LiveEyebrowPanel.this.applyAsync(applyEntry(entry));
                }
            }

            @Override
            public void stopCompare() {
                // Without a prior startCompare there is no snapshot, and stopping does nothing.
                if (cachedRecord != null) {
                    LiveEyebrowPanel.this.applyAsync(applyEntry(cachedRecord));
                }
            }

            @Override
            public void openCamera() {
                LiveEyebrowPanel.this.startColorPickerActivity();
            }

            Completable buildApplyCompletable() {
                // Requires a non-empty picker colour list and a valid selected index; the colour
                // bar is set to the intensity of the picked colour.
                colorSeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                // The selected palette row is given the edited colours and redrawn, so its swatch
                // shows the edit.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                return PanelDataCenter.applyPalette(paletteAdapter.getSelectedItem().getPalette().getData(),
                        patternAdapter.getSelectedItem().getPattern().getData(), CameraSessionManager.getInstance(), LiveEyebrowPanel.this.getBeautyMode());
            }

            // Builds a DataEditCenter from the ColorPaletteStore entry for the selected palette
            // and pattern guids. With no entry it returns an empty center; with an entry but no
            // colours the eyebrow record is not filled.
            DataEditCenter currentRecord() {
                YMKPrimitiveData.ColorPrimitive color = paletteAdapter.getSelectedItem().getPalette().getData();
                YMKPrimitiveData.PatternData pattern = patternAdapter.getSelectedItem().getPattern().getData();

                ColorPaletteStore.ColorPaletteEntry colorPaletteEntry = ColorPaletteStore.getInstance().getEntry(color.getGuid(), pattern.getGuid());
                if (colorPaletteEntry == null) {
                    return new DataEditCenter();
                }
                DataEditCenter dataEditCenter = MakeupDataFactory.createMakeupData();
                YmkDatabase.PaletteInfos.PaletteInfo palette = colorPaletteEntry.getPaletteInfo();
                List<YMKPrimitiveData.DetectedColor> colors = ColorPaletteStore.getInstance().getColors(color.getGuid(), pattern.getGuid());
                if (!CollectionUtils2.isEmpty(colors)) {
                    DataEditCenter.DataEditRecord entry = dataEditCenter.getRecord(getBeautyMode());
                    entry.setColors(colors);
                    // The record's colour intensity is taken from the first stored colour only.
                    entry.setColorIntensity((float) colors.get(0).getIntensity());
                    entry.setThickness(palette.getThickness());
                    entry.setOffset(palette.getOffset());
                    entry.setShapeIntensity(palette.getShapeIntensity());
                    entry.setBlur(palette.getBlur());
                    entry.setAngle(palette.getAngle());
                    dataEditCenter.setRecord(getBeautyMode(), entry);
                }
                return dataEditCenter;
            }

            void saveCurrentPalette() {
                DataEditCenter.DataEditRecord entry = MakeupDataFactory.createEyeBrowData();
                // Saves only when the store has no entry for this palette and pattern pair, so an
                // earlier edit is never overwritten here.
                if (!ColorPaletteStore.getInstance().contains(entry.getPaletteGuid(), entry.getPatternGuid())) {
                    List<YMKPrimitiveData.DetectedColor> colors;
                    ColorPaletteStore.ColorPaletteEntry cachedEntry = ColorPaletteStore.getInstance().getEntry(entry.getPaletteGuid());
                    // The palette-level cached colours are reused only when their count matches
                    // the live colours; otherwise the live list is used.
                    if (cachedEntry == null || cachedEntry.getColors().size() != entry.getColors().size()) {
                        colors = entry.getColors();
                    } else {
                        colors = cachedEntry.getColors();
                    }
                    ImmutableList.Builder<YMKPrimitiveData.DetectedColor> fixedList = ImmutableList.builder();
                    for (int i = 0; i < colors.size(); i++) {
                        // Each colour is copied and given the record's colour intensity cast to
                        // int, which truncates: with two colours and an intensity of 55.7, both
                        // copies get 55.
                        YMKPrimitiveData.DetectedColor detectedColor = new YMKPrimitiveData.DetectedColor(colors.get(i));
                        detectedColor.setIntensity((int) entry.getColorIntensity());
                        fixedList.add(detectedColor);
                    }
                    ColorPaletteStore.ColorPaletteEntry colorPaletteEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder().setBeautyMode(LiveEyebrowPanel.this.getBeautyMode()).setPaletteGuid(entry.getPaletteGuid()).setPatternGuid(entry.getPatternGuid()).setColors(fixedList.build()).setPaletteInfo(toPaletteInfo(entry)).build();
                    ColorPaletteStore.getInstance().put(colorPaletteEntry);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEntry(DataEditCenter.DataEditRecord entry) {
                final List<YMKPrimitiveData.DetectedColor> makeupColors = entry.getColors();
                // Null colours fail at once after a panel reset. An empty list is not rejected
                // here.
                if (makeupColors == null) {
                    LiveEyebrowPanel.this.resetPanelState();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                // The picker is synced to the entry before the request is built, so its controls
                // match what is being shown.
                LiveEyebrowPanel.this.applyEditRecord(entry);
                EyebrowSetting pattern = new EyebrowSetting.Builder().setThickness(entry.getThickness()).setShapeIntensity(entry.getShapeIntensity()).setOffset(entry.getOffset()).setPositionX(entry.getPositionX()).setPositionY(entry.getPositionY()).setBlur(entry.getBlur()).setAngle(entry.getAngle()).build();
                // The SKU guid comes from the currently selected SKU, not from the entry.
                ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder().setBeautyMode(LiveEyebrowPanel.this.getBeautyMode()).setPatternGuid(entry.getPatternGuid()).setPaletteGuid(entry.getPaletteGuid()).setColors(makeupColors).setSkuGuid(skuUnit.getSelectedSku().getGuid()).setEyebrowSetting(pattern);
                PanelDataCenter.putEffect(LiveEyebrowPanel.this.getBeautyMode(), builder.getEffect(0));
                ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
                return camera.getCameraSettings().apply(request);
            }
        });
        // The picker gets both seek bars, shape first and then colour.
        colorPickerUnit.setSeekBarUnits(shapeSeekBar, colorSeekBar);
    }

    @Override
    protected void onSkuPanelHidden() {
        super.onSkuPanelHidden();
        // A hidden SKU panel leaves nothing to edit, so the picker is disabled.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown() {
        // When the console downloader is active, the record is built with getConsoleEditEntry;
        // otherwise getDefaultEditEntry is used.
        applyEditRecord(SkuDownloader.ConsoleSkuDownloader.isActive() ?
                getConsoleEditEntry(skuUnit, getBeautyMode(), paletteAdapter) :
                getDefaultEditEntry(skuUnit, getBeautyMode(), paletteAdapter));
    }

    private void applyEditRecord(DataEditCenter.DataEditRecord entry) {
        updateColorPicker(entry.getColors());
        // Thickness, offset, blur and angle are converted to progress; shape intensity is passed
        // unconverted, the same order refreshColorPicker uses.
        colorPickerUnit.setBrowValues(ValueConverter.toProgress(entry.getThickness()),
                ValueConverter.toProgress(entry.getOffset()), entry.getShapeIntensity(), ValueConverter.toProgress(entry.getBlur()), ValueConverter.toProgress(entry.getAngle()));
    }

    private void updateColorPicker(List<YMKPrimitiveData.DetectedColor> detectedColors) {
        // A null or empty list disables the picker and returns, keeping its previous colours.
        if (CollectionUtils2.isEmpty(detectedColors)) {
            colorPickerUnit.setEnabled(false);
            return;
        }
        colorPickerUnit.setColors(detectedColors);
        colorPickerUnit.setEnabled(true);
        refreshColorPicker();
    }

    private void refreshColorPicker() {
        // The brow controls only appear for a selected pattern whose eyebrow mode is 3D; for other
        // patterns, only visibility changes.
        boolean hasShape = skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD();
        colorPickerUnit.setBrowVisible(hasShape);
        if (hasShape) {
            int thickness = ValueConverter.toProgress(state.thickness);
            int offset = ValueConverter.toProgress(state.offset);
            // Shape comes from the seek bar, not from state.shapeIntensity, matching what
            // applyEffect sends.
            int selection = shapeSeekBar.getProgress();
            int blur = ValueConverter.toProgress(state.blur);
            int angle = ValueConverter.toProgress(state.angle);
            colorPickerUnit.setBrowValues(thickness, offset, selection, blur, angle);
        }
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skuMetadata) {
        // Keeps the picker pointed at the current SKU guid.
        colorPickerUnit.setSkuId(skuMetadata.getGuid());
    }

    @Override
    protected void bindState() {
        super.bindState();
        // The seek bars are registered with the SKU unit before the stored record fills
        // patternStates and state.
        this.skuUnit.addSeekBars(colorSeekBar, shapeSeekBar);
        loadStateFromRecord(this.patternStates, this.state);
    }

    @Override
    protected void refreshPanel(boolean isNeedReset) {
        // The flag is inverted on purpose of the call: refreshPanel(false) passes isNeedReset=true
        // and keeps the stored THREE_D pair, setting both bars from it; refreshPanel(true) passes
        // false, so the pair goes back to ORIGINAL and the mask or database values are loaded.
        addDisposable(initRecyclerViewsAsync().andThen(buildRefreshCompletable(true, !isNeedReset)).subscribe(() -> refreshPanelSafely(isNeedReset), Functions.ERROR_CONSUMER));
    }

    private void refreshPanelSafely(boolean isNeedReset) throws Exception {
        refreshIfVisible(isNeedReset);
    }

    /**
     * Selects, scrolls to and sets the pattern on the SKU unit, then restores the palette
     * selection. If a palette is selected, its colours and palette go to the SKU unit too. The
     * refresh treats the pattern as changed, so the pair returns to ORIGINAL values.
     */
    public void selectPattern(int position) {
        patternAdapter.setSelectedPosition(position);
        RecyclerViewUtils.scrollToPosition(getPatternRecyclerView(), position);
        this.skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());
        refreshPatternState();
        if (paletteAdapter.hasSelection()) {
            SkuUnit.Palette palette = this.paletteAdapter.getSelectedItem().getPalette();
            updateColorInfo(palette.getColors());
            this.skuUnit.setPalette(palette);
        }
        addDisposable(buildRefreshCompletable(true, false).subscribe(
                () -> onPaletteSelectionDone(), Functions.ERROR_CONSUMER));
    }

    private void onPaletteSelectionDone() throws Exception {
        refreshUi();
        onEffectChanged();
        updateControls();
        // The effect is applied right away only when an apply is pending or the panel is in shop
        // mode.
        if (needToApply || isShopMode) {
            applySelectedEffect();
        }
    }

    public void selectPalette(int position) {
        onPaletteSelected(position);
        refreshPaletteState();
        // The pattern counts as changed when the selected pattern differs from the one the camera
        // session has applied for eyebrows. That decides whether the refresh resets the pair to
        // ORIGINAL values.
        boolean skuState = !this.skuUnit.getSelectedPattern().getId().equals(CameraSessionManager.getInstance().getPatternGuid(getBeautyMode()));
        addDisposable(buildRefreshCompletable(skuState, false).subscribe(
                () -> onPatternSelectionDone(), Functions.ERROR_CONSUMER));
    }

    private void onPatternSelectionDone() throws Exception {
        refreshUi();
        // Only a success action is given; the follow-up steps run after the async apply future
        // completes.
        createApplyFutureAsync().subscribe(RxActions.toAction(() -> onPatternSelectionFinished()));
    }

    private void onPatternSelectionFinished() throws Exception {
        onEffectChanged();
        updateControls();
        if (needToApply || isShopMode) {
            applySelectedEffect();
        }
    }

    /**
     * A record that is disabled or lacks a pattern setting yields an ORIGINAL THREE_D pair and
     * leaves state untouched.
     */
    public static void loadStateFromRecord(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternStates, EyebrowState state) {
        DataEditCenter.DataEditRecord entry = MakeupDataFactory.createEyeBrowData();
        if (!entry.isEnabled() || entry.getPatternSetting() == null) {
            EyebrowsPanel.PatternPair pair = new EyebrowsPanel.PatternPair(YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
            patternStates.put(EyebrowsPanel.PatternMode.THREE_D, pair);
            return;
        }
        boolean hasShapeEdit = entry.isShapeEdited();
        // The colour intensity is truncated to int for the first value of the pair.
        int patternId = (int) entry.getColorIntensity();
        int shape = hasShapeEdit ? entry.getShapeIntensity() : entry.getIntensity();
        // Without a shape edit, the pair falls back to ORIGINAL values even if the record holds
        // other intensities.
        EyebrowsPanel.PatternPair pair = new EyebrowsPanel.PatternPair(hasShapeEdit ? patternId : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(), hasShapeEdit ? shape : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
        patternStates.put(EyebrowsPanel.PatternMode.THREE_D, pair);
        // Only a shape-edited record overwrites the passed state, in place, so the caller's
        // instance sees the values.
        if (hasShapeEdit) {
            state.shapeIntensity = entry.getShapeIntensity();
            state.thickness = entry.getThickness();
            state.offset = entry.getOffset();
            state.positionX = entry.getPositionX();
            state.positionY = entry.getPositionY();
            state.blur = entry.getBlur();
            state.angle = entry.getAngle();
        }
    }

    /** Seek bars, the THREE_D pair and the brow shape go back to the ORIGINAL mode. */
    private void resetPanelState() {
        colorSeekBar.setProgress(YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity());
        // Has no effect until loadStateFromRecord has inserted the THREE_D key.
        putPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D, YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
        // -1 for shape and -1000 for the rest are the sentinels applyStateValues replaces with
        // ORIGINAL values.
        applyStateValues(-1, -1000, -1000, -1000, -1000, -1000, -1000);
    }

    private void refreshUi() {
        refreshColorPicker();
    }

    private void refreshSelection() {
        restorePaletteSelection();
    }

    private void refreshPatternState() {
        // Same step as refreshSelection: the palette selection is restored after a pattern change.
        restorePaletteSelection();
    }

    private void refreshPaletteState() {
        // Flags that the current selection still needs applying.
        markNeedToApply();
    }

    /** The new selection is sent to the consultation peer. */
    private void onEffectChanged() {
        applyItemSelection();
    }

    private void updateControls() {
        // Rebuilds the action buttons for the new selection.
        initActionButtons();
    }

    /** Console SKUs may take the session's applied colours; otherwise the palette's colours are used as they are. */
    private static DataEditCenter.DataEditRecord getConsoleEditEntry(SkuUnit unit, BeautyMode mode, CameraPaletteAdapter adapter) {
        return withColors(resolveColors(unit, mode, adapter));
    }

    private static DataEditCenter.DataEditRecord getDefaultEditEntry(SkuUnit unit, BeautyMode mode, CameraPaletteAdapter adapter) {
        // fillUnsetColors supplies the list used when the console downloader is not active.
        return withColors(fillUnsetColors(unit, mode, adapter));
    }

    /**
     * Starts from the live eyebrow record and swaps in only the colour list.
     */
    private static DataEditCenter.DataEditRecord withColors(List<YMKPrimitiveData.DetectedColor> colors) {
        DataEditCenter.DataEditRecord record = MakeupDataFactory.createEyeBrowData();
        record.setColors(colors);
        return record;
    }

    private boolean isSessionActive() {
        return this.skuUnit.isActive();
    }

    /**
     * Overwrites only a key already present; for an absent mode the call does nothing.
     */
    public static void putPatternState(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternStates, EyebrowsPanel.PatternMode patternMode, int first, int second) {
        if (patternStates.containsKey(patternMode)) {
            patternStates.put(patternMode, new EyebrowsPanel.PatternPair(first, second));
        }
    }

    /**
     * Falls back to the THREE_D entry, which is itself null until loadStateFromRecord has run.
     */
    public static EyebrowsPanel.PatternPair getPatternState(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternStates, EyebrowsPanel.PatternMode patternMode) {
        if (patternStates.containsKey(patternMode)) {
            return patternStates.get(patternMode);
        }
        return patternStates.get(EyebrowsPanel.PatternMode.THREE_D);
    }

    private Completable buildRefreshCompletable(boolean isPatternChanged, boolean isNeedReset) {
        // Patterns whose eyebrow mode is not 3D skip the refresh entirely.
        if (!this.skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD()) {
            return Completable.complete();
        }
        EyebrowsPanel.PatternPair state = getPatternState(this.patternStates, EyebrowsPanel.PatternMode.THREE_D);
        // ORIGINAL values are used when the pattern changed without a reset, or when no pair
        // exists; otherwise the stored pair is kept. For example isPatternChanged=true and
        // isNeedReset=true keeps the stored pair.
        EyebrowsPanel.PatternPair matcher = new EyebrowsPanel.PatternPair(
                ((isPatternChanged && !isNeedReset) || state == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : state.first),
                ((isPatternChanged && !isNeedReset) || state == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : state.second)
                );
        putPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D, matcher.first, matcher.second);
        // In the reset case both bars are set from the pair and no database or mask is read.
        if (isNeedReset) {
            colorSeekBar.setProgress(matcher.first);
            shapeSeekBar.setProgress(matcher.second);
            return Completable.complete();
        }
        // makeup holds the selected pattern's id and pattern holds the selected palette's id;
        // masks are looked up by makeup.
        String makeup = this.skuUnit.getSelectedPattern().getId();
        String pattern = this.skuUnit.getSelectedPalette().getId();
        final List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(makeup);
        // A pattern with no masks completes without changing state.
        if (CollectionUtils2.isEmpty(masks)) {
            return Completable.complete();
        }
        final YMKPrimitiveData.Mask mask = masks.get(0);
        // While the SKU session is active, state comes from the first mask only, and only when the
        // pattern changed; no stored values are read.
        if (isSessionActive()) {
            if (isPatternChanged) {
                colorSeekBar.setProgress(matcher.first);
                applyStateValues(matcher.second, mask.getThickness(), mask.getOffset(), mask.getPositionX(), mask.getPositionY(), mask.getBlur(), mask.getAngle());
            }
            return Completable.complete();
        }
        // The colour bar is set from the first stored intensity on the main thread. The palette
        // info is read on the background scheduler, and the values are applied back on the main
        // thread, since applyStateValues moves the shape bar.
        return PanelDataCenter.loadColorIntensities(makeup, pattern).observeOn(AndroidSchedulers.mainThread())
                .flatMap(list -> setColorFromList(list))
                .observeOn(AppSchedulers.BACKGROUND)
                .flatMap(hasColor -> loadPatternData(makeup, pattern, hasColor))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(b -> applyMaskState(mask, b));
    }

    private SingleSource<Boolean> setColorFromList(final List list) throws Exception {
        // Expects at least one element, read as an Integer.
        colorSeekBar.setProgress(((Integer) list.get(0)).intValue());
        return Single.just(true);
    }

    private static SingleSource<YmkDatabase.PaletteInfos.PaletteInfo> loadPatternData(final String makeup, final String pattern, final Boolean hasColor) throws Exception {
        // The read runs on whichever scheduler the chain is observing, which is the background one
        // in buildRefreshCompletable.
        return Single.just(PanelDataCenter.getPaletteInfo(makeup, pattern));
    }

    private CompletableSource applyMaskState(final YMKPrimitiveData.Mask mask, final YmkDatabase.PaletteInfos.PaletteInfo b) throws Exception {
        // Each stored value wins unless it is the sentinel, -1 for shape intensity and -1000 for
        // the rest, in which case the mask's value is used.
        applyStateValues(
                b.getShapeIntensity() != -1 ? b.getShapeIntensity() : mask.getShapeIntensity(),
                b.getThickness() != -1000 ? b.getThickness() : mask.getThickness(),
                b.getOffset() != -1000 ? b.getOffset() : mask.getOffset(),
                b.getPositionX() != -1000 ? b.getPositionX() : mask.getPositionX(),
                b.getPositionY() != -1000 ? b.getPositionY() : mask.getPositionY(),
                b.getBlur() != -1000 ? b.getBlur() : mask.getBlur(),
                b.getAngle() != -1000 ? b.getAngle() : mask.getAngle()
        );
        return Completable.complete();
    }

    private void applyStateValues(int color, int red, int green, int blue, int opacity, int blur, int blend) {
        // Each sentinel falls back to the ORIGINAL mode value: applyStateValues(-1, 5, -1000, ...)
        // yields ORIGINAL shape intensity, thickness 5 and ORIGINAL offset.
        final int myColor = color != -1 ? color : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity();
        final int myRed = red != -1000 ? red : YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness();
        final int myGreen = green != -1000 ? green : YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset();
        final int myBlue = blue != -1000 ? blue : YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX();
        final int myOpacity = opacity != -1000 ? opacity : YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY();
        final int myBlur = blur != -1000 ? blur : YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur();
        final int myBlend = blend != -1000 ? blend : YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle();

        state = new EyebrowState(myColor, myRed, myGreen, myBlue, myOpacity, myBlur, myBlend);
        // The shape bar follows the same rule as myColor, so the bar and state.shapeIntensity
        // agree.
        shapeSeekBar.setProgress(color == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : color);
    }

    private void initSeekBars() {
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean seekedFromUI, boolean shouldAnimate) {
                // Only drags from the UI store the pair and re-apply; setProgress calls from code
                // do not cause a new apply.
                if (seekedFromUI) {
                    LiveEyebrowPanel.putPatternState(LiveEyebrowPanel.this.patternStates, EyebrowsPanel.PatternMode.THREE_D, progress, LiveEyebrowPanel.this.shapeSeekBar.getProgress());
                    LiveEyebrowPanel.this.createApplyFuture();
                }
            }
        };
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean seekedFromUI, boolean shouldAnimate) {
                if (seekedFromUI) {
                    LiveEyebrowPanel.putPatternState(LiveEyebrowPanel.this.patternStates, EyebrowsPanel.PatternMode.THREE_D, LiveEyebrowPanel.this.colorSeekBar.getProgress(), progress);
                    LiveEyebrowPanel.this.createApplyFuture();
                }
            }
        };
        this.shapeSeekBar.setTitle(R.string.beautifier_shape);
        // In a video consultation both bars are force-hidden.
        if (VideoConsultationUtility.isVideoConsultation()) {
            this.colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            this.shapeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    SkuUnit.Builder createSkuBuilder(EditTemplate editTemplate) {
        // The SKU builder is limited to live-supported modes with 3D enabled, and "3D_Eyebrow_12"
        // is the default pattern id.
        return super.createSkuBuilder(editTemplate).setSupportedModes(SupportedMode.LIVE_SUPPORTED).withThreeD().setDefaultPatternId("3D_Eyebrow_12").withDefaults();
    }

    @Override
    protected void resetPanels() {
        super.resetPanels();
        // The base reset runs first, then the seek bars, THREE_D pair and brow shape return to
        // ORIGINAL.
        resetPanelState();
    }
}
