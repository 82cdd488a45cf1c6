/*
 * Drives the live false-eyelash try-on, which has one palette list and no pattern list: the
 * pattern hooks return null or do nothing, and the pattern comes from skuController. Each
 * updatePreview rebuilds paletteAdapter from skuController's palettes and attaches it to the main
 * menu list, then reapplies the selected SKU and restarts filter loading. Color taps and flings go
 * through onItemSelected, which updates the SKU selection, reapplies it and reloads the filter,
 * while the none item only moves the selection and reloads. applyEffect resolves one color,
 * records the effect and blocks until the camera applies it. The panel also sets the accessibility
 * traversal order of the camera screen views.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraPatternPalettePanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class LiveEyelashesPanel extends MultiBrandBasePanel {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_base_eyelashes, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (filter == null || !isCurrentItemEnabled()) {
            return null;
        }
        // The palette id comes from the adapter, but the pattern comes from skuController because
        // this panel has no pattern list.
        String mainColorGuid = paletteAdapter.getSelectedItem()
                .getPalette().getId();
        SkuUnit.Pattern2 pattern = skuController.getSelectedPattern();
        YMKPrimitiveData.DetectedColor colorFactor = resolveColor(skuController, getBeautyMode(), paletteAdapter);
        // When no color can be resolved, the mode is handed to CameraBasePanel.buildApplyFuture
        // and no effect is recorded.
        if (colorFactor == null) {
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode())
                .setPatternGuid(pattern.getId())
                .setPaletteGuid(mainColorGuid)
                .setColors(Collections.singletonList(colorFactor));
        // Stored before applying, so the record stays even if the apply call fails.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // Blocks until the apply future completes. An interruption or failure is logged, and
            // null is returned.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelashesPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected void setupMainMenuViews() {
        super.setupMainMenuViews();
        // Rebinds the recycler and adapter fields once the base menu setup has run.
        bindViews();
    }

    @Override
    protected void updatePreview() {
        // refreshPanel replaces the adapter first, so the selection sync and applySkuItem act on
        // the freshly filled adapter.
        refreshPanel();
        syncSelection();
        if (paletteAdapter != null) {
            applySkuItem(paletteAdapter.getSelectedItem().getPalette());
        }
        startFilterLoad();
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.EYELASHES;
    }

    /**
     * Both fields are replaced by bindViews, so references to an earlier adapter go stale after
     * each refresh.
     */
    private LiveEyelashesPaletteAdapter paletteAdapter;
    private RecyclerView recyclerView;
    /**
     * Builds a new adapter, binds SKU actions to it, fills it with the current palettes and
     * attaches the color and none listeners before placing it in the recycler.
     */
    private void refreshPanel() {
        bindViews();
        SkuItemActionUnit factory = new SkuItemActionUnit(skuController.getPanel());
        factory.bindItem(paletteAdapter);
        paletteAdapter.setItems(skuController.getPalettes());
        paletteAdapter.setOnItemTriggerListener(LiveEyelashesPaletteAdapter.ViewType.COLOR.ordinal(), colorListener);
        paletteAdapter.setOnItemTriggerListener(LiveEyelashesPaletteAdapter.ViewType.NONE.ordinal(), noneListener);
        recyclerView.setAdapter(paletteAdapter);
    }

    private void bindViews() {
        recyclerView = getMainMenuView();
        // getSecondaryAdapter returns a new instance on every call, so any selection held by the
        // previous adapter is not carried over.
        paletteAdapter = (LiveEyelashesPaletteAdapter) getSecondaryAdapter();
    }

    @Override
    protected void onItemSelected(int position) {
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.setSelectedPosition(position);

        // Scrolls with retry so the row is reached even if the list is not laid out yet.
        RecyclerViewScroller.scrollToPositionWithRetry(recyclerView, position);
        // Order matters: the SKU is set from the new palette and flagged as user-selected before
        // it is applied, the traversal order is redone for the new brand state, and then the
        // filter reloads.
        skuController.setSelectedSku(paletteAdapter.getSelectedItem().getPalette().getSkuMetadata());
        skuController.setUserSelected(true);
        applySkuItem(paletteAdapter.getSelectedItem().getPalette());
        onPanelActivityCreated(getActivity());
        startFilterLoad();
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView) {
        // no pattern
        return null;
    }

    @Override
    protected void setPatternPosition(int position) {
        // no pattern
    }

    @Override
    protected RecyclerView getSecondaryRecycler() {
        // no pattern
        return null;
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        // no pattern
        return null;
    }

    @Override
    protected ColorAdapter<?, ?> getPrimaryAdapter() {
        // Returns the field, which stays null until bindViews has run, so callers must check it.
        return paletteAdapter;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new LiveEyelashesPaletteAdapter(getActivity());
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        // Ignored with no adapter, an empty list, or while live makeup is still processing.
        ColorAdapter<?, ?> paletteAdapter = getPrimaryAdapter();
        if (paletteAdapter == null || paletteAdapter.getItemCount() == 0 ||
                LiveMakeupCtrl.isProcessing()) {
            return;
        }
        // The next index is computed from the direction, a step of 1, the item count and the
        // single selected position. A result of -1 means there is nowhere to move.
        int scrollTo = CameraPatternPalettePanel.getNextIndex(direction, 1,
                paletteAdapter.getItemCount(), Collections.singleton(paletteAdapter.getSelectedPosition()));
        if (scrollTo == -1) {
            return;
        }
        RecyclerViewScroller.scrollToPosition(getMainMenuView(), scrollTo);
        onItemSelected(scrollTo);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuCallback;
    }

    /**
     * Color rows log the try-out and go through the full onItemSelected path.
     */
    private final ActionTriggers.OnItemTriggerListener colorListener = new ActionTriggers.OnItemTriggerListener() {
        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent event) {
            LiveBaseFragment.logTryoutShown();
            onItemSelected(event.getPosition());
            return true;
        }
    };
    /**
     * The none row only moves the selection and reloads the filter, without touching skuController
     * or applying a SKU.
     */
    private final ActionTriggers.OnItemTriggerListener noneListener = new ActionTriggers.OnItemTriggerListener() {
        @Override
        public boolean onTrigger(ActionTriggers.TriggerEvent event) {
            LiveBaseFragment.logTryoutShown();
            paletteAdapter.setSelectedPosition(event.getPosition());
            paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
            LiveEyelashesPanel.this.startFilterLoad();
            return true;
        }
    };

    @Override
    public void onPanelActivityCreated(Activity activity) {
        // Without the required permissions the traversal order is left unchanged.
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }
        View topBar = activity.findViewById(R.id.cameraTopBarContainer);
        View brandLogo = activity.findViewById(R.id.brand_watermark_container);
        View liveText = activity.findViewById(R.id.consultation_mode_preview_text);
        View subMenu = activity.findViewById(R.id.live_makeup_main_menu);
        View mainMenu = activity.findViewById(R.id.liveCameraCategoryContainer);
        View shutterMenu = activity.findViewById(R.id.cameraMediaButtonContainer);
        View patterButton = activity.findViewById(R.id.liveCamShowPatternButton);
        // Builds the screen reader order: the preview text leads to the top bar and the brand
        // watermark leads to the preview text. The category container leads to the sub menu, the
        // media buttons lead to the category container, the mode container leads to the shutter
        // menu, and the sub menu list leads to the pattern button.
        AccessibilityText.setTraversalAfter(topBar, R.id.consultation_mode_preview_text);
        AccessibilityText.setTraversalAfter(liveText, R.id.brand_watermark_container);
        // The brand watermark follows the product brand name when isHairLikeBrand holds, and the
        // back button otherwise.
        AccessibilityText.setTraversalAfter(brandLogo, isHairLikeBrand() ? R.id.product_brand_name : R.id.onebrand_back_button);
        AccessibilityText.setTraversalAfter(subMenu, R.id.liveCameraCategoryContainer);
        AccessibilityText.setTraversalAfter(mainMenu, R.id.cameraMediaButtonContainer);
        AccessibilityText.setTraversalAfter(shutterMenu, R.id.cameraModeContainer);
        AccessibilityText.setTraversalAfter(patterButton, R.id.livePanelSubMenuRecyclerView);
    }

    @Override
    protected boolean isBrandAvailable(){
        return true;
    }

    /**
     * True only when a palette row is selected, the selected SKU guid is non-empty and not
     * "Perfect", and the selected palette's SKU metadata guid is non-empty. With no adapter or a
     * selection of -1 it returns false.
     */
    boolean isHairLikeBrand(){
        boolean hasSelectedSubMenu = paletteAdapter != null ? paletteAdapter.getSelectedPosition() != -1 : false;

        if(hasSelectedSubMenu){
            String skuGuid = skuController.getSelectedSku().getGuid();
            String brandGuid = paletteAdapter.getSelectedItem().getPalette().getSkuMetadata().getGuid();
            return !"Perfect".equals(skuGuid) && !TextUtils.isEmpty(skuGuid) && !TextUtils.isEmpty(brandGuid);
        }else {
            return false;
        }
    }
    /**
     * Sends the false-eyelash feature page-view event each time the SKU panel is entered.
     */
    SkuPanel.SkuPanelListener skuCallback = new TryoutPanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FakeEyelashes).send();
        }
    };
}
