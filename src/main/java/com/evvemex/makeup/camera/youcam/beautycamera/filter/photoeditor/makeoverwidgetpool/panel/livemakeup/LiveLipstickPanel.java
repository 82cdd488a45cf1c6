/*
 * Runs the live camera's lipstick panel, which pairs a colour list, drawn by LipstickColorAdapter,
 * with a pattern list. onStateChanged maps the panel state to a lipstick type and moves the colour
 * selection to that type's index, and the default-index methods restore the session's colour and
 * pattern. applyEffect joins the selected colour and pattern into an ApplyEffectCtrl request and
 * passes it to saveAndApply. The selected colour and pattern guid in CameraSessionManager decide
 * what reopens selected.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

public final class LiveLipstickPanel extends LivePanelBase {
    /**
     * Entering the panel sends a LipColor page-view event.
     */
    SkuPanel.SkuPanelListener listener = new LivePanelBase.PanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    void onStateChanged(int state) {
        ((LipstickColorAdapter) this.colorRecyclerView).setLipstickType(YMKPrimitiveData.LipstickType.fromState(state));
        // The type is given to the adapter first because it changes how cells are bound; the
        // selection then moves to the type's colour index, and the refresh redraws the cells with
        // both.
        this.colorRecyclerView.setSelectedIndex(YMKPrimitiveData.LipstickType.fromState(state).getColorIndex());
        this.colorRecyclerView.notifyDataSetChanged();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_lip_color;
    }

    /**
     * With no session color and index 0 selected, the gloss type's ordinal is used as the swatch
     * index. Otherwise the session pattern key, or "patten_lipstick_03" when there is none, is
     * looked up by guid. With no match, super decides.
     */
    @Override
    int getDefaultSwatchIndex() {
        if (null == CameraSessionManager.getInstance().getSelectedColor(this.getBeautyMode()) && 0 == this.colorRecyclerView.getSelectedIndex()) {
            return YMKPrimitiveData.LipstickType.GLOSS.ordinal();
        }

        String swatchKey = CameraSessionManager.getInstance().getPatternGuid(getBeautyMode());
        if (null == swatchKey) {
            swatchKey = "patten_lipstick_03";
        }

        // Null items are skipped. The match is an exact equals on guid.
        for (int swatchIndex = 0; swatchIndex < this.patternAdapter.getCount(); swatchIndex++) {
            if (null != this.patternAdapter.getPatternItem(swatchIndex)
                    && this.patternAdapter.getPatternItem(swatchIndex).guid.equals(swatchKey)) {

                return swatchIndex;
            }
        }

        return super.getDefaultSwatchIndex();
    }

    @Override
    int getDefaultColorIndex() {
        YMKPrimitiveData.DetectedColor detectedColor = CameraSessionManager.getInstance().getSelectedColor(this.getBeautyMode());
        if (null == detectedColor) {
            return super.getDefaultColorIndex();
        }

        // Returns the first index whose item colour equals the session colour, so a match at index
        // 4 returns 4; when there is no match, super decides.
        for (int colorIndex = 0; colorIndex < colorRecyclerView.getCount(); colorIndex++) {
            if (null != this.colorRecyclerView.getItemColor(colorIndex)
                    && this.colorRecyclerView.getItemColor(colorIndex).equals(detectedColor)) {

                return colorIndex;
            }
        }

        return super.getDefaultColorIndex();
    }

    @Override
    void applyEffect() {
        int selectColorIndex = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor detectedColor = colorRecyclerView.getItemColor(selectColorIndex);
        YMKPrimitiveData.DetectedColor sessionDetectedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        // When the session's colour is equal, its instance is used, so the intensity fix below is
        // set on that object.
        detectedColor = null != sessionDetectedColor && sessionDetectedColor.equals(detectedColor) ? sessionDetectedColor : detectedColor;
        if (null == detectedColor) {
            clearEffect();
            return;
        }

        int selectSwatchIndex = patternAdapter.getSelectedIndex();
        PatternCellView.PatternItemData swatchItemData = patternAdapter.getPatternItem(selectSwatchIndex);

        // An intensity of 0 or below is replaced by the lipstick default, and a positive intensity
        // is kept.
        detectedColor.setIntensity(detectedColor.getIntensity() > 0 ? detectedColor.getIntensity() :
                CameraSessionManager.getDefaultIntensity(BeautyMode.LIP_STICK));

        // When the selected index has no pattern item, the pattern guid is null.
        String swatchKey = swatchItemData != null ? swatchItemData.guid : null;
        String primitiveKey = colorRecyclerView.getPrimitiveKey(selectColorIndex);
        // ApplyParams builds the effect source from the mode, palette and pattern; the builder
        // below adds the colour.
        ApplyEffectCtrl.ApplyParams request = new ApplyEffectCtrl.ApplyParams.Builder()
                .setBeautyMode(getBeautyMode())
                .setPaletteId(primitiveKey)
                .setPatternId(swatchKey)
                .build();

        ApplyEffectCtrl.ApplyEffectBuilder applyEffectRequestBuilder = applyEffectCtrl.forMode(getBeautyMode())
                .setPatternGuid(swatchKey)
                .setPaletteGuid(primitiveKey)
                .setColors(Collections.singletonList(detectedColor))
                .setSource(request.getSource());

        saveAndApply(applyEffectRequestBuilder);
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createLipstickData();
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }

    @Override
    ItemAdapter createAdapter() {
        return new LipstickColorAdapter(getActivity(), getBeautyMode());
    }

    @Override
    public void onPanelClosed() {
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
    }
}
