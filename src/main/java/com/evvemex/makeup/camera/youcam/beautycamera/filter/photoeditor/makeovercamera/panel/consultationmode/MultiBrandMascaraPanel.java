/*
 * Live mascara try-out panel for consultation mode, working in EYE_LASHES mode with one palette
 * list and no pattern list or second recycler. setupMainMenuViews and each refreshPanel call
 * loadSkuTemplate, which takes the main menu RecyclerView and builds a new LivePaletteAdapter;
 * refreshPanel then fills it from the SKU controller and wires the color and "none" triggers.
 * Choosing a color selects its SKU, applies it, re-runs the accessibility setup and starts a
 * filter load. applyEffect turns the selection into a one-color request and waits for the camera
 * to apply it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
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
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class MultiBrandMascaraPanel extends MultiBrandBasePanel {
    /**
     * Set only by loadSkuTemplate, so it stays null until setupMainMenuViews has run.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every loadSkuTemplate call, so items, selection and trigger
     * listeners live only on the current instance; getPrimaryAdapter returns null before setup.
     */
    private MultiBrandPaletteAdapter.LivePaletteAdapter adapter;
    SkuPanel.SkuPanelListener mascaraListener = new MascaraListener(this);

    @Override
    protected void setupMainMenuViews() {
        super.setupMainMenuViews();
        // Creates the adapter and reads the main menu RecyclerView; before this runs both fields
        // are null.
        this.loadSkuTemplate();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected ColorAdapter<?, ?> getPrimaryAdapter() {
        return adapter;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // No live filter, or a disabled current item, means nothing is applied and null is
        // returned.
        if (filter != null && this.isCurrentItemEnabled()) {
            String itemId = adapter.getSelectedItem().getPalette().getId();
            // The pattern comes from the SKU controller because this panel has no pattern adapter;
            // getPatternAdapter returns null.
            SkuUnit.Pattern2 pattern = this.skuController.getSelectedPattern();
            YMKPrimitiveData.DetectedColor detectedColor = resolveColor(skuController, this.getBeautyMode(), adapter);

            // When no color resolves, buildApplyFuture is still called for the mode and no request
            // is built.
            if (detectedColor == null) {
                CameraBasePanel.buildApplyFuture(camera, this.getBeautyMode());
                return null;
            }
            // Mascara sends exactly one color, wrapped as a one-element list, and unlike the
            // lipstick panel sets no source.
            ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                .setBeautyMode(this.getBeautyMode())
                .setPatternGuid(pattern.getId())
                .setPaletteGuid(itemId)
                .setColors(Collections.singletonList(detectedColor));

            // The builder's first effect is stored for this mode before the request is built.
            PanelDataCenter.putEffect(this.getBeautyMode(), builder.getEffect(0));
            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();

            try {
                // Blocks until the camera has applied the request; interruption or failure is
                // logged and yields null.
                camera.getCameraSettings().apply(request).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("MultiBrandMascaraPanel", "", e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(this.getActivity(), SkuBeautyMode.FeatureMode.MASCARA);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createEyeLashesData();
    }

    @Override
    protected boolean isBrandAvailable() {
        return true;
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.mascaraListener;
    }

    @Override
    protected RecyclerView getSecondaryRecycler() {
        // Only the single palette list is shown, so there is no second recycler, pattern adapter
        // or pattern position to track.
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recycler) {
        return null;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.MASCARA;
    }

    @Override
    protected void setPatternPosition(int position) {
    }

    @Override
    protected void onItemSelected(int position) {
        adapter.setSelectedPosition(position);
        adapter.setSelectedPosition(position);
        RecyclerViewScroller.scrollToPositionWithRetry(recyclerView, position);
        // Order: select the palette's SKU, flag it as user-picked, apply the palette, redo the
        // accessibility traversal (its brand target depends on initPanel and so on this
        // selection), then start the filter load.
        skuController.setSelectedSku(adapter.getSelectedItem().getPalette().getSkuMetadata());
        skuController.setUserSelected(true);
        applySkuItem(adapter.getSelectedItem().getPalette());
        onPanelActivityCreated(this.getActivity());
        startFilterLoad();
    }

    @Override
    protected void updatePreview() {
        // refreshPanel replaces the adapter, so the palette read below comes from the newly filled
        // adapter after syncSelection has run.
        refreshPanel();
        this.syncSelection();
        applySkuItem(adapter.getSelectedItem().getPalette());
        this.startFilterLoad();
    }

    private void refreshPanel() {
        // Each refresh starts from a new adapter, so the items and both trigger listeners must be
        // set again below; none carry over from the old adapter.
        loadSkuTemplate();
        SkuItemActionUnit actionUnit = new SkuItemActionUnit(skuController.getPanel());
        actionUnit.bindItem(adapter);
        adapter.setItems(skuController.getPalettes());
        // Tapping a color item logs a try-out and goes through onItemSelected, which applies it;
        // the handler returns true.
        adapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                LiveBaseFragment.logTryoutShown();
                onItemSelected(event.getPosition());
                return true;
            }
        });
        // Tapping the "none" item selects it and resets the panel instead of applying a SKU.
        adapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                LiveBaseFragment.logTryoutShown();
                adapter.setSelectedPosition(event.getPosition());
                adapter.setSelectedPosition(adapter.getSelectedPosition());
                resetPanel();
                return true;
            }
        });
        // The adapter is attached only after its items and listeners are in place.
        recyclerView.setAdapter(adapter);
    }

    private void loadSkuTemplate() {
        // Both fields are replaced on each call; the cast holds because getSecondaryAdapter builds
        // a LivePaletteAdapter in MASCARA feature mode.
        recyclerView = this.getMainMenuView();
        adapter = (MultiBrandPaletteAdapter.LivePaletteAdapter) this.getSecondaryAdapter();
    }

    @Override
    public void onPanelActivityCreated(Activity activity) {
        // Traversal order is set only when the activity passes the permission check; otherwise the
        // method does nothing.
        if (PermissionChecker.of(activity).pass()) {
            View top = activity.findViewById(R.id.cameraTopBarContainer);
            View brand = activity.findViewById(R.id.brand_watermark_container);
            View consultation = activity.findViewById(R.id.consultation_mode_preview_text);
            View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View mediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View patternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            // Each call links a view to the id it follows in accessibility traversal, chaining the
            // top bar after the preview text and the preview text after the watermark.
            AccessibilityText.setTraversalAfter(top, R.id.consultation_mode_preview_text);
            AccessibilityText.setTraversalAfter(consultation, R.id.brand_watermark_container);
            // The watermark follows the product brand name when initPanel is true, otherwise the
            // one-brand back button.
            AccessibilityText.setTraversalAfter(brand, this.initPanel() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityText.setTraversalAfter(mainMenu, R.id.liveCameraCategoryContainer);
            AccessibilityText.setTraversalAfter(categoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityText.setTraversalAfter(mediaButtonContainer, R.id.cameraModeContainer);
            AccessibilityText.setTraversalAfter(patternButton, R.id.livePanelSubMenuRecyclerView);
        }

    }

    // True when an item is selected and both the current and the selected SKU name a vendor other than "Perfect"
    boolean initPanel() {
        // A missing adapter is treated like position -1 and gives false.
        int position = adapter != null ? adapter.getSelectedPosition() : -1;
        String itemName;
        if (position != -1) {
            itemName = this.skuController.getSelectedSku().getVendorName();
            String paletteVendorName = this.adapter.getSelectedItem().getPalette().getSkuMetadata().getVendorName();
            // Only the controller SKU's vendor is compared with "Perfect"; the palette's vendor
            // just has to be non-empty. For example, vendor "Perfect" gives false, while any other
            // non-empty vendor with a non-empty palette vendor gives true.
            return !"Perfect".equals(itemName) && !TextUtils.isEmpty(itemName) && !TextUtils.isEmpty(paletteVendorName);
        } else
            return false;
    }
}
