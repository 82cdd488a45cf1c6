/*
 * Runs a live-camera hair color tryout panel with a palette list and two sliders, one for color
 * intensity and one for shine. updatePreview rebuilds the sliders, the adapter and the item
 * triggers, syncs the selection and, when an item is selected, applies it and starts filter
 * loading. applyEffect reads the selected palette and both slider values, builds an apply request
 * for the camera and blocks until the camera has applied it, so slider callbacks run it on a
 * background thread. Hair dye rendering is switched on in the effect controller when the activity
 * is created and switched off on destroy, but only while the feature toggle is off.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FeatureToggle;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye.HairDyePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.HairDyeSource;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.functions.Action;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Consultation panel for BeautyMode.HAIR_DYE with no pattern list: the pattern hooks at the end
 * return null or do nothing, and the brand is always reported as available.
 */
public final class HairDyeConsultationPanel extends MultiBrandBasePanel {
    /**
     * Replaced by a new adapter every time initPanel runs, so its items and listeners have to be
     * bound again afterwards, which refreshPanel does.
     */
    protected ColorAdapter<?, ?> paletteAdapter;
    private RecyclerView recyclerView;
    /**
     * Both sliders stay null until bindMainMenuView runs inside updatePreview, and applyEffect
     * reads them, so applyEffect relies on updatePreview having run first.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    SkuPanel.SkuPanelListener skuListener;

    {
        // getDefaultSkuMode returns this listener, and entering the panel does nothing here.
        this.skuListener = new TryoutPanelListener() {
            @Override
            public void onPanelEnter() {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.panel_live_cam_base_hair_dye, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The enable here and the disable in onDestroy check the same toggle, so the hair dye flag
        // is only ever changed as a matching pair.
        if (!FeatureToggle.isEnabled()) {
            this.camera.getCameraSettings().getApplyEffectCtrl().setHairDyeEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!FeatureToggle.isEnabled()) {
            this.camera.getCameraSettings().getApplyEffectCtrl().setHairDyeEnabled(false);
        }
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        // Returns null without applying anything when there is no live filter, when the current
        // item is disabled, or when no color can be resolved.
        CLMakeupLiveFilter ImageLiveFilter = this.camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (ImageLiveFilter == null) {
            return null;
        }
        if (!isCurrentItemEnabled()) {
            return null;
        }
        List<YMKPrimitiveData.DetectedColor> primitive = new ArrayList<>();
        HairDyeSource.Builder params;
        // The selected item is cast to ColorItem, so the adapter must hold a selection of that
        // type before this runs.
        String skuId = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette().getSkuGuid();
        YMKPrimitiveData.DetectedColor color = resolveColor(this.skuController, getBeautyMode(), this.paletteAdapter);
        // When no color resolves, the mode goes to CameraBasePanel.buildApplyFuture instead of a
        // request built here, and null is returned.
        if (color == null) {
            CameraBasePanel.buildApplyFuture(this.camera, getBeautyMode());
            return null;
        }
        // Slider progress becomes the color's intensity and shine. Both sliders start at 50, so
        // untouched sliders give an intensity of 50 and a shine of 50.
        color.setIntensity(this.colorSeekBar.getProgress());
        color.setShineIntensity(this.shineSeekBar.getProgress());
        primitive.add(color);
        // Shine is set both on the detected color and on the HairDyeSource builder, and the SKU
        // list holds only the one selected SKU id.
        params = HairDyeSource.fromColors(Collections.singletonList(skuId), primitive).setShineIntensity(this.shineSeekBar.getProgress());
        ApplyEffectCtrl.ApplyEffectBuilder builder = this.camera.getCameraSettings().requestBuilder().setBeautyMode(getBeautyMode()).setPatternGuid("").setSkuGuid(skuId).setColors(primitive).setSource(params.build());
        // The builder's first effect is stored in PanelDataCenter under hair dye before the
        // request is built and applied.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // get() blocks until the apply finishes. An interruption or a failure is logged and
            // gives null, so callers treat null as "not applied".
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
        // Captures the main menu recycler and a first adapter; updatePreview later replaces both
        // through refreshPanel.
        initPanel();
    }

    @Override
    protected void updatePreview() {
        // The sliders are created first because refreshPanel passes them to loadSkuSettings.
        // syncSelection runs after the adapter is filled, and a position of -1 means nothing is
        // selected, so nothing is applied.
        bindMainMenuView();
        refreshPanel();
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
        // Creates a new adapter on every call; the callers store it in paletteAdapter.
        return new MultiBrandPaletteAdapter.LiveHairPaletteAdapter(getActivity());
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createHairDyeData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.skuListener;
    }

    private void initPanel() {
        this.recyclerView = getMainMenuView();
        this.paletteAdapter = getSecondaryAdapter();
    }

    private void refreshPanel() {
        initPanel();
        // Binds SKU actions to the new adapter, fills it from the controller's palettes, attaches
        // it to the recycler and installs the triggers. It then loads the slider settings for the
        // current SKU on the main thread and does nothing when they complete.
        new SkuItemActionUnit(this.skuController.getPanel()).bindItem(this.paletteAdapter);
        this.paletteAdapter.setItems(this.skuController.getPalettes());
        this.recyclerView.setAdapter(this.paletteAdapter);
        loadSkuTemplate();
        HairDyePanel.loadSkuSettings(this.skuController, this.colorSeekBar, this.shineSeekBar).subscribe(Functions.EMPTY_ACTION, RxSchedulers.mainThread);
    }

    private void loadSkuTemplate() {
        // A COLOR item goes through onItemSelected, while a NONE item only selects its position
        // and resets the panel. Both log the tryout as shown and return true.
        this.paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent context) {
                LiveBaseFragment.logTryoutShown();
                HairDyeConsultationPanel.this.onItemSelected(context.getPosition());
                return true;
            }
        });
        this.paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent context) {
                LiveBaseFragment.logTryoutShown();
                HairDyeConsultationPanel.this.paletteAdapter.setSelectedPosition(context.getPosition());
                HairDyeConsultationPanel.this.resetPanel();
                return true;
            }
        });
    }

    @Override
    protected void onItemSelected(int position) {
        // Selects and scrolls to the item, applies its palette and makes its SKU metadata the
        // controller's selected SKU. Filter loading starts only after the slider settings for that
        // SKU have loaded, so the filter uses the new SKU's slider values.
        this.paletteAdapter.setSelectedPosition(position);
        RecyclerViewScroller.scrollToPositionWithRetry(this.recyclerView, position);
        applySkuItem(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
        this.skuController.setSelectedSku(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette().getSkuMetadata());
        HairDyePanel.loadSkuSettings(this.skuController, this.colorSeekBar, this.shineSeekBar).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                HairDyeConsultationPanel.this.startFilterLoad();
            }
        }, RxSchedulers.mainThread);
    }

    @Override
    protected void resetPanel() {
        super.resetPanel();
        // After the base reset, the same value goes to both sliders through setSeekBarsProgress.
        setSeekBarsProgress(4);
    }

    private void bindMainMenuView() {
        // Only changes made by the user reapply the effect, on a background thread, and a forced
        // change skips the analytics event. The shine slider below follows the same rules.
        this.colorSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean forced) {
                if (fromUser) {
                    AsyncTask.execute(HairDyeConsultationPanel.this::applyEffect);
                    if (!forced) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.COLOR_INTENSITY).send();
                    }
                }
            }
        };
        this.colorSeekBar.setProgress(50);
        this.colorSeekBar.setTitle(R.string.beautifier_color);
        this.shineSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean forced) {
                if (fromUser) {
                    AsyncTask.execute(HairDyeConsultationPanel.this::applyEffect);
                    if (!forced) {
                        new YMKHairCamEvent(YMKHairCamEvent.Operation.SHINE_INTENSITY).send();
                    }
                }
            }
        };
        this.shineSeekBar.setProgress(50);
        this.shineSeekBar.setTitle(R.string.beautifier_hair_dye_shine);
        // New slider instances are registered with the controller on each updatePreview.
        this.skuController.addSeekBars(this.colorSeekBar, this.shineSeekBar);
    }

    /**
     * Does nothing until both sliders exist. Otherwise the value goes to setUnitVisibility on each
     * slider, not to its progress.
     */
    private void setSeekBarsProgress(int progress) {
        if (this.colorSeekBar == null || this.shineSeekBar == null) {
            return;
        }
        this.colorSeekBar.setUnitVisibility(progress);
        this.shineSeekBar.setUnitVisibility(progress);
    }

    @Override
    SkuUnit.Builder createSkuController() {
        // Limits the SKU controller to modes that support live use.
        return super.createSkuController().setSupportedModes(SupportedMode.LIVE_SUPPORTED);
    }

    @Override
    YMKTryoutEvent.Page getPageType() {
        return YMKTryoutEvent.Page.HAIR_CAM;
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
