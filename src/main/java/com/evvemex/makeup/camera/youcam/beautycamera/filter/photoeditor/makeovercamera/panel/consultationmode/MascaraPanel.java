/*
 * Drives the live mascara panel, which has a palette list but no pattern list. The pattern comes
 * from the SKU controller's selected pattern, and the pattern hooks return null or do nothing.
 * bindPaletteList creates a fresh palette adapter, fills it from the controller and wires its tap
 * listeners. A color tap then flows through onMenuIndexChanged into the controller and the live
 * filter subscription. applyEffect turns the selected palette and one resolved color into an apply
 * request, blocks until the camera applies it, and stores the effect under EYE_LASHES.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class MascaraPanel extends ConsultationBasePanel {
    /**
     * Returned by getDefaultSkuMode; entering the panel sends one page-view event tagged with the
     * eyelashes feature.
     */
    SkuPanel.SkuPanelListener featureListener = new TryoutEventListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };
    /**
     * Both fields are assigned only in bindMenuViews and are replaced on each of its calls.
     */
    private RecyclerView recyclerView;
    private OneBrandPaletteAdapter.LivePaletteAdapter livePaletteAdapter;

    @Override
    protected void updateMenuViews() {
        // After the base refresh, the fields are rebound to the current menu recycler and a new
        // palette adapter.
        super.updateMenuViews();
        bindMenuViews();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    // Applies the selected palette to the live filter and waits until it is done.
    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter effectFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (effectFilter == null || !isCurrentItemEnabled()) {
            return null;
        }
        // Only one color is resolved, and the request carries it as a one-element list. Unlike the
        // lipstick panel, no source is set on the builder.
        OneBrandPaletteAdapter.LivePaletteAdapter colorAdapter = this.livePaletteAdapter;
        String colorId = colorAdapter.getSelectedItem().getPalette().getId();
        // The pattern id comes from the SKU controller because this panel has no pattern adapter,
        // so the controller must have a selected pattern.
        SkuUnit.Pattern2 pattern = this.skuController.getSelectedPattern();
        YMKPrimitiveData.DetectedColor yMKDetectedColors = resolveColor(this.skuController, getBeautyMode(), this.livePaletteAdapter);
        if (yMKDetectedColors == null) {
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder().
                setBeautyMode(getBeautyMode()).setPatternGuid(pattern.getId()).setPaletteGuid(colorId).setColors(Collections.singletonList(yMKDetectedColors));
        // Effect 0 is saved in PanelDataCenter before the request is built and sent.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // Blocks until the apply completes; an interrupt or a failed apply is logged and
            // returns null.
            camera.getCameraSettings().apply(request).get();
            return effectFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandMascaraPanel", "", e);
            return null;
        }
    }

    @Override
    protected void setSkuApplied(boolean enabled) {
        // The list is rebuilt first so the selection refresh and tab selection act on the new
        // adapter; the live filter is subscribed only when enabled is true.
        bindPaletteList();
        refreshRecyclerSelection();
        applyTabSelection(this.livePaletteAdapter.getSelectedItem().getPalette());
        if (enabled) {
            subscribeLiveFilter();
        }
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    private void bindPaletteList() {
        bindMenuViews();
        new SkuItemActionUnit(this.skuController.getPanel()).bindItem(this.livePaletteAdapter);
        this.livePaletteAdapter.setItems(this.skuController.getPalettes());
        // Listeners are keyed by view-type ordinal. A COLOR cell goes through onMenuIndexChanged,
        // while a NONE cell only selects its position and resets the makeup, leaving the
        // controller's palette untouched. Both report the event as handled.
        this.livePaletteAdapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                MascaraPanel.this.onMenuIndexChanged(event.getPosition());
                return true;
            }
        });
        this.livePaletteAdapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                MascaraPanel.this.livePaletteAdapter.setSelectedPosition(event.getPosition());
                MascaraPanel.this.resetAndApplyMakeup();
                return true;
            }
        });
        // The adapter is attached only after its items and both listeners are in place.
        this.recyclerView.setAdapter(this.livePaletteAdapter);
    }

    @Override
    protected void onMenuIndexChanged(int itemIndex) {
        // For example, tapping the color at position 3 selects it, scrolls the list to 3 with
        // retries, and hands that palette to the controller marked as a user choice before the
        // live filter is subscribed.
        this.livePaletteAdapter.setSelectedPosition(itemIndex);
        RecyclerViewScroller.scrollToPositionWithRetry(this.recyclerView, itemIndex);
        SkuUnit.Palette palette = this.livePaletteAdapter.getSelectedItem().getPalette();
        this.skuController.setPalette(palette);
        this.skuController.setUserSelected(true);

        applyTabSelection(palette);
        // setPatternIndex does nothing in this panel, so only the palette change reaches the
        // controller.
        setPatternIndex(palette.getPatternIndex());
        subscribeLiveFilter();
    }

    private void bindMenuViews() {
        this.recyclerView = getMenuRecycler();
        // getSkuAdapter builds a new adapter on every call, so each bind drops the old adapter
        // with its items and listeners. The new adapter stays empty until bindPaletteList fills it.
        this.livePaletteAdapter = (OneBrandPaletteAdapter.LivePaletteAdapter) createPaletteAdapter();
    }

    @Override
    protected boolean isReadyForLive() {
        // Always reports ready; there is no pattern list to wait for.
        return true;
    }

    /**
     * Has no effect, since this panel keeps no pattern selection of its own.
     */
    @Override
    protected void setPatternIndex(int patternIndex) {

    }

    /**
     * With no pattern list, this hook and the two pattern adapter hooks below all return null.
     */
    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getMenuAdapter() {
        // Returns whichever adapter bindMenuViews created last, or null before the first bind.
        return this.livePaletteAdapter;
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        // Each call makes a new adapter in mascara feature mode, which is how bindMenuViews
        // replaces the old one.
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.featureListener;
    }
}
