/*
 * Drives the live face-contour try-on, whose result has a highlight part and a contour part, each
 * with its own seek bar. Taps on a palette, sub-palette or "none" row arrive through listeners
 * that initPanel registers. applyEffect reads the selected palette and pattern, either of which
 * may be absent. It groups the palette colors with their intensities, builds a FaceContourSource,
 * and pushes that source to the seek bars on the UI thread. It then sends either a removal or an
 * apply request to the camera and waits for it. A series change from the SKU controller sets
 * seriesChanged and may call updatePreview, which re-creates the seek bars and refreshes the
 * selection. canSelectSku reads the face-contour source stored in the session to decide whether
 * the brand list shows the controller's palette as selected.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraSeekBarHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraFaceContourPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.AppContext;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FaceContourSource;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class FaceContourConsultationPanel extends ConsultationLivePanel {
    /**
     * Both seek bars are created in initSeekBars, which runs in onActivityCreated and again on
     * every updatePreview.
     */
    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;
    /**
     * Set by the series-change listener, read by getSelectedBrandIndex, and cleared at the end of
     * refreshPanelAfterSku.
     */
    private boolean seriesChanged;
    /**
     * Returned by getDefaultSkuMode; entering the panel sends a page-view event tagged with the
     * face-contour pattern feature.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutPanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the contour layout; initSeekBars later looks up R.id.seekBarContainer through
        // findView.
        rootView = inflater.inflate(R.layout.panel_unit_live_2gridview_contour, container, false);
        return rootView;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter liveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (liveFilter == null) {
            return null;
        }
        BaseFragmentListAdapter.PatternItem selectedPatternItem = null;
        ColorAdapter.ColorItem selectedPaletteItem =null;
        // A selected position of -1 means nothing is selected, so that id stays null and later
        // lookups receive null.
        if(paletteAdapter.getSelectedPosition()!=-1){
            selectedPaletteItem=(ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
        }
        if(patternAdapter.getSelectedPosition()!=-1){
            selectedPatternItem = patternAdapter.getSelectedItem();
        }
         String paletteId = selectedPaletteItem == null ? null : selectedPaletteItem.getPalette().getId();
        String patternId = selectedPatternItem == null ? null : selectedPatternItem.getPattern().getId();

        List<List<YMKPrimitiveData.DetectedColor>> colors = new ArrayList<>();
        List<YMKPrimitiveData.DetectedColor> colorList = selectedPaletteItem == null ? Collections.<YMKPrimitiveData.DetectedColor>emptyList() : selectedPaletteItem.getColors();
        List<Integer> indexes = selectedPaletteItem == null ? null : selectedPaletteItem.getSkuColors().getIndexes();
        // With no index list (no palette, or empty indexes), the colors are grouped by pattern and
        // palette intensities. Otherwise sub-palette intensities, keyed by the palette's index
        // string, are grouped by those indexes.
        if (CollectionUtils2.isEmpty(indexes)) {
            colors = FaceContourPanel.buildColorGroups(colorList, PanelDataCenter.getIntensities(patternId, paletteId));
        } else {
             colors = FaceContourPanel.buildColorGroupsWithIndex(colorList, PanelDataCenter.getSubPaletteIntensities(patternId, paletteId, ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getIndexString()), indexes);
        }

        FaceContourSource source = CameraFaceContourPanel.createFaceContourSource(this.skuController, paletteId, patternId, colors, indexes);
        // This only posts the seek-bar update to the UI thread, so it may run after the camera
        // request below has been sent.
        applyFaceContourSource(source);

        ApplyEffectCtrl.ApplyEffectRequest request;
        // With neither highlight nor contour, a removal request is built and the source is stored
        // in CameraSessionManager, where canSelectSku reads it. Otherwise the source is saved
        // through PanelDataCenter and a normal apply request is built.
        if (source.getHighlight() == null && source.getContour() == null) {
            request=camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode()).buildRemoval();
            CameraSessionManager.getInstance().setSource(getBeautyMode(), source);
        } else {
            ApplyEffectCtrl.ApplyEffectBuilder builder =camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode()).setSource(source);
             PanelDataCenter.saveSource(getBeautyMode(), source);
             request = builder.build();
        }
        Future future = this.camera.getCameraSettings().apply(request);
        try {
            // Blocks until the apply completes; an interrupt or execution failure is logged and
            // the method returns null.
            future.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandContourPanel", "", e);
            liveFilter = null;
        }

        return liveFilter;
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new LiveFaceContourPaletteAdapter(this.getActivity(), getItemSubType());
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView rv) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, rv);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createFaceContourData(getItemSubType());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.CONTOUR;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSeekBars();
    }

    private void initSeekBars() {
        // Only user drags apply intensity; programmatic progress is logged only. The highlight bar
        // passes -1 for the contour value, and the contour bar passes -1 for the highlight value.
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
                Log.d("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyIntensity(progress, -1, FaceContourConsultationPanel.this.camera);
                }

            }
        };
        this.highlightSeekBar.setTitle(R.string.beautifier_face_highlight);
        this.contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
                Log.d("MultiBrandContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyIntensity(-1, progress, FaceContourConsultationPanel.this.camera);
                }

            }
        };
        this.contourSeekBar.setTitle(R.string.beautifier_contour_face);
        // With the deeplink flag set, the container is made INVISIBLE, keeping its space, and the
        // bars are not registered with the SKU controller. Otherwise both bars are registered.
        if(ConsultationModeUnit.isDeeplinkFlagSet()){
            View view=findView(R.id.seekBarContainer);
            if(view!=null) {
                view.setVisibility(View.INVISIBLE);
            }
        }else{
            this.skuController.addSeekBars(highlightSeekBar, contourSeekBar);
        }
    }

    @Override
    protected void updatePreview() {
        // doAfterTerminate closes the busy session whether the tryout event succeeds or fails.
        BusySession busySession =startBusySession();
        initSeekBars();
        this.sendTryoutEvent().observeOn(AndroidSchedulers.mainThread()).doAfterTerminate(busySession::close).subscribe(
                RxActions.action(FaceContourConsultationPanel.this::refreshPanelAfterSku));
    }

    /**
     * After the tryout event: sync, refresh the palette rows, then either apply the selected
     * palette or set the controller to Palette.NONE and refresh it.
     */
    private void refreshPanelAfterSku() throws Exception {
        syncSelection();
        syncSelection();
        this.updatePaletteSelection();
        if (this.paletteAdapter.getSelectedPosition() != -1) {
            applySkuItem(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
            showSecondaryPanel();
        } else {
            skuController.setPalette(SkuUnit.Palette.NONE);
            skuController.refreshPanel();
        }
        seriesChanged = false;
    }

    @Override
    protected int getSelectedBrandIndex() {
        // Returns -1 when there is no primary adapter, or when neither canSelectSku nor
        // seriesChanged holds. Otherwise it returns the position of the controller's selected
        // palette id.
        if (getPrimaryAdapter() == null) {
            return -1;
        }
        if (canSelectSku(getItemSubType(), skuController) || seriesChanged) {
            return getPrimaryAdapter().positionOfId(skuController.getSelectedPalette().getId());
        }else {
            return -1;
        }
    }

    @Override
    SkuUnit.Builder createSkuController() {
        SkuUnit.Builder builder = new SkuUnit.Builder(this)
                .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit adapter, SkuMetadata metadata, boolean changed) {
                        // The palette is reapplied on every series callback; the preview is
                        // rebuilt only when the series actually changed.
                        seriesChanged = changed;
                        applySkuItem(adapter.getSelectedPalette());
                        if(changed){
                            updatePreview();
                        }
                    }
                });


        if (getItemSubType() != null) {
            // For FACE_CONTOUR the controller also accepts HIGHLIGHT_CONTOUR items and is limited
            // to live-supported modes; other modes get only their own subtype.
            if (getBeautyMode() == BeautyMode.FACE_CONTOUR) {
                builder.setSubTypes(getItemSubType(), ItemSubType.HIGHLIGHT_CONTOUR)
                        .setSupportedModes(SupportedMode.LIVE_SUPPORTED);
            } else {
                builder.setSubTypes(getItemSubType());
            }
        }
        if (isInWhitelist()) {
            builder.setWhitelistMode();
        }
        return builder;
    }

    private void applyFaceContourSource(final FaceContourSource source) {

        // Seek-bar binding and palette-row updates are posted to the UI thread through AppContext.
        AppContext.runOnUiThread(() -> applySourceOnUi(source));
    }

    private void applySourceOnUi(final FaceContourSource source) {
        // A null source passes null for both the highlight and the contour.
        CameraFaceContourPanel.bindSeekBars(this.paletteAdapter, this.highlightSeekBar, this.contourSeekBar, getItemSubType(), source != null ? source.getHighlight() : null, source != null ? source.getContour() : null);
        this.updatePaletteSelection();
    }

    private void updatePaletteSelection() {
        int selectedItem = this.paletteAdapter.getSelectedPosition();
        // Runs only when the selected position is above 0, and redraws two rows. For selected 3
        // with palette index 3, rows 4 and 3 redraw and the list scrolls to 4. For selected 5 with
        // palette index 2, rows 5 and 2 redraw and the list scrolls to 5.
        if (selectedItem > 0) {
            List<Integer> indexes = new ArrayList();
            ColorAdapter.ColorItem item = (ColorAdapter.ColorItem) this.paletteAdapter.getItem(selectedItem);
            int paletteIndex = ((LiveFaceContourPaletteAdapter) paletteAdapter).indexOfPalette(item.getPalette().getId());
            indexes.add(paletteIndex == selectedItem ? selectedItem + 1 : selectedItem);
            indexes.add(paletteIndex);
            for (int index : indexes) paletteAdapter.notifyItemChanged(index);
            int max = Math.max(indexes.get(0), indexes.get(1));
            CameraSeekBarHelper.scrollToPosition(this.getSecondaryRecycler(), max);
        }
    }

    @Override
    protected void initPanel() {
        // One listener is registered per view type, keyed by the enum ordinal; palette and
        // sub-palette taps share the same handling.
        paletteAdapter.setOnItemTriggerListener(LiveFaceContourPaletteAdapter.ViewType.PALETTE.ordinal(),this::onPaletteSelected);
        paletteAdapter.setOnItemTriggerListener( LiveFaceContourPaletteAdapter.ViewType.SUB_PALETTE.ordinal(),this::onSubPaletteSelected);
        paletteAdapter.setOnItemTriggerListener( LiveFaceContourPaletteAdapter.ViewType.NONE.ordinal(),this::onNoneSelected);
    }

    private boolean onPaletteSelected(ActionTriggers.TriggerEvent c) {
        logTryoutShown();
        onItemSelected(c.getPosition());
        return true;
    }

    private boolean onSubPaletteSelected(ActionTriggers.TriggerEvent c) {
        logTryoutShown();
        onItemSelected(c.getPosition());
        return true;
    }

    /**
     * The "none" row resets the panel (hiding both seek bars), hides the palette recycler, and
     * empties the pattern list. It also clears the stored session source, so canSelectSku returns
     * true afterwards.
     */
    private boolean onNoneSelected(ActionTriggers.TriggerEvent c) {
        logTryoutShown();
        paletteAdapter.setSelectedPosition(c.getPosition());
        paletteAdapter.setSelectedPosition(paletteAdapter.getSelectedPosition());
        resetPanel();
        getSecondaryRecycler().setVisibility(View.GONE);
        syncSelection();
        patternAdapter.replaceItems(Collections.emptyList());
        CameraSessionManager.getInstance().setSource(BeautyMode.FACE_CONTOUR, (Object) null);
        return true;
    }

    @Override
    protected void resetPanel() {
        // Hides both seek bars, so initSeekBars must already have created them.
        super.resetPanel();
        hideSeekBars();
    }

    private void hideSeekBars() {
        this.highlightSeekBar.setUnitVisibility(View.GONE);
        this.contourSeekBar.setUnitVisibility(View.GONE);
    }

    /**
     * Checks run in order, and each can return true: no stored source; highlight and contour share
     * a target while a real palette is selected; the palette has more than one color; or a
     * single-index palette's first pattern at this subtype's position matches the current item's
     * pattern guid. Any other case returns false.
     */
    static boolean canSelectSku(ItemSubType type, SkuUnit skuUnit) {
        FaceContourSource source = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);
        if (source == null) {
            return true;
        }
        if (CameraFaceContourPanel.isSameTarget(source.getHighlight(), source.getContour())
                && skuUnit.getSelectedPalette() != SkuUnit.Palette.NONE) {
                return true;
        }
        if(skuUnit.getSelectedPalette().getData().getColorCount() > 1){
            return true;
        }
        if (skuUnit.getSelectedPalette().getIndices().size() == 1) {
            // The position is HIGHLIGHT for the HIGHLIGHT subtype and CONTOUR for every other
            // subtype.
            int index = (type == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
            List<String> patterns = PanelDataCenter.getPatternIdsByPalette(skuUnit.getSelectedPalette().getId(), skuUnit.getSelectedPalette().getIndexString(), Collections.singletonList(index), null);
            FaceContourSource.FaceContourItem currentItem = type == ItemSubType.HIGHLIGHT ? source.getHighlight() : source.getContour();
            if (!CollectionUtils2.isEmpty(patterns) && patterns.get(0).equals(currentItem.getPatternGuid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuListener;
    }
}
