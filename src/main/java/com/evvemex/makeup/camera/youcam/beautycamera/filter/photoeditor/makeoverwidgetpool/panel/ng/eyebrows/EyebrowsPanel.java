/*
 * Runs the eyebrow panel. It keeps the palette and pattern grids and the color, shape and geometry
 * sliders in step with the edit state, and asks Stylist for previews. Templates and restored
 * sessions come in through applyTemplate and onImageStateChanged. initColorGrid then loads
 * palettes off the main thread, pushes the chosen one into SkuUnit, StatusManager and Stylist, and
 * rebuilds the pattern grid, whose selection step sets the starting slider values. Picks and
 * slider moves rebuild the edit record through saveMakeupState and updateEditCenter, and
 * updatePreview then passes it to applyStyle. patternModes, firstLoad, pendingReset and
 * pendingTask carry state between these steps. The views and units used throughout are created by
 * onActivityCreated.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ResourceColorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ValueConverter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * getBeautyMode fixes this panel to BeautyMode.EYE_BROW. The view units and adapters below stay
 * null until onActivityCreated runs setupPanel and then initColorPicker. The pattern and palette
 * adapters are replaced on every grid reload, so code must read the fields each time and not keep
 * an old adapter.
 */
public class EyebrowsPanel extends BaseMakeupPanel {
    /**
     * Defaults for patterns that are not in direct edit mode. resolveArch and resolveThickness use
     * them when directEdit is false. Direct edit patterns take EyebrowMode.getColorIntensity() and getShapeIntensity() instead.
     */
    public static final int ORIGINAL_ARCH = YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity();
    public static final int ORIGINAL_THICKNESS = YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity();
    public static final int ART_DESIGN_ARCH = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getColorIntensity();
    public static final int ART_DESIGN_THICKNESS = YMKPrimitiveData.EyebrowMode.ART_DESIGN.getShapeIntensity();
    private static final String TAG = "EyebrowsPanel";
    /**
     * Checked against the selected SKU guid only when the template comes from a try-it URL. A
     * match sets patternPreferred, so the first pattern selection opens the PATTERN tab instead of
     * COLOR.
     */
    private static final Set<String> KAI_EYEBROW_IDS = ImmutableSet.of("KAIDEL_20151217_BR_01", "KAIDEL_20151217_BR_02", "KAIDEL_20151217_BR_03", "KAIDEL_20151217_BR_04");
    private final List<FeatureTabUnit.Tab> tabs = new ArrayList<>();
    private RecyclerView tabRecyclerView;
    private EyeBrowsTabCategoryAdapter tabAdapter;
    private View tabContainerView;
    /**
     * Gets the editStatus argument of applyMakeupValues, which callers fill from getBlend().
     * updateEditCenter writes it back into direct edit records in the same position. It is -1
     * until applyMakeupValues first runs.
     */
    private int selectedIndex = -1;
    /**
     * Set either from the picker's brow indices through ValueConverter.fromProgress or by
     * applyMakeupValues. Direct edit records store them as is. The starting -1000 is the same
     * value applyMakeupValues treats as unset.
     */
    private int browValue1 = -1000;
    private int browValue2 = -1000;
    SkuUnit skuUnit;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;
    private ViewFlipper categoryFlipper;
    private RecyclerView colorRecyclerView;
    private EyebrowsPatternAdapter patternAdapter;
    private RecyclerView patternRecyclerView;
    private EyebrowsPaletteAdapter paletteAdapter;
    private FeatureTabUnit tabUnit;
    private View toolView;
    private SkuItemActionUnit skuItemActionUnit;
    /**
     * Holds the isAsync flag of the template being loaded. While it is true, resolveInitialPattern
     * passes SKU indices through skuUnit.getColorIndices(indices) even on first load. It is cleared once a
     * pattern has been applied.
     */
    private boolean pendingReset;
    /**
     * Set by applyTemplateLoaded and cleared by resolveInitialPattern. While it is true,
     * resolveInitialPattern reads the session's stored edit data. applyPatternSelection also calls
     * resolveInitialPattern even when the load is not async.
     */
    private boolean firstLoad;
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;
    /**
     * Holds the request most recently sent by updatePreview. It is cleared when that same task
     * succeeds, on any failure, or when sending throws. While it is non-null, onPatternChanged
     * returns without doing anything.
     */
    private BeautifierTaskInfo pendingTask;
    private ColorPickerUnit colorPickerUnit;
    /**
     * Slider values per pattern mode: first is the color slider, second the shape slider.
     **/
    private final Map<PatternMode, PatternPair> patternModes = new EnumMap<>(PatternMode.class);
    private View placementView;
    /**
     * browEdited and airBrush come from applyMakeupValues and are copied unchanged into direct
     * edit records by updateEditCenter.
     */
    private boolean browEdited;
    private boolean airBrush;
    /**
     * Cleared after the first successful style request, so only the first pattern selection after
     * a template load can prefer the PATTERN tab.
     */
    private boolean patternPreferred;
    private boolean isTryItUrl;
    /**
     * Taken from the template's pattern id. It is compared with the current edit data's pattern in
     * isKaiEyebrow to pick the busy text.
     */
    private KaiPattern kaiPattern;
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_BROW;
    }
    @Override
    protected Completable applyTemplate(final EditTemplate template) {
        // The Boolean produced by loadSkuTemplate(skuUnit) becomes isAsync for every later step of the template
        // load.
        return loadSkuTemplate(skuUnit).flatMapCompletable(isAsync -> applyTemplateLoaded(template, isAsync));
    }

    /**
     * pendingReset and firstLoad are set before initColorGrid starts, because the pattern
     * selection step at the end of that chain reads both. The grid load runs in its own
     * subscription, and the returned Completable completes right away, so whoever subscribes to
     * applyTemplate sees completion before the grids are filled.
     */
    private CompletableSource applyTemplateLoaded(final EditTemplate template, final Boolean isAsync) throws Exception {
        pendingReset = isAsync;
        firstLoad = true;

        isTryItUrl = template.getSource() instanceof SkuTemplateUtils.SkuTryItUrl;
        if (template.getSource() instanceof ColorPickerUnit.LaunchParams) {
            syncColorPickerData();
        }
        // Depends on isTryItUrl from the line before, and on skuUnit already pointing at the
        // template's SKU after loadSkuTemplate.
        patternPreferred = isTryItUrl && KAI_EYEBROW_IDS.contains(skuUnit.getSelectedSku().getGuid());

        kaiPattern = KaiPattern.fromId(template.getPatternId());

        colorPickerUnit.setSkuId(skuUnit.getSelectedSku().getGuid());
        // Through loadPaletteAsync and initPalette, the first argument reaches reloadPatternPanel
        // as asyncTask and the second as resetStrength. Here asyncTask is isAsync, so only async
        // templates start a preview. resetStrength false lets applyPatternSelection choose the
        // COLOR or PATTERN tab.
        initColorGrid(isAsync, false).subscribe(RxActions.onComplete(() -> onTemplateLoaded(isAsync)));
        return Completable.complete();
    }
    /**
     * The view can be gone by the time the grid finishes loading, so bindSelectedSku(skuUnit) runs only while
     * the view exists. Palette position 0 is re-applied so the pattern grid follows it.
     */
    private void onTemplateLoaded(Boolean isAsync) throws Exception {
        if(getView() != null)
        {
            bindSelectedSku(skuUnit);
        }
        if (isFirstPaletteSelected()) {
            applyPaletteIndex(0 , isAsync);
        }

    }

    /**
     * Copies the default brow values into the session's and the current edit data.
     */
    private void syncColorPickerData() {
        DataEditCenter.DataEditRecord defaultData = MakeupDataFactory.createEyeBrowData();
        DataEditCenter.DataEditRecord copySource = StatusManager.getInstance().getOrCreateProvider(getImageId()).getSessionState().getEditCenterData().getEditData();
        DataEditCenter.DataEditRecord copyTarget = this.getEditCenter().getEditData();
        // Both the session state's record and this panel's own record get the defaults. That way
        // the picker launch starts from the same geometry in either store.
        copyEditData(defaultData, copySource);
        copyEditData(defaultData, copyTarget);
    }

    /**
     * Only the second argument is changed. It gets thickness, offset, shape intensity, blur and
     * angle from the first. A null second argument is skipped, while a null first argument is not
     * checked.
     */
    private static void copyEditData(DataEditCenter.DataEditRecord template, DataEditCenter.DataEditRecord copySource) {
        if (copySource == null) {
            return;
        }
        copySource.setThickness(template.getThickness());
        copySource.setOffset(template.getOffset());
        copySource.setShapeIntensity(template.getShapeIntensity());
        copySource.setBlur(template.getBlur());
        copySource.setAngle(template.getAngle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_eyebrows, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupPanel must come first. initColorPicker hands shapeSeekBar and colorSeekBar to the
        // picker and may call refreshColorPickerState, which reads skuUnit and the arch and
        // thickness sliders.
        setupPanel();
        initColorPicker();
    }
    /**
     * Palette position 0 is the no-palette item throughout. updateEditCenter stores a NONE record
     * for it, selectPatternFor forces pattern position 0, and saveMakeupState accepts missing
     * guids only in this state.
     */
    private boolean isFirstPaletteSelected() {
        return paletteAdapter.getSelectedPosition() == 0;
    }

    private void initColorPicker() {
        // The compare handler is shared by startCompare and stopCompare. It shows the backup state
        // and then hides it again from the picker.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        // The anonymous InvokeAction holds the picker callbacks. Most of them read the selected
        // palette and pattern adapter items, so those adapters must have a selection when the
        // picker calls in.
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            @Override
            public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
                updatePreview(true, true);
            }

            // The picker's colorIndex drives the shape slider, arch drives the arch slider and
            // threadness drives the thickness slider. The two brow indices are turned back from
            // progress values before they are stored. Without current edit data nothing is saved,
            // and the Completable finishes at once. Otherwise the record is rebuilt and its
            // geometry is saved under its pattern and palette guids.
            @Override
            public Completable onBrowValuesChanged(int arch, int threadness, int colorIndex, int browIndex1, int browIndex2) {
                shapeSeekBar.setProgress(colorIndex);
                archSeekBar.setProgress(arch);
                thicknessSeekBar.setProgress(threadness);
                browValue1 = ValueConverter.fromProgress(browIndex1);
                browValue2 = ValueConverter.fromProgress(browIndex2);
                if (getEditCenter().getEditData() == null) {
                    Log.e(TAG, "[on3dBrowValuesUpdate] setting is null");
                    return Completable.complete();
                }
                updateEditCenter();
                final DataEditCenter.DataEditRecord setting = getEditCenter().getEditData();
                return PanelDataCenter.savePaletteInfo(setting.getPatternGuid(), setting.getPaletteGuid(), toPaletteInfo(setting));
            }

            // Mapping traced through buildPaletteInfo: thickness, offset, positionX, positionY,
            // shapeIntensity, blend, blur and angle reach the PaletteInfo constructor in that
            // order after the five empty leading strings. For example, getShapeIntensity() fills
            // the parameter named browEditStatus, which is passed fifth among the number values.
            private YmkDatabase.PaletteInfos.PaletteInfo toPaletteInfo(DataEditCenter.DataEditRecord copySource) {
                return buildPaletteInfo(copySource.getThickness(), copySource.getOffset(), copySource.getShapeIntensity(), copySource.getPositionX(), copySource.getPositionY(), copySource.getBlend(), copySource.getBlur(), copySource.getAngle());
            }

            private YmkDatabase.PaletteInfos.PaletteInfo buildPaletteInfo(int widthRight, int thicknessRight, int browEditStatus, int heightRight, int heightLeft, int eyebrowTemplateEnabled, int browColorRatio, int browShadowRatio) {
                // Every number is stored as its decimal text through String.valueOf, so an unset
                // -1000 is kept as "-1000". The five leading strings and the last one are empty.
                return new YmkDatabase.PaletteInfos.PaletteInfo("", "", "", "", "", String.valueOf(widthRight), String.valueOf(thicknessRight), String.valueOf(heightRight),
                        String.valueOf(heightLeft), String.valueOf(browEditStatus), String.valueOf(eyebrowTemplateEnabled), String.valueOf(browColorRatio),
                        String.valueOf(browShadowRatio), "");
            }

            // Marks the selected palette as edited in ColorPaletteEditor before the picker's
            // current colors are applied, so reset later knows which entry to clear.
            @Override
            public Completable prepare() {
                final SkuUnit.Palette validPalette = paletteAdapter.getSelectedItem().getPalette();
                ColorPaletteEditor.getInstance().markEdited(validPalette.getSkuGuid(), validPalette.getId());
                return applyCurrentColor();
            }

            // saveCompareState writes only when no entry exists for the palette and pattern pair.
            // So the first edit records the pre-edit state, and later edits leave it alone.
            @Override
            public void onColorEdited() {
                saveCompareState();
            }

            @Override
            public void onUploadConfirmed() {
                paletteAdapter.notifyDataSetChanged();
            }

            // Restores the backup made by saveCompareState. First the backup values and colors are
            // applied again, then PanelDataCenter's stored colors are restored from the store
            // entry, and only after both succeed is the entry removed. The busy indicator closes
            // on the main thread whether the chain succeeds or fails. Errors go to
            // RxSchedulers.ERROR_CONSUMER and leave the entry in place.
            @Override
            public void reset() {
                final DataEditCenter.DataEditRecord resetSetting = getCompareState().getEditData();
                if (resetSetting == null) {
                    Log.e(TAG, "[onReset] resetSetting is null");
                    return;
                }
                final SkuUnit.Palette currentPalette = paletteAdapter.getSelectedItem().getPalette();
                final SkuUnit.Pattern2 currentEyebrow = patternAdapter.getSelectedItem().getPattern();
                final List<YMKPrimitiveData.DetectedColor> originalColors = resetSetting.getColors();
                // The palette and pattern are captured before any async step, so the restore
                // targets the items that were selected when reset started.
                final BusySession handle = showBusyIndicator();
                ColorPaletteEditor.getInstance().clearEdited(currentPalette.getSkuGuid(), currentPalette.getId());
                // Completable.defer holds back each step until the one before it finishes, so the
                // palette colors are reloaded only after the backup values have been applied.
                addDisposable(Completable.defer((Callable<CompletableSource>) () -> applyPatternsAndColors(originalColors, resetSetting, currentPalette, currentEyebrow))
                        .andThen(Completable.defer((Callable<CompletableSource>) () -> reloadPaletteColors(currentPalette)))
                        .observeOn(AndroidSchedulers.mainThread()).doFinally(handle::close)
                        .subscribe(() -> clearPaletteBackup(currentPalette), RxSchedulers.ERROR_CONSUMER));
            }

            private CompletableSource applyPatternsAndColors(List<YMKPrimitiveData.DetectedColor> originalColors, DataEditCenter.DataEditRecord resetSetting, SkuUnit.Palette currentPalette, SkuUnit.Pattern2 currentEyebrow) throws Exception {
                // With no backup colors nothing is applied. The chain still goes on to
                // reloadPaletteColors and the entry removal.
                if (!CollectionUtils2.isEmpty(originalColors)) {

                    applyMakeupValues(resetSetting.getShapeIntensity(), resetSetting.getThickness(), resetSetting.getOffset(), resetSetting.getPositionX(), resetSetting.getPositionY(), resetSetting.getBlend(), resetSetting.isBrowEdited(), resetSetting.isAirBrush(), resetSetting.getBlur(), resetSetting.getAngle());

                    // Must come before applyCurrentColor, which reads colorPickerUnit.getColors()
                    // at the picker's selected index and so needs the restored colors in the
                    // picker.
                    refreshColorPickerState(resetSetting);

                    return applyCurrentColor().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable((Runnable) () -> {
                        saveColorsAndPattern(originalColors, currentPalette, currentEyebrow);
                    }));
                } else {
                    return Completable.complete();
                }
            }
            // Pushes the restored colors through setColors, which starts a continuous, cancellable
            // preview, and records the palette and pattern ids as the store's selection.
            private void saveColorsAndPattern(List<YMKPrimitiveData.DetectedColor> originalColors, SkuUnit.Palette currentPalette, SkuUnit.Pattern2 currentEyebrow) {
                setColors(originalColors);
                ColorPaletteStore.getInstance().saveSelection(currentPalette.getId(), currentEyebrow.getId());
            }
            // The entry is looked up by palette id alone, and its palette guid, pattern guid and
            // colors are passed to PanelDataCenter.restoreColors.
            private CompletableSource reloadPaletteColors(final SkuUnit.Palette currentPalette) throws Exception {
                return Observable.just(ColorPaletteStore.getInstance().getEntry(currentPalette.getId())).flatMapCompletable(entry -> toPaletteData(entry));
            }

            private CompletableSource toPaletteData(ColorPaletteStore.ColorPaletteEntry originalData) throws Exception {
                return PanelDataCenter.restoreColors(originalData.getPaletteGuid(), originalData.getPatternGuid(), PanelDataCenter.toColorData(originalData.getColors()));
            }
            private void clearPaletteBackup(SkuUnit.Palette currentPalette) throws Exception {
                ColorPaletteStore.getInstance().removeEntry(currentPalette.getId());
            }

            // Starts CameraActivity for the selected SKU, color and pattern. The color guid is
            // sent both as SkuItemGuid and as PaletteGuid, and the extras ask the camera not to
            // clear the session.
            @Override
            public void openCamera() {
                final YMKPrimitiveData.ColorPrimitive currentColor = paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData currentEyebrow = patternAdapter.getSelectedItem().getPattern().getData();

                startActivity(new Intent(getContext(), CameraActivity.class)
                        .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                        .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                        .putExtra("SkuGuid", skuUnit.getSelectedSku().getGuid())
                        .putExtra("SkuItemGuid", currentColor.getGuid())
                        .putExtra("PatternGuid", currentEyebrow.getGuid())
                        .putExtra("PaletteGuid", currentColor.getGuid())
                        .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true));
            }

            @Override
            public void startCompare() {
                final DataEditCenter.DataEditRecord lastState = getCompareState().getEditData();
                if ( lastState!= null) {
                    // Shows the stored backup values for comparison. The arch and width values go
                    // through ValueConverter.toProgress before they reach the picker.
                    colorPickerUnit.setBrowValues(ValueConverter.toProgress(lastState.getThickness()),
                            ValueConverter.toProgress(lastState.getOffset()), lastState.getShapeIntensity(), lastState.getBlur(),
                            lastState.getAngle());
                }
                // The handler gets the full compare state, including the backup colors that
                // getCompareState put together, after the picker's brow sliders were set above.
                compareHandler.show(colorPickerUnit, getCompareState());
            }

            @Override
            public void stopCompare() {
                // The same as startCompare(), but for the live edit data, so the user can toggle between
                // before and after.
                final DataEditCenter.DataEditRecord currentState = getEditCenter().getEditData();
                if ( currentState != null) {
                    colorPickerUnit.setBrowValues(ValueConverter.toProgress(currentState.getThickness()),
                            ValueConverter.toProgress(currentState.getOffset()), currentState.getShapeIntensity(), currentState.getBlur(), currentState.getAngle());
                }
                compareHandler.hide(colorPickerUnit);
            }

            Completable applyCurrentColor() {
                // The color slider follows the detected color at the picker's current index. The
                // palette item is updated only when paletteAdapter.hasSelection() holds.
                colorSeekBar.setProgress(colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex()).getIntensity());
                // The color slider is set from the picker's selected color, so the picker must
                // hold at least one color here. The palette cell is refreshed only when there is a
                // selection.
                if (paletteAdapter.hasSelection()) {
                    paletteAdapter.getSelectedItem().setColors(colorPickerUnit.getColors());
                    paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                }

                // Must run before the next lines read getEditCenter().getEditData(), or PanelDataCenter would get the
                // edit data from before this color change.
                updateEditCenter();
                YMKPrimitiveData.ColorPrimitive colorPrimitiveData = paletteAdapter.getSelectedItem().getPalette().getData();
                // The pattern passed on is looked up from the freshly rebuilt edit record's
                // pattern guid, and the palette data comes from the selected palette item.
                return PanelDataCenter.applyPalette(colorPrimitiveData, PanelDataCenter.getPattern(getEditCenter().getEditData().getPatternGuid()), getEditCenter(), getBeautyMode());
            }

            // Built from the store entry keyed by the selected color guid and pattern guid. With
            // no entry, a fresh DataEditCenter is returned, and callers null-check its getEditData() before
            // use.
            DataEditCenter getCompareState() {
                // The backup key is the selected color guid plus the selected pattern guid, the
                // same pair saveCompareState writes under.
                final YMKPrimitiveData.ColorPrimitive selectedColor = paletteAdapter.getSelectedItem().getPalette().getData();
                final YMKPrimitiveData.PatternData selectedEyebrow = patternAdapter.getSelectedItem().getPattern().getData();
                final ColorPaletteStore.ColorPaletteEntry backup = ColorPaletteStore.getInstance().getEntry(selectedColor.getGuid(), selectedEyebrow.getGuid());
                if (backup == null) {
                    Log.e(TAG, "[getCompareState] backeup is null");
                    return new DataEditCenter();
                }

                // Starts from this panel's edit center. Its record is replaced below only when
                // stored colors exist, so with an empty color list the live values come back
                // unchanged.
                final DataEditCenter temp = new DataEditCenter(getEditCenter());
                final YmkDatabase.PaletteInfos.PaletteInfo settings = backup.getPaletteInfo();
                final List<YMKPrimitiveData.DetectedColor> tempColors = ColorPaletteStore.getInstance().getColors(selectedColor.getGuid(), selectedEyebrow.getGuid());

                if (!CollectionUtils2.isEmpty(tempColors)) {
                    final DataEditCenter.DataEditRecord tempSetting = new DataEditCenter.DataEditRecord(temp.getEditData());
                    tempSetting.setColors(tempColors);
                    // The first stored color's intensity becomes the color intensity. For example,
                    // a saved getColorIntensity() of 62.7 is stored as 62 on each color by
                    // saveCompareState and comes back here as 62.0.
                    tempSetting.setColorIntensity((float) tempColors.get(0).getIntensity());
                    tempSetting.setThickness(settings.getThickness());
                    tempSetting.setOffset(settings.getOffset());
                    tempSetting.setShapeIntensity(settings.getShapeIntensity());
                    tempSetting.setBlur(settings.getBlur());
                    tempSetting.setAngle(settings.getAngle());
                    temp.setEditData(tempSetting);
                }

                return temp;
            }

            // Writes a store entry only when contains(...) is false for the current getPaletteGuid/getPatternGuid pair. Nothing
            // is written when there is no current edit data.
            void saveCompareState() {
                final DataEditCenter.DataEditRecord currentSetting = getEditCenter().getEditData();
                if (currentSetting == null) {
                    return;
                }

                // Existing entries are never overwritten, so the store keeps the state from before
                // the first edit of each pair.
                if (!ColorPaletteStore.getInstance().contains(currentSetting.getPaletteGuid(), currentSetting.getPatternGuid())) {
                    final ColorPaletteStore.ColorPaletteEntry previousBackup = ColorPaletteStore.getInstance().getEntry(currentSetting.getPaletteGuid());
                    final ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder builder = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder();
                    final ImmutableList.Builder<YMKPrimitiveData.DetectedColor> colorsBuilder = ImmutableList.builder();
                    List<YMKPrimitiveData.DetectedColor> previousColors;
                    final List<YMKPrimitiveData.DetectedColor> currentColors;

                    // Colors come from the palette's earlier entry only if it has the same number
                    // of colors as the current record. For example, a backup with 3 colors against
                    // 2 current colors falls back to the current ones.
                    if (previousBackup == null || previousBackup.getColors().size() != currentSetting.getColors().size()) {
                        previousColors = currentSetting.getColors();
                    } else {
                        previousColors = previousBackup.getColors();
                    }
                    // Each color is wrapped with new DetectedColor before its intensity is set,
                    // then collected into an immutable list.
                    for (int i = 0; i < previousColors.size(); ++i) {
                        YMKPrimitiveData.DetectedColor color = new YMKPrimitiveData.DetectedColor(previousColors.get(i));
                        // Every stored color gets the current getColorIntensity() value, truncated to int.
                        color.setIntensity((int) currentSetting.getColorIntensity());
                        colorsBuilder.add(color);
                    }
                    currentColors = colorsBuilder.build();

                    ColorPaletteStore.ColorPaletteEntry entry = builder.setBeautyMode(getBeautyMode()).setPaletteGuid(currentSetting.getPaletteGuid()).setPatternGuid(currentSetting.getPatternGuid())
                            .setColors(currentColors).setPaletteInfo(toPaletteInfo(currentSetting)).build();
                    // The entry carries the beauty mode, both guids, the adjusted colors and the
                    // geometry from toPaletteInfo, so reset can restore all of them.
                    ColorPaletteStore.getInstance().put(entry);
                }
            }
        });
        // The picker gets the shape slider first and the color slider second.
        colorPickerUnit.setSeekBarUnits(shapeSeekBar, colorSeekBar);
        // When edit data already exists, the picker is set up from it straight away. Otherwise it
        // waits for a later refresh.
        if (getEditCenter().getEditData() != null) {
            refreshColorPickerState(getEditCenter().getEditData());
        }
    }

    /**
     * setting must be non-null. An empty color list disables the picker. Otherwise the picker
     * takes the colors and, for direct edit patterns, the current slider and brow values.
     */
    private void refreshColorPickerState(DataEditCenter.DataEditRecord setting) {
        if (!CollectionUtils2.isEmpty(setting.getColors())) {
            colorPickerUnit.setColors(setting.getColors());
            colorPickerUnit.setEnabled(true);
            updatePatternValues();
        } else {
            colorPickerUnit.setEnabled(false);
        }
    }

    /**
     * Only direct edit patterns (PatternData.getEyebrowMode().isThreeD()) carry arch, thickness and brow values into
     * the picker.
     */
    private void updatePatternValues() {
        boolean isDirectedEdit = skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD();
        colorPickerUnit.setBrowVisible(isDirectedEdit);


        if (isDirectedEdit) {
            int arch = archSeekBar.getProgress();
            int threadness = thicknessSeekBar.getProgress();
            int colorIndex = shapeSeekBar.getProgress();

            colorPickerUnit.setBrowValues(arch, threadness, colorIndex, ValueConverter.toProgress(browValue1), ValueConverter.toProgress(browValue2));
        }
    }

    /**
     * Only restored states are handled. The panel re-reads the SKU chosen for the session, decides
     * whether the SKU changed, sets the sliders from the stored record or from defaults, and then
     * either re-points Stylist and the adapters or reloads the whole color grid.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        if (!event.isStateRestored()) {
            return;
        }

        // Captured before pickSession so it can be compared afterwards. A different SKU means the
        // grids need a full rebuild.
        final String skuGuid = skuUnit.getSelectedSku().getGuid();
        // toSingleDefault turns the pick's completion into a value, so flatMapCompletable can run
        // the restore steps once the session's SKU is in place.
        addDisposable(skuUnit.pickSession(state).toSingleDefault(true).flatMapCompletable(b -> {
            boolean selectedSameSku = skuUnit.getSelectedSku().getGuid().equals(skuGuid);
            boolean directEdit = skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD();
            DataEditCenter dataEditCenter = state.getEditCenterData();
            // With no stored record the sliders go back to mode defaults and palette 0 is
            // selected. The palette adapter is rebuilt only when the SKU changed.
            if (!hasEditData(state)) {
                resetState(directEdit, !selectedSameSku);
                updateToolVisibility();
                return Completable.complete();
            }

            DataEditCenter.DataEditRecord setting = dataEditCenter.getEditData();
            Completable colorAndShape;
            if (!directEdit) {
                // Non-direct patterns restore from getColorIntensity() and getIntensity() and fall back to the mode defaults.
                // getColorIntensity() is a float and is truncated to int.
                SkuUnit.ColorIndices preferredValues = new SkuUnit.ColorIndices.Builder().setLeftIndex((int) (setting != null ? setting.getColorIntensity() : resolveArch(false, isOriginalMode()))).setRightIndex(setting != null ? setting.getIntensity() : resolveThickness(false, isOriginalMode())).build();
                colorSeekBar.setProgress(preferredValues.getLeftIndex());
                shapeSeekBar.setProgress(preferredValues.getRightIndex());
                colorAndShape = Completable.complete();
            } else {
                // A stored record brings back the direct edit geometry at once. Without one,
                // applyDefaultMakeup(false) loads the palette info or mask values, and builtin
                // SKUs leave the sliders as they are.
                if (setting != null) {
                    // For direct edit, getColorIntensity() == -1 means no stored color value, so the direct edit
                    // arch default is used.
                    colorSeekBar.setProgress(setting.getColorIntensity() != -1 ? (int) setting.getColorIntensity() : resolveArch(true, isOriginalMode()));
                    applyMakeupValues(setting.getShapeIntensity(), setting.getThickness(), setting.getOffset(), setting.getPositionX(), setting.getPositionY(), setting.getBlend(), setting.isBrowEdited(), setting.isAirBrush(), setting.getBlur(), setting.getAngle());
                    colorAndShape = Completable.complete();
                } else {
                    colorAndShape = applyDefaultMakeup(false);
                }
            }

            Completable sku = Completable.complete();
            // Same SKU: Stylist, the adapters and StatusManager are pointed at the restored
            // palette and pattern without reloading any list. Stylist colors are replaced only
            // when the palette has detected colors.
            if (selectedSameSku) {
                SkuUnit.Palette restoredPalette = skuUnit.getSelectedPalette();
                Stylist.getInstance().setPalette(restoredPalette);
                selectPaletteFor(restoredPalette);

                List<YMKPrimitiveData.DetectedColor> colors = PanelDataCenter.getColors(restoredPalette.getData());
                if (!CollectionUtils2.isEmpty(colors) ) {
                    Stylist.getInstance().setColors(colors);
                }

                SkuUnit.Pattern2 restoredPattern = skuUnit.getSelectedPattern();
                YMKPrimitiveData.PatternData patternPrimitive = restoredPattern.getData();
                Stylist.getInstance().setPattern(restoredPattern);
                selectPatternFor(patternPrimitive);
                saveMakeupState(restoredPattern.getId(), restoredPalette.getId());
            } else {
                // Different SKU: the grid is reloaded with asyncTask false and resetStrength true,
                // so no preview is started and the current tab is kept.
                sku = initColorGrid(false, true);
            }

            updateToolVisibility();
            // Slider and geometry values settle before the SKU reload, and onSessionApplied runs
            // after both.
            return colorAndShape.andThen(sku);
        }).subscribe(this::onSessionApplied, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * With palette 0 selected the SKU views are reset. Otherwise the SKU state is finished and
     * bindSelectedSku(skuUnit) runs.
     */
    private void onSessionApplied() throws Exception {
        if (isFirstPaletteSelected()) {
            resetSkuView();
        } else {
            finishSkuState();
            bindSelectedSku(skuUnit);
        }
    }

    /**
     * True only when both the edit center and its record exist. A state with an edit center but no
     * record counts as empty.
     */
    private static boolean hasEditData(SessionState state) {
        return state.getEditCenterData() != null && state.getEditCenterData().getEditData() != null;
    }

    /**
     * directEdit picks between EyebrowMode.getColorIntensity() and the ORIGINAL/ART_DESIGN constants.
     * originalPattern picks between the ORIGINAL and ART_DESIGN modes.
     */
    private static int resolveArch(boolean directEdit, boolean originalPattern) {
        if (directEdit) {
            YMKPrimitiveData.EyebrowMode mode = originalPattern ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN;
            return mode.getColorIntensity();
        } else {
            return originalPattern ? ORIGINAL_ARCH : ART_DESIGN_ARCH;
        }
    }

    private static int resolveThickness(boolean directEdit, boolean originalPattern) {
        if (directEdit) {
            YMKPrimitiveData.EyebrowMode mode = originalPattern ? YMKPrimitiveData.EyebrowMode.ORIGINAL : YMKPrimitiveData.EyebrowMode.ART_DESIGN;
            return mode.getShapeIntensity();
        } else {
            return originalPattern ? ORIGINAL_THICKNESS : ART_DESIGN_THICKNESS;
        }
    }

    /**
     * setupSkuUnit needs the color and shape sliders from setupSeekBars. initStylist seeds
     * patternModes from the edit center, and skuItemActionUnit is built last from skuUnit's panel.
     * initPatternGrid and setupPaletteAdapter need it later.
     */
    private void setupPanel() {
        findViews();
        setupSeekBars();
        setupTabAdapter();
        setupTabs();
        setupSkuUnit();
        initStylist();

        skuItemActionUnit = new SkuItemActionUnit(skuUnit.getPanel()) {
            @Override
            protected void onItemDeleted(boolean currentSelection, String guid) {
                // the selected pattern was deleted: fall back to position 1
                if (currentSelection) {
                    patternAdapter.setSelectedPosition(1);
                    // fromUser false reaches loadDefaultValues as resetStrength false, so the
                    // remembered slider pair of the new pattern's mode is kept.
                    onPatternChanged(patternAdapter.getSelectedItem().getPattern(), false);
                }
            }
        };
    }

    private void findViews() {
        tabContainerView = findView(R.id.tabContainerView);
        tabRecyclerView = (RecyclerView) findView(R.id.tabRecyclerView);
        toolView = findView(R.id.toolView);
        categoryFlipper = (ViewFlipper) findView(R.id.categoryFlipper);
        placementView = findView(R.id.placementView);
    }

    /**
     * COLOR is added first and PATTERN second, so the list index matches TabCategory ordinals 0
     * and 1. selectCategory depends on that when it picks a tab by ordinal.
     */
    private void setupTabs() {
        final FeatureTabUnit.ColorTab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tabView, int position, boolean triggeredByHand) {
                selectTab(TabCategory.COLOR);
            }
        };

        final FeatureTabUnit.PatternTab patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tabView, int position, boolean triggeredByHand) {
                selectTab(TabCategory.PATTERN);
            }
        };

        tabs.add(colorTab);
        tabs.add(patternTab);
        tabUnit = new FeatureTabUnit(getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return tabs;
            }
        };
        tabUnit.bindClickListeners();
        // Starts on the COLOR tab.
        tabUnit.selectTab(tabs.get(TabCategory.COLOR.ordinal()));
    }

    /**
     * The category strip is filled only after its first layout. Each tab is measured there, and
     * any spare width is spread across the tabs before the adapter is attached.
     */
    private void setupTabAdapter() {
        tabAdapter = new EyeBrowsTabCategoryAdapter(getActivity());
        tabAdapter.setOnItemTriggerListener(c -> onTabTriggered(c));
        tabRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, so the measuring runs once per panel even when the
                // strip is laid out again.
                tabRecyclerView.removeOnLayoutChangeListener(this);
                tabRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                List<Integer> widthList = new ArrayList<>();
                int totalWidth = tabRecyclerView.getWidth();
                for (int index = 0; index < tabAdapter.getItemCount(); ++index) {
                    EyeBrowsTabCategoryAdapter.TabViewHolder tabViewHolder =
                            tabAdapter.onCreateViewHolder(tabRecyclerView, tabAdapter.getItemViewType(index));
                    tabAdapter.onBindViewHolder(tabViewHolder, index);
                    // Each tab is measured with no width limit and at most the strip's height,
                    // then laid out at that size, so getWidth gives its natural width.
                    tabViewHolder.itemView
                            .measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(tabRecyclerView.getHeight(), View.MeasureSpec.AT_MOST));
                    tabViewHolder.itemView.layout(0, 0, tabViewHolder.itemView.getMeasuredWidth(), tabViewHolder.itemView.getMeasuredHeight());

                    int width = tabViewHolder.itemView.getWidth();
                    widthList.add(width);
                    totalWidth -= width;
                }
                // spread the remaining width over the tabs, the last one takes the rest
                int average = totalWidth / tabAdapter.getItemCount();
                // Worked example: a strip 1000 wide with tabs 300, 200 and 150 leaves 350, and the
                // average is 116. The first two become 416 and 316, and the last gets 350 - 2*116
                // = 118 extra, so 268, which adds up to 1000. If the tabs overflow, the widths are
                // kept as measured.
                if (totalWidth > 0) {
                    for (int i = 0; i < widthList.size(); ++i) {
                        if (i == widthList.size() - 1) {
                            widthList.set(i, widthList.get(i) + (totalWidth - (tabAdapter.getItemCount() - 1) * average));
                        } else {
                            widthList.set(i, widthList.get(i) + average);
                        }
                    }
                    tabAdapter.setWidths(widthList);
                }

                // Posted, so the adapter is attached on a later pass of the main loop, after this
                // layout has finished.
                AppContext.post(() -> attachAdapter());
            }

            private void attachAdapter() {
                tabRecyclerView.setAdapter(tabAdapter);
            }
        });
    }

    private boolean onTabTriggered(ActionTriggers.TriggerEvent c) {
        int trigger = c.getAdapterPosition();
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are clamped to 0, and a
        // missing item falls back to COLOR.
        trigger = trigger <= 0 ? 0 : trigger;
        EyeBrowsTabCategoryAdapter.TabItem tabItem = tabAdapter.getItem(trigger);
        selectCategory(tabItem != null ? tabItem.getCategory() : TabCategory.COLOR);
        return true;
    }

    /**
     * Direct edit mode shows the scrolling category strip and hides the two-tab bar. Otherwise the
     * bar is shown, and a selected ARCH, THICKNESS or PLACEMENT category is sent back to COLOR.
     * For example, leaving direct edit while PLACEMENT is selected shows the COLOR tab.
     */
    private void updateToolVisibility() {
        if (isDirectEditMode()) {
            tabContainerView.setVisibility(View.GONE);
            tabRecyclerView.setVisibility(View.VISIBLE);
        } else {
            tabContainerView.setVisibility(View.VISIBLE);
            tabRecyclerView.setVisibility(View.GONE);

            // Nothing is selected again when the strip has no valid selected position.
            int position = tabAdapter.getSelectedPosition();
            if (tabAdapter.isValidPosition(position)) {
                TabCategory category = tabAdapter.getItem(position).getCategory();
                category = (category != TabCategory.COLOR && category != TabCategory.PATTERN) ? TabCategory.COLOR : category;
                selectCategory(category);
            }
        }
    }

    /**
     * Direct edit needs both the pattern flag and a false Stylist.getInstance().isShapeEdited(...) for the pattern
     * guid.
     */
    private boolean isDirectEditMode() {
        YMKPrimitiveData.PatternData data = skuUnit.getSelectedPattern().getData();
        return data.getEyebrowMode().isThreeD() && !Stylist.getInstance().isShapeEdited(data.getGuid());
    }

    private void selectTab(TabCategory category) {
        // The strip position is the category ordinal, so the strip must list categories in
        // TabCategory order.
        tabAdapter.setSelectedPosition(category.ordinal());
        RecyclerViewScroller.scrollToPosition(tabRecyclerView, tabAdapter.getSelectedPosition());
        // The flipper's first two children are the color and pattern grids at ordinals 0 and 1.
        // Other categories leave the flipper as it is, and updateSeekBarVisibility hides it.
        switch (category) {
            case COLOR:
                categoryFlipper.setDisplayedChild(TabCategory.COLOR.ordinal());
                if (colorRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(
                            colorRecyclerView,
                            ((ActionTriggers) colorRecyclerView.getAdapter()).getSelectedPosition()
                    );
                }
                break;
            case PATTERN:
                categoryFlipper.setDisplayedChild(TabCategory.PATTERN.ordinal());
                if (patternRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(
                            patternRecyclerView,
                            ((ActionTriggers) patternRecyclerView.getAdapter()).getSelectedPosition()
                    );
                }
                break;
            default:
                // do nothing
                break;
        }
        updateSeekBarVisibility(category);
    }

    /**
     * Each case sets all five views, so switching categories never leaves the tools of the last
     * category visible.
     */
    private void updateSeekBarVisibility(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                toolView.setVisibility(View.VISIBLE);
                categoryFlipper.setVisibility(View.VISIBLE);
                archSeekBar.setUnitVisibility(View.GONE);
                thicknessSeekBar.setUnitVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case ARCH:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setUnitVisibility(View.VISIBLE);
                thicknessSeekBar.setUnitVisibility(View.GONE);
                placementView.setVisibility(View.GONE);
                break;
            case THICKNESS:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setUnitVisibility(View.GONE);
                thicknessSeekBar.setUnitVisibility(View.VISIBLE);
                placementView.setVisibility(View.GONE);
                break;
            case PLACEMENT:
                toolView.setVisibility(View.GONE);
                categoryFlipper.setVisibility(View.GONE);
                archSeekBar.setUnitVisibility(View.GONE);
                thicknessSeekBar.setUnitVisibility(View.GONE);
                placementView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setupSkuUnit() {
        // Slider index 0 is the color slider and 1 is the shape slider. initPatternModes compares
        // getPatternGuid() against the same "Eyebrow_general" string.
        skuUnit = new SkuUnit.Builder(this).setDefaultPatternId("Eyebrow_general").setSimpleSeriesListener((unit, metadata, async) -> onSkuSelected(unit, metadata, async)).setSeekBar(0, colorSeekBar).setSeekBar(1, shapeSeekBar).withDefaults().build();
    }

    /**
     * A new SKU clears Stylist's cache and reloads the color grid. While pendingReset is true, the
     * reload gets asyncTask false and therefore starts no preview of its own.
     */
    private void onSkuSelected(SkuUnit unit, SkuMetadata metadata, boolean async) {
        Stylist.getInstance().clearCache();
        bindSelectedSku(unit);
        initColorGrid(!pendingReset, false).subscribe(RxActions.ignoreResult());
        colorPickerUnit.setSkuId(metadata.getGuid());
    }

    private void setupSeekBars() {
        // Every progress change, even one set by code, is remembered in patternModes through
        // applyPatternValues. Only user moves mark the edit, save state and request a preview.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromAutoMode) {
                super.onProgressDispatched(progress, fromUser, fromAutoMode);
                applyPatternValues(progress, shapeSeekBar.getProgress());
                if (fromUser) {
                    onEyebrowEdited();
                    saveSeekBarState();
                    // A drag in auto mode asks for a preview-only task. Other user moves ask for a
                    // task with history and save.
                    refreshPreview(!fromAutoMode);
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);
        colorSeekBar.setListener(UnitFactory.fromEditView(EyebrowsPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromAutoMode) {
                super.onProgressDispatched(progress, fromUser, fromAutoMode);
                applyPatternValues(colorSeekBar.getProgress(), progress);
                if (fromUser) {
                    onEyebrowEdited();
                    saveSeekBarState();
                    refreshPreview(!fromAutoMode);
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);
        shapeSeekBar.setListener(UnitFactory.fromEditView(EyebrowsPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        // checkNotNull fails early if the view is not yet there. The other sliders below use the
        // same getView without a check.
        archSeekBar = createPlacementSeekBar(ActivityIntentSource.checkNotNull(getView()), R.id.archSliderView);
        thicknessSeekBar = createPlacementSeekBar(getView(), R.id.thicknessSliderView);

        // Range 0 to 200 with the zero mark at ValueConverter.toProgress(0). The shown text is
        // turned back through fromProgress, so it reads as a signed offset, not as a raw position.
        leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(getView(), R.id.seek_bar_unit_left_right, Color.BLACK) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromAutoMode) {
                if (fromUser) {
                    onEyebrowEdited();
                    saveSeekBarState();
                    refreshPreview(!fromAutoMode);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        // Marks the zero point with the feature room progress color.
        leftRightSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        String leftTitle = ColorUtils.getString(R.string.seek_bar_left);
        String rightTitle = ColorUtils.getString(R.string.seek_bar_right);
        leftRightSeekBar.setTitles(leftTitle, rightTitle);
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(ValueConverter.toProgress(0));
        leftRightSeekBar.setListener(UnitFactory.fromEditView(EyebrowsPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());

        topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(getView(), R.id.seek_bar_unit_top_bottom, Color.BLACK) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromAutoMode) {
                if (fromUser) {
                    onEyebrowEdited();
                    saveSeekBarState();
                    refreshPreview(!fromAutoMode);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };

        String bottomTitle = ColorUtils.getString(R.string.seek_bar_bottom);
        String topTitle = ColorUtils.getString(R.string.seek_bar_top);
        topBottomSeekBar.setTitles(bottomTitle, topTitle);
        // Lower-case forms of the titles are used as content descriptions.
        topBottomSeekBar.setContentDescriptions(bottomTitle.toLowerCase(), topTitle.toLowerCase());
        topBottomSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(ValueConverter.toProgress(0));
        topBottomSeekBar.setListener(UnitFactory.fromEditView(EyebrowsPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
    }

    /** A bidirectional 0-200 slider (arch, thickness) that reacts only to user moves. */
    private SeekBarUnit createPlacementSeekBar(View root, int viewId) {
        SeekBarUnit seekBar = new SeekBarUnit(root, viewId) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromAutoMode) {
                if (fromUser) {
                    onEyebrowEdited();
                    saveSeekBarState();
                    refreshPreview(!fromAutoMode);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        seekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(R.color.seek_bar_progress_bg_feature_room));
        seekBar.setMax(200);
        seekBar.setProgress(ValueConverter.toProgress(0));
        seekBar.setListener(UnitFactory.fromEditView(EyebrowsPanel.this)
                .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .build());
        return seekBar;
    }

    /**
     * Builtin SKUs load nothing. They set mask values only when resetStrength is true, with the
     * shape from ORIGINAL.getShapeIntensity(). Other SKUs load the stored palette info and fill any unset field
     * from the first mask of the pattern.
     */
    private Completable applyDefaultMakeup(boolean resetStrength) {
        // The pattern and palette ids are read once here, and the later asynchronous steps use
        // these same values even if the selection changes in the meantime.
        String patternGuid = skuUnit.getSelectedPattern().getId();
        String paletteGuid = skuUnit.getSelectedPalette().getId();
        // The pattern must have at least one mask. It supplies every geometry value that is not
        // stored.
        YMKPrimitiveData.Mask mask = PanelDataCenter.getMasks(patternGuid).get(0);
        if (isSkuBuiltin()) {
            if (resetStrength) {
                applyMakeupValues(YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),
                        mask.getThickness(),
                        mask.getOffset(),
                        mask.getPositionX(),
                        mask.getPositionY(),
                        mask.getBlend(),
                        mask.isBrowEdited(),
                        mask.isAirBrush(),
                        mask.getBlur(),
                        mask.getAngle()
                );
            }
            return Completable.complete();
        }

        // Chain: stored color intensities are read; on the main thread the first one sets the
        // color slider; the palette info is fetched on the background scheduler; and back on the
        // main thread it is merged with the mask by applyPaletteInfo.
        return PanelDataCenter.loadColorIntensities(patternGuid, paletteGuid).observeOn(AndroidSchedulers
                .mainThread()).flatMap((Function) ((Function<List, SingleSource>) data -> applyColorProgress(data))
        ).observeOn(AppContextHolder.BACKGROUND_SCHEDULER).flatMap((Function) ((Function<Boolean, SingleSource>) i -> loadPaletteOrDefault(patternGuid, paletteGuid, i))).observeOn
                (AndroidSchedulers.mainThread())
                .flatMapCompletable((Function<YmkDatabase.PaletteInfos.PaletteInfo, CompletableSource>) info ->
                        applyPaletteInfo(mask, info));

    }

    /**
     * The list must be non-empty, and its first element must be an Integer for the cast.
     */
    private SingleSource applyColorProgress(List data) throws Exception {
        colorSeekBar.setProgress((int) data.get(0));
        return Single.just(true);
    }

    /**
     * Only wraps the stored palette info for the chain. It runs on the background scheduler chosen
     * just before it.
     */
    private static SingleSource loadPaletteOrDefault(String patternGuid, String paletteGuid, Boolean i)
            throws
            Exception {
        return Single.just(PanelDataCenter.getPaletteInfo(patternGuid, paletteGuid));
    }

    /**
     * getShapeIntensity() uses -1 as its unset marker, and the other fields use -1000. Worked example: info.getThickness() ==
     * -1000 takes mask.getThickness(), while info.getThickness() == 40 keeps 40. getBlend(), isBrowEdited() and isAirBrush() always come from the mask.
     */
    private CompletableSource applyPaletteInfo(YMKPrimitiveData.Mask mask, YmkDatabase.PaletteInfos.PaletteInfo info) throws Exception {
        applyMakeupValues(
                info.getShapeIntensity() != -1 ? info.getShapeIntensity() : mask.getShapeIntensity(),
                info.getThickness() != -1000 ? info.getThickness() : mask.getThickness(),
                info.getOffset() != -1000 ? info.getOffset() : mask.getOffset(),
                info.getPositionX() != -1000 ? info.getPositionX() : mask.getPositionX(),
                info.getPositionY() != -1000 ? info.getPositionY() : mask.getPositionY(),
                mask.getBlend(),
                mask.isBrowEdited(),
                mask.isAirBrush(),
                info.getBlur() != -1000 ? info.getBlur() : mask.getBlur(),
                info.getAngle() != -1000 ? info.getAngle() : mask.getAngle()
        );
        return Completable.complete();
    }

    /**
     * template == -1 and the other -1000 values fall back to the ORIGINAL mode. Both brow values
     * share the same fallback, ORIGINAL.getBlur(). Slider values are stored through ValueConverter.toProgress,
     * and updateEditCenter converts them back with ValueConverter.fromProgress.
     */
    private void applyMakeupValues(int template, int arch, int width, int heightLeft, int heightRight,
                                   int editStatus, boolean browEdited, boolean isAirBrush,
                                   int colorRatio, int shadowRatio) {
        // Callers pass thickness as arch and offset as width. Unset values fall back to
        // ORIGINAL.getThickness() and ORIGINAL.getOffset(). For example, arch -1000 puts the arch
        // slider at toProgress(ORIGINAL.getThickness()).
        shapeSeekBar.setProgress(template == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : template);
        archSeekBar.setProgress(ValueConverter.toProgress(arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : arch));
        thicknessSeekBar.setProgress(ValueConverter.toProgress(width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset() : width));
        leftRightSeekBar.setProgress(ValueConverter.toProgress(heightLeft == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : heightLeft));
        topBottomSeekBar.setProgress(ValueConverter.toProgress(heightRight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : heightRight));
        // Callers pass getBlend() here.
        selectedIndex = editStatus;
        this.browEdited = browEdited;
        airBrush = isAirBrush;
        // Callers pass getBlur() and getAngle() as the two ratios. Each one falls back to
        // ORIGINAL.getBlur() on its own when it is -1000.
        browValue1 = colorRatio == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur() : colorRatio;
        browValue2 = shadowRatio == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur() : shadowRatio;
    }

    /**
     * Always a single, non-continuous update. smoothly only picks between a cancellable history
     * task and a preview-only one.
     */
    private void refreshPreview(boolean smoothly) {
        updatePreview(false, smoothly);
    }

    /**
     * Stylist is reset before patternModes is seeded. Every later putPatternMode depends on the
     * five keys seeded here, because it updates only keys that are present.
     */
    private void initStylist() {
        Stylist.getInstance().reset();
        initPatternModes();
    }

    /**
     * The first argument ends up as reloadPatternPanel's asyncTask and the second as its
     * resetStrength. The parameter names swap between loadPaletteAsync and initPalette. The item
     * animator is turned off so palette swaps do not animate.
     */
    private Completable initColorGrid(final boolean resetStrength, final boolean selectFirst) {
        colorRecyclerView = (RecyclerView) findView(R.id.colorGridView);
        colorRecyclerView.setItemAnimator(null);
        return loadColorGrid(resetStrength, selectFirst);
    }

    /**
     * Builds a new pattern adapter on each call and binds the listeners, barrier and item actions
     * to it. Code that held the old adapter would update a list no longer on screen.
     */
    private void initPatternGrid() {
        patternRecyclerView = (RecyclerView) findView(R.id.patternGridView);
        patternAdapter = new EyebrowsPatternAdapter(this, patternRecyclerView);
        // A NONE item hands its adapter position to selectPaletteIndex, which compares it with the
        // palette adapter's position and sets that position.
        patternAdapter.setOnItemTriggerListener(EyebrowsPatternAdapter.ViewType.NONE.ordinal(), c -> onPatternNone(c));
        patternAdapter.setOnItemTriggerListener(EyebrowsPatternAdapter.ViewType.ORIGINAL.ordinal(), c -> onPatternOriginal(c));
        patternAdapter.setOnItemTriggerListener(EyebrowsPatternAdapter.ViewType.PATTERN.ordinal(), c -> onPatternItem(c));

        skuItemActionUnit.bindItemWithBarrier(patternAdapter, new SkuItemActionUnit.ItemBarrierListener() {
            @Override
            public boolean shouldRetainFocus() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void onBarrierEvent(BarrierView.OnBarrierTouchListener notificationType) {
                getEditViewActivity().showBarrier(patternRecyclerView, notificationType);
            }

            @Override
            public void onBarrierDismissed() {
                getEditViewActivity().hideBarrier();
            }
        });

        skuItemActionUnit.bindItem(patternAdapter);
        patternRecyclerView.setAdapter(patternAdapter);
    }

    private boolean onPatternNone(ActionTriggers.TriggerEvent c) {
        selectPaletteIndex(c);
        return true;
    }

    private boolean onPatternOriginal(ActionTriggers.TriggerEvent c) {
        selectPattern(c);
        return true;
    }

    private boolean onPatternItem(ActionTriggers.TriggerEvent c) {
        selectPattern(c);
        return true;
    }

    /**
     * Tapping the already selected pattern does nothing. Otherwise fromUser true makes
     * loadDefaultValues drop remembered values for THREE_D and the PERFECT_* modes.
     */
    private void selectPattern(ActionTriggers.TriggerEvent c) {
        if (patternAdapter.getSelectedPosition() == c.getAdapterPosition()) {
            return;
        }
        onEyebrowEdited();
        showSeekBars();

        patternAdapter.setSelectedPosition(c.getAdapterPosition());
        EyebrowsPatternAdapter.PatternItem item = patternAdapter.getSelectedItem();
        onPatternChanged(item.getPattern(), true);
    }

    /**
     * load palette style + pattern style
     */

    private CompletableSource loadPaletteAsync(SkuUnit.Palette paletteSku, boolean performLoad, boolean supportSetting) {
        // Colors are read on an io thread, and initPalette runs on the main thread. supportSetting
        // is passed on as initPalette's resetStrength and performLoad as its isAsync.
        return Single.fromCallable((Callable<List>) () -> loadPaletteColors(paletteSku))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(colors -> initPalette(paletteSku, supportSetting, performLoad, colors));
    }

    private static List loadPaletteColors(SkuUnit.Palette paletteSku) throws Exception {
        YMKPrimitiveData.ColorPrimitive data = paletteSku.getData();
        return PanelDataCenter.getColors(data);
    }

    private CompletableSource initPalette(SkuUnit.Palette paletteSku, boolean resetStrength,boolean isAsync, List c) throws Exception {
        // A palette without detected colors is not recorded anywhere. The pattern panel is still
        // rebuilt, with asyncTask false.
        if (CollectionUtils2.isEmpty(c)) {
            Log.d(TAG, "[initPalette]",
                    new Throwable(paletteSku + " color list is empty "));
            return reloadPatternPanel(false, resetStrength);
        }

        // The palette is recorded in StatusManager, SkuUnit and Stylist before the pattern list
        // reloads, because loadPaletteItems and the pattern selection read these values.
        savePaletteGuid(paletteSku.getId());

        skuUnit.setPalette(paletteSku);
        Stylist.getInstance().setPalette(paletteSku);
        Stylist.getInstance().setColors(c);

        return reloadPatternPanel(isAsync, resetStrength);
    }

    /**
     * Builds a fresh pattern grid, loads its items off the main thread and selects a pattern on
     * the main thread. Only completion is reported.
     */
    private CompletableSource reloadPatternPanel(final boolean asyncTask,
                                                 final boolean resetStrength) {
        initPatternGrid();

        return Single.fromCallable((Callable<List>) this::loadPaletteItems)
                .flatMap((Function) ((Function<List, SingleSource>) this::updatePatternAdapter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess((Consumer<List>) list -> applyPatternSelection(asyncTask, resetStrength, list))
                .ignoreElement();
    }

    private List loadPaletteItems() throws Exception {
        // paletteAdapter is null before the first color grid load, and then skuUnit.getPatterns() is used.
        return paletteAdapter != null && isFirstPaletteSelected() ? paletteAdapter.getSkuColors(skuUnit) : skuUnit.getPatterns();
    }

    private SingleSource updatePatternAdapter(List list) throws Exception {
        return patternAdapter.loadItems(list);
    }
    /**
     * finally refreshes the tool visibility and SKU state even on the early return for an empty
     * selection.
     */
    private void applyPatternSelection(boolean asyncTask, boolean resetStrength, List list) throws Exception {
        try {
            YMKPrimitiveData.PatternData patternPrimitive = skuUnit.getSelectedPattern().getData();
            selectPatternFor(patternPrimitive);
            SkuUnit.Pattern2 restoredPattern;
            // The adapter's selection, set by selectPatternFor above, wins over the SKU's pattern.
            // With no selection, NONE is used and nothing is saved.
            if (patternAdapter.hasSelection()) {
                restoredPattern = patternAdapter.getSelectedItem().getPattern();
            } else {
                restoredPattern = SkuUnit.Pattern2.NONE;
            }

            if (restoredPattern == SkuUnit.Pattern2.NONE) {
                Log.e(TAG, "[initPattern]",new Throwable(restoredPattern + "patternHolder is null!"));
                return;
            }

            savePatternGuid(restoredPattern.getId());
            skuUnit.setPattern(restoredPattern);
            Stylist.getInstance().setPattern(restoredPattern);

            // Starting slider values are worked out only for async loads or for the first load
            // after a template.
            if (asyncTask || firstLoad) {
                resolveInitialPattern();
            }
            saveMakeupState(restoredPattern.getId(), skuUnit.getSelectedPalette().getId());
            // A preview is started only for async loads.
            if(asyncTask){
                updatePreview(true, true);
            }

            pendingReset = false;
            patternPrimitive.getEyebrowMode().isThreeD();
            updatePatternValues();
            // With resetStrength true, as after a session restore of another SKU, the current tab
            // stays as it is.
            if (!resetStrength) {
                selectCategory(patternPreferred ? TabCategory.PATTERN : TabCategory.COLOR);
            }
        } finally {
            updateToolVisibility();
            finishSkuState();
        }
    }

    /**
     * Ignores palettes without detected colors and palettes that already match the current edit
     * data's palette guid. Otherwise the new palette is pushed into StatusManager, SkuUnit and
     * Stylist, and the patterns are reloaded, which ends in onPatternChanged with fromUser false.
     */
    private void onPaletteChanged(SkuUnit.Palette paletteHolder) {
        List<YMKPrimitiveData.DetectedColor> detectedColors = PanelDataCenter.getColors(paletteHolder.getData());
        // ignore if color detection failed
        if (CollectionUtils2.isEmpty(detectedColors)) {
            return;
        }

        // Read from StatusManager's global edit center, not from this panel's.
        final String prevPaletteGuid = currentPaletteGuid();
        if (paletteHolder.getData().getGuid().equals(prevPaletteGuid)) {
            // skip reload with same color
            return;
        }

        savePaletteGuid(paletteHolder.getId());

        // change palette
        skuUnit.setPalette(paletteHolder);
        skuUnit.getDefaultPattern(true);

        Stylist.getInstance().setPalette(paletteHolder);
        Stylist.getInstance().setColors(detectedColors);

        loadPatternsFromSku();
    }

    private void onPatternChanged(SkuUnit.Pattern2 patternHolder, boolean fromUser) {
        try {
            // skip while a preview task is still running
            if (pendingTask != null) {
                return;
            }

            if (patternHolder.getData() == null) {
                return;
            }

            savePatternGuid(patternHolder.getId());
            skuUnit.setPattern(patternHolder);
            Stylist.getInstance().setPattern(patternHolder);

            // A pattern chosen while the no-palette item is selected moves the palette to position
            // 1. Stylist colors are replaced only when that palette has detected colors.
            if(isFirstPaletteSelected()) {
                paletteAdapter.setSelectedPosition(1);
                skuUnit.setPalette(paletteAdapter.getSelectedItem().getPalette());
                SkuUnit.Palette  paletteHolder = skuUnit.getSelectedPalette();
                Stylist.getInstance().setPalette(paletteHolder);
                List<YMKPrimitiveData.DetectedColor> detectedColors =
                        PanelDataCenter.getColors(paletteHolder.getData());

                if (!CollectionUtils2.isEmpty(detectedColors)) {
                    Stylist.getInstance().setColors(detectedColors);
                }
            }

            // The mode's slider values load first. onPatternReady then saves the state and starts
            // a cancellable preview.
            addDisposable(loadDefaultValues(fromUser).subscribe(() -> onPatternReady(patternHolder)));
        } finally {
            updateToolVisibility();
            finishSkuState();
        }
    }

    /**
     * The Stylist cache is cleared before the preview, and the preview is continuous with history
     * and save.
     */
    private void onPatternReady(SkuUnit.Pattern2 patternHolder) throws Exception {
        saveMakeupState(patternHolder.getId(), skuUnit.getSelectedPalette().getId());
        Stylist.getInstance().clearCache();
        updatePreview(true, true);
        pendingReset = false;
    }

    /**
     * Colors waiting in the picker take priority and go straight to Stylist. Otherwise the picker
     * is set up again from the current edit data, which must be non-null.
     */
    private void updatePreview(final boolean continuousUpdate, final boolean supportCancel) {
        bindSelectedSku(skuUnit);
        if (colorPickerUnit.consumePending()) {
            Stylist.getInstance().setColors(colorPickerUnit.getColors());
        } else {
            refreshColorPickerState(getEditCenter().getEditData());
        }

        try {
            // supportCancel picks a task with history, preview, save and eyebrow update. Otherwise
            // the task does only preview and eyebrow update.
            pendingTask = supportCancel
                    ? BeautifierTaskInfo.builder().withHistory().withPreview().withSave().withEyebrowUpdate().build()
                    : BeautifierTaskInfo.builder().withPreview().withEyebrowUpdate().build();

            // The special busy text is used only when a real palette is selected and isKaiEyebrow
            // holds.
            applyStyle(new Stylist.StyleRequest
                            .StyleRequestBuilder(new DataEditCenter(getEditCenter()), pendingTask)
                            .setCallback(Stylist.getInstance().defaultCallback)
                            .setPreview(continuousUpdate)
                            .setBusyText((isFirstPaletteSelected() || !isKaiEyebrow())
                                    ? BusyIndicatorDialog.Text.PROCESSING.stringResId
                                    : BusyIndicatorDialog.Text.KAI_EYEBROW.stringResId)
                            .build(),
                    new FutureResultListener() {
                        @Override
                        public void onSuccess(Object o) {
                            BeautifierTaskInfo task = (BeautifierTaskInfo) o;
                            EyebrowsPanel.this.handleTaskResult(task);
                            patternPreferred = false;

                            // Only the task that is still current clears pendingTask. A result
                            // from an older request leaves a newer pending request in place.
                            if (isCurrentTask(task)) {
                                pendingTask = null;
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            Log.e(TAG, "applyStyle failure", error);
                            // A failure clears pendingTask whatever task it came from, so pattern
                            // changes are allowed again.
                            pendingTask = null;
                        }

                        @Override
                        public void onComplete() {
                            EyebrowsPanel.this.onApplyFinished();
                        }
                    });
        } catch (Throwable e) {
            Log.e(TAG, "updatePreview", e);
            pendingTask = null;
        }
    }

    /**
     * True only when the template's KaiPattern is not NONE and equals the KaiPattern of the
     * current getPatternGuid().
     */
    private boolean isKaiEyebrow() {
        DataEditCenter.DataEditRecord editData = getEditCenter().getEditData();
        if (editData == null) {
            return false;
        }
        KaiPattern currentKaiPattern = KaiPattern.fromId(getEditCenter().getEditData().getPatternGuid());

        return kaiPattern != KaiPattern.NONE && kaiPattern == currentKaiPattern;
    }

    /**
     * Compares by identity, not by equality.
     */
    protected boolean isCurrentTask(BeautifierTaskInfo task) {
        return pendingTask != null && pendingTask == task;
    }

    /**
     * The sliders start from stored or default values for the mode of the selected pattern.
     * THREE_D is used for direct edit; for ORIGINAL mode, PERFECT_USER for builtin SKUs and
     * SKU_USER for others; for other modes, PERFECT_DESIGN or SKU_DESIGN. Example: on a first load
     * with stored color intensity 55.9, the left index is 55.
     */
    private void resolveInitialPattern() {
        SkuUnit.ColorIndices indices;
        DataEditCenter.DataEditRecord setting = null;
        // Stored session data is read only on a first load. Later calls fall back to mode
        // defaults.
        if (firstLoad) {
            setting = StatusManager.getInstance().getOrCreateProvider(getImageId())
                                     .getSessionState().getEditCenterData().getEditData();
        }

        // Direct edit takes the right index from getShapeIntensity(). The other modes take it from
        // getIntensity().
        boolean directedEdit = skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD();
        if (directedEdit) {
            indices = new SkuUnit.ColorIndices.Builder()
                              .setLeftIndex((int) (setting != null ? setting.getColorIntensity() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity()))
                              .setRightIndex(setting != null ? setting.getShapeIntensity() : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity())
                              .build();
            putPatternMode(PatternMode.THREE_D, indices.getLeftIndex(), indices.getRightIndex());
        } else {
            if (isOriginalMode()) {
                if (isSkuBuiltin()) {
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex((int) (setting != null ? setting.getColorIntensity() : ORIGINAL_ARCH))
                                      .setRightIndex(setting != null ? setting.getIntensity() : ORIGINAL_THICKNESS)
                                      .build();
                    putPatternMode(PatternMode.PERFECT_USER, indices.getLeftIndex(), indices.getRightIndex());
                } else {
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex((int) (setting != null ? setting.getColorIntensity() : ORIGINAL_ARCH))
                                      .setRightIndex(setting != null ? setting.getIntensity() : ORIGINAL_THICKNESS)
                                      .build();
                    // For non-builtin SKUs the indices go through skuUnit.getColorIndices, except on a first
                    // load with no pending reset, where the saved values stay as they are.
                    if (!firstLoad || pendingReset) {
                        indices = skuUnit.getColorIndices(indices);
                    }
                    putPatternMode(PatternMode.SKU_USER, indices.getLeftIndex(), indices.getRightIndex());
                }
            } else {
                if (isSkuBuiltin()) {
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex((int) (setting != null ? setting.getColorIntensity() : ART_DESIGN_ARCH))
                                      .setRightIndex(setting != null ? setting.getIntensity() : ART_DESIGN_THICKNESS)
                                      .build();
                    putPatternMode(PatternMode.PERFECT_DESIGN, indices.getLeftIndex(), indices.getRightIndex());
                } else {
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex((int) (setting != null ? setting.getColorIntensity() : ART_DESIGN_ARCH))
                                      .setRightIndex(setting != null ? setting.getIntensity() : ART_DESIGN_THICKNESS)
                                      .build();
                    if (!firstLoad || pendingReset) {
                        indices = skuUnit.getColorIndices(indices);
                    }
                    putPatternMode(PatternMode.SKU_DESIGN, indices.getLeftIndex(), indices.getRightIndex());
                }
            }
        }

        // Cleared before the sliders move, so resolveInitialPattern reads session data only once
        // per template.
        firstLoad = false;

        colorSeekBar.setProgress(indices.getLeftIndex());
        Completable colorAndShape;
        // Non-direct patterns set both sliders at once. Direct edit sets the shape and geometry
        // through applyMakeupValues or applyDefaultMakeup, and patternModes is updated after that
        // finishes.
        if (!directedEdit) {
            shapeSeekBar.setProgress(indices.getRightIndex());
            colorAndShape = Completable.complete();
        } else {
            if (setting != null) {
                applyMakeupValues(setting.getShapeIntensity(), setting.getThickness(), setting.getOffset(), setting.getPositionX(), setting.getPositionY(), setting.getBlend(), setting.isBrowEdited(), setting.isAirBrush(), setting.getBlur(), setting.getAngle());
                colorAndShape = Completable.complete();
            } else {
                colorAndShape = applyDefaultMakeup(false);
            }
        }

        SkuUnit.ColorIndices validColorIndex = indices;
        addDisposable(colorAndShape.subscribe(() -> applyColorIndices(validColorIndex), io.reactivex
                                                                            .internal.functions.Functions.ERROR_CONSUMER));
    }

    /**
     * Stores the resolved pair under the current pattern's mode.
     */
    private void applyColorIndices(SkuUnit.ColorIndices indices) throws Exception {
        applyPatternValues(indices.getLeftIndex(), indices.getRightIndex());
    }

    /**
     * Uses the same mode choice as resolveInitialPattern. Float values are truncated to int before
     * they are stored.
     */
    private void applyPatternValues(float archPatternValue, float thicknessPatternValue) {
        boolean isDirectedEdit = skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD();
        if (isDirectedEdit) {
            putPatternMode(PatternMode.THREE_D, (int) archPatternValue, (int) thicknessPatternValue);
        } else if (isOriginalMode()) {
            putPatternMode(isSkuBuiltin() ? PatternMode.PERFECT_USER : PatternMode.SKU_USER, (int)
                    archPatternValue, (int) thicknessPatternValue);
        } else {
            putPatternMode(isSkuBuiltin() ? PatternMode.PERFECT_DESIGN : PatternMode.SKU_DESIGN,
                    (int) archPatternValue, (int) thicknessPatternValue);
        }

        List<Integer> indices = new ArrayList<>();
        indices.add((int) archPatternValue);
    }

    /**
     * resetStrength discards the remembered pair for THREE_D and the PERFECT_* keys. The SKU_*
     * keys always start from the remembered pair and then go through skuUnit.getColorIndices.
     */
    private Completable loadDefaultValues(boolean resetStrength) {
        boolean directedEdit = skuUnit.getSelectedPattern().getData().getEyebrowMode().isThreeD();
        SkuUnit.ColorIndices indices;
        if (directedEdit) {
            PatternPair pair = getPatternMode(PatternMode.THREE_D);
            indices = new SkuUnit.ColorIndices.Builder()
                              .setLeftIndex(!resetStrength && pair != null ? pair.first : YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity())
                              .setRightIndex(!resetStrength && pair != null ? pair.second : YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity())
                              .build();
            putPatternMode(PatternMode.THREE_D, indices.getLeftIndex(), indices.getRightIndex());
        } else {
            if (isOriginalMode()) {
                if (isSkuBuiltin()) {
                    PatternPair pair = getPatternMode(PatternMode.PERFECT_USER);
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex(!resetStrength && pair != null ? pair.first : ORIGINAL_ARCH)
                                      .setRightIndex(!resetStrength && pair != null ? pair.second : ORIGINAL_THICKNESS)
                                      .build();
                    putPatternMode(PatternMode.PERFECT_USER, indices.getLeftIndex(), indices.getRightIndex());
                } else {
                    PatternPair pair = getPatternMode(PatternMode.SKU_USER);
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex(pair != null ? pair.first : ORIGINAL_ARCH)
                                      .setRightIndex(pair != null ? pair.second : ORIGINAL_THICKNESS)
                                      .build();
                    indices = skuUnit.getColorIndices(indices);
                    putPatternMode(PatternMode.SKU_USER, indices.getLeftIndex(), indices.getRightIndex());
                }
            } else {
                if (isSkuBuiltin()) {
                    PatternPair pair = getPatternMode(PatternMode.PERFECT_DESIGN);
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex(!resetStrength && pair != null ? pair.first : ART_DESIGN_ARCH)
                                      .setRightIndex(!resetStrength && pair != null ? pair.second : ART_DESIGN_THICKNESS)
                                      .build();
                    putPatternMode(PatternMode.PERFECT_DESIGN, indices.getLeftIndex(), indices.getRightIndex());
                } else {
                    PatternPair pair = getPatternMode(PatternMode.SKU_DESIGN);
                    indices = new SkuUnit.ColorIndices.Builder()
                                      .setLeftIndex(pair != null ? pair.first : ART_DESIGN_ARCH)
                                      .setRightIndex(pair != null ? pair.second : ART_DESIGN_THICKNESS)
                                      .build();
                    indices = skuUnit.getColorIndices(indices);
                    putPatternMode(PatternMode.SKU_DESIGN, indices.getLeftIndex(), indices.getRightIndex());
                }
            }
        }

        // Non-direct patterns set both sliders from the pair. Direct edit sets the color slider
        // only for builtin SKUs on a reset, and leaves the shape and geometry to
        // applyDefaultMakeup.
        if (!directedEdit) {
            colorSeekBar.setProgress(indices.getLeftIndex());
            shapeSeekBar.setProgress(indices.getRightIndex());
            return Completable.complete();
        } else {
            if (isSkuBuiltin() && resetStrength) {
                colorSeekBar.setProgress(indices.getLeftIndex());
            }
            return applyDefaultMakeup(resetStrength);
        }
    }

    /**
     * Builds a new adapter per load and binds item actions to it. NONE items go to
     * selectPaletteIndex and color items go to onPaletteColor.
     */
    private void setupPaletteAdapter(List<SkuUnit.Palette> paletteList) {
        paletteAdapter = new EyebrowsPaletteAdapter(getActivity(), paletteList);
        skuItemActionUnit.bindItem(paletteAdapter);
        paletteAdapter.setOnItemTriggerListener(EyebrowsPaletteAdapter.ViewType.NONE.ordinal(), c -> onPaletteNone(c));
        paletteAdapter.setOnItemTriggerListener(EyebrowsPaletteAdapter.ViewType.COLOR.ordinal(), c -> onPaletteColor(c));
    }

    private boolean onPaletteNone(ActionTriggers.TriggerEvent c) {
        selectPaletteIndex(c);
        return true;
    }

    private boolean onPaletteColor(ActionTriggers.TriggerEvent c) {
        // Tapping the selected color does nothing but still reports the event as handled.
        if (paletteAdapter.getSelectedPosition() == c.getAdapterPosition()) {
            return true;
        }

        onEyebrowEdited();
        showSeekBars();
        paletteAdapter.setSelectedPosition(c.getAdapterPosition());

        ColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
        onPaletteChanged(colorItem.getPalette());
        return true;
    }

    /**
     * Only a change of position applies. autoMode true makes refreshSkuState clear the cache and
     * start a preview.
     */
    private void selectPaletteIndex(ActionTriggers.TriggerEvent c) {
        if (paletteAdapter.getSelectedPosition() != c.getAdapterPosition()) {
            onEyebrowEdited();
            applyPaletteIndex(c.getAdapterPosition(), true);
            updateToolVisibility();
        }
    }

    /**
     * resetView rebuilds the palette adapter from skuUnit.getPalettes(). Either way palette 0 is selected,
     * without an auto preview.
     */
    private void resetState(boolean directEdit, boolean resetView) {
        SkuUnit.ColorIndices indices = new SkuUnit.ColorIndices.Builder()
                .setLeftIndex(resolveArch(directEdit, isOriginalMode()))
                .setRightIndex(resolveThickness(directEdit, isOriginalMode()))
                .build();
        colorSeekBar.setProgress(indices.getLeftIndex());
        shapeSeekBar.setProgress(indices.getRightIndex());
        if (resetView) {
            setupPaletteAdapter(skuUnit.getPalettes());
            colorRecyclerView.setAdapter(paletteAdapter);
        }
        applyPaletteIndex(0, false);
    }

    /**
     * loadPaletteIndex starts its reload asynchronously, and refreshSkuState runs at once instead
     * of waiting for the new pattern list.
     */
    private void applyPaletteIndex(int paletteIndex, boolean autoMode) {
        loadPaletteIndex(paletteIndex);
        refreshSkuState(autoMode);
    }

    /**
     * Patterns come from paletteAdapter.getSkuColors on the background scheduler. Once they are
     * loaded, pattern 0 is selected and both lists scroll on the main thread.
     */
    private void loadPaletteIndex(int paletteIndex) {
        paletteAdapter.setSelectedPosition(paletteIndex);
        initPatternGrid();

        Single.fromCallable((Callable<List>) this::loadPalettes)
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .flatMap((Function) ((Function<List, SingleSource>) this::updatePatternList))
                .ignoreElement().observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.onComplete(() -> onPaletteLoaded
                        (paletteIndex)));
    }

    private List loadPalettes() throws Exception {
        return paletteAdapter.getSkuColors(skuUnit);
    }

    private SingleSource updatePatternList(List patternList) throws Exception {
        return patternAdapter.loadItems(patternList);
    }

    /**
     * Clearing pendingReset here means later SKU selections pass asyncTask true into
     * initColorGrid.
     */
    private void onPaletteLoaded(int paletteIndex) throws Exception {
        patternAdapter.setSelectedPosition(0);

        pendingReset = false;
        RecyclerViewScroller.scrollToPosition(colorRecyclerView, paletteIndex);
        RecyclerViewScroller.scrollToPosition(patternRecyclerView, 0);
    }

    /**
     * The SKU state is pushed into Stylist and StatusManager before any preview. The sliders and
     * product info are always hidden afterwards, whatever performLoad is.
     */
    private void refreshSkuState(boolean performLoad) {
        skuUnit.refreshState();
        Stylist.getInstance().setPalette(skuUnit.getSelectedPalette());
        Stylist.getInstance().setPattern(skuUnit.getSelectedPattern());
        saveMakeupState(skuUnit.getSelectedPattern().getId(), skuUnit.getSelectedPalette().getId());

        if (performLoad) {
            Stylist.getInstance().clearCache();
            updatePreview(true, true);
        }

        resetSkuView();
    }

    private void resetSkuView() {
        hideProductItemInfo();
        hideSeekBars();
    }

    private void hideSeekBars() {
        colorSeekBar.setUnitVisibility(View.INVISIBLE);
        shapeSeekBar.setUnitVisibility(View.INVISIBLE);
    }

    private void showSeekBars() {
        colorSeekBar.setUnitVisibility(View.VISIBLE);
        shapeSeekBar.setUnitVisibility(View.VISIBLE);
    }

    /**
     * An empty pattern hides the sliders. Any other pattern lets SkuUnit refresh its own views.
     */
    private void finishSkuState() {
        if (skuUnit.getSelectedPattern() == SkuUnit.Pattern2.NONE) {
            hideSeekBars();
        } else {
            skuUnit.refreshUi();
        }
    }

    /**
     * The busy indicator appears when this method is called, before any subscription, and closes
     * when the returned chain ends in any way.
     */
    private Completable loadColorGrid(boolean resetStrength, boolean selectFirst) {
        BusySession handle = showBusyIndicator();

        return Single.fromCallable((Callable<List>) this::loadColorList)
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers
                        .AndroidSchedulers.mainThread())
                .flatMapCompletable(l -> onColorsLoaded(resetStrength,
                        selectFirst, l))
                .doFinally(handle::close);
    }

    private List loadColorList() throws Exception {
        return skuUnit.getPalettes();
    }

    private CompletableSource onColorsLoaded(boolean resetStrength, boolean supportSetting, List l) throws Exception {
        setupPaletteAdapter(l);
        colorRecyclerView.setAdapter(paletteAdapter);

        // select the current palette
        selectPaletteFor(skuUnit.getSelectedPalette());

        // An empty palette list completes without loading any patterns.
        if (paletteAdapter.getItemCount() > 0) {
            ColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
            return loadPaletteAsync(colorItem.getPalette(), resetStrength, supportSetting);
        } else {
            return Completable.complete();
        }
    }

    private void loadPatternsFromSku() {
        patternAdapter.loadItems(skuUnit.getPatterns()).ignoreElement().observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.onComplete
                (this::onPatternLoaded));
    }

    /**
     * Selects the SKU's pattern in the new list, then applies it with fromUser false so the
     * remembered slider values are kept.
     */
    private void onPatternLoaded() throws Exception {
        YMKPrimitiveData.PatternData patternPrimitive = skuUnit.getSelectedPattern().getData();
        selectPatternFor(patternPrimitive);
        onPatternChanged(skuUnit.getSelectedPattern(), false);
    }

    /**
     * The no-palette item forces pattern 0. An unknown guid falls back to position 1 when the list
     * has more than one item. For example, a missing guid in a list of 5 selects 1, and in a list
     * of 1 the selection stays as it was.
     */
    private void selectPatternFor(YMKPrimitiveData.PatternData data) {
        if (isFirstPaletteSelected()) {
            patternAdapter.setSelectedPosition(0);
            return;
        }

        String itemGuid = data.getGuid();
        int position = patternAdapter.getPositionByKey(itemGuid);
        if (position == -1) {
            if (patternAdapter.getItemCount() <= 1) {
                return;
            } else {
                position = 1;
            }
        }
        patternAdapter.setSelectedPosition(position);
        scrollPatternTo(position);
    }

    private void scrollPatternTo(int position) {
        LinearLayoutManager manager = (LinearLayoutManager) patternRecyclerView.getLayoutManager();
        int firstVisible = manager.findFirstVisibleItemPosition();
        int lastVisible = manager.findLastVisibleItemPosition();

        // scroll selected pattern into visible list
        if (position < firstVisible || position > lastVisible) {
            // Posted, so the scroll runs after pending layout. Items that are already visible are
            // not scrolled.
            patternRecyclerView.post(() -> scrollPatternRecycler(position));
        }
    }

    private void scrollPatternRecycler(int position) {
        patternRecyclerView.scrollToPosition(position);
    }

    private void selectPaletteFor(SkuUnit.Palette paletteHolder) {
        int position = paletteAdapter.positionOfId(paletteHolder.getId());
        // An unknown palette id selects position 0, the no-palette item.
        if (position == -1) {
            position = 0;
        }

        paletteAdapter.setSelectedPosition(position);
        scrollColorTo(position);
    }

    private void scrollColorTo(int position) {
        LinearLayoutManager manager = (LinearLayoutManager) colorRecyclerView.getLayoutManager();
        int firstVisible = manager.findFirstVisibleItemPosition();
        int lastVisible = manager.findLastVisibleItemPosition();

        // scroll selected color into visible list
        if (position < firstVisible || position > lastVisible) {
            colorRecyclerView.post(() -> scrollColorRecycler(position));
        }
    }

    private void scrollColorRecycler(int position) {
        colorRecyclerView.scrollToPosition(position);
    }

    /**
     * Returns "" when the global edit center has no record, and that never equals a palette guid
     * taken from the data.
     */
    private static String currentPaletteGuid() {
        DataEditCenter.DataEditRecord model = StatusManager.getInstance()
                .getDataEditCenter().getEditData();
        return model != null ? model.getPaletteGuid() : "";
    }

    /**
     * Saves only when skuUnit and both of its selections exist. Otherwise it logs and returns.
     */
    private void saveSeekBarState() {
        if (skuUnit == null) {
            Log.d(TAG, "[saveMakeupStateOnSeekBarChanged] SkuUnit is null!");
            return;
        }

        SkuUnit.Pattern2 patternHolder = skuUnit.getSelectedPattern();
        SkuUnit.Palette paletteHolder = skuUnit.getSelectedPalette();
        if (patternHolder == null || paletteHolder == null) {
            Log.d(TAG, "[saveMakeupStateOnSeekBarChanged] patternHolder: " + patternHolder);
            Log.d(TAG, "[saveMakeupStateOnSeekBarChanged] paletteHolder: " + paletteHolder);
            return;
        }

        saveMakeupState(patternHolder.getId(), paletteHolder.getId());
    }

    private boolean saveMakeupState(String patternGuid, String paletteGuid) {
        // Missing or empty guids are allowed only while the no-palette item is selected, and then
        // they are written as given. In every other case the method returns false without saving.
        if ((patternGuid == null || paletteGuid == null ||
                patternGuid.isEmpty() || paletteGuid.isEmpty()) && !isFirstPaletteSelected()) {
            Log.d(TAG, "[saveMakeupState]", new Throwable("patternGUID or paletteGUID is null. patternGUID: " +
                    patternGuid + ",paletteGUID: " + paletteGuid));
            return false;
        }

        // StatusManager is updated before the record is rebuilt from the sliders and selections.
        StatusManager.getInstance().setPatternGuid(patternGuid);
        StatusManager.getInstance().setPaletteGuid(paletteGuid);
        updateEditCenter();
        return true;
    }

    /**
     * The first detected color takes the color slider value. Direct edit patterns store all four
     * geometry sliders through ValueConverter.fromProgress, along with the brow values and flags. Palette 0
     * stores NO_SKU with EMPTY guids, no colors, -1.0F and -1.
     */
    private void updateEditCenter() {
        int color = colorSeekBar.getProgress();
        int shape = shapeSeekBar.getProgress();
        List<YMKPrimitiveData.DetectedColor> colors = PanelDataCenter.getColors(skuUnit.getSelectedPalette().getData());
        if (!CollectionUtils2.isEmpty(colors)) {
            colors.get(0).setIntensity(color);
        }

        DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.DataEditRecord autoModeEditData;
        YMKPrimitiveData.PatternData pattern = skuUnit.getSelectedPattern().getData();
        // Direct edit records hold all four geometry sliders, the edit status, both brow values
        // and the two flags. Other records hold only the colors, color and shape.
        if (pattern.getEyebrowMode().isThreeD()) {
            autoModeEditData = new DataEditCenter.DataEditRecord(skuUnit.getSelectedPalette().getSkuMetadata(), skuUnit.getSelectedPattern()
                    .getId(), skuUnit.getSelectedPalette().getId(), colors, color, ValueConverter
                            .fromProgress(archSeekBar.getProgress()), ValueConverter.fromProgress(thicknessSeekBar.getProgress()),
                    ValueConverter.fromProgress(leftRightSeekBar.getProgress()),
                    ValueConverter.fromProgress(topBottomSeekBar.getProgress()), shape, selectedIndex, browValue1,
                    browValue2, browEdited, airBrush);
        } else {
            autoModeEditData = new DataEditCenter.DataEditRecord(skuUnit.getSelectedPalette().getSkuMetadata(), skuUnit.getSelectedPattern().getId(),
                    skuUnit.getSelectedPalette().getId(), colors, color, shape);
        }

        // The no-palette item replaces whatever record was built, so no palette colors or geometry
        // are kept.
        DataEditCenter.DataEditRecord editData = (isFirstPaletteSelected()) ?
                new DataEditCenter.DataEditRecord(SkuManager2.NO_SKU, SkuUnit.Pattern2.NONE
                        .getId(), SkuUnit.Palette.NONE.getId(),
                        Collections.emptyList(), -1.0F, -1) :
                autoModeEditData;

        dataEditCenter.setEditData(editData);
    }

    private static void savePaletteGuid(String guid) {
        StatusManager.getInstance().setPaletteGuid(guid);
    }

    private static void savePatternGuid(String guid) {
        StatusManager.getInstance().setPatternGuid(guid);
    }

    private boolean isSkuBuiltin() {
        return skuUnit.isBuiltinSku();
    }

    /**
     * Any mode other than ORIGINAL counts as a design mode when slider values are picked.
     */
    private boolean isOriginalMode() {
        YMKPrimitiveData.PatternData data = skuUnit.getSelectedPattern().getData();
        return data.getEyebrowMode() == YMKPrimitiveData.EyebrowMode.ORIGINAL;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuPanelListener;
    }

    /**
     * Sends a page-view event for the eyebrows feature on entry, and exposes skuUnit as the
     * panel's primary SKU.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseSkuPanelListener() {
        @Override
        public void onPanelEnter() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }

        @Override
        public SkuUnit getPrimarySku() {
            return skuUnit;
        }
    };
    /**
     * With saved edit data, getPatternGuid() equal to "Eyebrow_general" puts the saved pair into the *_USER
     * keys and the ART_DESIGN defaults into the *_DESIGN keys. Any other value does the reverse.
     */
    private void initPatternModes() {
        boolean shouldResume = getEditCenter().getEditData() != null;
        if (shouldResume) {
            boolean archMode = "Eyebrow_general".equals(getEditCenter().getEditData().getPatternGuid());
            boolean newColorIntensity = getEditCenter().getEditData().isShapeEdited();
            int arch = (int) getEditCenter().getEditData().getColorIntensity();
            int thickness;
            // isShapeEdited() picks where thickness comes from. When it is false, THREE_D ignores the saved
            // values and uses the ORIGINAL direct edit defaults.
            if (newColorIntensity) {
                thickness = getEditCenter().getEditData().getShapeIntensity();
            } else {
                thickness = getEditCenter().getEditData().getIntensity();
            }
            // Example: with the saved pattern "Eyebrow_general", color intensity 40.0,
            // getIntensity() 70 and no shape edit, both *_USER keys get (40, 70), the *_DESIGN
            // keys get the ART_DESIGN defaults, and THREE_D gets the ORIGINAL direct edit
            // defaults.
            PatternPair resumePerfectUser = new PatternPair(archMode ? arch : ORIGINAL_ARCH, archMode ? thickness : ORIGINAL_THICKNESS);
            PatternPair resumePerfectDesign = new PatternPair(archMode ? ART_DESIGN_ARCH : arch, archMode ? ART_DESIGN_THICKNESS : thickness);

            patternModes.put(PatternMode.PERFECT_USER, resumePerfectUser);
            patternModes.put(PatternMode.PERFECT_DESIGN, resumePerfectDesign);
            // The PERFECT and SKU keys start out sharing one pair. Pair's fields are final, and
            // putPatternMode always stores a new pair, so an update to one key never changes the
            // other.
            patternModes.put(PatternMode.SKU_USER, resumePerfectUser);
            patternModes.put(PatternMode.SKU_DESIGN, resumePerfectDesign);

            if (!newColorIntensity) {
                arch = YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity();
                thickness = YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity();
            }
            PatternPair resume3d = new PatternPair(arch, thickness);
            patternModes.put(PatternMode.THREE_D, resume3d);
        } else {
            PatternPair initPerfect = new PatternPair(ORIGINAL_ARCH, ORIGINAL_THICKNESS);
            PatternPair initPerfectDesign = new PatternPair(ART_DESIGN_ARCH, ART_DESIGN_THICKNESS);

            patternModes.put(PatternMode.PERFECT_USER, initPerfect);
            patternModes.put(PatternMode.PERFECT_DESIGN, initPerfectDesign);
            patternModes.put(PatternMode.SKU_USER, initPerfect);
            patternModes.put(PatternMode.SKU_DESIGN, initPerfectDesign);

            PatternPair init3d = new PatternPair(YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity(), YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity());
            patternModes.put(PatternMode.THREE_D, init3d);
        }
    }

    /**
     * Keys that are not yet present are ignored. initPatternModes seeds all five, so this only
     * matters if the map is used before initStylist runs.
     */
    private void putPatternMode(PatternMode mode, int archPattern, int thicknessPattern) {
        if (patternModes.containsKey(mode)) {
            patternModes.put(mode, new PatternPair(archPattern, thicknessPattern));
        }
    }

    /**
     * A missing key falls back to the PERFECT_DESIGN pair.
     */
    private PatternPair getPatternMode(PatternMode mode) {
        if (patternModes.containsKey(mode)) {
            return patternModes.get(mode);
        } else {
            return patternModes.get(PatternMode.PERFECT_DESIGN);
        }
    }

    /**
     * Marks the apply event on every user edit of a slider, palette or pattern.
     */
    private static void onEyebrowEdited() {
        YMKApplyBaseEvent.markApplied();
    }

    @Override
    protected void onTemplateClosed() {
        super.onTemplateClosed();
        Log.d(TAG, "onFineTunePageClosed");
        // Outside direct edit mode the panel returns to the COLOR tab after super.onTemplateClosed().
        if (!isDirectEditMode()) {
            selectCategory(TabCategory.COLOR);
        }
        updateToolVisibility();
    }

    /**
     * COLOR and PATTERN go through tabUnit, so the two-tab bar shows the selection and its
     * handlers call selectTab. Other categories call selectTab directly.
     */
    private void selectCategory(TabCategory category) {
        switch (category) {
            case COLOR:
            case PATTERN:
                tabUnit.selectTab(tabs.get(category.ordinal()));
                break;
            default:
                selectTab(category);
                break;
        }
    }
    /**
     * An update stores a new pair rather than changing this one, because Pair's first and second
     * fields are final.
     */
    public static class PatternPair extends Pair<Integer, Integer> {

        public PatternPair(Integer archPattern, Integer thicknessPattern) {
            super(archPattern, thicknessPattern);
        }
    }

    /**
     * PERFECT_* keys are used for builtin SKUs and SKU_* for others. *_USER is for ORIGINAL mode
     * patterns, *_DESIGN for other modes, and THREE_D for direct edit patterns.
     */
    public enum PatternMode {
        PERFECT_USER,
        PERFECT_DESIGN,
        SKU_USER,
        SKU_DESIGN,
        THREE_D,
    }
    private enum KaiPattern {
        NONE("none"),
        YOUTHFUL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_01"),
        TAKEN_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_02"),
        TOP_MODEL_FEMALE("pattern_Eyebrow_KAI_DELUXE_151218_03"),
        YOUTHFUL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_01"),
        TAKEN_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_02"),
        TOP_MODEL_MALE("pattern_eyebrow_KAI_DELUXE_golden_160203_03");

        private final String mId;

        KaiPattern(String patternId) {
            mId = patternId;
        }

        /**
         * Matching ignores case. NONE is never matched, so an unknown or null id also returns
         * NONE.
         */
        public static KaiPattern fromId(String patternId) {
            for (KaiPattern pattern : values()) {
                if (pattern != NONE && pattern.mId.equalsIgnoreCase(patternId)) {
                    return pattern;
                }
            }
            return NONE;
        }
    }
    /**
     * Ordinals serve as strip positions. For COLOR and PATTERN they are also flipper child indices
     * and indices into the tabs list, so the order of the constants matters.
     */
    enum TabCategory {
        COLOR(R.string.general_category_color),
        PATTERN(R.string.general_category_style),
        ARCH(R.string.eyebrow_category_arch),
        THICKNESS(R.string.eyebrow_category_thickness),
        PLACEMENT(R.string.eyebrow_category_placement);

        public final int textRes;

        TabCategory(int textRes) {
            this.textRes = textRes;
        }
    }
}
