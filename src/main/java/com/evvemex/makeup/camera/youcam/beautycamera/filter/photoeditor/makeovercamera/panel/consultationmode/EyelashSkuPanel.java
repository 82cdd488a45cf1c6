/*
 * Drives the eyelash try-on in consultation mode with a single colour list and no pattern list.
 * The pattern adapter, pattern recycler and createPatternAdapter all return null, and
 * setPatternIndex does nothing. The panel keeps its own colour adapter and the menu recycler in
 * fields, and rebuilds the adapter whenever menu views update or the SKU is applied. Taps and
 * flings go through onMenuIndexChanged, which moves the selection, stores the chosen palette in
 * skuController and subscribes the live filter. applyEffect then builds a one-colour request from
 * that palette and skuController's selected pattern, while a tap on the none item resets the
 * makeup instead.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraPatternPalettePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class EyelashSkuPanel extends ConsultationBasePanel {
    /**
     * Both fields are set by initAdapters: colorRecyclerView is the menu recycler, and
     * colorAdapter is replaced by a new instance on each call.
     */
    private RecyclerView colorRecyclerView;
    private OneBrandLiveEyelashesPaletteAdapter colorAdapter;


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected boolean isReadyForLive() {
        return false;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        final CLMakeupLiveFilter mLiveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (mLiveFilter == null) {
            return null;
        }
        if (!isCurrentItemEnabled()) {
            return null;
        }

        ColorAdapter.ColorItem colorItem = colorAdapter.getSelectedItem();
        String colorId = colorItem.getPalette().getId();
        // The pattern comes from skuController rather than from an adapter, since this panel has
        // no pattern adapter.
        SkuUnit.Pattern2 patternItem = skuController.getSelectedPattern();
        // A colour that does not resolve makes buildApplyFuture run in place of a request, and
        // null is returned.
        final YMKPrimitiveData.DetectedColor skuColor = resolveColor(skuController, getBeautyMode(), colorAdapter);
        if (skuColor == null) {
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }

        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternItem.getId())
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(skuColor));

        // register values to PanelDataCenter
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // Waits for the apply to finish; interruption or failure is logged and returns null.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelashesPanel", "", e);
            return null;
        }

        return mLiveFilter;
    }

    @Override
    protected void updateMenuViews() {
        super.updateMenuViews();
        // A fresh adapter is created after the base update, but initAdapters neither fills it nor
        // sets it on the recycler; initColorPalette does both.
        initAdapters();
    }

    @Override
    protected void setSkuApplied(boolean applyLiveFilter) {
        initColorPalette();
        refreshRecyclerSelection();
        if (colorAdapter != null) {
            ColorAdapter.ColorItem colorItem = colorAdapter.getSelectedItem();
            applyTabSelection(colorItem.getPalette());
        }
        if (applyLiveFilter) {
            subscribeLiveFilter();
        }
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.EYELASHES;
    }

    @Override
    public void onFling(FlingGestureListener.Direction dir) {
        ColorAdapter<?, ?> adapter = getMenuAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // Flings are ignored while the live makeup control reports processing, so a new index
        // cannot start during an apply.
        if (LiveMakeupCtrl.isProcessing()) {
            return;
        }
        int step = 1;
        // getNextIndex moves one step from the current selection in the fling direction over the
        // adapter's item count; -1 means there is no position to move to.
        int position = CameraPatternPalettePanel.getNextIndex(dir, step, adapter.getItemCount(), Collections.singleton(adapter.getSelectedPosition()));
        if (position == -1) {
            return;
        }
        RecyclerViewScroller.scrollToPosition(getMenuRecycler(), position);
        onMenuIndexChanged(position);
    }

    private void initColorPalette() {
        initAdapters();
        // The new adapter is bound to the action unit and filled with skuController's palettes
        // before its listeners are installed and it is set on the recycler.
        final SkuItemActionUnit actionUnit = new SkuItemActionUnit(skuController.getPanel());
        actionUnit.bindItem(colorAdapter);
        colorAdapter.setItems(skuController.getPalettes());
        colorAdapter.setOnItemTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorTriggerListener);
        colorAdapter.setOnItemTriggerListener(OneBrandLiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneTriggerListener);
        colorRecyclerView.setAdapter(colorAdapter);
    }

    private void initAdapters() {
        colorRecyclerView = getMenuRecycler();
        colorAdapter = (OneBrandLiveEyelashesPaletteAdapter) createPaletteAdapter();
    }

    @Override
    protected void onMenuIndexChanged(int index) {
        // Selection, scroll and skuController state are updated before applyTabSelection and the
        // live-filter subscription, so those later steps see the newly chosen palette.
        colorAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPositionWithRetry(colorRecyclerView, index);
        ColorAdapter.ColorItem colorItem = colorAdapter.getSelectedItem();
        SkuUnit.Palette palette = colorItem.getPalette();
        skuController.setPalette(palette);
        skuController.setUserSelected(true);
        applyTabSelection(palette);
        // setPatternIndex is a no-op in this class, so the palette's pattern index has no effect
        // here.
        setPatternIndex(palette.getPatternIndex());
        subscribeLiveFilter();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getMenuAdapter() {
        return colorAdapter;
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandLiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recycler) {
        return null;
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createEyeLashesData();
    }

    @Override
    protected void setPatternIndex(int index) {

    }

    @Override
    protected RecyclerView getPatternRecycler() {

        return null;

    }

    /**
     * A colour tap logs the try-on as shown and selects that position through onMenuIndexChanged;
     * returning true marks it handled.
     */
    private final ActionTriggers.OnItemTriggerListener colorTriggerListener = new ActionTriggers.OnItemTriggerListener() {
        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent c) {
            LiveBaseFragment.logTryoutShown();
            int pos = c.getPosition();
            onMenuIndexChanged(pos);
            return true;
        }
    };

    private final ActionTriggers.OnItemTriggerListener noneTriggerListener = new ActionTriggers.OnItemTriggerListener() {
        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent c) {
            LiveBaseFragment.logTryoutShown();
            // Unlike a colour tap, this path does not go through onMenuIndexChanged, so no palette
            // is stored or subscribed here; the makeup is reset before the none item is marked
            // selected.
            resetAndApplyMakeup();
            colorAdapter.setSelectedPosition(c.getPosition());
            return true;
        }
    };

    /**
     * Returned as the default SKU mode; entering the panel sends a page-view event tagged with the
     * fake-eyelashes feature.
     */
    SkuPanel.SkuPanelListener listener = new TryoutEventListener() {

        @Override
        public void onPanelEnter() {
            LiveCamFeatureRoomPageView clEvent = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes);
            clEvent.send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return listener;
    }

}
