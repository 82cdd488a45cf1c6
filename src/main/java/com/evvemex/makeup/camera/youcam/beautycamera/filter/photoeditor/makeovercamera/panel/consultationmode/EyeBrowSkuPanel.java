/*
 * Runs the live-camera eyebrow try-on panel. It offers a pattern list, a palette list, four tabs
 * that switch between the palette menu and the arch, thickness and placement sliders, and color
 * and shape seek bars. Picking a pattern or palette updates the SKU controller; an Rx chain then
 * loads mask and palette values into eyebrowState, refreshes the seek bars from that state and
 * resubscribes the live filter. applyEffect turns the current selection, eyebrowState and the two
 * intensity seek bars into a camera apply request and waits for it, and every user slider drag
 * calls it on an AsyncTask thread. setSkuApplied has to run before anything reads the seek bars,
 * because initSeekBars, which it calls, is the only place they are created.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppSchedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ResourceColorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ValueConverter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LiveEyebrowPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxErrorHandlers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Eyebrow panel for the EYE_BROW beauty mode. patternAdapter, paletteAdapter, skuController,
 * camera, rootView and the recyclers are inherited, and the create and trigger hooks below fill
 * them in for eyebrows.
 */
public final class EyeBrowSkuPanel extends AbstractLivePatternPanel {

    /**
     * Keyed by pattern mode, but this class reads and writes only the THREE_D entry: first is the
     * color intensity and second is the shape intensity shown on colorSeekBar and shineSeekBar.
     */
    final private Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternStates = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Current shape values sent in every apply request. They start at the ORIGINAL eyebrow mode,
     * are replaced by setEyebrowValues when a selection loads and by the four shape sliders when
     * the user drags them.
     */
    final private LiveEyebrowPanel.EyebrowState eyebrowState = new LiveEyebrowPanel.EyebrowState(YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset(),YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur(),YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle());

