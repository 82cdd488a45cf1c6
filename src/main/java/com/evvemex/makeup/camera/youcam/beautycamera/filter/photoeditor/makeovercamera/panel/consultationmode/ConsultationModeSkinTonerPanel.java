/*
 * Drives the skin-tone panel in consultation mode: it fills a palette list from the SKU
 * controller, reacts to taps on that list, and pushes the chosen color to the live camera filter.
 * `setSkuApplied` calls `findMenuRecycler`, which rebuilds the adapter, binds it to the SKU panel,
 * loads the palettes, attaches it to the recycler and installs the tap listeners. A color tap runs
 * `onMenuIndexChanged`, which records the palette on `skuController` and calls
 * `subscribeLiveFilter`. `applyEffect` turns the selected item into a single-color apply request.
 * The pattern hooks return null or do nothing, since this mode has no patterns.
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.OnItemTriggerListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public class ConsultationModeSkinTonerPanel extends ConsultationBasePanel {
    /**
     * Both fields are replaced each time `loadDeepLinkState` runs and stay null until it first
     * runs, so anything reading them must come after `updateMenuViews` or `setSkuApplied`.
     */
    protected RecyclerView recyclerView;
    protected ColorAdapter<?, ?> adapter;

    /**
     * Returned by `getDefaultSkuMode`; on panel entry it sends a page-view event tagged with the
     * Foundation feature.
     */
    SkuPanel.SkuPanelListener toneListener = new TryoutEventListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    // Applies the selected skin tone to the live filter and waits until the effect is set.
    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter clMakeupLiveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // Returns null when there is no live filter or the current item is disabled.
        if (clMakeupLiveFilter != null && isCurrentItemEnabled()) {
            // The cast assumes the selected entry is a `ColorItem`; a null selection would fail
            // here.
            ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) adapter.getSelectedItem();
            String colorCode = colorItem.getPalette().getId();
            YMKPrimitiveData.DetectedColor target = resolveColor(skuController, getBeautyMode(), adapter);
            // With no resolved color, an apply future is still built for this mode, but no colors
            // are set and null is returned.
            if (target == null) {
                CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
                return null;
            }

            // The pattern guid is empty because this panel has no patterns, and the color list
            // holds exactly one entry.
            ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl()
                    .forMode(getBeautyMode()).setPatternGuid("").setPaletteGuid(colorCode)
                    .setColors(Collections.singletonList(target));
            // The effect is stored before the request is applied, so it stays recorded even when
            // applying fails.
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
            try {
                // `get()` blocks the calling thread until the apply finishes; an interrupt or a
                // failure is logged and yields null.
                camera.getCameraSettings().apply(request).get();
                return clMakeupLiveFilter;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("OneBrandFoundationPanel", "", e);
                return null;
            }

        }
        return null;
    }

    @Override
    protected void updateMenuViews() {
        super.updateMenuViews();
        replacePaletteAdapter();
    }

    /**
     * This only creates a fresh, empty adapter; items and listeners are added later in
     * `findMenuRecycler`.
     */
    protected void replacePaletteAdapter() {
        loadDeepLinkState();
    }

    @Override
    protected void setSkuApplied(boolean forceUpdate) {
        // The adapter is rebuilt and filled here, so it must run before the selection is refreshed
        // and checked.
        findMenuRecycler();
        refreshRecyclerSelection();

        // -1 means nothing is selected, and then the tab and the filter are left unchanged.
        if (adapter.getSelectedPosition() != -1) {
            ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) adapter.getSelectedItem();
            SkuUnit.Palette palette = colorItem.getPalette();
            applyTabSelection(palette);
            if (forceUpdate) {
                subscribeLiveFilter();
            }
        }
    }

    @Override
    protected ColorAdapter<?, ?> getMenuAdapter() {
        return adapter;
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    protected void loadDeepLinkState() {
        recyclerView = getMenuRecycler();
        adapter = createPaletteAdapter();
    }

    protected void findMenuRecycler() {
        loadDeepLinkState();
        // Binding to the SKU panel comes before the items are set and the adapter is attached.
        new SkuItemActionUnit(skuController.getPanel()).bindItem(adapter);
        adapter.setItems(skuController.getPalettes());
        recyclerView.setAdapter(adapter);
        // In spite of its name, this call only registers the tap listeners, synchronously.
        loadLiveFilterAsync();
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecycler) {
        return null;
    }

    @Override
    protected void setPatternIndex(int index) {

    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return null;
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    protected void loadLiveFilterAsync() {
        // Taps are routed by view type. COLOR goes through `onMenuIndexChanged`, while NONE only
        // selects the row and resets the makeup, without setting a palette on `skuController`.
        adapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent e) {
                LiveBaseFragment.logTryoutShown();
                onMenuIndexChanged(e.getPosition());
                return true;
            }
        });
        adapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(),
                new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent e) {
                LiveBaseFragment.logTryoutShown();
                adapter.setSelectedPosition(e.getPosition());
                resetAndApplyMakeup();
                return true;
            }
        });
    }

    @Override
    protected void onMenuIndexChanged(int index) {
        // The selection is set before `getSelectedItem` is read below, so the palette matches the
        // tapped index.
        adapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPositionWithRetry(recyclerView, index);
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) adapter.getSelectedItem();
        SkuUnit.Palette palette = colorItem.getPalette();
        applyTabSelection(palette);
        applySkuMetadata(palette.getSkuMetadata());
        // The palette is stored on the controller before `subscribeLiveFilter`, so the filter
        // update sees the new choice.
        skuController.setPalette(palette);
        subscribeLiveFilter();
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createSkinTonerData();
    }

    @Override
    protected boolean isReadyForLive() {
        // This panel is always reported as ready for live mode.
        return true;
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return toneListener;
    }
}
