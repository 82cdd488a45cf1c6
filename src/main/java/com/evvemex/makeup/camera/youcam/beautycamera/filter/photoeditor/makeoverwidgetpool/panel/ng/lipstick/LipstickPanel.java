/*
 * Runs the lipstick makeup panel. It loads palettes, lipstick patterns and palette colors in
 * background workers and shows palettes and patterns in two horizontal lists. It then pushes the
 * chosen palette, pattern, colors and intensity into the shared Stylist singleton and the edit
 * center record before requesting a preview render. Most flows chain through fetchPalettesAsync,
 * fetchPatternsAsync and fetchColorsAsync, whose futures are bound to callbacks that each hold a
 * busy session. A cycling palette category (one color, ombre, two colors) filters which palettes
 * are fetched, and a color picker edits the record's colors and shimmer values. The fields
 * skuUnit, paletteAdapter and patternAdapter are shared by nearly every method, so the adapters
 * must exist before the selection helpers run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.lipstick;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.ColorIndices;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Palette;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Pattern2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerAdjuster;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.AsyncWorker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorPrimitive;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;
import com.pf.ymk.model.YMKPrimitiveData.LipstickStyle;
import com.pf.ymk.model.YMKPrimitiveData.LipstickType;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import w.dialogs.BusyIndicatorDialog;

/**
 * Panel for BeautyMode.LIP_STICK; state lives partly in its own fields and partly in the edit
 * center record and the Stylist and StatusManager singletons, which several methods read back, so
 * updates to one of them are usually followed by saveEditData or a preview.
 */
public class LipstickPanel extends BaseMakeupPanel {

    /**
     * Lipstick type used whenever the selected pattern is Pattern2.NONE or maps to
     * LipstickType.NONE, and the key switchPalette looks up in the pattern list when the chosen
     * pattern is NONE.
     */
    private static final LipstickType DEFAULT_TYPE = LipstickType.GLOSS;

    /**
     * Endless iterator over the three categories in this fixed order; Iterables.cycle repeats
     * them, so next() after TWO_COLORS returns ONE_COLOR again. The category button and
     * advanceCategoryCycle both move it, and they rely on it sitting just past currentCategory.
     */
    private final Iterator<PaletteCategory> categoryCycle = Iterables
            .cycle(PaletteCategory.ONE_COLOR, PaletteCategory.OMBRE, PaletteCategory.TWO_COLORS)
            .iterator();
    /**
     * Taking the first element here makes ONE_COLOR current and leaves the cycle at OMBRE, so the
     * first click on the category button moves to OMBRE.
     */
    private PaletteCategory currentCategory = categoryCycle.next();

    private View paletteCategory;
    private TextView categoryText;
    private ViewFlipper categoryFlipper;
    /**
     * Holds the selected product, palette and pattern; built in initSkuUnit during
     * onActivityCreated and read without null checks almost everywhere, onIntensityChanged being
     * the exception.
     */
    SkuUnit skuUnit;
    private SeekBarUnit seekBarUnit;
    private CategoryTabUnit categoryTabUnit;
    private RecyclerView colorRecyclerView;
    private RecyclerView patternRecyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Replaced on every setPalettes call and null before the first palette load;
     * fetchPatternsAsync and loadPalettes test it for null, the other helpers assume it is set.
     */
    LipstickPaletteAdapter paletteAdapter;
    /**
     * Assigned only in fetchPatternsAsync's result callback, so each pattern fetch yields a new
     * adapter that initPatternAdapter must still wire and attach.
     */
    private LipstickPatternAdapter patternAdapter;
    /**
     * Created in initColorPicker; its InvokeAction callbacks are where picker edits turn into edit
     * records, palette-store entries and previews.
     */
    private ColorPickerUnit colorPickerUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    /**
     * Looks up the pattern grid, color grid, category button and tabs, hides the category
     * controls, then loads the product template. The Boolean emitted by loadSkuTemplate passes
     * unchanged through refreshAfterLoad, which resyncs the category label, into
     * applyPaletteSelection, where it decides between restoring intensity from the record and only
     * refreshing the panel.
     */
    @Override
    protected Completable applyTemplate(EditTemplate template) {
        initPatternGrid();
        initColorGrid();
        initPaletteCategory();
        initCategoryTabs();
        // setPanelVisible touches categoryTabUnit and paletteCategory, so it has to follow
        // initPaletteCategory and initCategoryTabs.
        setPanelVisible(false);
        return loadSkuTemplate(skuUnit)
                .map(this::refreshAfterLoad)
                .flatMapCompletable(this::applyPaletteSelection);
    }

    /**
     * Side step in the Rx chain: updates the category label from the loaded palette and returns
     * its input so the flag reaches applyPaletteSelection.
     */
    private Boolean refreshAfterLoad(Boolean applyPatternLaunchOnCompletion) throws Exception {
        syncPaletteCategory();
        return applyPatternLaunchOnCompletion;
    }