    private FeatureTabUnit.Tab colorTab;
    private FeatureTabUnit.Tab archTab;
    private FeatureTabUnit.Tab thicknessTab;
    private FeatureTabUnit.Tab placementTab;
    private TextView colorTabText;
    private TextView archTabText;
    private TextView thicknessTabText;
    private TextView placementTabText;
    private View liveMakeupTab;
    private View mainMenuView;
    private View archSliderView;
    private View thicknessSliderView;
    private View placementView;
    private View advanceView;
    /**
     * Read once in onCreateView; setTabContainerVisibility uses it to keep the tab strip GONE
     * outside consultation mode.
     */
    private boolean isConsultationEnabled;
    /**
     * All six seek bars stay null until initSeekBars runs from setSkuApplied, and applyEffect and
     * updateSeekBarsFromState dereference them.
     */
    private SeekBarUnit archSeekBar;
    private SeekBarUnit thicknessSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit leftRightSeekBar;
    private SeekBarUnit.DualTitleSeekBarUnit topBottomSeekBar;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    /**
     * Listener handed out by getDefaultSkuMode; entering the panel sends a feature-room page-view
     * event for Eyebrows.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new ConsultationBasePanel.TryoutEventListener(){
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call must come first, since findView and rootView depend on the view it
        // inflates.
        super.onCreateView(inflater, container, savedInstanceState);
        // Set before initTabs, because initTabs calls setTabContainerVisibility, which reads this
        // flag.
        isConsultationEnabled = ConsultationModeUnit.isConsultationMode();
        liveMakeupTab = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.liveMakeupTab);
        mainMenuView = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.live_makeup_main_menu);
        archSliderView = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.archSliderView);
        thicknessSliderView = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.thicknessSliderView);
        placementView = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.placementView);
        advanceView = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.advanceView);
        // Needs every view looked up above, since the tab callbacks and accessibility styling
        // touch them.
        initTabs();
        return rootView;
    }
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    protected void findMenuRecycler() {
        // ORIGINAL and PATTERN items are handled the same way: the tapped position becomes the
        // selected pattern through setPatternIndex, which also reloads masks and reapplies the
        // effect.
        patternAdapter.setOnItemTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.ORIGINAL.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(event.getPosition());
                return true;
            }
        });

        patternAdapter.setOnItemTriggerListener(OneBrandPatternAdapter.LiveEyebrowPatternAdapter.ViewType.PATTERN.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                LiveBaseFragment.logTryoutShown();
                setPatternIndex(event.getPosition());
                return true;
            }
        });

    }

    @Override
    void loadDeepLinkState() {
        // A COLOR item goes through onMenuIndexChanged, which swaps the palette and reloads
        // values, and then the tab strip is shown again, as long as consultation mode allows it.
        paletteAdapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                LiveBaseFragment.logTryoutShown();
                onMenuIndexChanged(event.getPosition());
                setTabContainerVisibility(View.VISIBLE);
                return true;
            }
        });
        // The NONE item only marks its position and resets the makeup, without touching the SKU
        // controller. The tab strip is hidden because the sliders have no color to act on.
        paletteAdapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                LiveBaseFragment.logTryoutShown();
                paletteAdapter.setSelectedPosition(event.getPosition());
                resetAndApplyMakeup();
                setTabContainerVisibility(View.GONE);
                return true;
            }
        });
    }


    @Nullable
    @Override
    protected CLMakeupLiveFilter applyEffect() {
        // applyEffect returns null in each case where nothing is applied, so callers treat null as
        // no filter.
        final CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null) {
            return null;
        }
        // A position of -1 means no pattern is selected. buildApplyFuture is called with the mode
        // so the camera side still gets a request, and then no filter is returned.
        if (patternAdapter.getSelectedPosition() == -1) {
            Log.e("OneBrandEyebrowPanel", "can't find valid eyebrow pattern in the list");
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }

        // The casts rely on createPaletteAdapter returning a ColorAdapter of ColorItem and
        // createPatternAdapter returning PatternItem entries.
        final String paletteGuid = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
        final String patternGuid = patternAdapter.getSelectedItem().getPattern().getId();
        // A null color, for example after the NONE palette item, is handled the same way as no
        // pattern: buildApplyFuture is called and null is returned.
        final YMKPrimitiveData.DetectedColor color = resolveColor(skuController, getBeautyMode(), paletteAdapter);
        if (color == null) {
            // no color is applied
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }
        // Color intensity comes from the live seek bar position, not from patternStates, so a drag
        // is applied before any state is stored.
        color.setIntensity(colorSeekBar.getProgress());

        // Shape intensity comes from shineSeekBar and every other value from eyebrowState. A
        // slider change therefore only takes effect once its handler has updated eyebrowState.
        final EyebrowSetting effectOptions =
                new EyebrowSetting.Builder()
                .setThickness(eyebrowState.thickness)
                .setOffset(eyebrowState.offset)
                .setPositionX(eyebrowState.positionX)
                .setPositionY(eyebrowState.positionY)
                .setShapeIntensity(shineSeekBar.getProgress())
                .setBlur(eyebrowState.blur)
                .setAngle(eyebrowState.angle)
                .build();
        final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setColors(Collections.singletonList(color))
                .setEyebrowSetting(effectOptions);

        // The first effect is stored in PanelDataCenter before the request is built, so the
        // recorded effect matches what is sent.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();

        try {
            // get() waits for the camera apply to finish. That is why seek bar handlers run
            // applyEffect through AsyncTask instead of on the main thread. An interrupt or a
            // failed apply is logged and returns null.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyebrowPanel", "", e);
            return null;
        }

        return filter;
    }

    @Override
    protected boolean isFlingEnabled() {
        // Fling is off when there is no palette adapter or when the selected palette is locked.
        // The cast holds because createPaletteAdapter builds a LivePaletteAdapter.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter)paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        // Palette entries come from the EYE_BROW feature mode.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_BROW);
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        // Passing this lets the eyebrow pattern adapter call back into the panel.
        return new OneBrandPatternAdapter.LiveEyebrowPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createEyeBrowData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuPanelListener;
    }
    @Override
    protected void setSkuApplied(final boolean isApplied) {
        // Seek bars are rebuilt on every call, before anything below reads them.
        initSeekBars();
        // Loads the stored pattern pairs and shape values into the two shared state objects before
        // the seek bars are synced from them.
        LiveEyebrowPanel.loadStateFromRecord(patternStates, eyebrowState);
        // With false the Completable finishes at once. No masks are reloaded, so finishSkuApplied
        // keeps whatever state loadStateFromRecord restored.
        addDisposable(buildApplyCompletable(false).subscribe(() -> finishSkuApplied(isApplied)));

    }

    private void finishSkuApplied(boolean isApplied) throws Exception {
        // isUpdate false keeps the stored THREE_D pair, so a reopened panel shows the saved color
        // and shape intensities.
        updateSeekBarsFromState(false);
        super.setSkuApplied(isApplied);
    }
    @Override
    protected void setPatternIndex(final int idx) {
        // The adapter selection is updated first because applyEffect and later steps read the
        // selected item from it.
        patternAdapter.setSelectedPosition(idx);
        // A pattern needs a palette to build a request, so the first palette is picked when none
        // is selected.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }
        // Scrolling retries so the selected pattern shows even when the list is not laid out yet.
        RecyclerViewScroller.scrollToPositionWithRetry(subMenuRecycler, idx);

        final PatternItem patternItem = patternAdapter.getSelectedItem();
        final SkuUnit.Pattern2 pattern = patternItem.getPattern();
        // The controller needs the pattern before buildApplyCompletable reads getSelectedPattern
        // for its GUID.
        skuController.setPattern(pattern);

        // A new pattern always counts as an update, so its masks are loaded and the sliders go
        // back to ORIGINAL intensities.
        addDisposable(buildApplyCompletable(true).subscribe(() -> finishPatternSelection()));
    }

    private void finishPatternSelection() throws Exception {
        // Runs on completion of the load chain, after eyebrowState holds the new values.
        updateSeekBarsFromState(true);
        // Resubscribing the live filter comes last, once state and sliders match the new
        // selection.
        subscribeLiveFilter();
    }

    @Override
    protected void onMenuIndexChanged(final int index) {
        // Palette position, scroll and controller are updated in this order so the cast below
        // reads the newly chosen item.
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPositionWithRetry(paletteRecycler, index);
        final ColorAdapter.ColorItem curColor = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        final SkuUnit.Palette newPalette = curColor.getPalette();
        skuController.setPalette(newPalette);

        // pattern guid before restoring the intensity, to judge whether it is an update
        final String oldGuid = skuController.getSelectedPattern().getId();

        // Restoring the intensity can change the selected pattern, which is why the GUID is read
        // before and after it.
        skuController.restoreIntensity(true);

        // If restoring the intensity switched the pattern, isUpdate is true and the new pattern's
        // masks are loaded. Otherwise the mask reload is skipped, and the seek bars keep the
        // stored 3D pair.
        final boolean isUpdate = !Objects.equals(skuController.getSelectedPattern().getId(), oldGuid);

        // Tab selection and the session colors follow the new palette before the async reload
        // starts.
        applyTabSelection(newPalette);
        com.pf.makeupcam.camera.CameraSessionManager.getInstance().setColors(getBeautyMode(), newPalette.getColors());
        // reloadSelection must finish before masks are reloaded. Unlike the other two subscribe
        // calls in this class, errors here go to RxErrorHandlers.DEFAULT.
        addDisposable(reloadSelection().andThen(buildApplyCompletable(isUpdate)).subscribe(() -> finishPaletteSelection(isUpdate), RxErrorHandlers.DEFAULT));
    }
    private void finishPaletteSelection(boolean isUpdate) throws Exception {
        updateSeekBarsFromState(isUpdate);
        subscribeLiveFilter();
    }
    @Override
    protected float getPreviewMargin() {
        // The preview margin is the advance view's Y position in its parent, so it depends on that
        // view having been laid out.
        return advanceView.getY();
    }
    /**
     * Color and shape go back to the ORIGINAL values on an update or when no THREE_D pair is
     * stored; otherwise the stored pair is kept. The pair is written back, so a THREE_D entry
     * always exists afterwards. The four sliders are set from eyebrowState through
     * ValueConverter.
     */
    private void updateSeekBarsFromState(boolean isUpdate) {
        // This pair is null when no THREE_D pair has been stored yet.
        final EyebrowsPanel.PatternPair pattern3D = LiveEyebrowPanel.getPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D);
        // For example, with isUpdate false and a stored pair of 40 and 60, color becomes 40 and
        // shape 60. With isUpdate true, both become the ORIGINAL color and shape intensities.
        final SkuUnit.ColorIndices i = new SkuUnit.ColorIndices.Builder()
                .setLeftIndex(isUpdate || null == pattern3D ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : pattern3D.first)
                .setRightIndex(isUpdate || null == pattern3D ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : pattern3D.second)
                .build();

