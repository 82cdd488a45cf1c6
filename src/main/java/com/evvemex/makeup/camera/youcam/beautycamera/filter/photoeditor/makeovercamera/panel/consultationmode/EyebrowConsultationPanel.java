/*
 * Drives the eyebrow panel of the consultation live camera. Palette and pattern lists pick a color
 * and a mask, and four tabs (color, arch, thickness, placement) show sliders that edit a shared
 * EyebrowState and the THREE_D entry of patternPairs. On a selection, createApplyCompletable first
 * loads stored per-mask values, then updateSliders copies that state onto the bars. applyEffect
 * reads the same state to build a camera request and apply it synchronously, and slider moves
 * write the state and rerun applyEffect on a background task. showBarrier creates the seek bars
 * that updateSliders and applyEffect read, so it must run before them; updatePreview calls it
 * first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ResourceColorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ValueConverter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LiveEyebrowPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.AccessibilitySeekBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Uses patternAdapter, paletteAdapter, skuController, camera, rootView and the recycler views
 * without declaring them, so they come from ConsultationLivePanel or its parents.
 */
public final class EyebrowConsultationPanel extends ConsultationLivePanel {
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thickTabText;
    private TextView placementTabText;
    /**
     * Read once in onCreateView before initTabs, because setTabContainerVisible reads it on the
     * first tab setup.
     */
    private boolean accessibilityEnabled;
    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thickTab;
    private FeatureTabUnit.Tab placementTab;
    /**
     * The liveMakeupTab view; onPanelActivityCreated checks its visibility to choose the
     * accessibility traversal order.
     */
    private View tabContainer;
    private View colorMenuView;
    private View archSliderView;
    private SeekBarUnit archSeekBar;
    private View thicknessSliderView;
    private SeekBarUnit thicknessSeekBar;
    private View placementView;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;
    /**
     * Made INVISIBLE for the color tab and VISIBLE for the other three, so it keeps its layout
     * space either way; getWatermarkAlpha also returns its Y position.
     */
    private View advanceView;
    /**
     * Left value of the THREE_D pair; applyEffect uses its progress directly as the detected
     * color's intensity.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Right value of the THREE_D pair; applyEffect passes its progress as the shape intensity, in
     * place of eyebrowSettings.shapeIntensity.
     */
    private SeekBarUnit shapeSeekBar;

    /**
     * Only the THREE_D key is read or written here: first holds the color bar value, second the
     * shape bar value. The EnumMap holds at most one pair per mode.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternPairs = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    /**
     * Working eyebrow geometry shared by the sliders, createApplyCompletable, updateSliders and
     * applyEffect; it starts from the ORIGINAL mode values and updatePreview reloads it from the
     * stored record.
     */
    private final LiveEyebrowPanel.EyebrowState eyebrowSettings;

