/*
 * Drives the live eye shadow try-on: applyEffect reads the selected palette and pattern, fills in
 * the sub-colors, records the effect in PanelDataCenter and then blocks until the camera has
 * applied it. The sub-colors come from per-color-set intensities when the palette's SKU has a
 * color set id, and from the template intensities otherwise. A palette tap through any of the five
 * sub-palette color triggers, onItemSelected and each preview refresh all end in
 * syncPaletteSelection, which marks two rows and scrolls to them. Flinging is refused while the
 * selected palette is locked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.check.Checks;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class LiveEyeShadowPanel extends ConsultationLivePanel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_eyeshadow, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // With no live filter or a disabled item, no effect is built and null is returned.
        if (filter == null || !isCurrentItemEnabled()) {
            return null;
        }
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BaseFragmentListAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
        Checks.checkPermission(colorItem);
        Checks.checkPermission(patternItem);
        String mainColorGuid = colorItem.getPalette().getId();
        String styleGuid = patternItem.getPattern().getId();

        List<YMKPrimitiveData.DetectedColor> templateColors = colorItem.getColors();
        List<YMKPrimitiveData.DetectedColor> colorFactors;
        // Color-set branch: the i-th intensity goes to the template color at the i-th palette
        // index. For example, indices [2, 0], intensities [a, b] and three template colors set
        // template[2] to a and template[0] to b. Indices at or past the template size are skipped,
        // and a short intensity list leaves the later entries unchanged.
        if (!TextUtils.isEmpty(colorItem.getPalette().getSkuMetadata().getColorSetId())) {
            List<Integer> colors = PanelDataCenter.getSubColorIntensities(styleGuid, mainColorGuid, colorItem.getPalette().getSkuMetadata().getColorSetId());
            for (int i = 0; i < colorItem.getPalette().getIndices().size(); i++) {
                if (i < colors.size()
                        && colorItem.getPalette().getIndices().get(i) < templateColors.size()) {
                    templateColors.get(colorItem.getPalette().getIndices().get(i)).setColor(colors.get(i));
                }
            }
            // colorFactors follows palette index order, not template order. With indices [2, 0] it
            // is [template[2], template[0]], and out-of-range indices are dropped.
            colorFactors = new ArrayList<>();
            for (int i = 0; i < colorItem.getPalette().getIndices().size(); i++) {
                if (colorItem.getPalette().getIndices().get(i) < templateColors.size()) {
                    colorFactors.add(templateColors.get(colorItem.getPalette().getIndices().get(i)));
                }
            }
        } else {
            TemplateConsts.ColorIntensity.apply(templateColors, PanelDataCenter.getIntensities(styleGuid, mainColorGuid), 0);
            // colorFactors is the same list object as templateColors here, so every template color
            // is sent.
            colorFactors = templateColors;
        }
        AppContext.post(() -> syncPaletteSelection());
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode())
                .setPatternGuid(styleGuid)
                .setPaletteGuid(mainColorGuid)
                .setColors(colorFactors);
        // The effect is stored before the camera applies it, so PanelDataCenter keeps it even when
        // the apply call below fails. The request source is built from the full templateColors
        // list and the palette indices, while the builder colors are the filtered colorFactors.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        // make request
        ApplyEffectCtrl.ApplyEffectRequest request = builder.setSource(
                EyeShadowPanel2.buildEyeShadowRequest(styleGuid, mainColorGuid, templateColors, colorItem.getPalette().getIndices()))
                .build();
        try {
            // get() blocks the calling thread until the apply future completes. An interruption or
            // failure is logged, and null is returned in that case.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyeShadowPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean canFling() {
        // Flinging needs an adapter and an unlocked selected palette.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected void updatePreview() {
        super.updatePreview();
        syncPaletteSelection();
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        // Same palette adapter, but every bound row shows its indicator.
        return new LiveEyeShadowPaletteAdapter(getActivity()) {
            @Override
            public void onBindViewHolder(EyeShadowPaletteAdapter.EyeShadowViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                holder.setIndicatorVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    protected void initPanel() {
        super.initPanel();
        // All five sub-palette color view types route to the same handler, so a tap on any of them
        // selects that position.
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), this::onPaletteItemSelected);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), this::onPaletteItemSelected);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), this::onPaletteItemSelected);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), this::onPaletteItemSelected);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), this::onPaletteItemSelected);
    }

    /**
     * Logs the try-out, selects the tapped position and always returns true.
     */
    private boolean onPaletteItemSelected(ActionTriggers.TriggerEvent event) {
        logTryoutShown();
        onItemSelected(event.getPosition());
        return true;
    }

    @Override
    void loadSkuTemplate() {
        super.loadSkuTemplate();
        // A null item animator turns off RecyclerView change animations for the color list.
        colorRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onItemSelected(int position) {
        // The base selection runs first, so syncPaletteSelection reads the new selected position.
        super.onItemSelected(position);
        syncPaletteSelection();
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createEyeShadowData();
    }

    /**
     * A position of 0 or less (including -1 for no selection) leaves the selection untouched.
     * Otherwise two rows are marked: the row positionOfId returns for the palette id, and the
     * selected row, or the row after it when both are the same. For example, selected 5 with id
     * row 5 gives [6, 5] and scrolls to 6, while id row 4 gives [5, 4] and scrolls to 5.
     */
    private void syncPaletteSelection() {
        int position = paletteAdapter.getSelectedPosition();
        if (position <= 0) {
            return;
        }

        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getItem(position);
        List<Integer> selectedList = new ArrayList<>();
        int leftColorIndex = ((LiveEyeShadowPaletteAdapter) paletteAdapter).positionOfId(colorItem.getPalette().getId());
        selectedList.add(leftColorIndex == position ? position + 1 : position);
        selectedList.add(leftColorIndex);
        paletteAdapter.setSelectedPositions(selectedList);

        int scrollTo = Math.max(selectedList.get(0), selectedList.get(1));
        RecyclerViewScroller.scrollToPosition(getMainMenuView(), scrollTo);
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuCallback;
    }
    @Override
    protected boolean isBrandAvailable(){
        return true;
    }

    /**
     * Sends the eye shadow feature page-view event each time the SKU panel is entered.
     */
    SkuPanel.SkuPanelListener skuCallback = new TryoutPanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
        }
    };
}
