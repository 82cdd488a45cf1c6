/*
 * Drives the live eye-contact try-on. Picking a pattern in the main list updates the SKU
 * controller, refills and resets the palette list, and applies the selected palette. applyEffect
 * turns the selected pattern, palette and resolved colors into an apply request on the camera
 * settings, then blocks until that request finishes. bindMainMenuView loads patterns
 * asynchronously, and only after loading completes does it attach the pattern adapter and register
 * the click listener on the main thread. loadSkuTemplate refills and binds the palette list
 * separately.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraSeekBarHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

final public class EyeContactConsultationPanel extends ConsultationLivePanel {
    private final boolean skipEmptyHandling = false;
    /**
     * Returned by getDefaultSkuMode; entering the panel sends a page-view event tagged with the
     * eye-color feature.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutPanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected void initPanel() {
        // Runs from onSkuTemplateLoaded, after the pattern adapter is attached, so pattern taps
        // reach onPatternSelected only once loading has finished.
        patternAdapter.setOnItemTriggerListener(this::onPatternSelected);
    }

    /**
     * Logs the tryout, then hands the tapped position to setPatternPosition; returns true in every
     * case.
     */
    private boolean onPatternSelected(ActionTriggers.TriggerEvent c) {
        logTryoutShown();
        setPatternPosition(c.getPosition());
        return true;
    }

    /**
     * Returns null when there is no live filter, when the current item is disabled, or when no
     * colors resolve. In that last case it still calls buildApplyFuture for this mode. Otherwise
     * it returns the live filter once the camera has applied the request.
     */
    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter liveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (liveFilter == null || !isCurrentItemEnabled()) {
            return null;
        }

        // Both adapters must have a selection here; the cast expects the palette adapter's
        // selected item to be a ColorItem.
        ColorAdapter.ColorItem selectedPaletteItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        BaseFragmentListAdapter.PatternItem selectedPatternItem = patternAdapter.getSelectedItem();
        String paletteId = selectedPaletteItem.getPalette().getId();
        String patternId = selectedPatternItem.getPattern().getId();
        List<YMKPrimitiveData.DetectedColor> colors = resolveColors(skuController, getBeautyMode(), this.paletteAdapter);
        if (!CollectionUtils2.isEmpty(colors)) {
            // A -1 from getSize becomes size 0 before it reaches setSize: getSize gives -1 →
            // setSize(0), while getSize gives 2 → setSize(2).
            int index = PanelDataCenter.getSize(patternId, paletteId);
            if (index == -1){
                index=0;
            }

            ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode())
                    .setPatternGuid(patternId).setPaletteGuid(paletteId).setColors(colors).setSize(index);
            // The builder's first effect is stored in PanelDataCenter for this mode before the
            // request is built.
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
            Future future = this.camera.getCameraSettings().apply(request);
            try {
                // Blocks the calling thread until the camera settings finish applying; an
                // interrupt or execution failure is logged and makes the method return null.
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                Log.e("MultiBrandEyeColorPanel", "", e);
                liveFilter = null;
            }
            return liveFilter;
        } else {
            // No colors resolved: only the mode is passed to buildApplyFuture, and no filter is
            // returned.
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }
    }


    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView rv) {
        return new MultiBrandPatternAdapter.LiveEyeColorPatternAdapter(this, rv);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createEyeContactData();
    }


    /**
     * The palette list is refilled from the session items and bound to the sub-menu before
     * its listeners are attached.
     */
    @Override
    void loadSkuTemplate() {
        this.paletteAdapter.replaceItems(java.util.Collections.emptyList());
        this.paletteAdapter.setItems(this.skuController.getPalettes());
        this.subMenuRecyclerView.setAdapter(this.paletteAdapter);
        refreshPanel();
    }

    @Override
    Completable bindMainMenuView() {
        // Binds SKU item actions from the controller's panel onto the pattern adapter before its
        // items are cleared and reloaded.
        new SkuItemActionUnit(this.skuController.getPanel()).bindItem(this.patternAdapter);
        this.patternAdapter.replaceItems(java.util.Collections.emptyList());
        // The patterns emitted by loadPatterns are ignored; only completion matters. Because of
        // observeOn, onSkuTemplateLoaded runs on the main thread after loading.
        return this.patternAdapter.loadPatterns(this.skuController.getPatterns()).observeOn(AndroidSchedulers.mainThread()).ignoreElement()
                .andThen(Completable.fromCallable((Callable<Object>) () -> onSkuTemplateLoaded()));
    }

    private Object onSkuTemplateLoaded() throws Exception {
        // The palette recycler stays hidden after loading; setPatternPosition calls
        // showSecondaryPanel once a real pattern is chosen.
        this.getSecondaryRecycler().setVisibility(View.GONE);
        this.getSecondaryRecycler().setActivated(false);
        this.setVisibilityOf( View.GONE, new int[]{R.id.livePanelSubMenuRecyclerView});
        this.colorRecyclerView.setAdapter(this.patternAdapter);
        this.initPanel();
        return Completable.complete();
    }

    @Override
    protected void setPatternPosition(int pos) {
        // The NONE pattern resets the panel and empties the palette list. Any other pattern is
        // recorded in the controller, marked as user-selected, and then drives the palette apply.
        this.patternAdapter.setSelectedPosition(pos);
        BaseFragmentListAdapter.PatternItem patternItem = this.patternAdapter.getSelectedItem();
        SkuUnit.Pattern2 skuPattern = patternItem.getPattern();
        if (skuPattern == SkuUnit.Pattern2.NONE) {
            this.resetPanel();
            this.paletteAdapter.replaceItems(java.util.Collections.emptyList());
        } else {
            this.skuController.setPattern(skuPattern);
            this.skuController.setUserSelected(true);
            // The color count is the number of color ids PanelDataCenter holds for the pattern, so
            // a pattern with two color ids gives setColorCount(2).
            this.skuController.setColorCount(PanelDataCenter.getColorIds(skuPattern.getId()).size());
            // The palette items are reloaded from the controller only while the controller's panel
            // is not shown.
            if (!this.skuController.isPanelShown()) {
                this.paletteAdapter.setItems(this.skuController.getPalettes());
            }

            // The adapter's highlight moves before applySkuItem, which applies the controller's
            // selected palette rather than the adapter's item.
            this.resetPaletteSelection();
            this.applySkuItem(this.skuController.getSelectedPalette());
            showSecondaryPanel();
        }
    }

    private void resetPaletteSelection() {
        // Selects index 1 whatever the list holds.
        this.paletteAdapter.setSelectedPosition(1);
    }
    @Override
    protected void syncSelection() {
        // After the base sync, the main menu scrolls to the selected brand and colorRecyclerView
        // scrolls to the selected pattern, each only when its adapter exists.
        super.syncSelection();
        if (this.getPrimaryAdapter() != null) {
            CameraSeekBarHelper.scrollToPosition(this.getMainMenuView(), this.getSelectedBrandIndex());
        }

        if (this.getPatternAdapter() != null) {
            CameraSeekBarHelper.scrollToPosition(this.colorRecyclerView, this.getSelectedPatternIndex());
        }

    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuListener;
    }
}
