/*
 * Drives the live camera's hair dye panel: it offers single- or two-colour palettes through two
 * tabs, mirrors the selected colour in colour and shine seek bars, and builds a HairDyeSource for
 * each apply. Selecting a tab loads thumbnails for that palette size, then rebuilds the colour
 * adapter and restores the session's selection, which calls onPageChanged to sync the seek bars
 * and to show either the bars or the colour-switch button. Seek bar releases and the switch button
 * both end in applyEffect, which reads the current adapter, the seek bars and CameraSessionManager
 * state and passes the request to saveAndApply. colorRecyclerView is cast to HairDyeAdapter
 * throughout, so it must only ever hold one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FeatureToggle;
import com.google.common.collect.Lists;
import com.pf.common.futures.FutureBinder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.HairDyeSource;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class LiveHairDyePanel extends LivePanelBase {
    /**
     * Only onPanelEnter is overridden, and it does nothing, so entering this panel sends no page
     * event.
     */
    SkuPanel.SkuPanelListener listener = new LivePanelBase.PanelListener() {
        @Override
        public void onPanelEnter() {
        }
    };
    /**
     * Holds the single/two-colour tabs; found in onCreateView and used by createTabs.
     */
    private View categoryTabView;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    private FeatureTabUnit.Tab colorSingleTab;
    private FeatureTabUnit.Tab colorTwoTab;
    /**
     * Found in bindSwitchButton and null until then, which setSwitchButtonVisibility checks for.
     */
    private View switchColorButton;
    /** The colour list's view (LivePanelBase's colorListView). */
    private android.widget.AbsListView recyclerView;

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_hair_dye;
    }

    @Override
    void onStateChanged(int state) {
    }

    @Override
    void applyEffect() {
        // The primitive's colour count picks the path: two colours use palette and pattern data
        // from PanelDataCenter, and any other count uses one colour tuned by the seek bars.
        YMKPrimitiveData.ColorPrimitive primitive = ((HairDyeAdapter) colorRecyclerView).getSelectedPrimitive();
        String primitiveKey = primitive.getKey();
        // Stays empty on the single-colour path, so that request carries an empty pattern guid.
        String pattenName = "";

        HairDyeSource.Builder hairDyeSourceBuilder = new HairDyeSource.Builder();

        final List<YMKPrimitiveData.DetectedColor> targetColors = new ArrayList<>();

        if (2 == primitive.getColorCount()) {
            List<YMKPrimitiveData.DetectedColor> selectedDetectedColor = ((HairDyeAdapter) colorRecyclerView).getPrimitiveColors(primitive);
            targetColors.addAll(selectedDetectedColor);

            // The lookups chain: the pattern id from this call and the first key from the next one
            // both feed queryColors.
            YMKPrimitiveData.PatternData patternData = FutureBinder.getUnchecked(PanelDataCenter.getPatternForPalette(primitiveKey).toFuture());
            List<String> colorData = FutureBinder.getUnchecked(PanelDataCenter.queryColorKeys(primitiveKey).toFuture());

            // colorData.get(0) throws if the palette has no colour keys.
            List singleColorData = FutureBinder.getUnchecked(PanelDataCenter.queryColors(patternData.getPatternId(), primitiveKey,
                    colorData.get(0)).toFuture());

            YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = PanelDataCenter.getPaletteInfo(patternData.getPatternId(),
                    primitiveKey);

            // The palette stores its source color indexes as a comma-separated list.
            List<Integer> sourceIndexList = new ArrayList<>();
            // A value of "2, 0" becomes [2, 0]; trim drops the spaces, and a non-numeric piece
            // makes parseInt throw.
            for (String colorIndex : paletteInfo.getSourceIndexes().split(",")) {
                sourceIndexList.add(Integer.parseInt(colorIndex.trim()));
            }

            float colorIntensity = patternData.getIntensity();
            float shineIntensity = patternData.getShineIntensity();
            // -1 marks an intensity that the pattern leaves unset, and in that case the builder
            // keeps its own value.
            if (-1.0f != colorIntensity) {
                hairDyeSourceBuilder.setColorIntensity(colorIntensity);
            }
            if (-1.0f != shineIntensity) {
                hairDyeSourceBuilder.setShineIntensity(shineIntensity);
            }

            hairDyeSourceBuilder.setColorSource(HairDyeSource.fromPalette(Collections.singletonList(primitiveKey), singleColorData, sourceIndexList));
            // Reads the per-key flag that onSwitchColorClicked toggles, so a tap shows up in this
            // apply.
            hairDyeSourceBuilder.setColorSwitched(CameraSessionManager.getInstance().isColorSwitched(primitiveKey));

            pattenName = patternData.getPatternId();
        } else {
            int selectColorIndex = colorRecyclerView.getSelectedIndex();
            YMKPrimitiveData.DetectedColor detectedColor = colorRecyclerView.getItemColor(selectColorIndex);
            YMKPrimitiveData.DetectedColor sessionDetectedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
            // When the session holds an equal colour, that instance is used, so the intensities
            // set below land on the object the session returned.
            detectedColor = null != sessionDetectedColor && sessionDetectedColor.equals(detectedColor) ? sessionDetectedColor : detectedColor;

            // When the selected index has no colour, the effect is cleared instead of applied.
            if (null == detectedColor) {
                clearEffect();
                return;
            }

            // Here the seek bars decide intensity and shine, not the stored colour;
            // syncSeekBarsToColor filled the bars from the colour on page change.
            detectedColor.setIntensity(colorSeekBar.getProgress());
            detectedColor.setShineIntensity(shineSeekBar.getProgress());

            targetColors.add(detectedColor);

            hairDyeSourceBuilder.setColorSource(HairDyeSource.fromColors(Collections.singletonList(primitiveKey), targetColors));
        }

        // Both paths send the same target colours here and inside the built source.
        ApplyEffectCtrl.ApplyEffectBuilder applyEffectRequestBuilder = applyEffectCtrl.forMode(getBeautyMode())
                .setPaletteGuid(primitiveKey)
                .setPatternGuid(pattenName)
                .setColors(targetColors)
                .setSource(hairDyeSourceBuilder.build());

        saveAndApply(applyEffectRequestBuilder);
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createHairDyeData();
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }

    @Override
    ItemAdapter createAdapter() {
        return new HairDyeAdapter(getActivity(), getBeautyMode(), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        categoryTabView = rootView.findViewById(R.id.categoryTab);
        recyclerView = colorListView;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hair dye switch on applyEffectCtrl is turned on here and off in onDestroy, and only
        // while FeatureToggle is disabled.
        if (!FeatureToggle.isEnabled()) {
            applyEffectCtrl.setHairDyeEnabled(true);
        }

        // The seek bars are built from getView(), which exists by now because onCreateView has
        // returned.
        initSeekBars();

        bindSwitchButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mirrors the enable in onActivityCreated; the adapter is released after super.onDestroy.
        if (!FeatureToggle.isEnabled()) {
            applyEffectCtrl.setHairDyeEnabled(false);
        }

        ((HairDyeAdapter) colorRecyclerView).release();
    }

    @Override
    void onPageChanged(int position) {
        super.onPageChanged(position);

        syncSeekBarsToColor();

        // Position 0 hides both the seek bars and the switch button. Other positions show the bars
        // for single colours and the button for two, so position 3 in two-colour mode shows only
        // the button.
        setSeekBarsVisibility(0 < position && !isTwoColorMode() ? View.VISIBLE : View.INVISIBLE);

        setSwitchButtonVisibility(0 < position && isTwoColorMode() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    void initTabs() {
        createTabs();
    }

    private boolean isTwoColorMode() {
        // Follows whichever adapter is current, so the result can change after a tab rebuilds the
        // adapter.
        return ((HairDyeAdapter) colorRecyclerView).getColorCount() == 2;
    }

    private void initSeekBars() {
        this.colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean scrubOff, boolean scrubStop) {
                // Applies only when scrubOff is set, and sends the analytics event only when
                // scrubStop is not also set.
                if (scrubOff) {
                    applyEffect();
                    if (!scrubStop) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        // Both bars start at 50, the same fallback that syncSeekBarsToColor uses.
        this.colorSeekBar.setProgress(50);
        this.colorSeekBar.setTitle(R.string.beautifier_color);

        this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean scrubOff, boolean scrubStop) {
                // Same rule as the colour bar, but it sends the shine event.
                if (scrubOff) {
                    applyEffect();
                    if (!scrubStop) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        this.shineSeekBar.setProgress(50);
        this.shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
    }

    private void bindSwitchButton() {
        this.switchColorButton = rootView.findViewById(R.id.switchColorButton);
        // The click reaches onSwitchColorClicked through PermissionChecker.guard, built from
        // checks on both the activity and this fragment.
        this.switchColorButton.setOnClickListener(PermissionChecker.guard(PermissionChecker.allOf(
                PermissionChecker.forActivity(getActivity()),
                PermissionChecker.forFragment(this)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        onSwitchColorClicked(view);
                    }
                }));
    }

    private void onSwitchColorClicked(View view) {
        final String colorKey = colorRecyclerView.getPrimitiveKey(colorRecyclerView.getSelectedIndex());
        // An empty key leaves the session and the effect unchanged.
        if (!TextUtils.isEmpty(colorKey)) {

            // Flips the session flag for this colour key, so each palette keeps its own switched
            // state; applyEffect then reads it at setColorSwitched.
            boolean colorSwitcherSelected = !CameraSessionManager.getInstance().isColorSwitched(colorKey);

            CameraSessionManager.getInstance().setColorSwitched(colorKey, colorSwitcherSelected);

            applyEffect();
        }
    }

    private void setSwitchButtonVisibility(int visibility) {
        if (null != this.switchColorButton) {
            this.switchColorButton.setVisibility(visibility);
        }
    }

    private void createTabs() {
        // Each tab's selection reloads the palette with its own colour count; getName returns null
        // for both tabs.
        this.colorSingleTab = new FeatureTabUnit.Tab(R.id.room_tab_single_color) {
            @Override
            public void onTabSelected(View view, int additionalCode, boolean isScrolling) {
                loadColorPalette(1);
            }

            @Override
            protected String getName() {
                return null;
            }
        };

        this.colorTwoTab = new FeatureTabUnit.Tab(R.id.room_tab_two_colors) {
            @Override
            public void onTabSelected(View view, int additionalCode, boolean isScrolling) {
                loadColorPalette(2);
            }

            @Override
            protected String getName() {
                return null;
            }
        };

        FeatureTabUnit tabs = new FeatureTabUnit(this.categoryTabView) {
            @Override
            protected List<Tab> getTabs() {
                return Arrays.asList(LiveHairDyePanel.this.colorSingleTab, LiveHairDyePanel.this.colorTwoTab);
            }
        };
        tabs.bindClickListeners();

        // The two-colour tab is the one selected at start.
        tabs.selectTab(this.colorTwoTab);
    }

    private void loadColorPalette(final int colorCount) {

        // Lists.transform returns a lazy view, so keys are mapped only when the thumbnail loader
        // reads them.
        final List<String> targetKeyList = Lists.transform(PanelDataCenter
                .getColorPrimitives(this.getBeautyMode(), colorCount), YMKPrimitiveData.ColorPrimitive::getKey);

        // Results are handled on the main thread. doFinally rebuilds the adapter on success and on
        // error alike, so the list updates even when thumbnails fail; errors go to
        // RxSchedulers.ERROR_CONSUMER, and the subscription is registered through addDisposable.
        addDisposable(VenusHelper.getInstance().initHairDyeColorThumbnails(targetKeyList)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> updateColorAdapter(colorCount))
                .subscribe(LiveHairDyePanel::onThumbnailsLoaded, RxSchedulers.ERROR_CONSUMER));
    }

    private void updateColorAdapter(int colorCount) throws Exception {
        Log.debug("LiveHairDyePanel", "updateColorAdapter initHairDyeColorThumbnails doFinally.");
        // Each tab load replaces the adapter, so selection held by the previous adapter is
        // dropped; refreshSelection then restores it from the session.
        colorRecyclerView = new HairDyeAdapter(getActivity(),
                this.getBeautyMode(), colorCount);
        colorRecyclerView.notifyDataSetChanged();
        recyclerView.setAdapter(colorRecyclerView);

        refreshSelection();
    }

    /**
     * Only logs; the adapter rebuild happens in doFinally.
     */
    private static void onThumbnailsLoaded(Boolean ret) throws Exception {
        Log.debug("LiveHairDyePanel", "updateColorAdapter initHairDyeColorThumbnails succeed.");
    }

    private void syncSeekBarsToColor() {
        int colorIndex = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor detectedColor = colorRecyclerView.getItemColor(colorIndex);
        if (null == detectedColor) {
            return;
        }

        // An intensity of 0 or below falls back to 50, so a colour with intensity 0 and shine 70
        // sets the bars to 50 and 70. A null colour leaves both bars as they were.
        this.colorSeekBar.setProgress(detectedColor.getIntensity() > 0 ? detectedColor.getIntensity() : 50);
        this.shineSeekBar.setProgress(detectedColor.getShineIntensity() > 0 ? detectedColor.getShineIntensity() : 50);
    }

    private void setSeekBarsVisibility(int visibility) {
        this.colorSeekBar.setUnitVisibility(visibility);
        this.shineSeekBar.setUnitVisibility(visibility);
    }

    private void refreshSelection() {
        // The index is chosen in this order: the pattern-applied palette's index when
        // hasPatternSelection holds, then the session palette's index, then getDefaultPosition. A
        // saved palette missing from this adapter gives -1, and onPageChanged then hides both the
        // bars and the button.
        int defaultSwatchIndex = hasSavedSelection() ? ((HairDyeAdapter) this.colorRecyclerView).indexOfKey(CameraSessionManager.getInstance().getPaletteGuid(this.getBeautyMode())) : getDefaultPosition();
        defaultSwatchIndex = hasPatternSelection() ? getPatternIndex() : defaultSwatchIndex;

        // onPageChanged runs before the adapter and the list view receive the index.
        onPageChanged(defaultSwatchIndex);

        colorRecyclerView.setSelectedIndex(defaultSwatchIndex);
        recyclerView.setSelection(defaultSwatchIndex);
        recyclerView.smoothScrollToPosition(defaultSwatchIndex);
    }

    /** The session holds a palette of this mode. */
    private boolean hasSavedSelection() {
        return !TextUtils.isEmpty(CameraSessionManager.getInstance().getPaletteGuid(getBeautyMode()));
    }

    /** A two-colour palette was applied with its pattern (the two-colour path saves both). */
    private boolean hasPatternSelection() {
        return isTwoColorMode() && !TextUtils.isEmpty(CameraSessionManager.getInstance().getPatternGuid(getBeautyMode()))
                && getPatternIndex() >= 0;
    }

    /** The cell of the palette applied with the session's pattern, or -1. */
    private int getPatternIndex() {
        return ((HairDyeAdapter) colorRecyclerView).indexOfKey(CameraSessionManager.getInstance().getPaletteGuid(getBeautyMode()));
    }
}
