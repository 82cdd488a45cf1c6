/*
 * Builds and applies the live blush effect on the camera. applyEffect reads the selected color and
 * texture from the inherited color list and pattern adapter, and prefers the session's stored
 * blush color when it is equal to the picked one. It records the effect in PanelDataCenter, then
 * sends one apply request through the camera settings, with the outcome bound to the inherited
 * callback. The panel also supplies its beauty mode, edit-record factory, layout, and an enter
 * listener that logs a page view.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

/**
 * Live makeup panel for blush.
 */
public final class BlushPanel extends LivePanelBase {

    /**
     * @return The beauty mode of the panel.
     */
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    void applyEffect() {
        //
        // set blush color
        //
        int blushColorPosition = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor blushColor = colorRecyclerView.getItemColor(blushColorPosition);
        // The color the camera session last stored for blush; it is null when nothing was stored.
        YMKPrimitiveData.DetectedColor savedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());

        // Swapping in the saved instance is what makes the identity test below (blushColor !=
        // savedColor) false for it; equals alone would still leave the list's own object, a
        // different reference.
        if (savedColor != null && savedColor.equals(blushColor)) {
            blushColor = savedColor;
        }

        // A null color clears the blush effect and returns before any texture lookup or request.
        if (blushColor == null) {
            clearEffect();
            return;
        }

        //
        // set blush texture
        //
        int position = patternAdapter.getSelectedIndex();
        // The pattern may be null; the builder then gets a null pattern guid instead of failing.
        PatternCellView.PatternItemData pattern = patternAdapter.getPatternItem(position);
        // Intensity is reset to the blush default unless the session's color is reused. The cast
        // to int drops any fractional part.
        if (blushColor != savedColor) {
            // Reached only for a color that is not the saved instance. setIntensity is called on
            // the object getItemColor returned, not on a new object.
            blushColor.setIntensity(CameraSessionManager.getDefaultIntensity(BeautyMode.BLUSH));
        }

        ApplyEffectCtrl.ApplyEffectBuilder builder = applyEffectCtrl.forMode(getBeautyMode())
                .setPatternGuid(pattern != null ? pattern.guid : null)
                .setPaletteGuid(colorRecyclerView.getPrimitiveKey(blushColorPosition))
                .setColors(Collections.singletonList(blushColor));

        // The color list has exactly one entry, so getEffect(0) is that single blush effect. It is
        // stored before build() is called.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        FutureBinder.bind(camera.getCameraSettings().apply(request), callback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createBlushData();
    }

    @Override
    void onColorApplied(int mCurrentIndex) {
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }

    /**
     * Only onPanelEnter is overridden, and each entry into the panel sends one Blush feature
     * page-view event.
     */
    SkuPanel.SkuPanelListener listener = new PanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
        }
    };

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_blush;
    }
}