    /**
     * Single.fromFuture blocks until the pattern fetch completes, which is why it subscribes on
     * Schedulers.io(); the result is then handled on the main thread and turned into a Completable
     * that completes once applyPatternsAndPalettes returns, not when its nested palette reload
     * ends.
     */
    private CompletableSource applyPaletteSelection(Boolean applyPatternLaunchOnCompletion) throws Exception {
        return Single.fromFuture(fetchPatternsAsync())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> applyPatternsAndPalettes(applyPatternLaunchOnCompletion, list))
                .ignoreElement();
    }

    /**
     * Points the picker at the selected product, wires the adapter built during the pattern fetch,
     * and reloads palettes without a forced preview. When that reload finishes, a false flag means
     * intensity is restored from the record once the edit view is resumed; in both branches
     * refreshPanelState then binds the product.
     */
    private void applyPatternsAndPalettes(Boolean applied, List list) throws Exception {
        colorPickerUnit.setSkuId(skuUnit.getSelectedSku().getGuid());
        initPatternAdapter();
        applyPaletteDirect(applied, false, false, new SelectionCallback() {
            @Override
            public void onFinished() {
                // With an empty id, onSkuIdChanged hides the category controls for a non-built-in
                // product and shows them for a built-in one, and returns to the color tab.
                onSkuIdChanged("");
                if (!applied) {
                    runWhenResumed(this::restoreIntensity);
                } else {
                    refreshPanelState();
                }
            }

            private void restoreIntensity() {
                syncIntensityFromRecord();
                refreshPanelState();
            }
        });
    }

    /**
     * Binds the selected product to the panel and, when palette position 0 is selected, also hides
     * the product info and the intensity seek bar.
     */
    private void refreshPanelState() {
        bindSelectedSku(skuUnit);
        if (isFirstItemSelected()) {
            hidePanelIntensityAndRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_lipstick, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initControls must run before initColorPicker, because the picker is given seekBarUnit
        // and loadStoredEditData reads the edit record into it.
        super.onActivityCreated(savedInstanceState);

        initControls();
        initColorPicker();
    }

    /**
     * Position 0 of the palette list gets special handling throughout: selecting it clears the
     * pattern selection and hides intensity, saveEditData stores EMPTY_SKU for it, and
     * selectPatternItem moves off it to position 1. Requires paletteAdapter to be set.
     */
    private boolean isFirstItemSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    /**
     * Creates the color picker with callbacks that map its actions onto the panel, links it to the
     * intensity seek bar, then loads any stored record into it. The compare handler is created
     * once here and shared by startCompare and stopCompare.
     */
    private void initColorPicker() {
        final ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            @Override
            public void setColors(List<DetectedColor> customColors) {
                // The passed list isn't read here; applyPreview takes the picker's pending colors
                // through consumePending, records image state and forces a refresh.
                applyPreview(true, true);
            }

            @Override
            public Completable prepare() {
                // Marks the selected palette as edited in ColorPaletteEditor before writing the
                // picker state into the record and applying it.
                final Palette palette = paletteAdapter.getSelectedItem().getPalette();
                ColorPaletteEditor.getInstance().markEdited(palette.getSkuGuid(), palette.getId());
                return buildApplyParams();
            }

            private void syncSelectedColor() {
                // Guards against an invalid selected position before copying the picker colors
                // into that list item and redrawing only that row.
                if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }
            }

            @Override
            public void onColorEdited() {
                createPaletteEntry();
            }

            @Override
            public void onUploadConfirmed() {
                paletteAdapter.notifyDataSetChanged();
            }

            @Override
            public void reset() {
                // Restores the colors kept in ColorPaletteStore for the current palette. Both the
                // live record and the store-derived record from currentEditCenter must have
                // colors, otherwise nothing happens. The stored colors go into the picker at the
                // first color's intensity, the edited mark is cleared, the record is rebuilt and
                // applied, the stored palette info is saved under the live record's pattern and
                // palette ids, and the stored pattern is re-applied. The busy session closes on
                // success and failure alike.
                final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
                if (storedRecord == null || CollectionUtils2.isEmpty((Collection<?>) storedRecord.getColors())) {
                    return;
                }
                // When the record or store entry is missing this is a fresh DataEditCenter, whose
                // record is then expected to be null or color-less so the method returns at the
                // next check.
                final DataEditCenter intermediateEditCenter = currentEditCenter();
                final DataEditCenter.DataEditRecord renewedRecord = intermediateEditCenter.getEditData();
                if (renewedRecord == null || CollectionUtils2.isEmpty((Collection<?>) renewedRecord.getColors())) {
                    return;
                }
                final List colors = renewedRecord.getColors();
                final YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = renewedRecord.getPaletteInfo();
                applyColorList(colors, ((DetectedColor) colors.get(0)).getIntensity());
                final BusySession busySession = newBusySession();
                ColorPaletteEditor.getInstance().clearEdited(renewedRecord.getSku().getGuid(), renewedRecord.getPaletteGuid());
                // The steps run in sequence: buildApplyParams must write the record from the
                // picker (which now holds the stored colors) before the palette info is saved and
                // the pattern is switched.
                addDisposable(
                        buildApplyParams().andThen(PanelDataCenter.savePaletteInfo(storedRecord.getPatternGuid(), storedRecord.getPaletteGuid(), paletteInfo))
                        .andThen(applyPattern(renewedRecord.getPatternGuid()))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(busySession::close)
                        .subscribe(
                                () -> notifyColorsChanged(colors),
                                throwable -> logResetFailure(throwable)));
            }

            private void logResetFailure(Throwable throwable) throws Exception {
                Log.e("LipstickPanel", "[onReset] failed.", throwable);
            }

            // Calls this InvokeAction's own setColors, which renders a recorded, forced preview
            // with the restored colors.
            private void notifyColorsChanged(List colors) throws Exception {
                setColors(colors);
            }

            @Override
            public void openCamera() {
                // Starts the camera with the current product, palette and pattern guids; the
                // palette guid is sent both as SkuItemGuid and as PaletteGuid. It reads the
                // selected items of both adapters, so both lists need a selection.
                ColorPrimitive colorPrimitive = paletteAdapter.getSelectedItem().getPalette().getData();
                PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();
                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", colorPrimitive.getGuid())
                        .putExtra("PatternGuid", patternData.getGuid())
                        .putExtra("PaletteGuid", colorPrimitive.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)
                );
            }

            @Override
            public void startCompare() {
                // Loads the store-derived record's palette info and pattern list into the picker
                // and hands the picker plus that edit center to the compare handler; stopCompare
                // puts the live record's values back.
                final DataEditCenter editCenter = currentEditCenter();
                final DataEditCenter.DataEditRecord editData = editCenter.getEditData();
                if (editData != null) {
                    colorPickerUnit.setPaletteInfo(editData.getPaletteInfo());
                    updatePatternOptions(editData);
                }

                compareHandler.show(colorPickerUnit, editCenter);
            }

            @Override
            public void stopCompare() {
                // Reads the live edit center, not currentEditCenter, so the picker returns to the
                // values being edited.
                final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
                if (storedRecord != null) {
                    colorPickerUnit.setPaletteInfo(storedRecord.getPaletteInfo());
                    updatePatternOptions(storedRecord);
                }
                compareHandler.hide(colorPickerUnit);
            }

            // Copies the picker state into the live record in a fixed order: the seek bar takes
            // the first picker color's intensity, the selected list item takes the picker colors,
            // then saveEditData rebuilds the record and reads that seek bar progress, so the first
            // step must stay first. Needs at least one picker color. Returns the Completable that
            // applies the selected palette and pattern to the edit center.
            Completable buildApplyParams() {
                seekBarUnit.setProgress(colorPickerUnit.getColors().get(0).getIntensity());
                syncSelectedColor();
                saveEditData();
                final PatternData patternData = patternAdapter.getSelectedItem().getPattern().getData();
                return PanelDataCenter.applyPalette(paletteAdapter.getSelectedItem().getPalette().getData(), patternData,
                        getEditCenter(), getBeautyMode());
            }

            // Builds an edit center whose record carries the pattern, colors, intensity, gloss and
            // style saved for the current palette in ColorPaletteStore. Without a live record or a
            // store entry it returns a fresh DataEditCenter; with an entry whose color list is
            // empty it returns the constructed copy unchanged. Intensity comes from the first
            // stored color.
            DataEditCenter currentEditCenter() {
                final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
                if (storedRecord == null) {
                    return new DataEditCenter();
                }

                final ColorPaletteStore.ColorPaletteEntry paletteEntry = ColorPaletteStore.getInstance().getEntry(storedRecord.getPaletteGuid());
                if (paletteEntry == null)
                    return new DataEditCenter();

                // Edits the edit center built here from getEditCenter() instead of calling
                // setEditData on the live one.
                final DataEditCenter editCenter = new DataEditCenter(getEditCenter());
                final List<DetectedColor> colors = paletteEntry.getColors();
                if (!CollectionUtils2.isEmpty((Collection<?>) colors)) {
                    final YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = paletteEntry.getPaletteInfo();
                    final DataEditCenter.DataEditRecord editData = editCenter.getEditData();
                    editData.setPatternGuid(paletteEntry.getPatternGuid());
                    editData.setColors(colors);
                    editData.setIntensity(colors.get(0).getIntensity());
                    editData.setGloss(paletteInfo.getGloss());
                    editData.setDataStyle(new DataEditCenter.EditDataStyle(paletteInfo.getStyleType(), paletteInfo.getBlendMode(), paletteInfo.getFeather(), paletteInfo.getOpacity()));
                    editCenter.setEditData(editData);
                }
                return editCenter;
            }

            // Saves a shimmer palette info built from the picker values under the live record's
            // pattern and palette ids; with no record it completes at once. After the save,
            // switching to the main thread, a holographic pattern also refreshes that palette's
            // list item.
            @Override
            public Completable onShimmerValuesChanged(int gloss, int gloss0, int gloss1,
                                             int holographic, int holographic0, int holographic1, int matte) {
                final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
                if (storedRecord == null) {
                    return Completable.complete();
                }
                return PanelDataCenter.savePaletteInfo(storedRecord.getPatternGuid(),
                        storedRecord.getPaletteGuid(),
                        buildEditRecord(gloss, gloss0, gloss1, holographic, holographic0, holographic1, matte)
                ).observeOn(AndroidSchedulers.mainThread())
                        .andThen(Completable.fromRunnable(() -> updateHolographicPalette(storedRecord)));
            }

            private void updateHolographicPalette(DataEditCenter.DataEditRecord storedRecord) {
                // The record's pattern guid doubles as a lipstick type name here; only HOLOGRAPHIC
                // triggers the list refresh.
                if (LipstickType.fromName(storedRecord.getPatternGuid()) == LipstickType.HOLOGRAPHIC) {
                    paletteAdapter.refreshPaletteInfo(storedRecord.getPaletteGuid());
                }
            }

            @Override
            public Completable onPatternChanged(ColorPickerAdjuster.PatternItem patternItem) {
                return applyPattern(patternItem.name);
            }

            // Stores the new pattern for the record's palette, then re-applies the selected
            // palette through switchPalette; when its callback runs, the requested pattern's
            // position in the rebuilt adapter is emitted and switchToPattern selects it. With no
            // record it completes immediately.
            private Completable applyPattern(final String skuItemId) {
                final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
                if (storedRecord == null) {
                    return Completable.complete();
                }

                return PanelDataCenter.changePattern(
                        storedRecord.getPatternGuid(),
                        storedRecord.getPaletteGuid(),
                        skuItemId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .andThen(Single.create((SingleOnSubscribe<Integer>) emitter -> emitPatternPosition(skuItemId, emitter))
                                .flatMapCompletable(integer -> switchToPattern(skuItemId, integer)));
            }

            // The Single emits only when switchPalette invokes its callback; the position is
            // looked up afterwards because switchPalette refetches patterns and replaces
            // patternAdapter.
            private void emitPatternPosition(String skuItemId, SingleEmitter<Integer> emitter) throws Exception {
                final ColorItem currentColorItem = paletteAdapter.getSelectedItem();
                switchPalette(currentColorItem.getPalette(), false, () -> onPatternColorApplied(emitter, skuItemId));
            }

            private void onPatternColorApplied(SingleEmitter<Integer> emitter, String skuItemId) {
                emitter.onSuccess(patternAdapter.getPositionByKey(skuItemId));
            }

            // A position the adapter rejects fails the chain with IndexOutOfBoundsException;
            // otherwise the pattern is set on the product unit, on Stylist and as StatusManager's
            // pattern guid, in that order.
            private CompletableSource switchToPattern(String skuItemId, Integer integer) throws Exception {
                if (!patternAdapter.isValidPosition(integer)) {
                    throw new IndexOutOfBoundsException("updatePattern to a wrong position");
                }

                final Pattern2 p = patternAdapter.getItem(integer).getPattern();
                skuUnit.setPattern(p);
                setStylistPattern(p);
                StatusManager.getInstance().setPatternGuid(skuItemId);
                return Completable.complete();
            }

            // The values come in the colour picker's order: gloss, shimmer intensity, granularity,
            // density, shimmer r, g, b.
            private YmkDatabase.PaletteInfos.PaletteInfo buildEditRecord(int triple, int triple0, int triple1, int holographic, int holographic0, int holographic1, int matte) {
                return YmkDatabase.PaletteInfos.PaletteInfo.shimmer(triple, triple0, triple1, holographic, holographic0, holographic1, matte);
            }

            // Seeds ColorPaletteStore with the record's colors the first time a palette is edited:
            // only when no entry exists for the record's palette guid does it build one, using the
            // record's pattern guid and the default palette info from the database. An existing
            // entry is never overwritten here, so later edits keep the first snapshot that reset
            // and compare read.
            void createPaletteEntry() {
                final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
                if (storedRecord == null) {
                    return;
                }

                if (ColorPaletteStore.getInstance().getEntry(storedRecord.getPaletteGuid()) == null) {
                    final List<DetectedColor> colors = storedRecord.getColors();
                    // Writes the record's single intensity into each of the record's own color
                    // objects before they are stored.
                    for (DetectedColor dc : colors) {
                        dc.setIntensity(storedRecord.getIntensity());
                    }
                    final ColorPaletteStore.ColorPaletteEntry paletteEntry =
                            new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(storedRecord.getPaletteGuid())
                                    .setPatternGuid(storedRecord.getPatternGuid())
                                    .setColors(colors)
                                    .setPaletteInfo(defaultPaletteInfo())
                                    .build();
                    ColorPaletteStore.getInstance().put(paletteEntry);
                }
            }
        });
        // Links the picker to the same seek bar the product unit uses, then fills the picker from
        // the current record.
        colorPickerUnit.setSeekBarUnits(seekBarUnit);
        loadStoredEditData();
    }

    /**
     * Fills the picker from the live record: colors at the record's intensity and the pattern list
     * synchronously, palette info from the database on the background scheduler and applied on the
     * main thread. With no record, the empty list disables the picker and the intensity argument
     * is never used.
     */
    private void loadStoredEditData() {
        final DataEditCenter.DataEditRecord storedRecord = getEditCenter().getEditData();
        if (storedRecord != null) {
            applyColorList(storedRecord.getColors(), storedRecord.getIntensity());
            updatePatternOptions(storedRecord);
            Single.fromCallable(() -> loadPaletteInfo(storedRecord))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RxSchedulers2.subscriber(this::setPickerPaletteInfo));
        } else {
            applyColorList(Collections.emptyList(), -1);
        }
    }

    private static YmkDatabase.PaletteInfos.PaletteInfo loadPaletteInfo(DataEditCenter.DataEditRecord storedRecord) throws Exception {
        return PanelDataCenter.getPaletteInfo(storedRecord.getPatternGuid(), storedRecord.getPaletteGuid());
    }

    private void setPickerPaletteInfo(YmkDatabase.PaletteInfos.PaletteInfo paletteInfo) throws Exception {
        colorPickerUnit.setPaletteInfo(paletteInfo);
    }

    /**
     * Builds the picker's pattern list from every LipstickType except NONE, in enum order, and
     * marks the one whose name equals the record's pattern guid. If none matches, an "undefined"
     * item with no gloss, shimmer or texture is appended and selected. Example: if the record
     * matches the third non-NONE type, selectedIndex becomes 2.
     */
    private void updatePatternOptions(DataEditCenter.DataEditRecord storedRecord) {
        final List<ColorPickerAdjuster.PatternItem> items = new LinkedList<>();
        LipstickType[] values = LipstickType.values();
        int selectedIndex = -1;
        for (LipstickType type : values) {
            if (LipstickType.NONE == type) {
                continue;
            }
            if (type.getName().equals(storedRecord.getPatternGuid())) {
                // items.size() is taken before the add, so it is the index the matching item is
                // about to get.
                selectedIndex = items.size();
            }
            items.add(new ColorPickerAdjuster.PatternItem(type.getName(),
                    type.getDisplayName(),
                    type.hasGloss(),
                    type.hasShimmer(),
                    type.hasTexture()));
        }

        if (selectedIndex == -1) {
            selectedIndex = items.size();
            items.add(new ColorPickerAdjuster.PatternItem("undefined", "undefined",
                    false, false, false));
        }

        colorPickerUnit.setPatterns(items, selectedIndex);
    }

    /**
     * Fetch default style of current sku item and palette
     *
     * @return the default palette info
     */
    private YmkDatabase.PaletteInfos.PaletteInfo defaultPaletteInfo() {
        return PanelDataCenter.getPaletteInfo(skuUnit.getSelectedPattern().getId(), skuUnit.getSelectedPalette().getId());
    }

    /**
     * Overwrites each color's intensity in place before handing the list to the picker; a null or
     * empty list only disables the picker.
     */
    private void applyColorList(List<DetectedColor> colors, int intensity) {
        if (!CollectionUtils2.isEmpty((Collection<?>) colors)) {
            for (DetectedColor color : colors) {
                color.setIntensity(intensity);
            }
            colorPickerUnit.setColors(colors);
            colorPickerUnit.setEnabled(true);
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    /**
     * Ignores events whose state wasn't restored. The previously selected product guid is captured
     * before pickSession changes the selection from the session, so handleImageState can tell
     * whether the product changed.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent e) {
        super.onImageStateChanged(e);
        final SessionState sessionState = e.getSessionState();
        if (!e.isStateRestored()) {
            return;
        }
        final String lastSkuId = skuUnit.getSelectedSku().getGuid();
        addDisposable(skuUnit.pickSession(sessionState)
                .subscribe(() -> handleImageState(lastSkuId, sessionState),
                        throwable -> Log.e("LipstickPanel", "[onImageStateChanged] pickSession failed.", throwable)));
    }

    /**
     * Resynchronizes the panel after a restore. Without an edit record it reloads palettes,
     * refetching them only if the product changed. With one, the seek bar takes the record
     * intensity and one of three paths runs: a different product reloads palettes (and for a
     * built-in product also patterns) before binding; the same built-in product selects the
     * pattern, then either reloads palettes when the palette isn't listed or selects it directly;
     * any other product selects the palette directly.
     */
    private void handleImageState(String lastSkuId, SessionState sessionState) throws Exception {
        final boolean isSameSkuUnit = skuUnit.getSelectedSku().getGuid().equals(lastSkuId);
        onSkuIdChanged(lastSkuId);

        // Load editing record
        if (!hasEditRecord(sessionState)) {
            loadPalettes(!isSameSkuUnit);
            return;
        }

        // Load sku unit states
        final int intensity = getCurrentIntensity(sessionState);
        seekBarUnit.setProgress(intensity);
        final Palette p = skuUnit.getSelectedPalette();
        final Pattern2 pattern = skuUnit.getSelectedPattern();
        final ColorPrimitive paletteColor = p.getData();
        final PatternData patternData = pattern.getData();
        // Checked against the current list before any branch replaces it via applyPaletteDirect.
        final boolean paletteMissing = isPaletteMissing(paletteColor);

        // Start restoring sequence of sku unit
        if (!isSameSkuUnit) {
            Log.d("LipstickPanel", "different sku unit");
            syncPaletteCategory();
            applyPaletteDirect(false, false, false, new SelectionCallback() {
                @Override
                public void onFinished() {
                    if (skuUnit.isBuiltinSku()) {
                        Log.d("LipstickPanel", "different sku unit with built-in sku");
                        loadPatternsThen(new CompletionCallback() {
                            @Override
                            public void onFinished() {
                                bindSelectedSku(skuUnit);
                            }
                        });
                    } else {
                        bindSelectedSku(skuUnit);
                    }
                }
            });
        } else if (skuUnit.isBuiltinSku()) {
            selectPatternData(patternData);
            if (paletteMissing) {
                Log.d("LipstickPanel", "changed palette to one or two color");
                syncPaletteCategory();
                applyPaletteDirect(false, false, false, new SelectionCallback() {
                    @Override
                    public void onFinished() {
                        bindSelectedSku(skuUnit);
                    }
                });
            } else {
                Log.d("LipstickPanel", "go directly to palette");
                selectPaletteItem(p, false);
                bindSelectedSku(skuUnit);
            }
        } else {
            Log.d("LipstickPanel", "not a built-in sku, directly go to palette");
            selectPaletteItem(p, false);
            bindSelectedSku(skuUnit);
        }
    }

    @Override
    public void onPatternCountChange(SkuUnit sender, int mode) {
        super.onPatternCountChange(sender, mode);
        int refreshButtonVisibility = View.VISIBLE;
        if (mode == 0) {
            refreshButtonVisibility = View.INVISIBLE;
        }
        ViewGroupFinder.find(getView(), R.id.editingManualButton)
                .setVisibility(refreshButtonVisibility);
    }

    /**
     * Callers must check hasEditRecord first; this dereferences the edit center data and its
     * record.
     */
    private static int getCurrentIntensity(SessionState sessionState) {
        return sessionState.getEditCenterData().getEditData().getIntensity();
    }

    private static boolean hasEditRecord(SessionState sessionState) {
        return sessionState.getEditCenterData() != null
                && sessionState.getEditCenterData().getEditData() != null;
    }

    /**
     * Whether the palette isn't listed in the palette adapter.
     *
     * @param colorPrimitive the sku color primitive
     * @return true if the palette has no position in the adapter
     */
    private boolean isPaletteMissing(ColorPrimitive colorPrimitive) {
        final String paletteId = colorPrimitive.getGuid();
        final int paletteIndex = paletteAdapter.positionOfId(paletteId);
        Log.d("LipstickPanel", "paletteIndex: " + paletteIndex);
        return paletteIndex == -1;
    }

    /**
     * Falls back to 50 when there is no record, moves the seek bar there and writes the value back
     * into the record, which is a no-op without one.
     */
    private void syncIntensityFromRecord() {
        DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
        int intensity = 50;
        if (record != null) {
            intensity = record.getIntensity();
        }
        seekBarUnit.setProgress(intensity);
        applyIntensity(intensity);
    }

    private void initControls() {
        // The seek bar must exist first, because initSkuUnit passes seekBarUnit to the product
        // unit builder.
        initIntensitySeekBar();
        initSkuUnit();
    }

    private void initIntensitySeekBar() {
        // Only user drags are handled; the many programmatic setProgress calls in this class
        // return early and trigger no preview. A drag marks an edit, writes the intensity into the
        // record and previews, with the forced refresh used only when the dispatch isn't
        // immediate.
        seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean immediately) {
                if (!fromUser) {
                    return;
                }
                notifyEditStart();
                onIntensityChanged(progress);
                applyPreview(false, !immediately);
            }
        };
        seekBarUnit.setListener(UnitFactory.fromEditView(this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId).build());
        // Starts the seek bar and Stylist at 50 so both agree before any record or palette is
        // loaded.
        seekBarUnit.setProgress(50);
        setStylistPaletteIntensity(50);
    }

    /**
     * Pushes the seek bar intensity to Stylist. If the picker has pending colors they go to
     * Stylist and the first color's intensity overrides the seek bar value; otherwise the stored
     * record is reloaded into the picker. Stylist is then prepared and a preview is requested on a
     * new DataEditCenter built from the current one. forcePreview picks a task that forces refresh
     * and updates the cache, and recordImageState is passed to the request. Any failure is only
     * logged.
     */
    private void applyPreview(boolean recordImageState, boolean forcePreview) {
        final int intensity = seekBarUnit.getProgress();
        setStylistPaletteIntensity(intensity);
        if (colorPickerUnit.consumePending()) {
            Stylist.getInstance().setColors(colorPickerUnit.getColors());
            setStylistPaletteIntensity(colorPickerUnit.getColors().get(0).getIntensity());
        } else {
            loadStoredEditData();
        }
        try {
            Stylist.getInstance().prepare();
            BeautifierTaskInfo taskInfo = forcePreview
                    ? BeautifierTaskInfo.builder().forceRefresh().withPreview().updateCache().build()
                    : BeautifierTaskInfo.builder().withPreview().build();
            requestPreview(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(getEditCenter()), taskInfo)
                    .setCallback(Stylist.getInstance().defaultCallback)
                    .setRecordState(recordImageState)
                    .build());
        } catch (Throwable t) {
            Log.wtf("LipstickPanel", "updatePreview", t);
        }
    }

    /**
     * Both tabs flip categoryFlipper to the child at the selected tab's position; the color tab is
     * selected at start.
     */
    private void initCategoryTabs() {
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);

        categoryTabUnit = new CategoryTabUnit(getView()) {
            @Override
            void onColorTabSelected(View sender, int position, boolean isByUser) {
                categoryFlipper.setDisplayedChild(position);
            }

            @Override
            void onTextureTabSelected(View sender, int position, boolean isByUser) {
                categoryFlipper.setDisplayedChild(position);
            }
        };
        categoryTabUnit.bindClickListeners();
        categoryTabUnit.selectTab(categoryTabUnit.colorTab);
    }

    /**
     * On a series change the product is bound, palettes are reloaded through onSeriesSelected, and
     * the picker is pointed at the original metadata's guid.
     */
    private void initSkuUnit() {
        skuUnit = new SkuUnit.Builder(this)
                .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit sender, SkuMetadata originalInfo, boolean userTrigger) {
                        bindSelectedSku(sender);
                        onSeriesSelected();
                        colorPickerUnit.setSkuId(originalInfo.getGuid());
                    }
                })
                .setSeekBar(0, seekBarUnit)
                .withDefaults()
                .build();
    }

    /**
     * Shows the category controls only for a built-in product, relabels the category from the
     * selected palette, and reloads palettes with a forced preview whose second flag is on,
     * returning to the color tab when done.
     */
    private void onSeriesSelected() {
        setPanelVisible(skuUnit.isBuiltinSku());
        ColorPrimitive colorPrimitive = skuUnit.getSelectedPalette().getData();
        syncPaletteCategory();
        applyPaletteDirect(true, true, false, new SelectionCallback() {
            @Override
            public void onFinished() {
                categoryTabUnit.selectTab(categoryTabUnit.colorTab);
            }
        });
    }

    /**
     * checkNotNull rejects a null id. A non-built-in product hides the category controls and a
     * built-in one shows them; the color tab is selected in every case.
     */
    private void onSkuIdChanged(String skuId) {
        ActivityIntentSource.checkNotNull(skuId);
        if (!skuUnit.isBuiltinSku()) {
            setPanelVisible(false);
        } else if (!skuId.equalsIgnoreCase(skuUnit.getSelectedSku().getGuid())
                || skuUnit.isBuiltinSku()) {
            setPanelVisible(true);
        }
        categoryTabUnit.selectTab(categoryTabUnit.colorTab);
    }

    private void setPanelVisible(boolean visible) {
        categoryTabUnit.setContainerVisibility(visible ? View.VISIBLE : View.GONE);
        setCategoryVisible(visible);
    }

    private void initColorGrid() {
        colorRecyclerView = (RecyclerView) findView(R.id.colorGridView);
        // Without an item animator, notifyItemChanged on a palette row redraws it immediately
        // instead of cross-fading.
        colorRecyclerView.setItemAnimator(null);
    }

    /**
     * Builds a fresh adapter and registers its triggers while the field still holds that adapter,
     * then replaces the field with the adapter returned by SkuItemActionUnit.bindItem and attaches
     * it with a horizontal layout. updatePatternSelection at the end needs patternAdapter to
     * exist.
     */
    private void setPalettes(List<Palette> palettes) {
        paletteAdapter = new LipstickPaletteAdapter(getActivity(), palettes);
        registerPaletteTriggers();
        paletteAdapter = new SkuItemActionUnit(skuUnit.getPanel()).bindItem(paletteAdapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(layoutManager);
        colorRecyclerView.setAdapter(paletteAdapter);

        updatePatternSelection();
    }

    private void registerPaletteTriggers() {
        // NONE view type: a tap on a different position marks an edit and reloads patterns through
        // selectPalette with a forced preview. Taps on the current position are consumed without
        // effect.
        paletteAdapter.setOnItemTriggerListener(LipstickPaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    notifyEditStart();
                    selectPalette(event.getPosition(), true);
                }
                return true;
            }
        });

        // COLOR view type: a tap on a different position selects it and applies that palette
        // through selectPaletteColor with its second flag off and no callback work.
        paletteAdapter.setOnItemTriggerListener(LipstickPaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    notifyEditStart();
                    paletteAdapter.setSelectedPosition(event.getPosition());
                    final ColorItem item = paletteAdapter.getSelectedItem();
                    selectPaletteColor(item, false, SelectionCallback.EMPTY);
                }
                return true;
            }
        });
    }

    /**
     * Restores intensity from the record, then selects position 0; palettes are refetched first
     * only when selectFirst is true or no adapter exists yet.
     */
    private void loadPalettes(boolean selectFirst) {
        syncIntensityFromRecord();
        if (selectFirst || paletteAdapter == null) {
            FutureBinder.bind(fetchPalettesAsync(), new UnitBoundCallback<List<Palette>>(newBusySession()) {
                @Override
                public void onSuccess(List<Palette> palettes) {
                    setPalettes(palettes);
                    selectPalette(0, false);
                }
            });
        } else {
            selectPalette(0, false);
        }
    }

    /**
     * Clears the product's palette to Palette.NONE, selects and scrolls to the position, then
     * refetches patterns, rebuilds the pattern adapter with no selection, and applies through
     * applySelectedPalette, which reads that Palette.NONE back from skuUnit.
     */
    private void selectPalette(int position, boolean forcePreview) {
        skuUnit.setPalette(Palette.NONE);
        paletteAdapter.setSelectedPosition(position);
        RecyclerViewScroller.scrollToPosition(colorRecyclerView, position);

        FutureBinder.bind(fetchPatternsAsync(), new UnitBoundCallback<List<Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<Pattern2> list) {
                initPatternAdapter();
                patternAdapter.clearSelection();
                applySelectedPalette(forcePreview);
            }
        });
    }

    /**
     * Loads colors for the product's selected palette, then sets the Stylist pattern, rebuilds the
     * record, optionally renders a recorded forced preview, and in every case hides product info
     * and the intensity seek bar.
     */
    private void applySelectedPalette(boolean forcePreview) {
        loadPatternsForPalette(skuUnit.getSelectedPalette(), new FinishCallback() {
            @Override
            public void onFinished() {
                setStylistPattern(skuUnit.getSelectedPattern());
                saveEditData();
                if (forcePreview) {
                    applyPreview(true, true);
                }

                hidePanelIntensityAndRefresh();
            }
        });
    }

    /**
     * Hides the product item info and the intensity seek bar; INVISIBLE keeps the bar's layout
     * space.
     */
    private void hidePanelIntensityAndRefresh() {
        hideProductItemInfo();
        seekBarUnit.setUnitVisibility(View.INVISIBLE);
    }

    private void showIntensity() {
        seekBarUnit.setUnitVisibility(View.VISIBLE);
    }

    /**
     * The category button is wrapped in a permission check and a click guard. Each click deselects
     * the product (NO_SKU), moves to the next category in the cycle, relabels, and refetches
     * palettes with a forced preview and forcePick on, so selectPaletteItem prefers position 1.
     * Afterwards, landing on Palette.NONE hides intensity; anything else binds the product and
     * shows the seek bar.
     */
    private void initPaletteCategory() {
        paletteCategory = findView(R.id.paletteCategory);
        categoryText = (TextView) findView(R.id.paletteCategoryText);
        paletteCategory.setOnClickListener(PermissionChecker.wrap(PermissionChecker.forActivity(getActivity()),
                getClickWrapper().guard(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skuUnit.setSelectedSku(SkuManager2.NO_SKU);
                        setCurrentCategory(categoryCycle.next());
                        setCategoryText(currentCategory.stringId);
                        applyPaletteDirect(true, false, true, new SelectionCallback() {
                            @Override
                            public void onFinished() {
                                if (isDefaultPalette()) {
                                    hidePanelIntensityAndRefresh();
                                } else {
                                    bindSelectedSku(skuUnit);
                                    showIntensity();
                                }
                            }
                        });
                    }
                })
        ));
    }

    private boolean isDefaultPalette() {
        return skuUnit.getSelectedPalette() == Palette.NONE;
    }

    /**
     * Sets the category from the selected palette, then advances the cycle past it so the next
     * click moves to the following category. Example: an ombre palette makes OMBRE current, the
     * cycle is moved until next() returns OMBRE, and the next click yields TWO_COLORS.
     */
    private void syncPaletteCategory() {
        setCurrentCategory(paletteCategoryFor(skuUnit.getSelectedPalette()));
        advanceCategoryCycle();
        setCategoryText(currentCategory.stringId);
    }

    // Moves the cycling iterator just past the current category.
    private void advanceCategoryCycle() {
        // Ends after at most three next() calls, because the cycle holds every category value.
        while (currentCategory != categoryCycle.next()) {
        }
    }

    private void setCategoryVisible(boolean visible) {
        paletteCategory.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCurrentCategory(PaletteCategory currentCategory) {
        this.currentCategory = currentCategory;
    }

    private void setCategoryText(int text) {
        categoryText.setText(text);
    }

    /**
     * One color or fewer gives ONE_COLOR; otherwise an UPPER_LOWER style gives TWO_COLORS and
     * anything else, including no stored style, gives OMBRE. Example: a two-color palette with no
     * style record is OMBRE.
     */
    private static PaletteCategory paletteCategoryFor(Palette palette) {
        final int colorCount = palette.getData().getColorCount();
        if (colorCount <= 1) {
            return PaletteCategory.ONE_COLOR;
        }

        final String paletteId = palette.getId();
        final LipstickStyle style = PanelDataCenter.getLipstickStyle(paletteId);
        return (style != null && style.getStyle() == LipstickStyle.Style.UPPER_LOWER)
            ?   PaletteCategory.TWO_COLORS
            :   PaletteCategory.OMBRE;
    }

    private void initPatternGrid() {
        patternRecyclerView = (RecyclerView) findView(R.id.patternGridView);
    }

    /**
     * Must run after every fetchPatternsAsync, because each fetch creates a new adapter without a
     * listener or a RecyclerView. A tap on a different pattern marks an edit, selects it, sets it
     * on the product unit, applies it via selectPatternItem and then resyncs the lipstick type
     * shown on palette items.
     */
    private void initPatternAdapter() {
        patternAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                if (patternAdapter.getSelectedPosition() != event.getPosition()) {
                    notifyEditStart();
                    patternAdapter.setSelectedPosition(event.getPosition());
                    final BaseFragmentListAdapter.PatternItem item = (BaseFragmentListAdapter.PatternItem) patternAdapter.getSelectedItem();
                    skuUnit.setPattern(item.getPattern());

                    selectPatternItem(item);
                    updatePatternSelection();
                }
                return true;
            }
        });
        patternRecyclerView.setAdapter(patternAdapter);
    }

    /**
     * Returns early when the tapped pattern's guid equals the record's pattern guid. Otherwise the
     * pattern goes to StatusManager, the product unit and Stylist. If palette position 0 is
     * selected, position 1 is selected and its colors loaded before the seek bar and preview are
     * updated, so a palette is active when the pattern is rendered.
     */
    private void selectPatternItem(BaseFragmentListAdapter.PatternItem item) {
        final Pattern2 p = item.getPattern();
        final String skuItemId = p.getData().getGuid();
        if (skuItemId.equals(getEditSkuId())) {
            return;
        }
        StatusManager.getInstance().setPatternGuid(skuItemId);
        skuUnit.setPattern(p);
        setStylistPattern(p);

        if (isFirstItemSelected()) {
            paletteAdapter.setSelectedPosition(1);
            skuUnit.setPalette(paletteAdapter.getSelectedItem().getPalette());
            loadPatternsForPalette(skuUnit.getSelectedPalette(), new FinishCallback() {
                @Override
                public void onFinished() {
                    applyPatternSeekBar(skuItemId);
                }
            });
        } else {
            applyPatternSeekBar(skuItemId);
        }
    }

    /**
     * Chooses the seek bar progress: a palette with intensity info uses the first stored intensity
     * for this pattern and palette, leaving the bar unchanged if none is stored; other palettes
     * get getInitialIntensity without reset. Then selects the palette in the list, rebuilds the
     * record and renders a recorded, forced preview.
     */
    private void applyPatternSeekBar(String skuItemId) {
        final Palette p = skuUnit.getSelectedPalette();
        final ColorPrimitive colorPrimitive = p.getData();
        final String paletteId = colorPrimitive.getGuid();
        if (colorPrimitive.getIntensityInfo() != null) {
            List<Integer> progressList = PanelDataCenter.getIntensities(skuItemId, paletteId);
            if (progressList != null && !progressList.isEmpty()) {
                Log.d("LipstickPanel", "pattern seek bar progress: " + progressList.get(0));
                seekBarUnit.setProgress(progressList.get(0));
            }
        } else {
            seekBarUnit.setProgress(getInitialIntensity(false, Stylist.getInstance()));
        }
        selectPaletteItem(p, false);
        saveEditData();

        applyPreview(true, true);
    }

    /**
     * Skips the update when the product unit, its pattern or its palette is null.
     */
    private void onIntensityChanged(int intensity) {
        final SkuUnit s = skuUnit;
        if (s == null) return;
        final Pattern2 p = s.getSelectedPattern();
        final Palette c = skuUnit.getSelectedPalette();
        if (p == null
                || c == null) return;

        applyIntensity(intensity);
    }

    /**
     * Writes the intensity into the live record and stores it back; without a record nothing
     * changes.
     */
    private void applyIntensity(int intensity) {
        Log.d("LipstickPanel", "setMakeupStateIntensity: " + intensity);
        DataEditCenter.DataEditRecord editData = getEditCenter()
                .getEditData();
        if (editData != null) {
            editData.setIntensity(intensity);
            getEditCenter()
                    .setEditData(editData);
        }
    }

    /**
     * Rebuilds the whole edit record from current state: product (EMPTY_SKU when position 0 is
     * selected), pattern id, palette id, the palette's colors, seek bar progress, and gloss and
     * style from the stored palette info. Returns true only when both ids are non-empty.
     */
    private boolean saveEditData() {
        final String skuId = skuUnit.getSelectedPattern().getId();
        final String paletteId = skuUnit.getSelectedPalette().getId();
        YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = PanelDataCenter.getPaletteInfo(skuId, paletteId);
        DataEditCenter editCenter = getEditCenter();
        DataEditCenter.DataEditRecord editData = new DataEditCenter.DataEditRecord(
                (!isFirstItemSelected()) ? skuUnit.getSelectedSku() : SkuManager2.EMPTY_SKU,
                skuId,
                paletteId,
                null,
                PanelDataCenter.getColors(skuUnit.getSelectedPalette().getData()),
                seekBarUnit.getProgress(),
                paletteInfo.getGloss(),
                new DataEditCenter.EditDataStyle(
                        paletteInfo.getStyleType(),
                        paletteInfo.getBlendMode(),
                        paletteInfo.getFeather(),
                        paletteInfo.getOpacity()));
        // getEditPaletteId still reads the previous record here, since setEditData comes after;
        // the style name is set only when the palette changed, and with no previous record the
        // comparison is against "".
        if (!getEditPaletteId().equals(paletteId)) {
            LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(paletteId);
            editData.setStyleName(lipstickStyle != null ? lipstickStyle.getName() : null);
        }
        editCenter.setEditData(editData);
        return !TextUtils.isEmpty(skuId)
                && !TextUtils.isEmpty(paletteId);
    }

    /**
     * Refetches patterns, rebuilds the pattern adapter, sets the selected pattern on Stylist,
     * selects and scrolls to it, then runs the callback.
     */
    private void loadPatternsThen(CompletionCallback callback) {
        FutureBinder.bind(fetchPatternsAsync(), new UnitBoundCallback<List<Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<Pattern2> list) {
                initPatternAdapter();
                final PatternData patternData = skuUnit.getSelectedPattern().getData();
                setStylistPattern(skuUnit.getSelectedPattern());
                selectPatternData(patternData);
                callback.onFinished();
            }
        });
    }

    /**
     * Builds a new patternAdapter in the result callback as a side effect. Callers must call
     * initPatternAdapter after the future resolves, so that the listener is attached and the
     * adapter is set on the RecyclerView. An error is logged and fails the future.
     */
    private ListenableFuture<List<Pattern2>> fetchPatternsAsync() {
        final SettableFuture<List<Pattern2>> patternsFuture = SettableFuture.create();
        new AsyncWorker<Void, Void, List<Pattern2>>() {
            @Override
            protected List<Pattern2> doInBackground(Void... voids) throws Throwable {
                final List<Pattern2> p;
                // Consultation mode always takes the product's patterns; otherwise, with palette
                // position 0 selected, the patterns come from the palette adapter's getSkuColors.
                if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                    p = skuUnit.getPatterns();
                } else if (paletteAdapter != null
                        && isFirstItemSelected()) {
                    p = paletteAdapter.getSkuColors(skuUnit);
                } else {
                    p = skuUnit.getPatterns();
                }

                return p;
            }
        }.execute(new AsyncWorker.Callback<List<Pattern2>>() {
            @Override
            public void onResult(AsyncWorker<?, ?, List<Pattern2>> worker, List<Pattern2> result) {
                // A panel left while its patterns loaded has no activity to build the adapter on.
                if (getActivity() == null) {
                    patternsFuture.setException(new IllegalStateException("LipstickPanel is detached"));
                    return;
                }
                // Each successful fetch replaces the field here, before the future completes, so
                // code bound to the future sees the new adapter.
                patternAdapter = new LipstickPatternAdapter.Generic(LipstickPanel.this, patternRecyclerView, result);
                patternsFuture.set(result);
            }

            @Override
            public void onError(AsyncWorker<?, ?, List<Pattern2>> worker, Throwable error) throws Throwable {
                Log.e("LipstickPanel", "getPatterns", error);
                patternsFuture.setException(error);
            }
        }, new Void[0]);
        return patternsFuture;
    }

    /**
     * Refetches palettes for the current category and rebuilds the list, loads colors for the
     * product's selected palette, then selects it in the list with forceIntensity acting as
     * forcePick. With forcePreview and a selection, the selected item is applied with forceApply
     * on, so even the record's current palette is re-rendered; otherwise only the callback runs.
     */
    private void applyPaletteDirect(boolean forcePreview, boolean triggerImageState, boolean forceIntensity, SelectionCallback callback) {
        FutureBinder.bind(fetchPalettesAsync(), new UnitBoundCallback<List<Palette>>(newBusySession()) {
            @Override
            public void onSuccess(List<Palette> result) {
                setPalettes(result);
                final Palette palette = skuUnit.getSelectedPalette();
                loadPatternsForPalette(palette, new FinishCallback() {
                    @Override
                    public void onFinished() {
                        selectPaletteItem(palette, forceIntensity);
                        if (forcePreview && paletteAdapter.hasSelection()) {
                            selectPaletteColor(paletteAdapter.getSelectedItem(), triggerImageState, callback, true);
                        } else {
                            callback.onFinished();
                        }
                    }
                });
            }
        });
    }

    private ListenableFuture<List<Palette>> fetchPalettesAsync() {
        final SettableFuture<List<Palette>> palettesFuture = SettableFuture.create();
        new AsyncWorker<Void, Void, List<Palette>>() {
            @Override
            protected List<Palette> doInBackground(Void... voids) throws Throwable {
                // Filters by the current category's color count and style; for example TWO_COLORS
                // asks for two-color palettes with UPPER_LOWER style.
                return skuUnit.getPalettesWithStyle(currentCategory.colorCount, currentCategory.style);
            }
        }.execute(new AsyncWorker.Callback<List<Palette>>() {
            @Override
            public void onResult(AsyncWorker<?, ?, List<Palette>> worker, List<Palette> result) {
                palettesFuture.set(result);
            }

            @Override
            public void onError(AsyncWorker<?, ?, List<Palette>> worker, Throwable error) throws Throwable {
                Log.e("LipstickPanel", "getPalettes", error);
                palettesFuture.setException(error);
            }
        }, new Void[0]);
        return palettesFuture;
    }

    /**
     * Sets the product's palette, loads its colors into Stylist, then applies it; forceApply
     * decides whether the record's current palette is re-applied.
     */
    private void selectPaletteColor(ColorItem item, boolean resetIntensity, SelectionCallback callback, boolean forceApply) {
        skuUnit.setPalette(item.getPalette());
        loadPatternsForPalette(item.getPalette(), () -> onPaletteColorLoaded(item, resetIntensity, callback, forceApply));
    }

    private void onPaletteColorLoaded(ColorItem item, boolean resetIntensity, SelectionCallback callback, boolean forceApply) {
        applyPaletteWithPreview(item.getPalette(), resetIntensity, callback, forceApply);
    }

    private void selectPaletteColor(ColorItem item, boolean resetIntensity, SelectionCallback callback) {
        selectPaletteColor(item, resetIntensity, callback, false);
    }

    /**
     * Starts from position 1 when forcePick is set, else 0. The palette's own position wins unless
     * the product is built-in and either forcePick is set or the palette's category differs from
     * the one shown. With no usable position and an empty list nothing is selected. Example:
     * built-in product, OMBRE shown, a one-color palette at index 4: the index is dropped,
     * position 0 is selected, the pattern selection is cleared and intensity hidden.
     */
    private void selectPaletteItem(Palette palette, boolean forcePick) {
        int itemPosition = forcePick ? 1 : 0;
        int paletteIndex = paletteAdapter.positionOfId(palette.getId());
        if (skuUnit.isBuiltinSku()
                && (forcePick || (paletteIndex != RecyclerView.NO_POSITION && currentCategory != paletteCategoryFor(palette)))) {
            paletteIndex = RecyclerView.NO_POSITION;
        }

        if (paletteIndex == RecyclerView.NO_POSITION) {
            if (paletteAdapter.getItemCount() == 0)
                return;
        } else {
            itemPosition = paletteIndex;
        }

        paletteAdapter.setSelectedPosition(itemPosition);
        RecyclerViewScroller.scrollToPosition(colorRecyclerView, itemPosition);
        if (isFirstItemSelected()) {
            patternAdapter.clearSelection();
            hidePanelIntensityAndRefresh();
        }
    }

    private void selectPatternData(PatternData patternData) {
        scrollToPattern(patternData.getGuid());
        updatePatternSelection();
    }

    /**
     * Does nothing until both the pattern grid and adapter exist. A missing key still goes to
     * setSelectedPosition as NO_POSITION, but only a real position is scrolled to.
     */
    private void scrollToPattern(String patternItemId) {
        if (patternRecyclerView == null
                || patternAdapter == null) return;

        int index = patternAdapter.getPositionByKey(patternItemId);
        patternAdapter.setSelectedPosition(index);
        if (index != RecyclerView.NO_POSITION)
            RecyclerViewScroller.scrollToPosition(patternRecyclerView, index);
    }

    /**
     * A palette without colors skips rendering: for a built-in product with position 0 selected,
     * patterns are refetched and the adapter rebuilt before the callback, otherwise the callback
     * runs at once. A palette already in the record also finishes at once unless forceApply is
     * set. Everything else goes through switchPalette.
     */
    private void applyPaletteWithPreview(final Palette palette, final boolean forcePreview, final SelectionCallback callback, boolean forceApply) {
        if (CollectionUtils2.isEmpty((Collection) PanelDataCenter.getColors(palette.getData()))) {
            if (skuUnit.isBuiltinSku()
                    && isFirstItemSelected()) {
                FutureBinder.bind(fetchPatternsAsync(), new UnitBoundCallback<List<Pattern2>>(newBusySession()) {
                    @Override
                    public void onSuccess(List<Pattern2> result) {
                        initPatternAdapter();
                        callback.onFinished();
                    }
                });
            } else {
                callback.onFinished();
            }
            return;
        }
        final String paletteId = getEditPaletteId();
        ColorPrimitive colorPrimitive = palette.getData();
        if (colorPrimitive.getGuid().equals(paletteId) && !forceApply) {
            callback.onFinished();
            return;
        }
        Object beautyMode = getBeautyMode();
        com.pf.common.utility.Log.debug("LipstickPanel", new StringBuilder().append("MultiColorToolPanelMenu changePalette, BeautyMode = ").append(beautyMode == null ? "null" : beautyMode).append(" , palette = ").append(palette.getId() != null ? palette.getId() : "null").toString());
        switchPalette(palette, forcePreview, callback);
    }

    /**
     * Binds the product and records the palette guid in StatusManager, then refetches patterns and
     * rebuilds the adapter. An empty pattern list ends with the callback. Otherwise it picks a
     * pattern, sets the seek bar to the initial intensity, selects the pattern and puts it on
     * Stylist, loads the palette's colors, then sets intensity, rebuilds the record and renders a
     * recorded, forced preview before the callback.
     */
    private void switchPalette(Palette palette, boolean resetIntensity, SelectionCallback callback) {
        bindSelectedSku(skuUnit);
        final ColorPrimitive c = palette.getData();
        final Stylist stylist = Stylist.getInstance();
        final String paletteId = c.getGuid();
        StatusManager.getInstance().setPaletteGuid(paletteId);

        FutureBinder.bind(fetchPatternsAsync(), new UnitBoundCallback<List<Pattern2>>(newBusySession()) {
            @Override
            public void onSuccess(List<Pattern2> patterns) {
                initPatternAdapter();
                if (patternAdapter.getItemCount() <= 0) {
                    callback.onFinished();
                    return;
                }

                // A built-in product keeps its selected pattern; others use the default pattern. A
                // NONE id is looked up as DEFAULT_TYPE's name, and a key not in the list falls
                // back to position 0.
                final String patternId = (skuUnit.isBuiltinSku() ? skuUnit.getSelectedPattern() : skuUnit.getDefaultPattern(true)).getId();
                int itemPosition = patternAdapter.getPositionByKey(Pattern2.NONE.getId().equals(patternId)
                        ? DEFAULT_TYPE.getName() : patternId);
                itemPosition = itemPosition != RecyclerView.NO_POSITION ? itemPosition : 0;
                skuUnit.setPattern(patternAdapter.getItemCount() > 0
                        ? patternAdapter.getItem(itemPosition).getPattern()
                        : Pattern2.NONE);

                final int intensity = getInitialIntensity(resetIntensity, stylist);
                seekBarUnit.setProgress(intensity);
                patternAdapter.setSelectedPosition(itemPosition);
                final Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
                final PatternData patternData = pattern.getData();
                selectPatternData(patternData);

                setStylistPattern(pattern);
                loadPatternsForPalette(palette, new FinishCallback() {
                    @Override
                    public void onFinished() {
                        setStylistPaletteIntensity(intensity);
                        saveEditData();

                        applyPreview(true, true);
                        callback.onFinished();
                    }
                });
            }
        });
    }

    /**
     * Uses 50 for a built-in product when resetting, otherwise Stylist's current intensity, then
     * maps that value through the product's color indices and returns the primary index, so the
     * result can differ from the input.
     */
    private int getInitialIntensity(boolean resetIntensity, Stylist stylist) {
        final int progress = skuUnit.isBuiltinSku() && resetIntensity ? 50
                : stylist.getIntensity();
        ColorIndices indices = new ColorIndices.Builder().setIndex(progress).build();
        return skuUnit.getColorIndices(indices).getPrimaryIndex();
    }

    /**
     * Chooses the lipstick type shown on palette items: from the selected pattern's id, or
     * DEFAULT_TYPE for a NONE pattern or NONE type. A selection in the pattern list overrides it
     * with the type named by the selected key, and that key (or "" with no selection) is passed
     * along.
     */
    private void updatePatternSelection() {
        LipstickType type = skuUnit.getSelectedPattern() != Pattern2.NONE
            ?   LipstickType.fromName(skuUnit.getSelectedPattern().getId())
            :   DEFAULT_TYPE;
        if (type == LipstickType.NONE) {
            type = DEFAULT_TYPE;
        }
        LipstickType targetType = type;
        if (patternAdapter.hasSelection()) {
            final String skuItemId = patternAdapter.getSelectedItem().getKey();
            final LipstickType specializedType = LipstickType.fromName(skuItemId);
            targetType = specializedType;
        }
        paletteAdapter.setLipstickType(targetType, (patternAdapter.hasSelection())
                ?   patternAdapter.getSelectedItem().getKey()
                :   "");
    }

    /**
     * Returns "" without a record, so comparisons with a real palette guid are false.
     */
    private String getEditPaletteId() {
        DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
        String paletteId = "";
        if (record != null) {
            paletteId = record.getPaletteGuid();
        }
        return paletteId;
    }

    /**
     * Returns the record's pattern guid, or "" without a record.
     */
    private String getEditSkuId() {
        DataEditCenter.DataEditRecord record = getEditCenter().getEditData();
        String skuItemId = "";
        if (record != null) {
            skuItemId = record.getPatternGuid();
        }
        return skuItemId;
    }

    /**
     * Sets the palette on Stylist, fetches its colors in the background, then sets those colors
     * and the current seek bar intensity on Stylist before the callback; the callback only runs on
     * success.
     */
    private void loadPatternsForPalette(final Palette palette, final FinishCallback c) {
        final Stylist s = Stylist.getInstance();
        s.setPalette(palette);
        FutureBinder.bind(fetchColorsAsync(palette.getData()), new UnitBoundCallback<List<DetectedColor>>(newBusySession()) {
            @Override
            public void onSuccess(List<DetectedColor> result) {
                s.setColors(result);
                setStylistPaletteIntensity(seekBarUnit.getProgress());
                c.onFinished();
            }
        });
    }

    private ListenableFuture<List<DetectedColor>> fetchColorsAsync(final ColorPrimitive pf) {
        final SettableFuture<List<DetectedColor>> colorsFuture = SettableFuture.create();
        new AsyncWorker<Void, Void, List<DetectedColor>>() {
            @Override
            protected List<DetectedColor> doInBackground(Void... voids) throws Throwable {
                return PanelDataCenter.getColors(pf);
            }
        }.execute(new AsyncWorker.Callback<List<DetectedColor>>() {
            @Override
            public void onResult(AsyncWorker<?, ?, List<DetectedColor>> worker, List<DetectedColor> result) {
                colorsFuture.set(result);
            }

            @Override
            public void onError(AsyncWorker<?, ?, List<DetectedColor>> worker, Throwable error) throws Throwable {
                Log.e("LipstickPanel", "getMakeupColors", error);
                colorsFuture.setException(error);
            }
        }, new Void[0]);
        return colorsFuture;
    }

    /**
     * Stylist keeps both a single intensity and a per-color list; this sets both to the same value
     * as a one-element list.
     */
    private void setStylistPaletteIntensity(int intensity) {
        Stylist stylist = Stylist.getInstance();
        Stylist.getInstance().setIntensity(intensity);
        List<Integer> intensityList = new ArrayList<Integer>();
        intensityList.add(intensity);
        stylist.setIntensities(intensityList);
    }

    private static void setStylistPattern(Pattern2 pattern) {
        Stylist.getInstance().setPattern(pattern);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    /**
     * Sends the lip color page view when the panel is entered and reports skuUnit as the primary
     * product unit.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseSkuPanelListener() {
        @Override
        public void onPanelEnter() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }

        @Override
        public SkuUnit getPrimarySku() {
            return skuUnit;
        }
    };

    /**
     * Called before each user-driven change to mark the edit as applied.
     */
    private static void notifyEditStart() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Each category carries its label, the color count and the lipstick style that
     * fetchPalettesAsync filters palettes by.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.lipstick_category_one_color, 1, LipstickStyle.Style.NONE),
        OMBRE(R.string.lipstick_category_ombre, 2, LipstickStyle.Style.OMBRE),
        TWO_COLORS(R.string.lipstick_category_two_colors, 2, LipstickStyle.Style.UPPER_LOWER);

        private final int stringId;
        private final int colorCount;
        private final LipstickStyle.Style style;

        PaletteCategory(int stringId, int colorCount, LipstickStyle.Style style) {
            this.stringId = stringId;
            this.colorCount = colorCount;
            this.style = style;
        }
    }

    /**
     * Two tabs, color and texture, whose selection is forwarded to the abstract handlers; the
     * enclosing panel supplies them and toggles the tab container's visibility.
     */
    private static abstract class CategoryTabUnit extends FeatureTabUnit {

        private final View tabContainer;

        private final FeatureTabUnit.ColorTab colorTab;

        private final TextureTabItem textureTab;

        private final List<FeatureTabUnit.Tab> tabs;

        CategoryTabUnit(View rootView) {
            super(rootView);
            tabContainer = rootView.findViewById(R.id.tabContainerView);
            colorTab = new FeatureTabUnit.ColorTab() {
                @Override
                public void onTabSelected(View sender, int position, boolean isByUser) {
                    CategoryTabUnit.this.onColorTabSelected(sender, position, isByUser);
                }
            };
            textureTab = new TextureTabItem() {
                @Override
                public void onTabSelected(View sender, int position, boolean isByUser) {
                    CategoryTabUnit.this.onTextureTabSelected(sender, position, isByUser);
                }
            };
            // Fixed order, color tab first, texture tab second.
            tabs = Arrays.<FeatureTabUnit.Tab>asList(colorTab, textureTab);
        }

        @Override
        protected List<FeatureTabUnit.Tab> getTabs() {
            return tabs;
        }

        final void setContainerVisibility(int visibility) {
            tabContainer.setVisibility(visibility);
        }

        abstract void onColorTabSelected(View sender, int position, boolean isByUser);

        abstract void onTextureTabSelected(View sender, int position, boolean isByUser);

        private static abstract class TextureTabItem extends FeatureTabUnit.Tab {

            protected TextureTabItem() {
                super(R.id.room_tab_texture);
            }


            @Override
            protected String getName() {
                return "texture";
            }
        }
    }

    /**
     * Each instance takes a busy session from newBusySession() and closes it in onComplete;
     * subclasses only override onSuccess.
     */
    abstract static class UnitBoundCallback<Result> extends FutureResultListener<Result> {
        final BusySession session;

        UnitBoundCallback(BusySession session) {
            this.session = session;
        }

        @Override
        public void onComplete() {
            session.close();
        }
    }

    /**
     * Callback run when a palette selection flow ends; EMPTY does nothing.
     */
    interface SelectionCallback {
        SelectionCallback EMPTY = new SelectionCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    /**
     * Callback run after a palette's colors are loaded into Stylist; EMPTY does nothing.
     */
    interface FinishCallback {
        FinishCallback EMPTY = new FinishCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    /**
     * Callback run after patterns are reloaded and selected; EMPTY does nothing.
     */
    private interface CompletionCallback {
        CompletionCallback EMPTY = new CompletionCallback() {
            @Override
            public void onFinished() {
            }
        };

        void onFinished();
    }

    /** Runs now when the edit view is resumed, otherwise once it is. */
    private void runWhenResumed(Runnable runnable) {
        getEditViewActivity().runWhenResumed(runnable);
    }

    /** Renders the preview of the request (its callback runs once it is applied). */
    private void requestPreview(Stylist.StyleRequest request) {
        applyStyle(request);
    }
}
