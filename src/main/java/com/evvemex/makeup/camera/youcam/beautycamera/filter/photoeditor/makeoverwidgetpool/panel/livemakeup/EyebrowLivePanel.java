/*
 * Drives the live-camera eyebrow panel by combining the selected color swatch, the selected
 * pattern, two sliders and a stored set of eyebrow geometry values into one effect request for the
 * camera. The sliders are built in onActivityCreated, and then saved state is loaded into
 * patternModes and effectParams. After that, each user drag on either slider records both slider
 * values under the THREE_D pattern mode and calls applyEffect. Picking a pattern resets the
 * sliders to ORIGINAL defaults and copies the first mask's geometry into effectParams, which
 * applyEffect reads on its next call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LiveEyebrowPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.CollectionUtils2;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class EyebrowLivePanel extends LivePanelBase
{
    /**
     * Slider values per pattern mode, stored as a pair with the color slider first and the shape
     * slider second; this class reads and writes only the THREE_D entry.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternPair> patternModes = new EnumMap<>(EyebrowsPanel.PatternMode.class);

    /**
     * Both bars stay null until initSeekBars runs in onActivityCreated, and applyEffect and
     * syncSliders dereference them, so neither may run before that.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shapeSeekBar;

    /**
     * Eyebrow geometry that applyEffect sends, starting from the ORIGINAL mode values. It is
     * overwritten by loadStateFromRecord and, on pattern selection, by setEffectParams; its
     * shapeIntensity is kept here but applyEffect takes shape from the slider instead.
     */
    private final LiveEyebrowPanel.EyebrowState effectParams = new LiveEyebrowPanel.EyebrowState(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle());

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    @Override
    LivePatternAdapter createPatternAdapter() {
        return new LiveEyebrowPatternAdapter(getActivity());
    }

    @Override
    void applyEffect() {
        // If the session's selected color equals this swatch, the session's object replaces the
        // list item, so it is that object that receives the intensity and is sent.
        final int selectedIndex = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor selectedColor = colorRecyclerView.getItemColor(selectedIndex);
        final YMKPrimitiveData.DetectedColor detectedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        if (detectedColor != null && detectedColor.equals(selectedColor)) {
            selectedColor = detectedColor;
        }
        // A null color at the selected index means there is nothing to apply, so the effect is
        // cleared instead.
        if (selectedColor == null) {
            clearEffect();
            return;
        }
        selectedColor.setIntensity(colorSeekBar.getProgress());

        // This "selectedSkuId" is the pattern adapter's position, while skuId below is the palette
        // key of the chosen color swatch.
        final int selectedSkuId = patternAdapter.getSelectedIndex();
        final PatternCellView.PatternItemData patternItemData = patternAdapter.getPatternItem(selectedSkuId);
        final String skuId = colorRecyclerView.getPrimitiveKey(selectedIndex);

        // The local names map to setters as length→offset, height→positionX, position→positionY,
        // tilt→blur and arch→angle; only shape comes from a slider rather than effectParams.
        int thickness = effectParams.thickness;
        int length = effectParams.offset;
        int height = effectParams.positionX;
        int position = effectParams.positionY;
        int shape = shapeSeekBar.getProgress();
        int tilt = effectParams.blur;
        int arch = effectParams.angle;

        EyebrowSetting params = new EyebrowSetting.Builder()
                .setThickness(thickness)
                .setOffset(length)
                .setPositionX(height)
                .setPositionY(position)
                .setShapeIntensity(shape)
                .setBlur(tilt)
                .setAngle(arch)
                .build();

        // The pattern guid is null when no pattern item is selected.
        final ApplyEffectCtrl.ApplyEffectBuilder builder = applyEffectCtrl.forMode(getBeautyMode())
                .setPatternGuid(patternItemData != null ? patternItemData.guid : null)
                .setPaletteGuid(skuId)
                .setColors(Collections.singletonList(selectedColor))
                .setEyebrowSetting(params);
        // The first effect from the builder is recorded in PanelDataCenter under this mode before
        // the request is built and sent.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        // The camera's apply result is routed to the shared callback through FutureBinder.
        FutureBinder.bind(camera.getCameraSettings().apply(request), callback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createEyeBrowData();
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }

    /**
     * On panel entry, sends the Eyebrows feature page-view event.
     */
    SkuPanel.SkuPanelListener listener = new PanelListener() {

        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sliders must exist before state loading and any later sync, which sets their
        // progress.
        initSeekBars();

        LiveEyebrowPanel.loadStateFromRecord(patternModes, effectParams);
    }

    @Override
    void onPatternClicked(int selectedSkuId, PatternCellView patternCell) {
        super.onPatternClicked(selectedSkuId, patternCell);
        // Passing true resets both sliders to the ORIGINAL color and shape intensities and pulls
        // geometry from the new pattern's mask, and then the sliders are shown.
        syncSliders(true);
        setSeekBarsVisibility(View.VISIBLE);
    }

    @Override
    void onPageChanged(int newPage) {
        super.onPageChanged(newPage);
        // Page 0 hides the sliders (INVISIBLE keeps their space), and any later page shows them.
        setSeekBarsVisibility(newPage > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void initSeekBars() {
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromBar) {
                // Only user-originated changes are stored and reapplied; other dispatches are
                // ignored.
                if (fromUser) {
                    // The other slider's current value is stored alongside, so the THREE_D pair
                    // always holds both sliders together.
                    LiveEyebrowPanel.putPatternState(patternModes, EyebrowsPanel.PatternMode.THREE_D,
                            progress, shapeSeekBar.getProgress());
                    applyEffect();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean fromBar) {
                if (fromUser) {
                    LiveEyebrowPanel.putPatternState(patternModes, EyebrowsPanel.PatternMode.THREE_D,
                            colorSeekBar.getProgress(), progress);
                    applyEffect();
                }
            }
        };
        shapeSeekBar.setTitle(R.string.beautifier_shape);
    }

    @Override
    protected void resetSliders() {
        // Passing false restores the last stored THREE_D pair rather than defaults and leaves
        // effectParams unchanged.
        syncSliders(false);
    }

    /**
     * With pattern true, or with no stored pair, both sliders get the ORIGINAL color and shape
     * intensities; otherwise they get the stored pair, e.g. stored (40, 60) sets color to 40 and
     * shape to 60. The chosen values are written back to patternModes before the bars are set.
     */
    private void syncSliders(boolean pattern) {
        final EyebrowsPanel.PatternPair patternPair = LiveEyebrowPanel.getPatternState(patternModes,
                EyebrowsPanel.PatternMode.THREE_D);

        final SkuUnit.ColorIndices indices = new SkuUnit.ColorIndices.Builder()
                .setLeftIndex(patternPair == null || pattern ?
                        YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() :
                        patternPair.first)
                .setRightIndex(patternPair == null || pattern ?
                        YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() :
                        patternPair.second)
                .build();
        LiveEyebrowPanel.putPatternState(patternModes,
                EyebrowsPanel.PatternMode.THREE_D, indices.getLeftIndex(), indices.getRightIndex());

        colorSeekBar.setProgress(indices.getLeftIndex());
        shapeSeekBar.setProgress(indices.getRightIndex());

        if (pattern) {
            final int selectedSkuId = patternAdapter.getSelectedIndex();
            final PatternCellView.PatternItemData patternItemData = patternAdapter.getPatternItem(selectedSkuId);
            final List<YMKPrimitiveData.Mask> masks =
                    PanelDataCenter.getMasks(patternItemData!= null ? patternItemData.guid : null);
            // Only the first mask is used; a null or empty list leaves effectParams as it was.
            final YMKPrimitiveData.Mask mask = CollectionUtils2.isEmpty(masks) ? null : masks.get(0);
            if (mask != null) {
                setEffectParams(mask.getShapeIntensity(), mask.getThickness(), mask.getOffset(), mask.getPositionX(), mask.getPositionY(),
                        mask.getBlur(), mask.getAngle());
            }
        }
    }

    private void setSeekBarsVisibility(int visibility) {
        colorSeekBar.setUnitVisibility(visibility);
        shapeSeekBar.setUnitVisibility(visibility);
    }

    /**
     * Beauty-camera status changes are ignored here; the body is empty.
     */
    @Override
    void onStateChanged(int beautyCamStatus) {

    }

    /**
     * For each argument a sentinel selects the ORIGINAL value: -1 for the shape type and -1000 for
     * the rest. For example, a mask thickness of -1000 becomes ORIGINAL thickness, while 0 is kept
     * as 0.
     */
    private void setEffectParams(int type, int thickness, int length, int height, int position, int tilt, int arch) {
        effectParams.shapeIntensity = type == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getShapeIntensity() : type;
        effectParams.thickness = thickness == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getThickness() : thickness;
        effectParams.offset = length == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getOffset() : length;
        effectParams.positionX = height == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : height;
        effectParams.positionY = position == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : position;
        effectParams.blur = tilt == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getBlur() : tilt;
        effectParams.angle = arch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getAngle() : arch;
    }
}
