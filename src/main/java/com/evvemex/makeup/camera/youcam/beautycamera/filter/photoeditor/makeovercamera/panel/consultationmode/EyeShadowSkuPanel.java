/*
 * Drives the eye-shadow try-on in consultation mode, where one palette spans several sub-colours.
 * applyEffect reads the selected palette and pattern, writes stored intensities onto the palette's
 * colours and picks which colours to send. It then records the effect in PanelDataCenter and waits
 * on the camera apply. scrollToSelectedPalette keeps two adapter positions selected and scrolls
 * the menu to them. It runs again after each menu index change, each setSkuApplied and each apply.
 * All five sub-palette colour view types share one trigger that routes taps to onMenuIndexChanged.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.text.TextUtils;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.pf.common.AppContext;
import com.pf.common.check.Preconditions;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class EyeShadowSkuPanel extends AbstractLivePatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter mCLMakeupLiveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // A missing filter or a disabled current item ends the call with null before any colour is
        // touched.
        if (mCLMakeupLiveFilter == null) {
            return null;
        }
        if (!isCurrentItemEnabled()) {
            return null;
        }

        ColorAdapter.ColorItem paletteItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BaseFragmentListAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
        // Both selections are required before their ids and colours are read below.
        Preconditions.checkNotNull(paletteItem);
        Preconditions.checkNotNull(patternItem);
        String paletteId = paletteItem.getPalette().getId();
        String patternId = patternItem.getKey();
        List<YMKPrimitiveData.DetectedColor> skuColors = paletteItem.getColors();
        List<YMKPrimitiveData.DetectedColor> appliedColors;
        // With a SKU colour set, one stored value is read per palette index. The value at position
        // i goes to the color at indexes[i]. Indexes [2, 0] with values [40, 60] set skuColors[2] to
        // 40 and skuColors[0] to 60.
        if (!TextUtils.isEmpty(paletteItem.getPalette().getSkuMetadata().getColorSetId())) {
            List<Integer> colors = PanelDataCenter.getSubColorIntensities(patternId, paletteId, paletteItem.getPalette().getSkuMetadata().getColorSetId());
            for (int i = 0; i < paletteItem.getPalette().getIndices().size(); i++) {
                // Positions past the stored values, or indexes past the end of skuColors, are
                // skipped. With values [40] and indexes [2, 0], only skuColors[2] changes and
                // skuColors[0] keeps its value.
                if (i < colors.size() && paletteItem.getPalette().getIndices().get(i) < skuColors.size()) {
                    skuColors.get(paletteItem.getPalette().getIndices().get(i)).setValue(colors.get(i));
                }
            }
            // appliedColors follows the order of the indexes, not of skuColors. Indexes [2, 0]
            // over three colours send skuColors[2] then skuColors[0], and an index of 5 would be
            // dropped.
            appliedColors = new ArrayList<>();
            for (int i = 0; i < paletteItem.getPalette().getIndices().size(); i++) {
                if (paletteItem.getPalette().getIndices().get(i) < skuColors.size()) {
                    appliedColors.add(skuColors.get(paletteItem.getPalette().getIndices().get(i)));
                }
            }
        } else {
            // Without a colour set, the stored values are applied across the whole color list from
            // offset 0, and every color is sent.
            TemplateConsts.ColorIntensity.apply(skuColors, PanelDataCenter.getIntensities(patternId, paletteId), 0);
            appliedColors = skuColors;
        }

        // select color palette icon
        AppContext.runOnUiThread(() -> EyeShadowSkuPanel.this.scrollToSelectedPalette());

        final ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setPaletteGuid(paletteId)
                .setColors(appliedColors);

        // register values to PanelDataCenter
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        // putEffect has already run before setSource is added. The source is built from the full
        // skuColors list plus the palette indices, while setColors received only appliedColors.
        final ApplyEffectCtrl.ApplyEffectRequest request = builder.setSource(EyeShadowPanel2.buildEyeShadowRequest(patternId, paletteId, skuColors, paletteItem.getPalette().getIndices())).build();
        try {
            // Blocks until the apply completes; interruption or failure is logged and yields null.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyeShadowPanel", "", e);
            return null;
        }

        return mCLMakeupLiveFilter;
    }

    @Override
    protected boolean isFlingEnabled() {
        // Fling needs an adapter whose selected position is unlocked; the cast expects the
        // LiveEyeShadowPaletteAdapter that createPaletteAdapter builds.
        return paletteAdapter != null && !((LiveEyeShadowPaletteAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected void setSkuApplied(boolean v) {
        super.setSkuApplied(v);
        // Re-pairs the palette selection after the base class applies the SKU.
        scrollToSelectedPalette();
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new LiveEyeShadowPaletteAdapter(getActivity());
    }

    @Override
    void loadDeepLinkState() {
        super.loadDeepLinkState();
        // One listener serves all five sub-palette colour view types, so a tap on any of them
        // selects that position through onMenuIndexChanged.
        final ActionTriggers.OnItemTriggerListener onTrigger = c -> onPaletteTrigger(c);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), onTrigger);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), onTrigger);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), onTrigger);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), onTrigger);
        paletteAdapter.setOnItemTriggerListener(LiveEyeShadowPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), onTrigger);
    }

    /**
     * Logs the try-on as shown, then treats the tapped position as the new menu index; returning
     * true marks the trigger handled.
     */
    private boolean onPaletteTrigger(ActionTriggers.TriggerEvent c) {
        LiveBaseFragment.logTryoutShown();
        int pos = c.getPosition();
        onMenuIndexChanged(pos);
        return true;
    }

    @Override
    protected boolean isReadyForLive() {
        return false;
    }

    @Override
    void bindViews() {
        super.bindViews();
        // Item animations are turned off, so selection changes made by scrollToSelectedPalette
        // redraw without the default change animation.
        paletteRecycler.setItemAnimator(null);
    }

    @Override
    protected void onMenuIndexChanged(int index) {
        super.onMenuIndexChanged(index);
        // After the base class changes the index, the paired position is recomputed and the menu
        // scrolled.
        scrollToSelectedPalette();
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createEyeShadowData();
    }

    SkuPanel.SkuPanelListener listener = new TryoutEventListener() {

        @Override
        public void onPanelEnter() {
            LiveCamFeatureRoomPageView clEvent = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow);
            clEvent.send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return listener;
    }

    /**
     * Selects the chosen position plus a partner: the position positionOfId reports for the same
     * palette id, or the next position when that is the chosen one. With index 3 and positionOfId
     * 3 the selection is [3, 4]; with positionOfId 1 it is [3, 1]. An index of 0 or below leaves
     * the selection untouched.
     */
    private void scrollToSelectedPalette() {
        int index = paletteAdapter.getSelectedPosition();
        if (index <= 0) {
            return;
        }
        List<Integer> selected = new ArrayList<>();
        selected.add(index);

        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getItem(index);
        int shadow1Position = ((LiveEyeShadowPaletteAdapter) paletteAdapter).positionOfId(colorItem.getPalette().getId());
        selected.add((shadow1Position == index) ? index + 1 : shadow1Position);

        paletteAdapter.setSelectedPositions(selected);

        // scroll menu to the farther of the two selected positions
        int scrollIndex = Math.max(selected.get(0), selected.get(1));
        RecyclerViewScroller.scrollToPosition(getMenuRecycler(), scrollIndex);
    }
}
