/*
 * Runs a live-camera skin toner tryout panel with one palette list and no sliders or patterns.
 * updatePreview recreates the adapter, binds the SKU palettes and item triggers, syncs the
 * selection and applies the selected palette. applyEffect builds a one-color apply request for the
 * selected SKU and waits for the camera to finish it. Selecting a color also runs
 * onPanelActivityCreated again, which sets the accessibility traversal order of the camera
 * screen's views. That order links the watermark to either a brand-name view or a back button,
 * depending on initPanel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Consultation panel for BeautyMode.SKIN_TONER: the pattern hooks at the end return null or do
 * nothing, and the brand is always reported as available.
 */
public final class SkinTonerConsultationPanel extends MultiBrandBasePanel {
    protected ColorAdapter<?, ?> paletteAdapter;
    private RecyclerView recyclerView;
    SkuPanel.SkuPanelListener skuListener;

    {
        // Entering the panel logs a feature-room page view under the Foundation event feature.
        this.skuListener = new TryoutPanelListener() {
            @Override
            public void onPanelEnter() {
                new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
            }
        };
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        // Returns null without applying anything when there is no live filter, when the current
        // item is disabled, or when no color resolves.
        CLMakeupLiveFilter ImageLiveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (ImageLiveFilter == null) {
            return null;
        }
        if (!isCurrentItemEnabled()) {
            return null;
        }
        String skuId = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette().getSkuGuid();
        YMKPrimitiveData.DetectedColor color = resolveColor(this.skuController, getBeautyMode(), this.paletteAdapter);
        // With no resolvable color, the mode goes to CameraBasePanel.buildApplyFuture instead, and
        // null is returned.
        if (color == null) {
            CameraBasePanel.buildApplyFuture(this.camera, getBeautyMode());
            return null;
        }
        // Unlike hair dye, the request carries only the single resolved color, with no source and
        // no slider values. Its first effect is stored in PanelDataCenter before the request is
        // built.
        ApplyEffectCtrl.ApplyEffectBuilder builder = this.camera.getCameraSettings().requestBuilder().setBeautyMode(getBeautyMode()).setPatternGuid("").setSkuGuid(skuId).setColors(Collections.singletonList(color));
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // Blocks until the camera has applied the request. An interruption or a failure is
            // logged and gives null.
            this.camera.getCameraSettings().apply(request).get();
            return ImageLiveFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandFoundationPanel", "", e);
            return null;
        }
    }

    @Override
    protected void setupMainMenuViews() {
        super.setupMainMenuViews();
        // Only captures the recycler and an adapter here; updatePreview replaces the adapter again
        // through loadSkuTemplate.
        refreshPanel();
    }

    @Override
    protected void updatePreview() {
        // The adapter must be rebuilt and filled before syncSelection. A position of -1 means
        // nothing is selected, so nothing is applied.
        loadSkuTemplate();
        syncSelection();
        if (this.paletteAdapter.getSelectedPosition() != -1) {
            applySkuItem(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
            startFilterLoad();
        }
    }

    @Override
    protected ColorAdapter<?, ?> getPrimaryAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.SKIN_TONE);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createSkinTonerData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.skuListener;
    }

    private void refreshPanel() {
        this.recyclerView = getMainMenuView();
        this.paletteAdapter = getSecondaryAdapter();
    }

    private void loadSkuTemplate() {
        // Replaces the adapter, binds SKU actions, fills it with the controller's palettes,
        // attaches it to the recycler and then installs the item triggers on this new adapter.
        refreshPanel();
        new SkuItemActionUnit(this.skuController.getPanel()).bindItem(this.paletteAdapter);
        this.paletteAdapter.setItems(this.skuController.getPalettes());
        this.recyclerView.setAdapter(this.paletteAdapter);
        bindMainMenuView();
    }

    private void bindMainMenuView() {
        // A COLOR item goes through onItemSelected, and a NONE item selects its position and
        // resets the panel. Both log the tryout as shown and return true.
        this.paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent context) {
                LiveBaseFragment.logTryoutShown();
                SkinTonerConsultationPanel.this.onItemSelected(context.getPosition());
                return true;
            }
        });
        this.paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent context) {
                LiveBaseFragment.logTryoutShown();
                SkinTonerConsultationPanel.this.paletteAdapter.setSelectedPosition(context.getPosition());
                SkinTonerConsultationPanel.this.paletteAdapter.setSelectedPosition(SkinTonerConsultationPanel.this.paletteAdapter.getSelectedPosition());
                SkinTonerConsultationPanel.this.resetPanel();
                return true;
            }
        });
    }

    @Override
    protected void onItemSelected(int position) {
        this.paletteAdapter.setSelectedPosition(position);
        this.paletteAdapter.setSelectedPosition(position);
        // Filter loading starts at once because this panel has no slider settings to wait for. The
        // accessibility order is then set again, because the brand-name target depends on the new
        // selection.
        RecyclerViewScroller.scrollToPositionWithRetry(this.recyclerView, position);
        applySkuItem(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
        startFilterLoad();
        onPanelActivityCreated(getActivity());
    }

    @Override
    public void onPanelActivityCreated(Activity activity) {
        // The traversal order is changed only when the permission check passes. Each call places
        // one view after the next in a chain from the top bar down to the mode button.
        if (PermissionChecker.check(activity).pass()) {
            View topBar = activity.findViewById(R.id.cameraTopBarContainer);
            View before = activity.findViewById(R.id.consultation_mode_preview_text);
            View next = activity.findViewById(R.id.brand_watermark_container);
            View main = activity.findViewById(R.id.live_makeup_main_menu);
            View subMenu = activity.findViewById(R.id.liveCameraCategoryContainer);
            View lowerBar = activity.findViewById(R.id.cameraMediaButtonContainer);
            View modeBtn = activity.findViewById(R.id.liveCamShowPatternButton);
            AccessibilityText.setTraversalAfter(topBar, R.id.consultation_mode_preview_text);
            AccessibilityText.setTraversalAfter(before, R.id.brand_watermark_container);
            // The watermark is followed by the product brand name when initPanel returns true, and
            // by the one-brand back button otherwise.
            AccessibilityText.setTraversalAfter(next, initPanel() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityText.setTraversalAfter(main, R.id.liveCameraCategoryContainer);
            AccessibilityText.setTraversalAfter(subMenu, R.id.cameraMediaButtonContainer);
            AccessibilityText.setTraversalAfter(lowerBar, R.id.cameraModeContainer);
            AccessibilityText.setTraversalAfter(modeBtn, R.id.livePanelSubMenuRecyclerView);
        }
    }

    // True when a SKU is selected, the brand is not the default one and both names are present.
    boolean initPanel() {
        int position;
        // A missing adapter counts as having no selection, so the result is false.
        if (this.paletteAdapter != null) {
            position = this.paletteAdapter.getSelectedPosition();
        } else {
            position = -1;
        }
        if (position == -1) {
            return false;
        }
        boolean named;
        // Once a position is selected, the controller's selected SKU is read directly. For
        // example, a brand of "Perfect", an empty brand or an empty SKU name each give false.
        String brand = this.skuController.getSelectedSku().getName();
        String name = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette().getSkuMetadata().getName();
        if ("Perfect".equals(brand) || TextUtils.isEmpty(brand) || TextUtils.isEmpty(name)) {
            named = false;
        } else {
            named = true;
        }
        return named;
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView target) {
        return null;
    }

    @Override
    protected void setPatternPosition(int position) {
    }

    @Override
    protected boolean isBrandAvailable() {
        return true;
    }

    @Override
    protected RecyclerView getSecondaryRecycler() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }
}