    public EyebrowConsultationPanel(){
        this.eyebrowSettings = new LiveEyebrowPanel.EyebrowState(
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset(),
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur(),
                YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Its return value is ignored; the method returns the inherited rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        accessibilityEnabled = ConsultationModeUnit.getInstance().isAccessibilityEnabled();
        tabContainer = findView(R.id.liveMakeupTab);
        colorMenuView = findView(R.id.live_makeup_main_menu);
        archSliderView = findView(R.id.archSliderView);
        thicknessSliderView = findView(R.id.thicknessSliderView);
        placementView = findView(R.id.placementView);
        advanceView = findView(R.id.advanceView);
        // Runs after the views are found because the tab callbacks and showTabContent use
        // colorMenuView, archSliderView, thicknessSliderView, placementView and advanceView.
        initTabs();
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void refreshPanel() {
        // The ORIGINAL and PATTERN item types get the same handler: log a try-out, then route the
        // tapped position to setPatternPosition.
        patternAdapter.setOnItemTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutShown();
                setPatternPosition(trigger.getPosition());
                return true;
            }
        });
        patternAdapter.setOnItemTriggerListener(MultiBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutShown();
                setPatternPosition(trigger.getPosition());
                return true;
            }
        });
    }

    @Override
    protected void initPanel() {
        // Tapping a color asks for the tab bar, which only appears in accessibility mode, then
        // selects that palette position through onItemSelected.
        paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutShown();
                setTabContainerVisible(View.VISIBLE);
                onItemSelected(trigger.getPosition());
                return true;
            }
        });
        // Tapping the NONE palette item hides the tab bar, marks that item selected, resets the
        // panel, hides the pattern button, records a try-out event and clears the pattern
        // selection.
        paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutShown();
                setTabContainerVisible(View.GONE);
                paletteAdapter.setSelectedPosition(trigger.getPosition());
                resetPanel();
                showPatternButton.setVisibility(View.GONE);
                createTryoutEvent();
                patternAdapter.clearSelection();
                return true;
            }
        });
    }

    /**
     * Returns the live filter only after the camera has applied the request. It returns null when
     * there is no live filter, no selected pattern, no resolved color, a NONE pattern or palette,
     * or a failed or interrupted apply; in the first-listed non-filter cases buildApplyFuture is
     * called with only the beauty mode.
     */
    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        } else {
            // -1 means no pattern row is selected, so there is no mask id to send.
            if (patternAdapter.getSelectedPosition() == -1) {
                Log.e("MultiBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
                CameraBasePanel.buildApplyFuture(camera, this.getBeautyMode());
                return null;
            } else {
                // The cast expects the selected palette item to be a ColorItem; both ids are read
                // before the NONE checks below.
                String colorId = ((ColorAdapter.ColorItem)paletteAdapter.getSelectedItem()).getPalette().getId();
                String maskId = patternAdapter.getSelectedItem().getPattern().getId();
                YMKPrimitiveData.DetectedColor detectedColor = resolveColor(skuController, getBeautyMode(), paletteAdapter);
                // All three must hold: a color was resolved, and the SKU controller has neither a
                // NONE pattern nor a NONE palette.
                if (detectedColor != null && skuController.getSelectedPattern() != SkuUnit.Pattern2.NONE && skuController.getSelectedPalette() != SkuUnit.Palette.NONE) {
                    // The color bar's progress becomes the intensity as is; for example, progress
                    // 60 sends intensity 60.
                    detectedColor.setIntensity(colorSeekBar.getProgress());
                    // Shape intensity comes from the shape bar, while thickness, offset,
                    // positions, blur and angle come from eyebrowSettings, which the other sliders
                    // and the mask loading write.
                    EyebrowSetting effectParams = (new EyebrowSetting.Builder()).setThickness(eyebrowSettings.thickness).setOffset(eyebrowSettings.offset).setPositionX(eyebrowSettings.positionX).setPositionY(eyebrowSettings.positionY).setShapeIntensity(shapeSeekBar.getProgress()).setBlur(eyebrowSettings.blur).setAngle(eyebrowSettings.angle).build();
                    ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder().setBeautyMode(this.getBeautyMode()).setPatternGuid(maskId).setPaletteGuid(colorId).setColors(Collections.singletonList(detectedColor)).setEyebrowSetting(effectParams);
                    // The first effect of the builder is stored in PanelDataCenter before the
                    // request is built and sent.
                    PanelDataCenter.putEffect(this.getBeautyMode(), builder.getEffect(0));
                    ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
                    try {
                        // get() blocks the calling thread until the camera finishes the apply.
                        camera.getCameraSettings().apply(request).get();
                        return filter;
                    } catch (InterruptedException | ExecutionException e) {
                        Log.e("MultiBrandEyebrowPanel", "", e);
                        return null;
                    }
                } else {
                    CameraBasePanel.buildApplyFuture(camera, this.getBeautyMode());
                    return null;
                }
            }
        }
    }

    @Override
    protected boolean canFling() {
        // Flinging is refused when there is no palette adapter or the selected palette is locked.
        // The cast relies on the adapter being a LivePaletteAdapter, the type getSecondaryAdapter
        // returns.
        return this.paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter)this.paletteAdapter).isLocked(this.paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        // Builds a new adapter on each call, bound to the EYE_BROW feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView patternRecyclerView) {
        return new MultiBrandPatternAdapter.LiveEyebrowPatternAdapter(this, patternRecyclerView);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createEyeBrowData();
    }

    /**
     * Built once with the panel and returned on every getDefaultSkuMode call.
     */
    private final SkuPanel.SkuPanelListener skuCallback = new EyebrowEventListener(this);

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.skuCallback;
    }

    @Override
    protected void updatePreview() {
        // Rebuilds all six seek bars on each preview update, so later updateSliders and
        // applyEffect calls use the new instances.
        showBarrier();
        LiveEyebrowPanel.loadStateFromRecord(patternPairs, eyebrowSettings);
        // With false, the completable is already complete, so onPanelDataLoaded runs during
        // subscribe without loading mask data.
        addDisposable(createApplyCompletable(false).subscribe(this::onPanelDataLoaded));
    }

    private void onPanelDataLoaded() throws Exception{
        // false keeps the stored THREE_D pair on the color and shape bars before the parent
        // refreshes the preview.
        updateSliders(false);
        super.updatePreview();
    }

    @Override
    protected void setPatternPosition(int position) {
        patternAdapter.setSelectedPosition(position);
        patternAdapter.notifyItemChanged(position);
        // When no palette is selected yet, the first palette entry is picked so the SKU controller
        // has a palette for the mask lookup.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }
        // Must come before createApplyCompletable(true), which reads the selected pattern and
        // palette ids from skuController.
        skuController.setPattern(patternAdapter.getSelectedItem().getPattern());
        RecyclerViewScroller.scrollToPositionWithRetry(subMenuRecyclerView, position);
        // After the mask values load, findViews refreshes the bars and starts the filter load.
        addDisposable(createApplyCompletable(true).subscribe(this::findViews));
    }

    private void findViews() throws Exception{
        // true writes ORIGINAL's color and shape intensities into the THREE_D pair and onto both
        // bars, whatever the mask loading stored there.
        updateSliders(true);
        startFilterLoad();
    }

    @Override
    protected void onItemSelected(int position) {
        this.paletteAdapter.setSelectedPosition(position);
        this.paletteAdapter.notifyItemChanged(position);
        RecyclerViewScroller.scrollToPositionWithRetry(this.colorRecyclerView, position);
        // The pattern panel is toggled by whether the selected color item has patterns.
        this.togglePatternPanel(((ColorAdapter.ColorItem)this.paletteAdapter.getSelectedItem()).hasPatterns());
        // Reruns the traversal setup because the tab bar's visibility may have changed, and that
        // setup branches on it.
        this.onPanelActivityCreated(this.getActivity());
        // loadSelectionState runs first; createApplyCompletable(false) then completes at once, so
        // hideBarrier follows directly after it.
        addDisposable(loadSelectionState().andThen(createApplyCompletable(false)).subscribe(this::hideBarrier));
    }

    private void hideBarrier() throws Exception{
        updateSliders(false);
        startFilterLoad();
    }

    @Override
    protected float getWatermarkAlpha() {
        // Returns the vertical position of advanceView as the float value.
        return this.advanceView.getY();
    }

    /**
     * Example: with false and a stored pair of (40, 70), the color bar gets 40, the shape bar 70,
     * and the pair is written back unchanged. With true, or with no pair stored, both come from
     * ORIGINAL's color and shape intensities. The four geometry bars then get toProgress of
     * thickness, offset, positionX and positionY in that order; blur and angle have no bar.
     */
    private void updateSliders(boolean isPatternChanged) {
        EyebrowsPanel.PatternPair eyebrowPair = LiveEyebrowPanel.getPatternState(patternPairs, EyebrowsPanel.PatternMode.THREE_D);
        SkuUnit.ColorIndices colorIndices = (new SkuUnit.ColorIndices.Builder())
                .setLeftIndex(isPatternChanged || eyebrowPair == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : eyebrowPair.first)
                .setRightIndex(isPatternChanged || eyebrowPair == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : eyebrowPair.second)
                .build();
        // Writes the chosen pair back so that a later call with false finds an entry.
        LiveEyebrowPanel.putPatternState(patternPairs, EyebrowsPanel.PatternMode.THREE_D, colorIndices.getLeftIndex(), colorIndices.getRightIndex());
        colorSeekBar.setProgress(colorIndices.getLeftIndex());
        shapeSeekBar.setProgress(colorIndices.getRightIndex());
        archSeekBar.setProgress(ValueConverter.toProgress(eyebrowSettings.thickness));
        thicknessSeekBar.setProgress(ValueConverter.toProgress(eyebrowSettings.offset));
        leftRightSeekBar.setProgress(ValueConverter.toProgress(eyebrowSettings.positionX));
        topBottomSeekBar.setProgress(ValueConverter.toProgress(eyebrowSettings.positionY));
    }

    // On a pattern change, loads the stored eyebrow settings of the selected mask and palette.
    private Completable createApplyCompletable(boolean isPatternChanged) {
        // Only a pattern change loads mask data; otherwise eyebrowSettings is left as it is.
        if (isPatternChanged) {
            String maskId = skuController.getSelectedPattern().getId();
            String palenteId = skuController.getSelectedPalette().getId();
            List<YMKPrimitiveData.Mask> maskList = PanelDataCenter.getMasks(maskId);
            // With no mask stored for the id, eyebrowSettings is left unchanged.
            if (CollectionUtils2.isEmpty(maskList)) {
                return Completable.complete();
            } else {
                // Only the first mask in the list is used; its values are the fallback for every
                // unset palette value.
                YMKPrimitiveData.Mask oldMask = maskList.get(0);
                // With mask defaults, the mask's own values are applied at once, and the palette
                // lookup is skipped.
                if (skuController.isUsingMaskDefaults()) {
                    setEyebrowValues(oldMask.getShapeIntensity(), oldMask.getThickness(), oldMask.getOffset(), oldMask.getPositionX(), oldMask.getPositionY(), oldMask.getBlur(), oldMask.getAngle());
                    return Completable.complete();
                } else {
                    // Thread hops: the stored intensities are applied to the pair on the main
                    // thread, the palette info is read on the background scheduler, and the merge
                    // into eyebrowSettings runs back on the main thread.
                    return PanelDataCenter.loadColorIntensities(maskId, palenteId).observeOn(AndroidSchedulers.mainThread()).flatMap((indexList) -> {
                        return this.applyMaskIndex(indexList);
                    }).observeOn(AppContextHolder.BACKGROUND_SCHEDULER).flatMap((loaded) -> {
                        return loadMaskData(maskId, palenteId, loaded);
                    }).observeOn(AndroidSchedulers.mainThread()).flatMapCompletable((paletteInfo) -> {
                        return this.applyMaskSettings(oldMask, paletteInfo);
                    });
                }
            }
        } else {
            return Completable.complete();
        }
    }

    private SingleSource<Boolean> applyMaskIndex(List<Integer> indexList) throws Exception{
        // The first stored intensity becomes the color value, and the current shapeIntensity stays
        // as the shape value. An empty list throws IndexOutOfBoundsException, which ends the chain
        // with an error.
        LiveEyebrowPanel.putPatternState(patternPairs, EyebrowsPanel.PatternMode.THREE_D, indexList.get(0), eyebrowSettings.shapeIntensity);
        return Single.just(true);
    }

    /**
     * The Boolean is ignored; it only orders this lookup after applyMaskIndex.
     */
    private static SingleSource<YmkDatabase.PaletteInfos.PaletteInfo> loadMaskData(String maskId, String paletteId, Boolean ignore) throws Exception{
        return Single.just(PanelDataCenter.getPaletteInfo(maskId, paletteId));
    }

    // Palette values override the mask's own values unless they hold the "unset" marker.
    private CompletableSource applyMaskSettings(YMKPrimitiveData.Mask mask, YmkDatabase.PaletteInfos.PaletteInfo paletteInfo) throws Exception{
        // Example: palette thickness -1000 and mask thickness 20 give 20; if the mask also holds
        // -1000, setEyebrowValues turns it into ORIGINAL's thickness. Shape intensity uses -1 as
        // its marker instead of -1000.
        setEyebrowValues(
                paletteInfo.getShapeIntensity() != -1 ? paletteInfo.getShapeIntensity() : mask.getShapeIntensity(),
                paletteInfo.getThickness() != -1000 ? paletteInfo.getThickness() : mask.getThickness(),
                paletteInfo.getOffset() != -1000 ? paletteInfo.getOffset() : mask.getOffset(),
                paletteInfo.getPositionX() != -1000 ? paletteInfo.getPositionX() : mask.getPositionX(),
                paletteInfo.getPositionY() != -1000 ? paletteInfo.getPositionY() : mask.getPositionY(),
                paletteInfo.getBlur() != -1000 ? paletteInfo.getBlur() : mask.getBlur(),
                paletteInfo.getAngle() != -1000 ? paletteInfo.getAngle() : mask.getAngle());
        // All work is already done, so an already-completed completable is returned.
        return Completable.complete();
    }

    // -1 and -1000 mark unset values; those fall back to the original eyebrow.
    private void setEyebrowValues(int color, int archLength, int thickness, int eyebrowXOffset, int eyebrowYOffset, int angle, int width) {
        // Each argument goes to the field at the same position: shapeIntensity, thickness, offset,
        // positionX, positionY, blur, angle. Every caller passes values in that order. Example:
        // (-1, 30, -1000, ...) gives ORIGINAL's shape intensity, thickness 30 and ORIGINAL's
        // offset.
        eyebrowSettings.shapeIntensity = color == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : color;
        eyebrowSettings.thickness = archLength == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : archLength;
        eyebrowSettings.offset = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset() : thickness;
        eyebrowSettings.positionX = eyebrowXOffset == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : eyebrowXOffset;
        eyebrowSettings.positionY = eyebrowYOffset == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : eyebrowYOffset;
        eyebrowSettings.blur = angle == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur() : angle;
        eyebrowSettings.angle = width == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle() : width;
    }

    private void setTabContainerVisible(int visibility) {
        // For example, asking for VISIBLE with accessibility disabled
        // still gives GONE, so the tab bar appears only in accessibility mode.
        this.tabContainer.setVisibility(visibility == View.VISIBLE && this.accessibilityEnabled ? View.VISIBLE : View.GONE);
    }

    private void initTabs() {
        // The first call gives GONE outside accessibility mode, because setTabContainerVisible
        // also checks accessibilityEnabled.
        this.setTabContainerVisible(View.VISIBLE);
        this.colorTabText = (TextView)this.findView(R.id.room_tab_color_text);
        // Each tab returns a null name, shows its own content view and highlights its own label.
        this.colorTab = new FeatureTabUnit.Tab(R.id.room_tab_color) {
            @Override
            protected String getName() {
                return null;
            }

            @Override
            public void onTabSelected(View tab, int id, boolean selected) {
                EyebrowConsultationPanel.this.showTabContent(EyebrowConsultationPanel.this.colorMenuView);
                EyebrowConsultationPanel.this.highlightTabText(EyebrowConsultationPanel.this.colorTabText);
            }
        };
        this.archTabText = (TextView)this.findView(R.id.room_tab_arch_text);
        this.archTab = new FeatureTabUnit.Tab(R.id.room_tab_arch) {
            @Override
            protected String getName() {
                return null;
            }

            @Override
            public void onTabSelected(View tab, int id, boolean selected) {
                EyebrowConsultationPanel.this.showTabContent(EyebrowConsultationPanel.this.archSliderView);
                EyebrowConsultationPanel.this.highlightTabText(EyebrowConsultationPanel.this.archTabText);
            }
        };
        this.thickTabText = (TextView)this.findView(R.id.room_tab_thick_text);
        this.thickTab = new FeatureTabUnit.Tab(R.id.room_tab_thick) {
            @Override
            protected String getName() {
                return null;
            }

            @Override
            public void onTabSelected(View tab, int id, boolean selected) {
                EyebrowConsultationPanel.this.showTabContent(EyebrowConsultationPanel.this.thicknessSliderView);
                EyebrowConsultationPanel.this.highlightTabText(EyebrowConsultationPanel.this.thickTabText);
            }
        };
        this.placementTabText = (TextView)this.findView(R.id.room_tab_placement_text);
        this.placementTab = new FeatureTabUnit.Tab(R.id.room_tab_placement) {
            @Override
            protected String getName() {
                return null;
            }

            @Override
            public void onTabSelected(View tab, int id, boolean selected) {
                EyebrowConsultationPanel.this.showTabContent(EyebrowConsultationPanel.this.placementView);
                EyebrowConsultationPanel.this.highlightTabText(EyebrowConsultationPanel.this.placementTabText);
            }
        };
        FeatureTabUnit unit = new FeatureTabUnit(this.tabContainer) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                // The list order is the order the FeatureTabUnit manages the tabs in.
                return Arrays.asList(EyebrowConsultationPanel.this.colorTab, EyebrowConsultationPanel.this.archTab, EyebrowConsultationPanel.this.thickTab, EyebrowConsultationPanel.this.placementTab);
            }
        };
        // Binds the clicks before the first selection, so that selection goes through the tab
        // callbacks.
        unit.bindClickListeners();
        // Selecting the color tab first shows colorMenuView and hides advanceView.
        unit.selectTab(this.colorTab);
        // Accessibility mode restyles the tabs: the color tab gets the left-end background, the
        // placement tab the right-end one, and the arch and thickness tabs the middle one.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            this.advanceView.setBackgroundResource(R.color.accessibility_panel_background);
            Iterator iterator = ViewGroupFinder.findViews(this.rootView, R.id.room_tab_color, R.id.room_tab_arch, R.id.room_tab_thick, R.id.room_tab_placement).iterator();

            View view;
            while(iterator.hasNext()) {
                view = (View)iterator.next();
                // Views that are not found come back null and are skipped.
                if (view != null) {
                    if (view.getId() == R.id.room_tab_color) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == R.id.room_tab_placement) {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            // Recolors the four tab labels with the accessibility text color list.
            iterator = ViewGroupFinder.of(this.colorTabText, this.archTabText, this.thickTabText, this.placementTabText).iterator();

            while(iterator.hasNext()) {
                view = (View)iterator.next();
                if (view instanceof TextView) {
                    ((TextView)view).setTextColor(this.getResources().getColorStateList(R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }

    }

    private void showTabContent(View targetView) {
        // Hides all four content views first, so only the target stays visible.
        ViewGroupFinder.of(this.colorMenuView, this.archSliderView, this.thicknessSliderView, this.placementView).hide();
        targetView.setVisibility(View.VISIBLE);
        if (targetView.equals(this.colorMenuView)) {
            this.advanceView.setVisibility(View.INVISIBLE);
        } else {
            this.advanceView.setVisibility(View.VISIBLE);
        }

    }

    private void highlightTabText(View activeTab) {
        // Only U mode bolds the active tab text.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            // Compares by reference, so activeTab must be one of the four label fields to be drawn
            // bold.
            Iterator iterator = ViewGroupFinder.of(this.colorTabText, this.archTabText, this.thickTabText, this.placementTabText).iterator();

            while(iterator.hasNext()) {
                View v = (View)iterator.next();
                if (v instanceof TextView) {
                    ((TextView)v).setTypeface(null, activeTab == v ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }

    }

    /**
     * Builds all six seek bars and replaces any earlier instances on each call. The color and
     * shape bars live in seekBarContainer; the arch, thickness and two placement bars are found by
     * their ids under rootView.
     */
    private void showBarrier() {
        View container = this.findView(R.id.seekBarContainer);
        this.colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(container) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromSetter) {
                // Only user drags write state and reapply; updateSliders' setProgress calls do
                // not, so a refresh does not start another apply.
                if (fromUser) {
                    // The pair is updated so that updateSliders(false) can later restore both
                    // bars; applyEffect itself reads the bars' progress.
                    LiveEyebrowPanel.putPatternState(patternPairs, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());
                    // Every bar applies on the executor of the panel's other applies, in order, so
                    // the UI thread does not wait for the camera.
                    AsyncTask.execute(EyebrowConsultationPanel.this::applyEffect);
                }

            }
        };
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        this.shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(container) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromSetter) {
                if (fromUser) {
                    LiveEyebrowPanel.putPatternState(patternPairs, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    AsyncTask.execute(EyebrowConsultationPanel.this::applyEffect);
                }

            }
        };
        this.shapeSeekBar.setTitle(R.string.beautifier_shape);
        if (ConsultationModeUnit.isAccessibilityMode()) {
            // In accessibility mode the color and shape bars are hidden and not registered with
            // the SKU controller.
            container.setVisibility(View.INVISIBLE);
        } else {
            skuController.addSeekBars(this.colorSeekBar, this.shapeSeekBar);
        }

        boolean isUMode = ConsultationModeUnit.isAccessibilityMode();
        // Accessibility mode draws the zero marker in white; otherwise the feature-room progress
        // color is used.
        int bidirectionalColor = isUMode ? R.color.white : R.color.seek_bar_progress_bg_feature_room;
        this.archSeekBar = new SeekBarUnit(this.rootView, R.id.archSliderView) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromSetter) {
                if (fromUser) {
                    // The arch bar writes eyebrowSettings.thickness.
                    eyebrowSettings.thickness = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyebrowConsultationPanel.this::applyEffect);
                }

            }

            @Override
            protected void showProgressText(int progress) {
                // Shows the converted value instead of the raw 0 to 200 progress.
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        this.archSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(bidirectionalColor));
        // All four geometry bars use a 0 to 200 range and start at toProgress(0).
        this.archSeekBar.setMax(200);
        this.archSeekBar.setProgress(ValueConverter.toProgress(0));
        this.setSliderDescription(this.findView(R.id.archSliderView), AppContext.getContext().getString(R.string.accessibility_arch));
        this.thicknessSeekBar = new SeekBarUnit(this.rootView, R.id.thicknessSliderView) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromSetter) {
                if (fromUser) {
                    // The thickness bar writes eyebrowSettings.offset.
                    eyebrowSettings.offset = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyebrowConsultationPanel.this::applyEffect);
                }

            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        this.thicknessSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(bidirectionalColor));
        this.thicknessSeekBar.setMax(200);
        this.thicknessSeekBar.setProgress(ValueConverter.toProgress(0));
        this.setSliderDescription(this.findView(R.id.thicknessSliderView), AppContext.getContext().getString(R.string.accessibility_thickness));
        this.leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(this.rootView, R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromSetter) {
                if (fromUser) {
                    // The left-right bar writes eyebrowSettings.positionX.
                    eyebrowSettings.positionX = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyebrowConsultationPanel.this::applyEffect);
                }

            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        this.leftRightSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(bidirectionalColor));
        this.leftRightSeekBar.setTitles(ColorUtils.getString(R.string.seek_bar_left), ColorUtils.getString(R.string.seek_bar_right));
        this.leftRightSeekBar.setMax(200);
        this.leftRightSeekBar.setProgress(ValueConverter.toProgress(0));
        this.setSliderDescription(this.findView(R.id.seek_bar_unit_left_right), AppContext.getContext().getString(R.string.accessibility_position_together_apart));
        this.topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(this.rootView, R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromSetter) {
                if (fromUser) {
                    // The top-bottom bar writes eyebrowSettings.positionY.
                    eyebrowSettings.positionY = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyebrowConsultationPanel.this::applyEffect);
                }

            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        String bottom = ColorUtils.getString(R.string.seek_bar_bottom);
        String top = ColorUtils.getString(R.string.seek_bar_top);
        this.topBottomSeekBar.setTitles(bottom, top);
        // Content descriptions are the lowercase forms of the bottom and top titles.
        this.topBottomSeekBar.setContentDescriptions(bottom.toLowerCase(), top.toLowerCase());
        this.topBottomSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(bidirectionalColor));
        this.topBottomSeekBar.setMax(200);
        this.topBottomSeekBar.setProgress(ValueConverter.toProgress(0));
        this.setSliderDescription(this.findView(R.id.seek_bar_unit_top_bottom), AppContext.getContext().getString(R.string.accessibility_position_down_up));
        // In accessibility mode, all four geometry bars show their zero text in white.
        if (isUMode) {
            this.archSeekBar.setZeroTextColor(Color.WHITE);
            this.thicknessSeekBar.setZeroTextColor(Color.WHITE);
            this.leftRightSeekBar.setZeroTextColor(Color.WHITE);
            this.topBottomSeekBar.setZeroTextColor(Color.WHITE);
        }

    }

    @Override
    SkuUnit.Builder createSkuController() {
        // Narrows the inherited SKU controller setup to the live-supported modes.
        return super.createSkuController().setSupportedModes(SupportedMode.LIVE_SUPPORTED);
    }

    private void setSliderDescription(View sliderView, String description) {
        // A missing slider view is skipped, and so is a seek bar that is not an
        // AccessibilitySeekBar.
        if (sliderView != null) {
            View seekbar = sliderView.findViewById(R.id.unitSeekBar);
            if (seekbar instanceof AccessibilitySeekBar) {
                seekbar.setContentDescription(description);
                ((AccessibilitySeekBar)seekbar).setConverter((progress) -> {
                    return ValueConverter.fromProgress(progress);
                });
            }
        }

    }

    @Override
    public void onPanelActivityCreated(Activity activity) {
        // Traversal order is set only when the permission check passes.
        if (PermissionChecker.check(activity).pass()) {
            View topBar = findView(R.id.cameraTopBarContainer);
            View logo = activity.findViewById(R.id.brand_watermark_container);
            View shareStudio = activity.findViewById(R.id.consultation_mode_preview_text);
            View onebrandBack = activity.findViewById(R.id.liveMakeupTab);
            View categories = activity.findViewById(R.id.live_makeup_main_menu);
            View mediabutton = activity.findViewById(R.id.liveCameraCategoryContainer);
            View shutter = activity.findViewById(R.id.cameraMediaButtonContainer);
            View pattern = activity.findViewById(R.id.liveCamShowPatternButton);
            View feature = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            // Each call sets the view that the given view comes after in accessibility traversal,
            // building one chain.
            AccessibilityText.setTraversalAfter(topBar, R.id.consultation_mode_preview_text);
            AccessibilityText.setTraversalAfter(shareStudio, R.id.brand_watermark_container);
            // When the tab bar is visible it is put into the chain after the back button, and the
            // logo follows the brand name if a brand is available, else the tab bar. Otherwise the
            // logo and feature list follow the back button directly.
            if (onebrandBack.getVisibility() == View.VISIBLE) {
                AccessibilityText.setTraversalAfter(logo, isBrandAvailable() ? R.id.product_brand_name : R.id.liveMakeupTab);
                AccessibilityText.setTraversalAfter(onebrandBack, R.id.onebrand_back_button);
                AccessibilityText.setTraversalAfter(pattern, R.id.livePanelSubMenuRecyclerView);
                AccessibilityText.setTraversalAfter(feature, R.id.liveMakeupTab);
            } else {
                AccessibilityText.setTraversalAfter(logo, R.id.onebrand_back_button);
                AccessibilityText.setTraversalAfter(pattern, R.id.livePanelSubMenuRecyclerView);
                AccessibilityText.setTraversalAfter(feature, R.id.onebrand_back_button);
            }

            AccessibilityText.setTraversalAfter(categories, R.id.liveCameraCategoryContainer);
            AccessibilityText.setTraversalAfter(mediabutton, R.id.cameraMediaButtonContainer);
            AccessibilityText.setTraversalAfter(shutter, R.id.cameraModeContainer);
        }
    }

    @Override
    protected int loadFilterAsync() {
        // Returns the panel's layout resource id, not a count or status.
        return R.layout.panel_unit_live_2gridview_multibrand_eyebrow;
    }
}
