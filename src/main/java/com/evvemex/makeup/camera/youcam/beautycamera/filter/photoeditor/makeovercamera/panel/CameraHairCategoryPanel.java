/*
 * Runs a hair-dye camera panel with two modes, chosen on every call by scrollToSelectedPattern: a
 * single palette picked in the palette adapter, or a sku set whose first supported pattern
 * supplies colors, palette ids and ombre values. bindCategoryButton, called from
 * onActivityCreated, creates the ColorPickerUnit with an InvokeAction callback that builds
 * DataEditCenter settings, saves palettes and patterns, and sends hair-dye requests to the camera.
 * applyEffect builds an ApplyEffectRequest for the current mode, records the effect in
 * PanelDataCenter, and refreshes the picker once the camera finishes. colorPickerUnit is assigned
 * only in bindCategoryButton, so every method that uses it relies on onActivityCreated having run
 * first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuPaletteRef;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSet;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EditCenterFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPatternStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.HairDyeSource;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraHairCategoryPanel extends CameraHairPanel {

    /**
     * The base class setup runs before the picker is bound, because bindCategoryButton hands
     * shineSeekBar and colorSeekBar to the picker and looks up a view in the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle arguments)
    {
        super.onActivityCreated(arguments);

        bindCategoryButton();
    }

    /**
     * Stays null until bindCategoryButton runs; it is then the single picker that both modes read
     * colors and the data editor from.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_camera_hair_category;
    }

    @Override
    public final View getPanelView() {
        // Returns null before the fragment has a view and after it is gone; otherwise returns the
        // color container from the inflated layout.
        return (getView() == null) ? null : getView().findViewById(R.id.liveColorContainerView);
    }

    /** A failed hair-dye apply clears the mode's effect from the preview. */
    private void onApplyFailed() {
        // applyEffect and applyHairDye call this before they return a failed future, so the
        // preview is reset even when no caller handles the failure.
        buildApplyFuture(camera, getBeautyMode());
    }

    /**
     * The string is handed to the picker as its sku id, so colorPickerUnit must already be bound.
     */
    protected void setPaletteColor(String color) {
        colorPickerUnit.setSkuId(color);
    }

    // True when the selected sku is the sku set entry.
    private boolean scrollToSelectedPattern() {
        // A null skuUnit or no selected sku counts as palette mode, so every caller takes its
        // palette branch in those cases.
        return (skuUnit == null || skuUnit.getSelectedSku() == null)
                ? false
                : "SKU_SET_SKU_ID".equals(skuUnit.getSelectedSku().getGuid());
    }

    private void bindCategoryButton() {
        // color picker
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            // Holds the live hair-dye setting captured in startCompare so stopCompare can put it
            // back. getAndSet(null) clears it, so a second stopCompare, or a stop with no matching
            // start, applies nothing.
            private AtomicReference<DataEditCenter.DataEditSetting> rememberedSetting = new AtomicReference<>();

            @Override
            public void setColors(final List<YMKPrimitiveData.DetectedColor> makeupColor) {
                // In sku set mode the colors come from the pattern, so picker colors trigger no
                // apply here.
                if (!scrollToSelectedPattern()) {
                    applySelectedEffect();
                }
            }

            @Override
            public Completable prepare() {
                // Sku set mode needs no palette write, so preparation finishes at once.
                if (scrollToSelectedPattern()) {
                    return Completable.complete();
                }
                // Palette mode assumes the adapter has a selected item; it is marked edited by its
                // sku guid and palette id before the picker colors are written into it by
                // applyPalette.
                ColorAdapter.ColorItem colorItem = getPaletteAdapter().getSelectedItem();
                SkuUnit.Palette palette = colorItem.getPalette();
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                return applyPalette();
            }

            @Override
            public void onColorEdited() {
                // In sku set mode the whole set is marked edited, and the picker's own data
                // editor, which getEditCenterData fills, is both applied to the camera and saved.
                if (scrollToSelectedPattern()) {
                    ColorPaletteEditor.getInstance().markEdited(skuUnit.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
                    DataEditCenter.DataEditSetting editCenterData = colorPickerUnit.getDataEditor().getHairDyeSetting();
                    if (editCenterData != null) {
                        // The apply is fire-and-forget; applyHairDye itself resets the preview if
                        // the setting has no colors.
                        applyAsync(applyHairDye(editCenterData));
                    }
                    // Palettes are saved on AppContextHolder.BACKGROUND_SCHEDULER, and the adapter refresh
                    // runs only once that work completes.
                    observeColors().subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.onComplete(() -> refreshPaletteAdapter()));
                    // Runs right after the subscription without waiting for the palette saves,
                    // which is possible because it reads the picker's data editor rather than the
                    // saved palettes.
                    updateSkuSetPattern();
                } else {
                    // Palette mode only stores the live hair-dye setting in ColorPaletteStore;
                    // nothing is reapplied.
                    saveHairDyeSetting();
                }
            }

            private void refreshPaletteAdapter() throws Exception {
                // patternAdapter may not exist yet, so the refresh is skipped rather than failing
                // inside the save completion.
                if (patternAdapter != null) {
                    patternAdapter.refresh();
                }
            }

            @Override
            public void onUploadConfirmed() {
                // Refreshes whichever adapter lists the item that was just uploaded: patterns in
                // sku set mode, palettes otherwise.
                if (scrollToSelectedPattern()) {
                    if (patternAdapter != null) {
                        patternAdapter.refresh();
                    }
                } else {
                    paletteAdapter.refresh();
                }
            }

            @Override
            public void reset() {
                if (scrollToSelectedPattern()) {
                    // Marks the set as applied before any asynchronous work starts.
                    skuSetApplied = true;
                    // The busy session stays open until the save chain ends; doFinally closes it
                    // on both success and error.
                    BusySession session = startBusySession();
                    // Rebuilds the setting from the stored pattern and the current seek bars,
                    // pushes it into the picker, and rewrites the pattern before the palettes are
                    // saved.
                    DataEditCenter editCenterData = getEditCenterData();
                    updateSkuSetData(editCenterData);
                    updateSkuSetPattern();
                    ColorPaletteEditor.getInstance().markEdited(skuUnit.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid());
                    // Unlike onColorEdited, observeColors is not moved to the background scheduler
                    // here, so the palette loading starts on the subscribing thread; the apply and
                    // the pattern refresh then run on the main thread.
                    addDisposable(observeColors().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> applyEditCenterData(editCenterData), e -> logSubmitError(e)));
                } else {
                    DataEditCenter.DataEditSetting dataEditSetting = getEditCenterData().getHairDyeSetting();
                    // An empty DataEditCenter from getEditCenterData, which carries no hair-dye
                    // setting when the palette has no store entry, ends the reset here.
                    if (dataEditSetting == null) {
                        return;
                    }
                    List<YMKPrimitiveData.DetectedColor> makeupColor = dataEditSetting.getColors();
                    if (CollectionUtils2.isEmpty(makeupColor)) {
                        return;
                    }
                    // The picker shows the stored colors before the palette is reapplied.
                    buildThumbnailSingle(makeupColor);

                    BusySession session = startBusySession();
                    ColorPaletteEditor.getInstance().markEdited(dataEditSetting.getSkuId(), dataEditSetting.getPaletteGuid());
                    // After applyPalette completes, applyColors calls setColors, which in palette
                    // mode triggers applySelectedEffect; errors are only logged.
                    addDisposable(applyPalette().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> applyColors(makeupColor), e -> logApplyError(e)));
                }
            }

            // Applies the rebuilt hair-dye setting and then refreshes the pattern list, always on
            // the main thread at the end of reset.
            private void applyEditCenterData(DataEditCenter editCenterData) throws Exception {
                applyAsync(applyHairDye(editCenterData.getHairDyeSetting()));
                if (patternAdapter != null) {
                    patternAdapter.refresh();
                }
            }

            // Logs failures of the sku set branch of reset; logApplyError logs the palette branch
            // with the same message.
            private static void logSubmitError(Throwable e) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", e);
            }

            private static void logApplyError(Throwable e) throws Exception {
                Log.e("CameraHairCategoryPanel", "[onReset] failed.", e);
            }

            // Goes through setColors, so it applies the selected effect only when the panel is
            // still in palette mode when the callback fires.
            private void applyColors(List<YMKPrimitiveData.DetectedColor> colors) throws Exception {
                setColors(colors);
            }

            @Override
            public void startCompare() {
                // Shows the edited setting while remembering the session's current hair-dye
                // setting; with no edited setting nothing is remembered, so the matching
                // stopCompare does nothing.
                DataEditCenter.DataEditSetting editCenterData = getEditCenterData().getHairDyeSetting();
                if (editCenterData != null) {
                    rememberedSetting.set(MakeupDataFactory.createMakeupData().getHairDyeSetting());
                    applyAsync(applyHairDye(editCenterData));
                }
            }

            @Override
            public void stopCompare() {
                DataEditCenter.DataEditSetting editCenterData = rememberedSetting.getAndSet(null);
                if (editCenterData != null) {
                    applyAsync(applyHairDye(editCenterData));
                }
            }

            @Override
            public void openCamera() {
                // Opens the color picker screen through the panel's own startColorPickerActivity.
                startColorPickerActivity();
            }

            @Override
            public Completable uploadSkuSet() {
                // Loads the set's palettes, builds and sends the upload request on the main
                // thread, then marks the set edited. Palette mode has nothing to upload and
                // completes at once.
                if (scrollToSelectedPattern()) {
                    SkuSet skuSet = skuUnit.getSkuDataSource().getCurrentSkuSet().getSkuSet();
                    SkuSet.Details details = skuSet.getDetails();

                    return skuUnit.getSkuDataSource().getCurrentSkuSet().loadPalettes().observeOn(AndroidSchedulers.mainThread())
                            .flatMap(palettes -> buildSkuSetRequest(skuSet, details, palettes))
                            .flatMapCompletable(response -> finishSkuSetUpload(skuSet, response));
                } else {
                    return Completable.complete();
                }
            }

            // Sends one SkuItemRef per loaded palette and one SupportedPattern per pattern
            // currently held by the sku set state. The set's fields come from the SkuSet and its
            // Details.
            private SingleSource<BaseResponse> buildSkuSetRequest(SkuSet skuSet, SkuSet.Details details, Collection<SkuPaletteRef> palettes) throws Exception {
                List<SkuSetResponse.SkuItemRef> colorArrayList = new ArrayList<>();
                for (SkuPaletteRef palette : palettes) {
                    colorArrayList.add(new SkuSetResponse.SkuItemRef(palette.getSkuGuid(), palette.getId()));
                }

                List<SkuSetResponse.SupportedPattern> patternArrayList = new ArrayList<>();
                for (SkuSetSupportedPattern supportedPattern : skuUnit.getSkuDataSource().getCurrentSkuSet().getPatterns()) {
                    Map<SkuSetSupportedPattern.MetadataKeys, String> patternMetadata = supportedPattern.getMetadata();
                    // Each pattern must carry both ombre values as numeric strings. Float.valueOf
                    // throws on a missing value, which fails the upload Single, unlike
                    // getEditCenterData, which defaults missing values to 0.
                    patternArrayList.add(new SkuSetResponse.SupportedPattern(
                            supportedPattern.getGuid(),
                            patternMetadata.get(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL),
                            Float.valueOf(patternMetadata.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE)).floatValue(),
                            Float.valueOf(patternMetadata.get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET)).floatValue(),
                            supportedPattern.getColorReferences()
                    ));
                }

                SkuSetResponse.SkuSetItem request = new SkuSetResponse.SkuSetItem(
                        skuSet.getGuid(),
                        skuSet.getType(),
                        details.NAME,
                        details.THUMBNAIL,
                        details.SHOPPING_URL,
                        skuSet.getVendor(),
                        skuSet.getStartDate(),
                        skuSet.getEndDate(),
                        skuSet.getLastModified(),
                        colorArrayList,
                        patternArrayList
                );

                Log.debug("CameraHairCategoryPanel", "Upload sku set: " + BaseResult.GSON.toJson(request));
                // The body is the same GSON JSON as the line logged above, and it is sent for the
                // environment named by ConsoleSkuDownloader.getEnv().
                return new NetworkRequests.PairResourceRequest(BaseResult.GSON.toJson(request), SkuDownloader.ConsoleSkuDownloader.getEnv().name()).execute();
            }

            // Logs whatever status the response carries and marks the set edited, then completes.
            private static CompletableSource finishSkuSetUpload(SkuSet skuSet, BaseResponse response) throws Exception {
                Log.debug("CameraHairCategoryPanel", "Upload sku set: " + response.getStatus());
                ColorPaletteEditor.getInstance().markEdited(skuSet.getGuid());
                return Completable.complete();
            }

            // Writes the picker colors into the selected palette row when there is a selection and
            // redraws only that row. The lines after it read getSelectedItem outside that check,
            // so a selected item is still required.
            Completable applyPalette() {
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
                // The seek bar follows the picker's selected color. For example, picker
                // intensities [40, 70] with selected index 1 set the bar to 70.
                colorSeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                // VenusHelper gets the palette data before PanelDataCenter applies it with the
                // NONE pattern to the current session and beauty mode.
                VenusHelper.getInstance().setPalette(paletteAdapter.getSelectedItem().getPalette().getData());
                return PanelDataCenter.applyPalette(getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        YMKPrimitiveData.PatternData.NONE, CameraSessionManager.getInstance(), getBeautyMode()
                );
            }

            Completable observeColors() {
                // Palette mode has no set palettes to save, so it completes at once.
                if (!scrollToSelectedPattern()) {
                    return Completable.complete();
                }
                return skuUnit.getSkuDataSource().getCurrentSkuSet().loadPalettes().flatMapCompletable(palettes -> buildPaletteSaves(palettes));
            }

            // Builds one updatePalette per palette reference and merges them, so the saves run
            // together and the result completes when all have finished; an empty list completes at
            // once.
            private CompletableSource buildPaletteSaves(Collection<SkuPaletteRef> palettes) throws Exception {
                List<Completable> saveOps = new ArrayList<>();
                for (SkuPaletteRef palette : palettes) {
                    YMKPrimitiveData.ColorPrimitive uiPalette = PanelDataCenter.getColorPrimitive(palette.getPaletteGuid());
                    // The same color list from the picker's hair-dye setting overwrites every
                    // palette in the set. Without a setting, or with no colors in it, each palette
                    // is saved with the colors it already has.
                    DataEditCenter.DataEditSetting editCenterData = colorPickerUnit.getDataEditor().getHairDyeSetting();
                    if (editCenterData != null && !CollectionUtils2.isEmpty(editCenterData.getColors())) {
                        uiPalette.setColors(editCenterData.getColors());
                    }
                    saveOps.add(PanelDataCenter.updatePalette(
                            uiPalette,
                            CameraSessionManager.getSessionId(),
                            getBeautyMode()
                    ));
                }

                return Completable.merge(saveOps);
            }

            DataEditCenter getEditCenterData() {
                if (scrollToSelectedPattern()) {
                    // Sku set mode returns the picker's own data editor, changed in place. If
                    // ColorPatternStore holds no pattern for the set guid, the editor comes back
                    // unchanged.
                    DataEditCenter dataEditCenter = colorPickerUnit.getDataEditor();
                    int intensity = colorSeekBar.getProgress();
                    int lit = shineSeekBar.getProgress();
                    SkuSetUnit.SkuSetState skuSetState = skuUnit.getSkuDataSource().getCurrentSkuSet();
                    SkuSetSupportedPattern pattern = ColorPatternStore.getInstance().get(skuSetState.getSkuSet().getGuid());
                    if (pattern != null) {
                        final List<YMKPrimitiveData.DetectedColor> colors = SkuSetUnit.colorsOf(pattern);
                        SkuMetadata metadata = SkuSetUnit.getMetadataFor(skuSetState);
                        List<String> nearByColorGuids = SkuSetUnit.SkuSetState.colorPaletteIds(pattern);
                        String recommendColor = pattern.getGuid();
                        String ombreBlendingRangeValue = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                        // Missing ombre metadata falls back to "0". For example, an absent
                        // OMBRE_RANGE gives 0.0f, and "0.35" gives 0.35f.
                        float ombreBlendingRange = Float.valueOf(ombreBlendingRangeValue == null ? "0" : ombreBlendingRangeValue);
                        String ombreLineCropOffsetValue = pattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                        float ombreLineCropOffset = Float.valueOf(ombreLineCropOffsetValue == null ? "0" : ombreLineCropOffsetValue);
                        // The record takes the pattern guid as its recommended color and the color
                        // seek bar as its intensity, while the setting takes the shine seek bar as
                        // its lit value.
                        DataEditCenter.DataEditRecord record = new DataEditCenter.DataEditRecord(metadata, recommendColor, "", null, colors, intensity);
                        record.setSkuSetGuid(skuSetState.getSkuSet().getGuid());
                        DataEditCenter.DataEditSetting setting = new DataEditCenter.DataEditSetting(record, lit);
                        setting.setOmbreRange(ombreBlendingRange);
                        setting.setOmbreLineOffset(ombreLineCropOffset);
                        setting.setPaletteGuids(nearByColorGuids);
                        // Both lists run parallel to colors: colorIdOf yields each color's shine
                        // intensity and colorIndexOf its intensity. For example, colors with shine
                        // 20 and 30 and intensity 60 and 80 give [20, 30] and [60, 80].
                        setting.setShineIntensities(FluentIterable.from(colors).transform(color -> colorIdOf(color)).toList());
                        setting.setColorIntensities(FluentIterable.from(colors).transform(color -> colorIndexOf(color)).toList());
                        dataEditCenter.setHairDyeSetting(setting);
                    }
                    return dataEditCenter;
                } else {
                    YMKPrimitiveData.ColorPrimitive palette = getPaletteAdapter().getSelectedItem().getPalette().getData();
                    // The store is looked up by the selected palette's guid; with no entry, an
                    // empty DataEditCenter is returned with no hair-dye setting.
                    ColorPaletteStore.ColorPaletteEntry paletteEntry = ColorPaletteStore.getInstance().getEntry(palette.getGuid());
                    if (paletteEntry == null) {
                        return new DataEditCenter();
                    }
                    DataEditCenter dataEditCenter = MakeupDataFactory.createMakeupData();
                    // An existing setting is kept, and a setting built from the live session's
                    // hair dye is used only as a fallback.
                    dataEditCenter.setHairDyeSetting(dataEditCenter.getHairDyeSetting() != null ? dataEditCenter.getHairDyeSetting() : new DataEditCenter.DataEditSetting(MakeupDataFactory.createHairDyeData(), shineSeekBar.getProgress()));
                    List<YMKPrimitiveData.DetectedColor> colors = paletteEntry.getColors();
                    if (!CollectionUtils2.isEmpty(colors)) {
                        DataEditCenter.DataEditSetting dataEditSetting = dataEditCenter.getHairDyeSetting();
                        // The stored colors replace the setting's colors, and the setting's
                        // intensity is taken from the first one. For example, stored intensities
                        // [55, 55] give a setting intensity of 55.
                        dataEditSetting.setColors(colors);
                        dataEditSetting.setIntensity(colors.get(0).getIntensity());
                        dataEditCenter.setHairDyeSetting(dataEditSetting);
                    }
                    return dataEditCenter;
                }
            }

            private static Integer colorIdOf(YMKPrimitiveData.DetectedColor color) {
                // Returns the color's shine intensity, which fills the shine intensity list in
                // getEditCenterData.
                return ActivityIntentSource.requireNonNull(color).getShineIntensity();
            }

            private static Integer colorIndexOf(YMKPrimitiveData.DetectedColor color) {
                // Returns the color's intensity, which fills the color intensity list in
                // getEditCenterData.
                return ActivityIntentSource.requireNonNull(color).getIntensity();
            }

            // Stores the session's live hair-dye setting as a ColorPaletteStore entry for its
            // palette guid and the NONE pattern.
            void saveHairDyeSetting() {
                DataEditCenter.DataEditSetting editCenterData = MakeupDataFactory.createMakeupData().getHairDyeSetting();
                if (editCenterData == null) {
                    // The Throwable records a stack trace in the warning; the method then stores
                    // nothing.
                    Log.warn("CameraHairCategoryPanel", "hairDyeSetting is null.", new Throwable("hairDyeSetting is null"));
                    return;
                }
                // Writes only when no entry exists yet for this palette and the NONE pattern, so
                // an existing entry is never overwritten here.
                if (!ColorPaletteStore.getInstance().contains(editCenterData.getPaletteGuid(), YMKPrimitiveData.PatternData.NONE.getGuid())) {
                    ColorPaletteStore.ColorPaletteEntry colorEntry = ColorPaletteStore.getInstance().getEntry(editCenterData.getPaletteGuid());
                    final List<YMKPrimitiveData.DetectedColor> colors;
                    // Stored colors are reused only when their count matches the setting's. For
                    // example, with 2 stored and 2 live colors the stored ones are used; with 2
                    // and 3 the live ones are used.
                    if (colorEntry != null && colorEntry.getColors().size() == editCenterData.getColors().size()) {
                        colors = colorEntry.getColors();
                    } else {
                        colors = editCenterData.getColors();
                    }
                    ImmutableList.Builder<YMKPrimitiveData.DetectedColor> builder = ImmutableList.builder();
                    for (int i = 0; i < colors.size(); i++) {
                        YMKPrimitiveData.DetectedColor newColor = new YMKPrimitiveData.DetectedColor(colors.get(i));
                        // Every color in the entry gets the setting's single intensity, set on the
                        // new object built from each color. For example, a setting intensity of 65
                        // gives every stored color 65.
                        newColor.setIntensity(editCenterData.getIntensity());
                        builder.add(newColor);
                    }
                    ColorPaletteStore.ColorPaletteEntry colorPaletteEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(getBeautyMode())
                            .setPaletteGuid(editCenterData.getPaletteGuid())
                            .setPatternGuid(YMKPrimitiveData.PatternData.NONE.getGuid())
                            .setColors(builder.build())
                            .build();
                    ColorPaletteStore.getInstance().put(colorPaletteEntry);
                }
            }

            private void updateSkuSetPattern() {
                // Only sku set mode has a pattern to rewrite; it also needs a hair-dye setting in
                // the picker and a non-EMPTY state.
                if (scrollToSelectedPattern()) {
                    SkuSetUnit.SkuSetState state = skuUnit.getSkuDataSource().getCurrentSkuSet();
                    DataEditCenter.DataEditSetting editCenterData = colorPickerUnit.getDataEditor().getHairDyeSetting();

                    if (editCenterData != null && state != SkuSetUnit.SkuSetState.EMPTY) {
                        List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> references = new ArrayList<>();
                        SkuSetSupportedPattern tobeSupportedPattern = state.getFirstPattern();
                        if (tobeSupportedPattern != null) {
                            String colorReferencesJson = tobeSupportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES);
                            // The palette color indexes come from the first pattern's
                            // COLOR_REFERENCES JSON. A null or empty result stops the rewrite
                            // without saving anything.
                            List<SkuSetSupportedPattern.SkuColorReference> colorReferences = (List) BaseResult.GSON.fromJson(colorReferencesJson, new com.google.gson.reflect.TypeToken<ArrayList<SkuSetSupportedPattern.SkuColorReference>>(){}.getType());
                            if (CollectionUtils2.isEmpty(colorReferences)) {
                                return;
                            }

                            // One reference per palette guid. colorReferences, getColorIntensities
                            // and getShineIntensities must each hold at least as many entries as
                            // there are palette guids, since all are read at the same index.
                            for (int i = 0; i < editCenterData.getPaletteGuids().size(); i++) {
                                String paletteId = editCenterData.getPaletteGuids().get(i);
                                Map<SkuSetSupportedPattern.ColorReferenceKeys, String> reference = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                                reference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, paletteId);
                                // For example, palette "p" with paletteColorIndex 2, color
                                // intensity 60 and shine 20 gives {palette_guid: p,
                                // palette_color_index: "2", color_intensity: "60",
                                // shine_intensity: "20"}.
                                reference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(colorReferences.get(i).paletteColorIndex));
                                reference.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(editCenterData.getColorIntensities().get(i)));
                                reference.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(editCenterData.getShineIntensities().get(i)));
                                references.add(reference);
                            }

                            SkuSetSupportedPattern supportedPattern = new SkuSetSupportedPattern.Builder(state.getSkuSet().getGuid())
                                    .setGuid(tobeSupportedPattern.getGuid())
                                    .setMetadata(PanelDataCenter.SkuSetDao.buildMetadata(tobeSupportedPattern, String.valueOf(editCenterData.getOmbreLineOffset()), String.valueOf(editCenterData.getOmbreRange()), BaseResult.GSON.toJson(references, ArrayList.class)))
                                    .build();

                            // The in-memory state is replaced by this single pattern before the
                            // save, so later reads see the new pattern even while the database
                            // write is still running.
                            state.setPatterns(Collections.singletonList(supportedPattern));
                            // The save is subscribed with only a completion action that logs
                            // success.
                            PanelDataCenter.SkuSetDao.updatePattern(supportedPattern).subscribe(RxActions.onComplete(() -> logPatternUpdated()));
                        }
                    }
                }
            }

            private static void logPatternUpdated() throws Exception {
                Log.debug("CameraHairCategoryPanel", "updateSkuSetSupportedPattern success.");
            }

            // Applies a prepared setting instead of the panel's current selection. A setting
            // without colors resets the preview and returns a failed future.
            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyHairDye(DataEditCenter.DataEditSetting editCenterData) {
                final List<YMKPrimitiveData.DetectedColor> makeupColor = editCenterData.getColors();
                if (makeupColor == null) {
                    onApplyFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                HairDyeSource.Builder hairDyeSourceBuilder = new HairDyeSource.Builder();
                hairDyeSourceBuilder.setColorSource(HairDyeSource.fromColors(editCenterData.getPaletteGuids(), makeupColor)).setOmbreLineOffset(editCenterData.getOmbreLineOffset())
                                    .setOmbreRange(editCenterData.getOmbreRange()).setPatternImage(PanelDataCenter.getPattern(editCenterData.getPatternGuid()).getImagePath());

                // The picker thumbnail is updated from these colors; in sku set mode the call does
                // nothing.
                buildThumbnailSingle(makeupColor);

                String recommendedColorGuid = editCenterData.getPaletteGuid();
                ApplyEffectCtrl.ApplyEffectBuilder builder =
                        camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                        .setBeautyMode(getBeautyMode())
                        .setPaletteGuid(recommendedColorGuid)
                        .setPatternGuid(editCenterData.getPatternGuid())
                        .setColors(makeupColor)
                        .setSkuSetGuid(scrollToSelectedPattern() ? skuUnit.getSkuDataSource().getCurrentSkuSet().getSkuSet().getGuid() : "")
                        .setSource(hairDyeSourceBuilder.setShineIntensity(shineSeekBar.getProgress()).build())
                        .setSessionId(CameraSessionManager.getInstance().getSessionId());
                // The first effect is recorded in PanelDataCenter for the beauty mode before the
                // request is built and sent.
                PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
                ApplyEffectCtrl.ApplyEffectRequest applyHairDyeRequest = builder.build();
                return camera.getCameraSettings().apply(applyHairDyeRequest);
            }
        });

        // Hands both seek bars to the picker so it can work with the same bars this panel reads
        // intensity and shine from.
        colorPickerUnit.setSeekBarUnits(shineSeekBar, colorSeekBar);

        // Drop the bottom margin of the camera menu container.
        if (SkuDownloader.ConsoleSkuDownloader.isActive()) {
            View menuContainer = findView(R.id.liveCamMenuContainer);
            // The cast needs the container's layout params to be RelativeLayout params; the other
            // three margins are kept.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuContainer.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);
            menuContainer.setLayoutParams(layoutParams);
        }
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata metadata) {
        // Keeps the picker's sku id in step with each new sku metadata guid.
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    @Override
    protected void onSkuPanelHidden() {
        // The picker is disabled while the sku panel is hidden; it is re-enabled through
        // buildThumbnailSingle or updateSkuSetData.
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown() {
        if (scrollToSelectedPattern()) {
            // Sku set mode rebuilds the picker's data editor from the live session's makeup data
            // and hair dye, using the current shine bar.
            DataEditCenter editCenter = MakeupDataFactory.createMakeupData();
            editCenter.setHairDyeSetting(new DataEditCenter.DataEditSetting(MakeupDataFactory.createHairDyeData(), shineSeekBar.getProgress())); // the live session's hair dye
            updateSkuSetData(editCenter);
        } else {
            // Palette mode loads colors into the picker; when ConsoleSkuDownloader is active
            // resolveColors is used, otherwise fillUnsetColors.
            buildThumbnailSingle((SkuDownloader.ConsoleSkuDownloader.isActive()
                    ? resolveColors(skuUnit, getBeautyMode(), paletteAdapter)
                    : fillUnsetColors(skuUnit, getBeautyMode(), paletteAdapter)));
        }
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
        // These empty defaults are what the request carries for fields the chosen branch does not
        // set.
        final List<YMKPrimitiveData.DetectedColor> makeupColor = new ArrayList<>();
        String recommendedColorGuid = "";
        String recommendedColor = "";
        String hairPatchRecommendedColor = "";
        HairDyeSource.Builder hairDyeSourceBuilder = new HairDyeSource.Builder();
        // Stays null in palette mode; it is set only in sku set mode and later decides whether the
        // sku metadata is recorded.
        SkuSetUnit.SkuSetState skuSetState = null;
        if (scrollToSelectedPattern()) {
            skuSetState = skuUnit.getSkuDataSource().getCurrentSkuSet();
            // In sku set mode the set guid is sent as the sku set guid and the palette guid stays
            // empty.
            hairPatchRecommendedColor = skuSetState.getSkuSet().getGuid();
            List<String> colorPaletteIds = new ArrayList<>();
            float ombreBlendingRange = 0;
            float ombreLineCropOffset = 0;
            // An EMPTY state sends no colors, an empty palette id list and ombre values of 0.
            if (skuSetState != SkuSetUnit.SkuSetState.EMPTY) {
                SkuSetSupportedPattern tobeSupportedPattern = skuSetState.getFirstPattern();
                makeupColor.addAll(SkuSetUnit.colorsOf(tobeSupportedPattern));
                colorPaletteIds = SkuSetUnit.SkuSetState.colorPaletteIds(tobeSupportedPattern);
                if (tobeSupportedPattern != null) {
                    recommendedColor = tobeSupportedPattern.getGuid();
                    String ombreBlendingRangeValue = tobeSupportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                    ombreBlendingRange = Float.valueOf(ombreBlendingRangeValue == null ? "0" : ombreBlendingRangeValue);
                    String ombreLineCropOffsetValue = tobeSupportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                    ombreLineCropOffset = Float.valueOf(ombreLineCropOffsetValue == null ? "0" : ombreLineCropOffsetValue);
                }
            }
            hairDyeSourceBuilder.setColorSource(HairDyeSource.fromColors(colorPaletteIds, makeupColor)).setOmbreLineOffset(ombreLineCropOffset).setOmbreRange(ombreBlendingRange);
        } else {
            // A missing adapter or no selection resets the preview and returns a failed future;
            // the message names which case happened.
            if (paletteAdapter == null || paletteAdapter.getSelectedPosition() == -1) {
                Log.e("CameraHairCategoryPanel", "[applyEffect] - " + (paletteAdapter == null ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                onApplyFailed();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }
            recommendedColorGuid = paletteAdapter.getSelectedItem().getPalette().getId();
            SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
            // Two-color palettes are applied through their pattern; any other color count falls
            // through to the single-color path.
            if (palette.getData().getColorCount() == 2) {
                makeupColor.addAll(palette.getColors());
                // blockingGet waits on the calling thread for the pattern and color ids.
                YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPatternForPalette(recommendedColorGuid).blockingGet();
                List<Integer> colorPaletteIds = (List) PanelDataCenter.getColorIds(patternData.getGuid(), palette.getId(), palette.getData().getColorCount()).blockingGet();
                YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = PanelDataCenter.getPaletteInfo(patternData.getGuid(), palette.getId());
                List<Integer> colorPaletteIndexes = new ArrayList<>();
                // The pattern's color indexes are stored as a comma list. For example, "0, 3"
                // becomes [0, 3]; a non-numeric entry throws NumberFormatException.
                String[] levels = paletteInfo.getColorIndexes().split(",");
                for (String level : levels) {
                    colorPaletteIndexes.add(Integer.parseInt(level.trim()));
                }
                float ombreBlendingRange = patternData.getOmbreRange();
                float ombreLineCropOffset = patternData.getOmbreLineOffset();
                // -1.0f marks an unset ombre value, in which case the builder's own value is kept.
                if (-1.0f != ombreBlendingRange) {
                    hairDyeSourceBuilder.setOmbreRange(ombreBlendingRange);
                }
                if (-1.0f != ombreLineCropOffset) {
                    hairDyeSourceBuilder.setOmbreLineOffset(ombreLineCropOffset);
                }
                hairDyeSourceBuilder.setColorSource(HairDyeSource.fromPattern(Collections.singletonList(recommendedColorGuid), colorPaletteIds, colorPaletteIndexes));
                hairDyeSourceBuilder.setPatternImage(patternData.getImagePath());
                recommendedColor = patternData.getGuid();
            } else {
                // A single color comes from resolveColor; null resets the preview and fails. The
                // color seek bar and shine seek bar then override its intensity and shine.
                YMKPrimitiveData.DetectedColor detectedColor = resolveColor(skuUnit, getBeautyMode(), paletteAdapter);
                if (detectedColor == null) {
                    onApplyFailed();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                detectedColor.setIntensity(colorSeekBar.getProgress());
                detectedColor.setShineIntensity(shineSeekBar.getProgress());
                makeupColor.add(detectedColor);
                hairDyeSourceBuilder.setColorSource(HairDyeSource.fromColors(Collections.singletonList(recommendedColorGuid), makeupColor));
            }
        }
        ApplyEffectCtrl.ApplyEffectBuilder builder =
                camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(recommendedColorGuid)
                .setPatternGuid(recommendedColor)
                .setSkuSetGuid(hairPatchRecommendedColor)
                .setColors(makeupColor)
                .setSource(hairDyeSourceBuilder.build())
                .setSessionId(CameraSessionManager.getInstance().getSessionId());
        // Both branches record the first effect, and sku set mode also stores the set's sku
        // metadata for the beauty mode.
        if (skuSetState != null) {
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            MakeupDataFactory.putSku(getBeautyMode(), SkuSetUnit.getMetadataFor(skuSetState));
        } else {
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        }
        ApplyEffectCtrl.ApplyEffectRequest applyHairDyeRequest = builder.build();
        ListenableFuture future = camera.getCameraSettings().apply(applyHairDyeRequest);
        // The listener runs on the main thread and checks the mode again when the apply completes,
        // so a selection change made meanwhile picks the branch.
        FutureBinder.addCallback(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
            @Override
            public void onComplete() {
                if (scrollToSelectedPattern()) {
                    DataEditCenter editCenter = MakeupDataFactory.createMakeupData();
                    editCenter.setHairDyeSetting(new DataEditCenter.DataEditSetting(MakeupDataFactory.createHairDyeData(), shineSeekBar.getProgress())); // the live session's hair dye
                    updateSkuSetData(editCenter);
                } else {
                    // While the picker is editing, its colors are not replaced by the applied
                    // ones.
                    if (!colorPickerUnit.isEditing()) {
                        buildThumbnailSingle(makeupColor);
                    }
                }
            }
        }, CallingThread.MAIN);

        return future;
    }

    private void buildThumbnailSingle(List<YMKPrimitiveData.DetectedColor> makeupColor) {
        // In sku set mode the picker is driven by updateSkuSetData instead, so this method leaves
        // it alone.
        if (scrollToSelectedPattern()) {
            return;
        }
        // A null or empty list disables the picker; otherwise it shows the colors and is enabled.
        if (!CollectionUtils2.isEmpty(makeupColor)) {
            colorPickerUnit.setColors(makeupColor);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    /**
     * The picker is enabled only when the setting lists palette guids and the pattern selection is
     * not NONE. This needs a non-null hair dye setting and a non-null patternAdapter.
     */
    private void updateSkuSetData(DataEditCenter dataEditCenter) {
        if (scrollToSelectedPattern()) {
            // Only sku set mode makes this edit center the picker's data editor, which
            // getEditCenterData, onColorEdited and updateSkuSetPattern later read through
            // getDataEditor.
            colorPickerUnit.setDataEditor(dataEditCenter);
            colorPickerUnit.setEnabled(!CollectionUtils2.isEmpty(dataEditCenter.getHairDyeSetting().getPaletteGuids())
                    && !BaseFragmentListAdapter.PatternItem.EMPTY.equals(patternAdapter.getSelectedItem()));
        }
    }
}