        LiveEyebrowPanel.putPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D, i.getLeftIndex(), i.getRightIndex());
        colorSeekBar.setProgress(i.getLeftIndex());
        shineSeekBar.setProgress(i.getRightIndex());
        // archSeekBar shows eyebrowState.thickness and thicknessSeekBar shows eyebrowState.offset,
        // matching the fields their handlers in initSeekBars write. Changing one side alone would
        // make the sliders jump.
        archSeekBar.setProgress(ValueConverter.toProgress(eyebrowState.thickness));
        thicknessSeekBar.setProgress(ValueConverter.toProgress(eyebrowState.offset));
        leftRightSeekBar.setProgress(ValueConverter.toProgress(eyebrowState.positionX));
        topBottomSeekBar.setProgress(ValueConverter.toProgress(eyebrowState.positionY));
    }

    private Completable buildApplyCompletable(final boolean isUpdate) {
        // Only an update reloads mask data. Otherwise the Completable finishes at once and state
        // is left as it is.
        if (isUpdate) {
            // The GUIDs are captured now, so a selection change while the chain runs does not
            // alter which data it loads.
            final String patternGuid = skuController.getSelectedPattern().getId();
            final String paletteGuid = skuController.getSelectedPalette().getId();
            final List<YMKPrimitiveData.Mask> metadataList = PanelDataCenter.getMasks(patternGuid);
            // A pattern without masks leaves eyebrowState unchanged and completes.
            if (CollectionUtils2.isEmpty(metadataList)) {
                return Completable.complete();
            }

            // Only the first mask supplies values, even when the pattern has several.
            @SuppressWarnings("ConstantConditions") final YMKPrimitiveData.Mask metadata = metadataList.get(0);
            // A built-in SKU takes its shape values straight from the mask, with no database
            // lookups; setEyebrowValues still falls back to ORIGINAL for unset values.
            if (skuController.isBuiltinSku()) {
                setEyebrowValues(
                        metadata.getShapeIntensity(),
                        metadata.getThickness(),
                        metadata.getOffset(),
                        metadata.getPositionX(),
                        metadata.getPositionY(),
                        metadata.getBlur(),
                        metadata.getAngle()
                );
                return Completable.complete();
            }

            // The chain has three steps: load color intensities, store the first index on the main
            // thread, read palette info on the background scheduler, then apply overrides on the
            // main thread. The raw Function casts only bridge the SingleSource types the helpers
            // return.
            return PanelDataCenter.loadColorIntensities(patternGuid, paletteGuid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap((Function) (Function<List, SingleSource>) this::applyPatternIndexes)
                    .observeOn(AppSchedulers.BACKGROUND)
                    .flatMap((Function) (Function<Boolean, SingleSource>) measuredStyleFaceId -> loadPatternData(patternGuid, paletteGuid, measuredStyleFaceId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable(paletteInfo -> applyMaskOverrides(metadata, (YmkDatabase.PaletteInfos.PaletteInfo) paletteInfo));
        }
        return Completable.complete();
    }

    private SingleSource applyPatternIndexes(final List<Integer> patternIndexes) throws Exception {
        // Only the first intensity is used. An empty list makes get(0) throw, and the error goes
        // down the Rx chain to the subscriber.
        final int leftIndex = patternIndexes.get(0);

        // The shape half of the pair is still the previous shapeIntensity here, because
        // setEyebrowValues runs later in the chain.
        LiveEyebrowPanel.putPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D, leftIndex, eyebrowState.shapeIntensity);

        // The Boolean only moves the chain on to the next step, which ignores it.
        return Single.just(Boolean.TRUE);
    }

    /**
     * Runs on AppSchedulers.BACKGROUND, so the palette info lookup stays off the main thread.
     */
    private static SingleSource loadPatternData(
            final String patternGuid,
            final String paletteGuid,
            final Boolean ignored) throws Exception {
        return Single.just(PanelDataCenter.getPaletteInfo(patternGuid, paletteGuid));
    }

    // -1 and -1000 mark values the palette does not set, so the mask values are used
    private CompletableSource applyMaskOverrides(final YMKPrimitiveData.Mask metadata, final YmkDatabase.PaletteInfos.PaletteInfo paletteInfo) throws Exception {
        // Palette values override mask values, and setEyebrowValues then replaces any value still
        // unset with ORIGINAL. For example, palette thickness 30 gives 30; palette thickness -1000
        // uses the mask thickness, and a mask thickness of -1000 then gives the ORIGINAL
        // thickness.
        setEyebrowValues(
                paletteInfo.getShapeIntensity() != -1 ? paletteInfo.getShapeIntensity() : metadata.getShapeIntensity()
                ,  paletteInfo.getThickness() != -1000 ? paletteInfo.getThickness() : metadata.getThickness()
                ,  paletteInfo.getOffset() != -1000 ? paletteInfo.getOffset() : metadata.getOffset()
                ,  paletteInfo.getPositionX() != -1000 ? paletteInfo.getPositionX() : metadata.getPositionX()
                ,  paletteInfo.getPositionY() != -1000 ? paletteInfo.getPositionY() : metadata.getPositionY()
                , paletteInfo.getBlur() != -1000 ? paletteInfo.getBlur() : metadata.getBlur()
                , paletteInfo.getAngle() != -1000 ? paletteInfo.getAngle() : metadata.getAngle()

        );

        return Completable.complete();

    }
    // unset values (-1 / -1000) fall back to the original eyebrow mode
    private void setEyebrowValues(int pattern3DEyebrowIndex, int archPosition, int thickPosition,
                                  int leftRightPosition, int topDownPosition, int eye2DGalleryId, int pattern2DEyebrowIndex) {
        // Arguments map by position: shape intensity, thickness, offset, X, Y, blur, angle. Only
        // the first uses -1 as its sentinel; the rest use -1000.
        eyebrowState.shapeIntensity = pattern3DEyebrowIndex == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : pattern3DEyebrowIndex;
        eyebrowState.thickness = archPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : archPosition;
        eyebrowState.offset = thickPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset() : thickPosition;
        eyebrowState.positionX = leftRightPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : leftRightPosition;
        eyebrowState.positionY = topDownPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : topDownPosition;
        eyebrowState.blur = eye2DGalleryId == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur() : eye2DGalleryId;
        eyebrowState.angle = pattern2DEyebrowIndex == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle() : pattern2DEyebrowIndex;

    }

    @Override
    public void onColorCountChange(SkuUnit sku, int index) {
        // After the base handling, refreshUi lets the controller redraw for the new color count.
        super.onColorCountChange(sku, index);
        skuController.refreshUi();
    }

    private void setTabContainerVisibility(int v) {
        // The tab strip shows only when VISIBLE is asked for and consultation mode is on. Any
        // other request, or consultation mode being off, gives GONE rather than INVISIBLE, so the
        // strip takes no space.
        liveMakeupTab.setVisibility((v == View.VISIBLE && isConsultationEnabled) ? View.VISIBLE : View.GONE);
    }
    private void initTabs() {
        // Uses the isConsultationEnabled value set in onCreateView just before.
        setTabContainerVisibility(View.VISIBLE);

        colorTabText = (TextView) findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_color_text);
        // Each of the four tabs shows its own panel and, in accessibility mode, bolds its own
        // label. getName returns null for all of them.
        colorTab = new FeatureTabUnit.Tab(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_color) {
            @Override
            public void onTabSelected(View view, int newState, boolean isFromUser) {
                showOnlyPanel(mainMenuView);
                updateTabTypeface(colorTabText);
            }
            @Override
            protected String getName() {
                return null;
            }
        };

        archTabText = (TextView) findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_arch_text);
        archTab = new FeatureTabUnit.Tab(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_arch) {
            @Override
            public void onTabSelected(View view, int newState, boolean isFromUser) {
                showOnlyPanel(archSliderView);
                updateTabTypeface(archTabText);
            }
            @Override
            protected String getName() {
                return null;
            }
        };

        thicknessTabText = (TextView) findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_thick_text);
        thicknessTab = new FeatureTabUnit.Tab(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_thick) {
            @Override
            public void onTabSelected(View view, int newState, boolean isFromUser) {
                showOnlyPanel(thicknessSliderView);
                updateTabTypeface(thicknessTabText);
            }
            @Override
            protected String getName() {
                return null;
            }
        };

        placementTabText = (TextView) findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_placement_text);
        placementTab = new FeatureTabUnit.Tab(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_placement) {
            @Override
            public void onTabSelected(View view, int newState, boolean isFromUser) {
                showOnlyPanel(placementView);
                updateTabTypeface(placementTabText);
            }
            @Override
            protected String getName() {
                return null;
            }
        };

        // Tab order in this list is the order FeatureTabUnit receives them: color, arch,
        // thickness, placement.
        FeatureTabUnit tab = new FeatureTabUnit(liveMakeupTab) {
            @Override
            @NonNull
            protected List<Tab> getTabs() {
                return Arrays.asList(colorTab, archTab, thicknessTab, placementTab);
            }
        };
        tab.bindClickListeners();
        // The color tab starts selected, so the palette menu is the first panel shown and
        // advanceView starts INVISIBLE.
        tab.selectTab(colorTab);

        // Accessibility mode gives the outer tabs left and right edge backgrounds, the middle two
        // a plain one, and all labels a separate text color list.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            advanceView.setBackgroundResource(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.color.accessibility_panel_background);
            // Null entries are skipped in case a tab view is absent from the layout.
            for (View view : ViewGroupFinder.findViews(rootView, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_color, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_arch, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_thick, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_placement)) {
                if (view != null) {
                    if (view.getId() == com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_color) {
                        view.setBackgroundResource(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.drawable.color_room_consultation_accessibility_tab_bg_left);
                    } else if (view.getId() == com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.room_tab_placement) {
                        view.setBackgroundResource(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.drawable.color_room_consultation_accessibility_tab_bg_right);
                    } else {
                        view.setBackgroundResource(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.drawable.color_room_consultation_accessibility_tab_bg);
                    }
                }
            }

            for (View view : ViewGroupFinder.of(new View[]{colorTabText, archTabText, thicknessTabText, placementTabText})) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(getResources().getColorStateList(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.color.eyebrow_tab_accessibility_text_color));
                }
            }
        }
    }

    private void showOnlyPanel(View panelView) {
        // All four panels are hidden first, so exactly one stays visible after the call.
        ViewGroupFinder.of(new View[]{mainMenuView, archSliderView, thicknessSliderView, placementView}).hide();
        panelView.setVisibility(View.VISIBLE);
        // advanceView is INVISIBLE, not GONE, for the palette menu, so it keeps its layout place
        // and getPreviewMargin's getY stays meaningful.
        if (panelView.equals(mainMenuView)) {
            advanceView.setVisibility(View.INVISIBLE);
        } else {
            advanceView.setVisibility(View.VISIBLE);
        }
    }

    private void updateTabTypeface(View selected) {

        // Outside accessibility mode the typeface is never changed. Inside it, the label that is
        // the same view as selected is bold and the rest are normal.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            for (View view : ViewGroupFinder.of(new View[]{colorTabText, archTabText, thicknessTabText, placementTabText})) {
                if (view instanceof TextView) {
                    ((TextView) view).setTypeface(null, selected == view ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void initSeekBars() {
        final View seekBarsContainer = findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.seekBarContainer);
        // Both intensity bars live in one container. A user drag stores the new THREE_D pair,
        // pairing it with the other bar's current value, and reapplies the effect off the main
        // thread.
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(seekBarsContainer) {
            @Override
            protected void onProgressDispatched(int progress, boolean isFromUser, boolean isInteractingState) {
                if (isFromUser) {
                    LiveEyebrowPanel.putPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D, progress, shineSeekBar.getProgress());
                    // AsyncTask.execute runs applyEffect on a background executor, so its blocking
                    // wait does not stall the UI.
                    AsyncTask.execute(EyeBrowSkuPanel.this::applyEffect);
                }
            }
        };
        colorSeekBar.setTitle(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.beautifier_color);
        shineSeekBar = new SeekBarUnit.SecondSeekBarUnit(seekBarsContainer) {
            @Override
            protected void onProgressDispatched(int progress, boolean isFromUser, boolean isInteractingState) {
                if (isFromUser) {
                    LiveEyebrowPanel.putPatternState(patternStates, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    AsyncTask.execute(EyeBrowSkuPanel.this::applyEffect);
                }
            }
        };
        shineSeekBar.setTitle(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.beautifier_shape);
        // In accessibility mode the intensity bars are hidden and not given to the controller, but
        // they still exist and applyEffect still reads their values.
        if (ConsultationModeUnit.isAccessibilityMode()) {
            seekBarsContainer.setVisibility(View.INVISIBLE);
        } else {
            skuController.addSeekBars(colorSeekBar, shineSeekBar);
        }
        final boolean isAccessibility = ConsultationModeUnit.isAccessibilityMode();
        // The bidirectional-zero color is white in accessibility mode and the feature-room color
        // otherwise, and the same color is used for all four shape sliders.
        final int progressBarColor = isAccessibility ? com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.color.white : com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.color.seek_bar_progress_bg_feature_room;

        // The four shape sliders follow one pattern: a user drag converts progress through
        // ValueConverter.fromProgress into one eyebrowState field and reapplies, and the label
        // shows the converted value rather than the raw progress.
        archSeekBar = new SeekBarUnit(rootView, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.archSliderView) {
            @Override
            protected void onProgressDispatched(int progress, boolean isFromUser, boolean isInteractingState) {
                if (isFromUser) {
                    // Program changes such as setProgress in updateSeekBarsFromState arrive with
                    // isFromUser false, so they do not reapply the effect or overwrite state.
                    eyebrowState.thickness = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyeBrowSkuPanel.this::applyEffect);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                // The label shows the converted value, so the text matches what is stored in
                // eyebrowState instead of the 0 to 200 progress.
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        archSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(progressBarColor));
        // The range is 0 to 200. The start position is whatever ValueConverter maps the value 0
        // to.
        archSeekBar.setMax(200);
        archSeekBar.setProgress(ValueConverter.toProgress(0));
        setSeekBarDescription(findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.archSliderView), AppContext.get().getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.accessibility_arch));

        thicknessSeekBar = new SeekBarUnit(rootView, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.thicknessSliderView) {
            @Override
            protected void onProgressDispatched(int progress, boolean isFromUser, boolean isInteractingState) {
                if (isFromUser) {
                    eyebrowState.offset = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyeBrowSkuPanel.this::applyEffect);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };

        thicknessSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(progressBarColor));
        thicknessSeekBar.setMax(200);
        thicknessSeekBar.setProgress(ValueConverter.toProgress(0));
        setSeekBarDescription(findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.thicknessSliderView), AppContext.get().getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.accessibility_thickness));

        // The left-right slider drives positionX, with left and right titles, and its range
        // matches the other shape sliders.
        leftRightSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(rootView, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.seek_bar_unit_left_right, -1) {
            @Override
            protected void onProgressDispatched(int progress, boolean isFromUser, boolean isInteractingState) {
                if (isFromUser) {
                    eyebrowState.positionX = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyeBrowSkuPanel.this::applyEffect);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };

        leftRightSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(progressBarColor));
        leftRightSeekBar.setTitles(
                ColorUtils.getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.seek_bar_left),
                ColorUtils.getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.seek_bar_right)
        );
        leftRightSeekBar.setMax(200);
        leftRightSeekBar.setProgress(ValueConverter.toProgress(0));
        setSeekBarDescription(findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.seek_bar_unit_left_right), AppContext.get().getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.accessibility_position_together_apart));
        // The top-bottom slider drives positionY.
        topBottomSeekBar = new SeekBarUnit.DualTitleSeekBarUnit(rootView, com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.seek_bar_unit_top_bottom, -1) {
            @Override
            protected void onProgressDispatched(int progress, boolean isFromUser, boolean isInteractingState) {
                if (isFromUser) {
                    eyebrowState.positionY = ValueConverter.fromProgress(progress);
                    AsyncTask.execute(EyeBrowSkuPanel.this::applyEffect);
                }
            }

            @Override
            protected void showProgressText(int progress) {
                super.showProgressText(ValueConverter.fromProgress(progress));
            }
        };
        // Bottom is passed as the left title and top as the right title, so low progress reads as
        // bottom.
        final String leftStr = ColorUtils.getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.seek_bar_bottom);
        final String rightStr = ColorUtils.getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.seek_bar_top);
        topBottomSeekBar.setTitles(leftStr, rightStr);
        // The content descriptions are lower-case copies of the titles.
        topBottomSeekBar.setContentDescriptions(leftStr.toLowerCase(), rightStr.toLowerCase());
        topBottomSeekBar.setBidirectionalZero(ResourceColorHelper.getColorCompat(progressBarColor));
        topBottomSeekBar.setMax(200);
        topBottomSeekBar.setProgress(ValueConverter.toProgress(0));
        setSeekBarDescription(findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.seek_bar_unit_top_bottom), AppContext.get().getString(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.accessibility_position_down_up));
        // In accessibility mode the zero-mark text on all four shape sliders is white, to go with
        // the white bars.
        if (isAccessibility) {
            archSeekBar.setZeroTextColor(Color.WHITE);
            thicknessSeekBar.setZeroTextColor(Color.WHITE);
            leftRightSeekBar.setZeroTextColor(Color.WHITE);
            topBottomSeekBar.setZeroTextColor(Color.WHITE);
        }
    }

    @Override
    SkuUnit.Builder buildSkuPanelController() {
        // Adds live-supported modes and the advanced flag on top of the base controller setup.
        return super.buildSkuPanelController()
                .setSupportedModes(SupportedMode.LIVE_SUPPORTED)
                .markAdvanced();
    }

    private void setSeekBarDescription(View parent, String desc) {
        // Both the parent and its unitSeekBar child may be missing; in either case no description
        // is set.
        if (parent != null) {
            View seekBar = parent.findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.unitSeekBar);
            if (seekBar != null) {
                seekBar.setContentDescription(desc);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        // The layout has to contain every ID looked up in onCreateView, initTabs and initSeekBars,
        // since most of those views are used without null checks.
        return com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.layout.panel_unit_live_2gridview_onebrand_eyebrow;
    }
}
