/*
 * Drives the live eye-contact panel on top of LivePanelBase, which supplies the colour and pattern
 * lists. applyEffect turns the selected colour and pattern into an EYE_CONTACT request, records
 * the effect in PanelDataCenter, and applies it to the camera with the shared callback.
 * getDefaultColorIndex and getDefaultSwatchIndex derive each list's selection from the session and
 * from the other list. onPatternClicked and onPageChanged use them to keep the two lists
 * consistent.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;

import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

public final class LiveEyeContactPanel extends LivePanelBase {

    /**
     * Returned by getListener; entering the panel sends the eye colour page-view event.
     */
    SkuPanel.SkuPanelListener skuListener = new PanelListener() {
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
    protected boolean isPatternFilterEnabled() {
        return false;
    }

    @Override
    ItemAdapter createAdapter() {
        return new ItemAdapter(getActivity(), getBeautyMode());
    }

    @Override
    LivePatternAdapter createPatternAdapter() {
        return new LiveEyeContactPatternAdapter(getActivity(), getBeautyMode());
    }

    /**
     * With no colour at the selected row the effect is cleared instead of applied.
     */
    @Override
    void applyEffect() {
        int position = colorRecyclerView.getSelectedIndex();
        DetectedColor vanityColor = colorRecyclerView.getItemColor(position);

        DetectedColor colorInEffect = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());

        // When the list colour equals the one in effect, the session's own object is used, so the
        // intensity set below lands on that object.
        if (colorInEffect != null && colorInEffect.equals(vanityColor)) {
            vanityColor = colorInEffect;
        }

        if (vanityColor == null) {
            clearEffect();
            return;
        }

        // Intensity always comes from the session level for EYE_CONTACT, not from the list item.
        vanityColor.setIntensity(CameraSessionManager.getLevel(BeautyMode.EYE_CONTACT));

        int patternSelection = patternAdapter.getSelectedIndex();
        PatternCellView.PatternItemData pattern = patternAdapter.getPatternItem(patternSelection);

        String colorId = colorRecyclerView.getPrimitiveKey(position);

        // With no pattern item the request carries a null pattern guid. The palette guid is the
        // colour row's primitive key, and the colour list holds just the one selected colour.
        ApplyEffectCtrl.ApplyEffectBuilder builder = applyEffectCtrl.forMode(getBeautyMode())
                .setPatternGuid(pattern != null ? pattern.guid : null)
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(vanityColor))
                .setSize(0);

        // The effect is recorded in PanelDataCenter before the request is sent to the camera.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        // The apply result goes to callback on whichever thread completes it.
        FutureBinder.bind(camera.getCameraSettings().apply(request), callback, CallingThread.ANY);

    }

    /**
     * Returns 0 when no colour is in effect and the colour list sits at the none index. Returns 1
     * when no pattern guid is stored or the stored guid matches no item. Otherwise returns the
     * index of the matching pattern.
     */
    @Override
    int getDefaultSwatchIndex() {
        DetectedColor color = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());

        if (color == null && colorRecyclerView.getSelectedIndex() == getNoneIndex()) {
            return 0;
        }

        String pattern = CameraSessionManager.getInstance().getPatternGuid(getBeautyMode());

        if (pattern == null) {
            return 1;
        }

        // The first item whose guid matches wins; null items are skipped.
        for (int i = 0; i < patternAdapter.getCount(); ++i) {
            PatternCellView.PatternItemData data = patternAdapter.getPatternItem(i);

            if (data == null) {
                continue;
            }

            if (data.guid.equals(pattern)) {
                return i;
            }

        }
        return 1;
    }

    /**
     * Finds the colour row for the selected pattern, returning -1 for a locked panel, no selected
     * pattern or an empty image path. The target RGB is the session colour if set, else the first
     * colour stored for the pattern. The first row with the same RGB is returned, else -1.
     */
    @Override
    int getDefaultColorIndex() {
        if (isPanelLocked()) {
            return -1;
        }

        String patternPath;
        if (patternAdapter.getSelectedIndex() > -1) {
            patternPath = patternAdapter.getPatternItem(patternAdapter.getSelectedIndex()).imagePath;
        } else {
            patternPath = "";
        }

        if (TextUtils.isEmpty(patternPath)) {
            return -1;
        }
        int colorRGB;
        int index = -1;
        DetectedColor selectedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        if (selectedColor == null) {
            try {
                String patternId = PanelDataCenter.findPatternPath(patternPath);
                if (TextUtils.isEmpty(patternId)) {
                    return -1;
                }
                List<String> colorIds = PanelDataCenter.getColorIds(patternId);
                List<DetectedColor> colors = PanelDataCenter.loadColors(colorIds);
                colorRGB = colors.get(0).getColor();
            } catch (NoSuchElementException | IndexOutOfBoundsException e) {
                Log.e("EyeContactEffectPanel", "getDefaultColorSelection no such color.");
                return -1;
            }
        } else {
            colorRGB = selectedColor.getColor();
        }
        for (int i = 0; i < colorRecyclerView.getCount(); ++i) {
            DetectedColor color = colorRecyclerView.getItemColor(i);
            if (color != null && EyeColorPanel.isSameRgb(colorRecyclerView.getItemColor(i).getColor(), colorRGB)) {
                return i;
            }
        }

        // Reached when no row has the target RGB; index still holds -1.
        return index;
    }

    @Override
    void onPatternClicked(final int position, final PatternCellView view) {
        patternAdapter.setSelectedIndex(position);

        // Choosing the NULL pattern entry also removes the effect.
        if (patternAdapter.getItemViewType(position) == LiveEyeContactPatternAdapter.ViewType.NULL.ordinal()) {
            clearEffect();
        }

        // The session colour is cleared first so getDefaultColorIndex picks the clicked pattern's
        // first colour rather than matching the previous one.
        CameraSessionManager.getInstance().setSelectedColor(BeautyMode.EYE_CONTACT, (DetectedColor) null);
        int defaultIndex = getDefaultColorIndex();
        colorRecyclerView.setSelectedIndex(defaultIndex);
        colorListView.setItemChecked(defaultIndex, true);
        colorListView.smoothScrollToPosition(defaultIndex);

        // Posted to the cell's queue so it runs after the current click handling; it hides the
        // cell's new badge and sets the selection again.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setNewIconVisible(false);
                patternAdapter.setSelectedIndex(position);
            }
        });
    }

    /**
     * When the colour list moves past getNoneIndex() while no pattern, or the first, is selected,
     * the default pattern is chosen. With getNoneIndex() at -1, any position from 0 counts, so
     * position 2 with pattern index 0 selects getDefaultSwatchIndex().
     */
    @Override
    void onPageChanged(int position) {
        colorRecyclerView.setSelectedIndex(position);

        if (position > getNoneIndex() && patternAdapter.getSelectedIndex() <= 0) {
            int index = getDefaultSwatchIndex();
            patternAdapter.setSelectedIndex(index);
            patternListView.setItemChecked(index, true);
        }
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createEyeContactData();
    }

    @Override
    protected int getDefaultPosition() {
        return 0;
    }

    /**
     * getDefaultSwatchIndex returns 0 only when no colour is in effect and the colour selection
     * equals this -1.
     */
    @Override
    protected int getNoneIndex() {
        return -1;
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return skuListener;
    }

    @Override
    void onColorApplied(int index) {
        // do nothing here
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_contact;
    }
}
