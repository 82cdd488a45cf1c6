/*
 * Drives the lipstick panel of the live camera: it lists palettes and patterns, builds a camera
 * effect request from the selected pair, and keeps a colour picker in step with what is applied.
 * Palettes are filtered by a category that a button steps through ONE_COLOR, OMBRE and TWO_COLORS
 * in a loop; syncCategory realigns that loop with the selected palette on bind and refresh, and
 * doEnter reloads the palette list for it. The colour picker reports edits, compare presses,
 * resets, pattern changes and shimmer changes through an InvokeAction object, which writes to
 * PanelDataCenter and ColorPaletteStore and then reapplies the effect. Shared mutable state is
 * currentType, currentCategory with its cycling iterator, and the picker. In category mode a
 * two-circle hint animation plays on the category button until it has been clicked once or shown
 * three times.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adds to the pattern/palette base panel the lipstick categories, the colour picker wiring and the
 * category hint animation.
 */
public final class CameraLipstickPanel extends CameraPatternPalettePanel {
    /**
     * Fallback lipstick type, used when no pattern is selected and restored by reset().
     */
    private final YMKPrimitiveData.LipstickType defaultType = YMKPrimitiveData.LipstickType.GLOSS;
    /**
     * Recomputed by isUnitReady() from the selected pattern; markNeedToApply() uses its name to
     * pick a pattern.
     */
    YMKPrimitiveData.LipstickType currentType = defaultType;
    /**
     * Same object that createPaletteAdapter() returns to the base class, kept here with its
     * concrete type.
     */
    CameraPaletteAdapter.LiveLipstickPaletteAdapter paletteAdapter;
    /**
     * Guava's cycle iterator never runs out, so next() can be called on every click; it repeats
     * ONE_COLOR, OMBRE, TWO_COLORS.
     */
    final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.OMBRE, Category.TWO_COLORS).iterator();
    /**
     * Takes the first element, ONE_COLOR, so the first click on the category button moves to
     * OMBRE.
     */
    Category currentCategory = categoryCycle.next();
    private View topCircle;
    private View bottomCircle;
    /**
     * Created once, on the first call to startCategoryAnimation(), and reused for later hints.
     */
    private Animator categoryAnimator;
    private ColorPickerUnit colorPickerUnit;

    /**
     * Listener returned by getDefaultSkuMode(); on panel entry it sends a lip-colour feature
     * page-view event.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected int getLayoutResId() {
        // The video layout is used when the camera is in video mode or a video consultation is
        // running; otherwise the camera layout.
        return camera.isVideoMode() || VideoConsultationUtility.isVideoConsultation() ? R.layout.panel_unit_live_2gridview_video_lipstick :
                R.layout.panel_unit_live_2gridview_camera_lipstick;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
        // Both adapters must have a selection here; the ids become the palette and pattern GUIDs
        // of the request.
        String palette = this.paletteAdapter.getSelectedItem().getPalette().getId();
        String pattern = this.patternAdapter.getSelectedItem().getPattern().getId();

        // With the console downloader active the colours come from resolveColors, otherwise from
        // fillUnsetColors; onSkuPanelShown() makes the same choice.
        List<YMKPrimitiveData.DetectedColor> colors = SkuDownloader.ConsoleSkuDownloader.isActive() ? this.resolveColors(this.skuUnit, getBeautyMode(), this.paletteAdapter) : this.fillUnsetColors(this.skuUnit, getBeautyMode(), this.paletteAdapter);

        // A null or empty colour list aborts the apply: createApplyFuture() is still called, and
        // the caller gets a failed future instead of a request.
        if (CollectionUtils2.isEmpty(colors)) {
            this.createApplyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
        }

        // The params object is built only to obtain its source value, which is copied onto the
        // request builder.
        ApplyEffectCtrl.ApplyParams token = new ApplyEffectCtrl.ApplyParams.Builder().setBeautyMode(getBeautyMode()).setPaletteId(palette).setPatternId(pattern).build();
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(pattern).setPaletteGuid(palette).setColors(colors).setSessionId(CameraSessionManager.getInstance().getSessionId()).setSource(token.getSource());
        // The first effect of the builder is recorded in PanelDataCenter for lipstick before the
        // request is built and sent.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();

        ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = this.camera.getCameraSettings().apply(request);
        // The callback runs on the main thread once the camera has applied the request.
        FutureBinder.addCallback(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
            @Override
            public void onComplete() {
                // While the user is editing in the picker the applied colours are not pushed back
                // into it, so the picker keeps its in-progress values.
                if (!colorPickerUnit.isEditing()) {
                    // The picker is synced with the applied pattern, palette and colours, and
                    // every colour takes the alpha of the first one.
                    CameraLipstickPanel.this.applyColors(pattern, palette, colors, colors.get(0).getAlpha());
                }

            }
        }, CallingThread.MAIN);
        return future;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the base class has set up the views, because both steps look up views or
        // adapters of this panel.
        this.bindCategoryClick();
        this.initColorPickerUnit();
    }

    private void bindCategoryClick() {
        // The click is wrapped first by the legacy guard and then by the permission check for the
        // hosting activity.
        this.findView(R.id.makeupCamLipstickCategory).setOnClickListener(PermissionChecker.wrap(PermissionChecker.of(this.getActivity()), legacyGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the click stops shouldPlayIntro() from returning true again, so the
                // hint animation no longer plays.
                PreferenceHelper.setLipstickCategoryClicked(true);
                // Takes the next category from the endless cycle; for example ONE_COLOR moves to
                // OMBRE, and TWO_COLORS moves back to ONE_COLOR.
                CameraLipstickPanel.this.setCategory(CameraLipstickPanel.this.categoryCycle.next());
                CameraLipstickPanel.this.setCategoryText(CameraLipstickPanel.this.currentCategory.stringId);
                // Reloads the palette list for the new category's colour count and style.
                CameraLipstickPanel.this.doEnter();
            }
        })));
    }

    private void initColorPickerUnit() {
        // Each callback of the picker runs one of the methods below; they share the panel's
        // adapters, skuUnit and the picker itself.
        this.colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            // Data that was active before a preview started; restored when the preview ends.
            private AtomicReference<DataEditCenter.DataEditRecord> savedData = new AtomicReference<>();

            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                // The colours passed in are not used; the effect is reapplied from the panel's
                // current selection.
                CameraLipstickPanel.this.applySelectedEffect();
            }

            @Override
            public Completable prepare() {
                SkuUnit.Palette colorSku = CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                // Marks the selected palette as edited under its SKU GUID and palette id before
                // the picker's colours are applied; reset() clears the same mark.
                ColorPaletteEditor.getInstance().markEdited(colorSku.getSkuGuid(), colorSku.getId());
                return this.applySelection();
            }

            @Override
            public void onColorEdited() {
                // Saves the live lipstick data into ColorPaletteStore when no entry for that
                // palette and pattern exists yet.
                this.storeSelection();
            }

            @Override
            public void onUploadConfirmed() {
                // Redraws the palette list after an upload so it shows the confirmed colours.
                CameraLipstickPanel.this.paletteAdapter.refresh();
            }

            @Override
            public void reset() {
                SkuUnit.Palette colorSku = CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                SkuUnit.Pattern2 pattern = CameraLipstickPanel.this.getPatternAdapter().getSelectedItem().getPattern();

                // Reads the stored entry of the selected palette; with no entry in
                // ColorPaletteStore, currentRecord() returns a fresh DataEditCenter.
                DataEditCenter.DataEditRecord record = this.currentRecord().getEditData();
                // Nothing is reset when there is no record or it holds no colours.
                if (record != null && !CollectionUtils2.isEmpty(record.getColors())) {
                    List<YMKPrimitiveData.DetectedColor> makeupColor = record.getColors();
                    YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = record.getPaletteInfo();
                    // The picker shows the stored colours at once, all at the alpha of the first
                    // colour, before the async chain starts.
                    CameraLipstickPanel.this.applyColorList(makeupColor, makeupColor.get(0).getAlpha());

                    // The busy session stays open until the whole chain ends, whether it succeeds
                    // or fails, because doFinally closes it.
                    BusySession busy = CameraLipstickPanel.this.startBusySession();
                    ColorPaletteEditor.getInstance().clearEdited(colorSku.getSkuGuid(), colorSku.getId());
                    // Order: apply the picker colours, then write the record's palette info, then
                    // reload the record's pattern; results land on the main thread, success
                    // reapplies the effect and errors are only logged.
                    CameraLipstickPanel.this.addDisposable(this.applySelection().andThen(PanelDataCenter.updatePaletteInfo(pattern.getId(), colorSku.getId(), paletteInfo)).andThen(this.loadPatternCompletable(record.getPatternGuid())).observeOn(AndroidSchedulers.mainThread()).doFinally(busy::close).subscribe(() -> dispatchColorsChanged(makeupColor), error -> logResetError(error)));
                }
            }

            private void logResetError(Throwable error) throws Exception {
                Log.e("CameraLipstickPanel", "[onReset] failed.", error);
            }

            private void dispatchColorsChanged(List<YMKPrimitiveData.DetectedColor> colors) throws Exception {
                setColors(colors);
            }

            @Override
            public void startCompare() {
                // Compare only starts when the selected palette has a stored edit record.
                DataEditCenter.DataEditRecord currentData = this.currentRecord().getEditData();
                if (currentData != null) {
                    // Snapshots the live lipstick data so stopCompare() can put it back.
                    this.savedData.set(MakeupDataFactory.createLipstickData());
                    // Shows the stored record on the camera while comparing.
                    CameraLipstickPanel.this.applyAsync(this.createRecordFuture(currentData));
                }

            }

            @Override
            public void stopCompare() {
                // getAndSet(null) consumes the snapshot, so a second stopCompare(), or one without
                // a startCompare(), does nothing.
                DataEditCenter.DataEditRecord data = this.savedData.getAndSet(null);
                if (data != null) {
                    CameraLipstickPanel.this.applyAsync(this.createRecordFuture(data));
                }

            }

            @Override
            public Completable onPatternChanged(ColorPickerAdjuster.PatternItem patternUnit) {
                // The label of the chosen pattern item is used as the style name to load.
                return this.loadPatternCompletable(patternUnit.label);
            }

            private Completable loadPatternCompletable(String styleName) {
                DataEditCenter.DataEditRecord data = MakeupDataFactory.createLipstickData();
                // Both a pattern and a palette must be set. Otherwise Completable.complete() is
                // returned and PanelDataCenter is not touched.
                if (!TextUtils.isEmpty(data.getPatternGuid()) && !TextUtils.isEmpty(data.getPaletteGuid())) {
                    // Writes the new style for the live pattern and palette, then loads the local
                    // SKU list into the pattern adapter, and last selects the style on the main
                    // thread.
                    return PanelDataCenter.updatePattern(data.getPatternGuid(), data.getPaletteGuid(), styleName)
                            .andThen(Single.fromCallable((Callable<List>) this::currentPatterns)
                                    .flatMap((Function<List, SingleSource<Object>>) this::loadPatternsAsync))
                            .observeOn(AndroidSchedulers.mainThread())
                            .flatMapCompletable(list -> this.onPatternsLoaded(styleName, (List) list));
                } else {
                    return Completable.complete();
                }
            }

            private SingleSource loadPatternsAsync(List items) throws Exception {
                // Returns the adapter's Single that loads the given items into the pattern list.
                return CameraLipstickPanel.this.patternAdapter.loadPatterns(items);
            }

            private List currentPatterns() throws Exception {
                return CameraLipstickPanel.this.createLocalSkuCompletable();
            }

            private CompletableSource onPatternsLoaded(String pattern, List candidates) throws Exception {
                // The candidates list is not read; the pattern is found by name in the adapter
                // after loading.
                int index = CameraLipstickPanel.this.patternAdapter.indexOf(pattern);
                // When the name is not in the adapter, skuUnit keeps its current pattern and the
                // chain still completes.
                if (CameraLipstickPanel.this.patternAdapter.isValidPosition(index)) {
                    SkuUnit.Pattern2 brushModel = CameraLipstickPanel.this.patternAdapter.getItem(index).getPattern();
                    CameraLipstickPanel.this.skuUnit.setPattern(brushModel);
                }

                return Completable.complete();
            }

            @Override
            public Completable onShimmerValuesChanged(int alpha, int gloss, int depth, int hardness, int shading, int targetTexture, int gamma) {
                DataEditCenter.DataEditRecord data = MakeupDataFactory.createLipstickData();
                // Same guard as loadPatternCompletable: with no pattern or palette set, the values
                // are dropped and nothing is stored.
                if (!TextUtils.isEmpty(data.getPatternGuid()) && !TextUtils.isEmpty(data.getPaletteGuid())) {
                    YmkDatabase.PaletteInfos.PaletteInfo patternRecord = this.buildPatternRecord(alpha, gloss, depth, hardness, shading, targetTexture, gamma);
                    // The shimmer palette info is stored first; only after it completes does the
                    // panel refresh, on the main thread.
                    return PanelDataCenter.updatePaletteInfo(data.getPatternGuid(), data.getPaletteGuid(), patternRecord).observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable((Runnable) () -> {
                        this.applyHolographic(data);
                    }));
                } else {
                    return Completable.complete();
                }
            }

            private void applyHolographic(DataEditCenter.DataEditRecord data) {
                // The pattern GUID is mapped to a lipstick type by name.
                YMKPrimitiveData.LipstickType type = YMKPrimitiveData.LipstickType.fromName(data.getPatternGuid());
                // Only the HOLOGRAPHIC type needs its palette swatch redrawn after shimmer values
                // change.
                if (type == YMKPrimitiveData.LipstickType.HOLOGRAPHIC) {
                    CameraLipstickPanel.this.paletteAdapter.refreshColor(data.getPaletteGuid());
                }

            }

            @Override
            public void openCamera() {
                // Forwards the picker's camera request to the panel, which starts the
                // colour-picker activity.
                CameraLipstickPanel.this.startColorPickerActivity();
            }

            // The values come in the colour picker's order: gloss, shimmer intensity, granularity,
            // density, shimmer r, g, b.
            private YmkDatabase.PaletteInfos.PaletteInfo buildPatternRecord(int alpha, int gloss, int depth, int hardness, int shading, int targetId, int gamma) {
                // Arguments are passed on in the same order they were received.
                return YmkDatabase.PaletteInfos.PaletteInfo.shimmer(alpha, gloss, depth, hardness, shading, targetId, gamma);
            }

            Completable applySelection() {
                // The picker's colours are copied into the selected palette item only when the
                // palette adapter has a selection.
                if (CameraLipstickPanel.this.paletteAdapter.hasSelection()) {
                    CameraLipstickPanel.this.paletteAdapter.getSelectedItem().setColors(CameraLipstickPanel.this.colorPickerUnit.getColors());
                    CameraLipstickPanel.this.paletteAdapter.refresh();
                }

                // Applies the selected palette and pattern data for lipstick through
                // PanelDataCenter with the camera session manager.
                return PanelDataCenter.applyPalette(CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData(), CameraLipstickPanel.this.getPatternAdapter().getSelectedItem().getPattern().getData(), CameraSessionManager.getInstance(), CameraLipstickPanel.this.getBeautyMode());
            }

            DataEditCenter currentRecord() {
                // The stored entry is keyed by the GUID of the selected palette's data.
                YMKPrimitiveData.ColorPrimitive colorSource = CameraLipstickPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData();
                ColorPaletteStore.ColorPaletteEntry entry = ColorPaletteStore.getInstance().getEntry(colorSource.getGuid());
                if (entry == null) {
                    return new DataEditCenter();
                } else {
                    // The record starts from the live makeup data; when that has no edit data,
                    // fresh lipstick data is used instead.
                    DataEditCenter center = MakeupDataFactory.createMakeupData();
                    center.setEditData(center.getEditData() != null ? center.getEditData() : MakeupDataFactory.createLipstickData());
                    List<YMKPrimitiveData.DetectedColor> colors = entry.getColors();
                    // Stored colours, when present, replace the live ones; alpha comes from the
                    // first colour and intensity and palette info from the entry.
                    if (!CollectionUtils2.isEmpty(colors)) {
                        YmkDatabase.PaletteInfos.PaletteInfo info = entry.getPaletteInfo();
                        DataEditCenter.DataEditRecord data = center.getEditData();
                        data.setColors(colors);
                        data.setAlpha(colors.get(0).getAlpha());
                        data.setIntensity(info.getIntensity());
                        data.setPaletteInfo(info);
                        center.setEditData(data);
                    }

                    return center;
                }
            }

            void storeSelection() {
                DataEditCenter.DataEditRecord record = MakeupDataFactory.createLipstickData();
                // An existing entry is never overwritten, so only the first edit of a palette and
                // pattern pair is stored.
                if (!ColorPaletteStore.getInstance().contains(record.getPaletteGuid(), record.getPatternGuid())) {
                    List<YMKPrimitiveData.DetectedColor> colors = record.getColors();
                    Iterator iterator = colors.iterator();

                    // Writes the record's alpha into every colour of the record's own list before
                    // that list is stored.
                    while (iterator.hasNext()) {
                        YMKPrimitiveData.DetectedColor color = (YMKPrimitiveData.DetectedColor) iterator.next();
                        color.setAlpha(record.getAlpha());
                    }

                    // The palette info is read for the skuUnit's selected pattern and palette, not
                    // from the record.
                    ColorPaletteStore.ColorPaletteEntry entry = (new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()).setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPaletteGuid(record.getPaletteGuid()).setPatternGuid(record.getPatternGuid()).setColors(colors).setPaletteInfo(CameraLipstickPanel.this.currentPaletteInfo()).build();
                    ColorPaletteStore.getInstance().put(entry);
                }

            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> createRecordFuture(DataEditCenter.DataEditRecord data) {
                List<YMKPrimitiveData.DetectedColor> colors = data.getColors();
                // Only null or empty is caught here. Otherwise the picker UI is updated before the effect
                // request is built.
                if (CollectionUtils2.isEmpty(colors)) {
                    CameraLipstickPanel.this.createApplyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                } else {
                    // Unlike applyEffect(), the picker is updated whether or not the user is
                    // editing.
                    CameraLipstickPanel.this.applyColors(data.getPatternGuid(), data.getPaletteGuid(), colors, colors.get(0).getAlpha());
                    // From here the request is built exactly as in applyEffect(), with the
                    // record's pattern and palette GUIDs and colours.
                    ApplyEffectCtrl.ApplyParams token = (new ApplyEffectCtrl.ApplyParams.Builder()).setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPaletteId(data.getPaletteGuid()).setPatternId(data.getPatternGuid()).build();
                    ApplyEffectCtrl.ApplyEffectBuilder builder = CameraLipstickPanel.this
                            .camera.getCameraSettings().requestBuilder().setBeautyMode(CameraLipstickPanel.this.getBeautyMode()).setPatternGuid(data.getPatternGuid()).setPaletteGuid(data.getPaletteGuid()).setColors(colors).setSessionId(CameraSessionManager.getInstance().getSessionId()).setSource(token.getSource());
                    PanelDataCenter.putEffect(CameraLipstickPanel.this.getBeautyMode(), builder.getEffect(0));
                    ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
                    return CameraLipstickPanel.this.camera.getCameraSettings().apply(request);
                }
            }
        });
    }

    private YmkDatabase.PaletteInfos.PaletteInfo currentPaletteInfo() {
        // Uses the pattern and palette currently selected in skuUnit.
        return findPaletteInfo(this.skuUnit.getSelectedPattern().getId(), this.skuUnit.getSelectedPalette().getId());
    }

    /**
     * Callers pass the pattern id first and the palette id second; the lookup is done by
     * PanelDataCenter.
     */
    private static YmkDatabase.PaletteInfos.PaletteInfo findPaletteInfo(String colorCategory, String finish) {
        return PanelDataCenter.getPaletteInfo(colorCategory, finish);
    }

    /**
     * Updates the picker in this order: colours and alpha, then the pattern list with the style
     * selected, then the palette info for that style and palette.
     */
    private void applyColors(String style, String paletteId, List<YMKPrimitiveData.DetectedColor> makeupColor, int alpha) {
        applyColorList(makeupColor, alpha);
        setupPatternItems(style);
        applyPaletteInfo(style, paletteId);
    }

    /**
     * Changes the alpha of the given colour objects in place, so the caller's list is altered too.
     */
    private void applyColorList(List<YMKPrimitiveData.DetectedColor> makeupColor, int alpha) {
        // A null or empty list disables the picker and leaves its colours unchanged.
        if (!CollectionUtils2.isEmpty(makeupColor)) {
            for (YMKPrimitiveData.DetectedColor color : makeupColor) {
                color.setAlpha(alpha);
            }

            this.colorPickerUnit.setColors(makeupColor);
            this.colorPickerUnit.setEnabled(true);
        } else {
            this.colorPickerUnit.setEnabled(false);
        }

    }

    private void setupPatternItems(String style) {
        // Pattern items follow the declaration order of LipstickType, skipping NONE.
        List<ColorPickerAdjuster.PatternItem> patternList = new LinkedList<>();
        int currentIndex = -1;
        YMKPrimitiveData.LipstickType[] types = YMKPrimitiveData.LipstickType.values();
        for (YMKPrimitiveData.LipstickType type : types) {
            if (YMKPrimitiveData.LipstickType.NONE != type) {
                // The style is matched against the type name exactly; the index is the position
                // the item is about to take in the list.
                if (type.getName().equals(style)) {
                    currentIndex = patternList.size();
                }

                patternList.add(new ColorPickerAdjuster.PatternItem(type.getName(), type.getName(), type.hasGloss(), type.hasShimmer(), type.hasTexture()));
            }
        }

        // When no type matches, an "undefined" item with no gloss, shimmer or texture is appended
        // and selected; with N listed types its index is N.
        if (currentIndex == -1) {
            currentIndex = patternList.size();
            patternList.add(new ColorPickerAdjuster.PatternItem("undefined", "undefined", false, false, false));
        }

        this.colorPickerUnit.setPatterns(patternList, currentIndex);
    }

    private void applyPaletteInfo(String pattern, String palette) {
        YmkDatabase.PaletteInfos.PaletteInfo info = findPaletteInfo(pattern, palette);
        this.colorPickerUnit.setPaletteInfo(info);
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skuMetadata) {
        // Keeps the picker tied to the GUID of the current SKU.
        this.colorPickerUnit.setSkuId(skuMetadata.getGuid());
    }

    @Override
    void updatePatternVisibility() {
        // The pattern row and the category button are shown only in category mode.
        this.setPatternRowVisible(this.skuUnit.isCategoryMode());
        this.updateCategoryVisibility(this.skuUnit.isCategoryMode());
    }

    private void updateCategoryVisibility(boolean isTeachingMode) {
        // The parameter carries the category-mode flag from updatePatternVisibility().
        this.findView(R.id.makeupCamLipstickCategory).setVisibility(isTeachingMode ? View.VISIBLE : View.GONE);
        // The circles are looked up here, before any hint animation is created from them.
        this.topCircle = this.findView(R.id.topCircle);
        this.bottomCircle = this.findView(R.id.bottomCircle);
        if (isTeachingMode && shouldPlayIntro()) {
            this.startCategoryAnimation();
        }

    }

    private static boolean shouldPlayIntro() {
        // The hint plays while the button has never been clicked and fewer than three hints were
        // shown; counts 0, 1 and 2 play, 3 stops it.
        return !PreferenceHelper.isLipstickCategoryClicked() && PreferenceHelper.getLipstickCategoryHintCount() < 3L;
    }

    private void setCategoryText(int textId) {
        ((TextView) this.findView(R.id.makeupCamLipstickCategoryText)).setText(Globals.getInstance().getString(textId));
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean immediate) {
        return new CameraPatternAdapter.LipstickPatternAdapter(this, recyclerView, immediate);
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean immediate) {
        // The field must be set here because the rest of the panel uses paletteAdapter rather than
        // the base class's reference.
        this.paletteAdapter = new CameraPaletteAdapter.LiveLipstickPaletteAdapter(this.getActivity(), immediate);
        return this.paletteAdapter;
    }

    @Override
    protected void bindState() {
        super.bindState();
        // After the base state is bound, the category is derived from the selected palette.
        this.syncCategory();
    }

    @Override
    void doEnter() {
        TraceLogger.TraceSection enterSection = TraceLogger.begin("CameraLipstickPanel", "initPaletteRecyclerView");
        // The palette list is rebuilt from scratch: cleared, filled for the current category, then
        // attached to the grid.
        this.setupPaletteItems();
        this.paletteAdapter.clear();
        TraceLogger.TraceSection stepSection = TraceLogger.begin("CameraLipstickPanel", "getPalettes");
        // Filters by the category's colour count (1 or 2) and its lipstick style.
        List<SkuUnit.Palette> palettes = this.skuUnit.getPalettesWithStyle(this.selectedColorCount(), this.currentCategory.style);
        stepSection.close();
        stepSection = TraceLogger.begin("CameraLipstickPanel", "setPalettes");
        this.paletteAdapter.setItems(palettes);
        stepSection.close();
        this.getColorGridView().setAdapter(this.paletteAdapter);
        // Triggers and the initial selection are set only after the adapter holds the new items
        // and is attached.
        this.initPaletteTriggers();
        this.initPaletteSelection();
        enterSection.close();
    }

    @Override
    protected int indexOfPalette() {
        CameraPaletteAdapter adapter = this.getPaletteAdapter();
        TraceLogger.TraceSection section;
        // In teaching mode the index comes from the palette GUID the camera session holds for
        // lipstick.
        if (this.useTeachingMode()) {
            section = TraceLogger.begin("CameraLipstickPanel", "indexOf::useTeachingModeBaDefaultItemRule()");
            int result = adapter.indexOf(CameraSessionManager.getInstance().getPaletteGuid(this.getBeautyMode()));
            section.close();
            return result;
        } else if (this.skuUnit.getSelectedPalette().getData().getColorCount() < 2) {
            section = TraceLogger.begin("CameraLipstickPanel", "indexOf::ColorCount() < 2");
            int index = adapter.indexOf(this.skuUnit.getSelectedPalette().getId());
            section.close();
            return index;
        } else {
            section = TraceLogger.begin("CameraLipstickPanel", "indexOf");
            int index = adapter.indexOf(this.skuUnit.getSelectedPalette().getId());
            section.close();
            return index;
        }
    }

    private void syncCategory() {
        SkuUnit.Palette palette = this.skuUnit.getSelectedPalette();
        // The category is derived from the selected palette, not from the last category button
        // click.
        this.setCategory(this.categoryOf(palette));
        // Brings the cycling iterator to the same category, so the next button click moves on from
        // it.
        this.advanceCategory();
        // For example a two-colour upper/lower palette sets TWO_COLORS, and the next click then
        // shows ONE_COLOR.
        this.setCategoryText(this.currentCategory.stringId);
    }

    private Category categoryOf(SkuUnit.Palette palette) {
        // A palette with at most one colour is always ONE_COLOR, whatever its style.
        if (palette.getData().getColorCount() <= 1) {
            return Category.ONE_COLOR;
        } else {
            YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(palette.getId());
            // Multi-colour palettes are TWO_COLORS only when their stored style is upper/lower; a
            // missing style or any other style gives OMBRE.
            return lipstickStyle != null && lipstickStyle.getStyle().isUpperLower() ? Category.TWO_COLORS : Category.OMBRE;
        }
    }

    private void setCategory(CameraLipstickPanel.Category category) {
        this.currentCategory = category;
    }

    // Moves the cycling iterator just past the current category so the next click shows the following one.
    private void advanceCategory() {
        // Ends within three calls, because the cycle holds all three categories.
        while (this.currentCategory != this.categoryCycle.next()) {
            ;
        }

    }

    private int selectedColorCount() {
        // The number of colours shown for the category: 1 for ONE_COLOR, 2 for OMBRE and
        // TWO_COLORS.
        return this.currentCategory.colorCount;
    }

    private void startCategoryAnimation() {
        if (this.categoryAnimator == null) {
            this.categoryAnimator = LipstickAnimations.createEntrance(this.topCircle, this.bottomCircle);
        }

        // The circles are made visible but fully transparent, so nothing shows during the
        // animator's 500 ms start delay.
        this.showCircles();
        this.setCircleAlpha(0.0F);
        this.categoryAnimator.start();
        // Each start counts as one shown hint, which caps the hint at three plays through
        // shouldPlayIntro().
        PreferenceHelper.increaseLipstickCategoryHintCount();
    }

    private void setCircleAlpha(float alpha) {
        this.topCircle.setAlpha(alpha);
        this.bottomCircle.setAlpha(alpha);
    }

    private void showCircles() {
        this.topCircle.setVisibility(View.VISIBLE);
        this.bottomCircle.setVisibility(View.VISIBLE);
    }

    @Override
    protected void refreshPanel(boolean isEnable) {
        // Only in category mode is the category resynced with the selected palette before the base
        // refresh.
        if (this.skuUnit.isCategoryMode()) {
            TraceLogger.TraceSection section = TraceLogger.begin("CameraLipstickPanel", "setCategoryByPalette");
            this.syncCategory();
            section.close();
        }

        super.refreshPanel(isEnable);
    }

    @Override
    protected void refreshIfVisible(boolean isEnable) {
        super.refreshIfVisible(isEnable);
        TraceLogger.TraceSection section = TraceLogger.begin("CameraLipstickPanel", "updatePaletteTexture");
        // After the base refresh, recomputes currentType and passes its mask to the palette
        // adapter.
        this.isUnitReady();
        section.close();
    }

    @Override
    public void selectPattern(int position) {
        this.logPanelEvent("onPatternClick position: " + position);
        super.selectPattern(position);
        // Runs after the base selection so currentType and the palette mask follow the newly
        // selected pattern.
        this.isUnitReady();
    }

    @Override
    public void selectPalette(int position) {
        this.logPanelEvent("onPaletteClick position: " + position);
        super.selectPalette(position);
        // Same update as selectPattern(), after the base class has handled the palette click.
        this.isUnitReady();
    }

    @Override
    void markNeedToApply() {
        SkuUnit.Palette palette = this.skuUnit.getSelectedPalette();
        // The base apply path is used only outside category mode and when the stored palette has
        // colours.
        if (!this.skuUnit.isCategoryMode() && !CollectionUtils2.isEmpty(PanelDataCenter.getPalette(palette.getData().getGuid()).getColors())) {
            super.markNeedToApply();
        } else {
            // Otherwise the pattern named after currentType is selected; if the adapter lacks it
            // (index -1), Pattern2.NONE is used and no apply is marked.
            int index = this.patternAdapter.indexOf(this.currentType.getName());
            SkuUnit.Pattern2 pattern = -1 != index ? this.patternAdapter.getItem(index).getPattern() : SkuUnit.Pattern2.NONE;
            this.skuUnit.setPattern(pattern);
        }

    }

    void isUnitReady() {
        // With no pattern selected currentType falls back to GLOSS; otherwise it is looked up from
        // the selected pattern id by name.
        this.currentType = this.patternAdapter.hasSelection() ? YMKPrimitiveData.LipstickType.fromName(this.patternAdapter.getSelectedItem().getPattern().getId()) : this.defaultType;
        // The palette adapter gets the type's mask image and the selected pattern id, or an empty
        // id when no pattern is selected.
        this.paletteAdapter.setColor(this.currentType.getMaskImagePath(), this.patternAdapter.hasSelection() ? this.patternAdapter.getSelectedItem().getPattern().getId() : "");
    }

    @Override
    DataEditCenter.DataEditRecord getEditCenterData() {
        // The base class receives the live lipstick data as this panel's edit data.
        return MakeupDataFactory.createLipstickData();
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset the type goes back to GLOSS, and isUnitReady() then recomputes it
        // from whatever pattern stays selected.
        this.currentType = this.defaultType;
        this.isUnitReady();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.skuListener;
    }

    @Override
    protected void onSkuPanelHidden() {
        // The picker is disabled while the SKU panel is hidden.
        this.colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown() {
        List<YMKPrimitiveData.DetectedColor> colors;
        // Colours are chosen the same way as in applyEffect().
        if (SkuDownloader.ConsoleSkuDownloader.isActive()) {
            colors = this.resolveColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        } else {
            colors = this.fillUnsetColors(this.skuUnit, this.getBeautyMode(), this.paletteAdapter);
        }

        // An empty result passes alpha 0, which applyColorList() does not use because it only
        // disables the picker.
        this.applyColorList(colors, CollectionUtils2.isEmpty(colors) ? 0 : colors.get(0).getAlpha());
    }

    /**
     * Each category holds the label resource for the button, the colour count and the lipstick
     * style used to filter palettes in doEnter().
     */
    private static enum Category {
        ONE_COLOR(R.string.lipstick_makeupcam_category_one_tone, 1, YMKPrimitiveData.LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_makeupcam_category_ombre, 2, YMKPrimitiveData.LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_makeupcam_category_two_colors, 2, YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        private final int colorCount;
        private final YMKPrimitiveData.LipstickStyle.Style style;

        Category(int stringId, int colorCount, YMKPrimitiveData.LipstickStyle.Style Style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = Style;
        }
    }

    private static class LipstickAnimations {
        /**
         * After a 500 ms delay the top circle's pulse-in and the bottom circle's pulse-out play
         * together; the longer pulse-in ends 2170 ms after start.
         */
        static Animator createEntrance(View top, View bottom) {
            AnimatorSet animator = new AnimatorSet();
            animator.setStartDelay(500L);
            animator.playTogether(createPulseIn(top), createPulseOut(bottom));
            return animator;
        }

        private static Animator createPulseIn(View v) {
            AnimatorSet anim = new AnimatorSet();
            // Four steps of 167, 167, 668 and 668 ms (1670 ms): fade in while shrinking to 0.65,
            // grow to 0.75, hold at alpha 0.8, then fade out.
            anim.playSequentially(sequence(167L, alphaAnimator(v, 0.05F, 0.6F), scaleXAnimator(v, 1.0F, 0.65F), scaleYAnimator(v, 1.0F, 0.65F)), sequence(167L, alphaAnimator(v, 0.6F, 0.8F), scaleXAnimator(v, 0.65F, 0.75F), scaleYAnimator(v, 0.65F, 0.75F)), sequence(668L, alphaAnimator(v, 0.8F, 0.8F), scaleXAnimator(v, 0.75F, 0.75F), scaleYAnimator(v, 0.75F, 0.75F)), sequence(668L, alphaAnimator(v, 0.8F, 0.0F)));
            return anim;
        }

        private static Animator createPulseOut(View v) {
            AnimatorSet anim = new AnimatorSet();
            // Five steps of 334 and four times 167 ms (1002 ms): grow from 0 to 0.95 while fading
            // up to 0.6, dim, expand to 1.25, then fade to 0.
            anim.playSequentially(sequence(334L, alphaAnimator(v, 0.0F, 0.3F), scaleXAnimator(v, 0.0F, 0.4F), scaleYAnimator(v, 0.0F, 0.4F)), sequence(167L, alphaAnimator(v, 0.3F, 0.6F), scaleXAnimator(v, 0.4F, 0.95F), scaleYAnimator(v, 0.4F, 0.95F)), sequence(167L, alphaAnimator(v, 0.6F, 0.4F)), sequence(167L, alphaAnimator(v, 0.4F, 0.2F), scaleXAnimator(v, 0.95F, 1.25F), scaleYAnimator(v, 0.95F, 1.25F)), sequence(167L, alphaAnimator(v, 0.2F, 0.0F)));
            return anim;
        }

        private static Animator sequence(long time, Animator... animators) {
            // The set's duration is given to each child animator, so all of them in a step run for
            // the same time.
            AnimatorSet animator = new AnimatorSet();
            animator.setDuration(time);
            animator.playTogether(animators);
            return animator;
        }

        private static Animator alphaAnimator(View v, float from, float to) {
            // Animates the view's alpha property between the two values.
            return ObjectAnimator.ofFloat(v, View.ALPHA, new float[]{from, to});
        }

        private static Animator scaleXAnimator(View v, float from, float to) {
            return ObjectAnimator.ofFloat(v, View.SCALE_X, new float[]{from, to});
        }

        private static Animator scaleYAnimator(View v, float from, float to) {
            return ObjectAnimator.ofFloat(v, View.SCALE_Y, new float[]{from, to});
        }
    }
}
