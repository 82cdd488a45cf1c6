/*
 * Lets the user pick a face contour palette and a pattern for it, applies the choice to the live
 * camera, and keeps it in the camera session. On activity creation the palette list is loaded
 * synchronously. The selection and both sliders are then restored from any FACE_CONTOUR source the
 * session already holds. Tapping a palette looks up its pattern guids, rebuilds the pattern list
 * and refreshes the preview. The preview loads the palette colours off the main thread, merges
 * them into a new source, stores that source and sends it to the camera. The none entry clears the
 * patterns, the session source and the effect.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraFaceContourPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FaceContourSource;
import com.pf.makeupcam.camera.FaceContourSource.FaceContourItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData.DetectedColor;
import com.pf.ymk.template.TemplateConsts;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Panel state lives in the two adapters' selected positions. Every preview and restore step reads
 * those positions, together with the session's FACE_CONTOUR source.
 */
public class LiveContourPanel extends LiveBaseFragment {

    /**
     * Its items are rebuilt whenever a palette is tapped or the saved palette is restored, and
     * they always belong to the palette selected at that moment.
     */
    private ContourPatternAdapter patternAdapter;
    /**
     * Its selected position drives the pattern list and the preview. It is set to -1 when the
     * saved source matches no single-palette case in selectPaletteItem.
     */
    private ContourPaletteAdapter paletteAdapter;
    private View rootView;
    private RecyclerView patternRecyclerView;
    private RecyclerView paletteRecyclerView;
    /**
     * Both bars are created in initSeekBars, which onActivityCreated runs before it calls
     * updateSeekBars.
     */
    private SeekBarUnit contourSeekBar;
    private SeekBarUnit highlightSeekBar;


    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Nullable
    @Override
    public View getPanelView() {
        return null;
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching, because the fragment returns it. It is kept in
        // rootView so onActivityCreated can find the two lists in it.
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour, container, false);
        return rootView;
    }


    @Override
    public String getLiveTag() {
        return null;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lists are looked up here rather than in onCreateView, so this relies on rootView
        // having been set there first.
        paletteRecyclerView = (RecyclerView) rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
        patternRecyclerView = (RecyclerView) rootView.findViewById(R.id.cameraContourPatternRecyclerView);
        paletteAdapter = new ContourPaletteAdapter(getActivity());
        patternAdapter = new ContourPatternAdapter(this, patternRecyclerView);

        // Tapping a palette row selects it, looks up the pattern guids for its palette id, and
        // then, on the main thread, fills the pattern list, selects its first entry and refreshes
        // the preview.
        paletteAdapter.setOnItemTriggerListener(ContourPaletteAdapter.ViewType.PALETTE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                paletteAdapter.setSelectedPosition(event.getPosition());

                //refresh the pattern after click the palette
                final SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();

                addDisposable(Single.fromCallable(() -> LocalPatternLookup.findPatternGuids(palette.getId(), null))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<List<String>>() {
                            @Override
                            public void accept(List<String> patternIds) throws Exception {
                                applyPatterns(patternIds);
                            }

                            private void applyPatterns(final List patternIds) throws Exception {
                                final List<SkuUnit.Pattern2> patterns = new ArrayList<>();
                                for (String id : (List<String>) patternIds) {
                                    // Each guid becomes a Pattern2 tied to the tapped palette and
                                    // PERFECT_SKU.
                                    patterns.add(new SkuUnit.Pattern2(palette, SkuManager2.PERFECT_SKU, id, getBeautyMode()));
                                }
                                patternAdapter.setItems(patterns);
                                // Selecting position 0 makes the preview show the first pattern of
                                // the new palette straight away.
                                patternAdapter.setSelectedPosition(0);
                                refreshPatternPreview();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logPatternError(throwable);
                            }
                        }));
                return false;
            }
        });

        // The none row empties the pattern list, removes the FACE_CONTOUR source from the session
        // and sends a removal request. Stored state and the live preview are cleared together.
        paletteAdapter.setOnItemTriggerListener(ContourPaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                paletteAdapter.setSelectedPosition(event.getPosition());
                patternAdapter.setItems(Collections.<SkuUnit.Pattern2>emptyList());
                CameraSessionManager.getInstance().setSource(getBeautyMode(), (Object) null);
                ApplyEffectCtrl.ApplyEffectRequest request = applyEffectCtrl
                        .forMode(getBeautyMode())
                        .buildRemoval();
                camera.getCameraSettings().apply(request);
                return false;
            }
        });

        // A pattern tap keeps the current palette and re-renders with the newly selected pattern.
        patternAdapter.setOnItemTriggerListener(new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                patternAdapter.setSelectedPosition(event.getPosition());
                refreshPatternPreview();
                return false;
            }
        });

        paletteRecyclerView.setAdapter(paletteAdapter);
        patternRecyclerView.setAdapter(patternAdapter);


        //load palettes data
        final List<String> patternIds = PanelDataCenter.getPatternIds(getBeautyMode(), 1);
        // The second query's ids are appended to the list returned by the first, so that list must
        // accept additions.
        patternIds.addAll(PanelDataCenter.getPatternIds(getBeautyMode(), 2));

        final Collection<SkuUnit.Palette> palettes = new ArrayList<>();
        for (String paletteId : patternIds) {
            // blockingGet waits for each lookup on this thread, so the full palette list exists
            // before selectPaletteItem searches it. getPatternPositions limits the lookup to the
            // current subtype and the merged position.
            List<String> patternList = PanelDataCenter.getPatternIdsSingle(paletteId, getPatternPositions()).blockingGet();
            if (CollectionUtils2.isEmpty(patternList)) {
                continue;
            }
            // One Palette entry is added per returned id, so a palette id that yields three ids
            // appears three times; ids with an empty result add nothing.
            for (String id : patternList) {
                palettes.add(new SkuUnit.Palette(SkuUnit.Pattern2.NONE, SkuManager2.PERFECT_SKU, paletteId, id));
            }

        }

        paletteAdapter.setItems(palettes);

        // The sliders must exist before updateSeekBars runs in the restore branch below.
        initSeekBars();

        FaceContourSource faceContourSource = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);

        selectPaletteItem(palettes, faceContourSource);

        // Patterns are restored only when a palette row above 0 was matched and a saved source
        // exists; rows 0 and -1 leave the pattern list empty.
        if (paletteAdapter.getSelectedPosition() > 0 && faceContourSource != null) {
            // The saved item is taken for the subtype this panel edits. Its colours seed the
            // sliders and its palette id drives the pattern lookup.
            final FaceContourItem item = hideCloseButton() == ItemSubType.HIGHLIGHT ? faceContourSource.getHighlight() : faceContourSource.getContour();

            updateSeekBars(item.getColors(), faceContourSource);

            final FaceContourItem finalItem = item;
            addDisposable(Single.fromCallable(() -> LocalPatternLookup.findPatternGuids(item.getPaletteId(), null))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> patternIds) throws Exception {
                            loadPatterns(finalItem, patternIds);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logPatternError(throwable);
                        }
                    }));
        }
        setHairMode(true);

    }

    /**
     * Rebuilds the pattern list for the restored palette, then selects the saved pattern by guid.
     * indexOf gives -1 when that guid is no longer returned, and -1 is passed on as the selection.
     */
    private void loadPatterns(FaceContourItem item, final List patternIds) throws Exception {
        final List<SkuUnit.Pattern2> patterns = new ArrayList<>();
        for (String id : (List<String>)patternIds) {
            patterns.add(new SkuUnit.Pattern2(paletteAdapter.getSelectedItem().getPalette(), SkuManager2.PERFECT_SKU, id, getBeautyMode()));
        }
        patternAdapter.setItems(patterns);

        int index = patternIds.indexOf(item.getPatternId());

        patternAdapter.setSelectedPosition(index);

    }

    private static void logPatternError(Throwable throwable) throws Exception {
        Log.e("ContourEffectPanel", "getPatternIdsSingle " + throwable);
    }


    /**
     * Maps the saved source to a palette row. If highlight and contour share a palette, that
     * palette's row is used. Otherwise a single-colour item of the subtype from hideCloseButton()
     * is used. Failing both, -1. With no source, or one holding neither item, row 0 is selected.
     * Example: both items from the palette at list index 2 give row 3.
     */
    private void selectPaletteItem(Iterable<SkuUnit.Palette> palettes, @Nullable FaceContourSource contourSource) {
        if (contourSource != null && (contourSource.getHighlight() != null || contourSource.getContour() != null)) {
            final FaceContourItem current = contourSource.getHighlight();
            final FaceContourItem currentContourr = contourSource.getContour();
            if (current != null && currentContourr != null
                    && current.getPaletteId().equals(currentContourr.getPaletteId())) {
                paletteAdapter.setSelectedPosition(findPatternIndex(palettes, current.getPaletteId()));
            } else if (current != null && current.getColors().size() == 1 && hideCloseButton() == ItemSubType.HIGHLIGHT) {
                paletteAdapter.setSelectedPosition(findPatternIndex(palettes, current.getPaletteId()));
            } else if (currentContourr != null && currentContourr.getColors().size() == 1 && hideCloseButton() == ItemSubType.CONTOUR) {
                paletteAdapter.setSelectedPosition(findPatternIndex(palettes, currentContourr.getPaletteId()));
            } else {
                paletteAdapter.setSelectedPosition(-1);
            }
        } else {
            paletteAdapter.setSelectedPosition(0);

        }

    }

    /**
     * Returns the 1-based position of the first palette with this id, or -1 if none matches. For
     * palettes [A, B, C] and id B it returns 2, and duplicated ids resolve to their first entry.
     */
    private static int findPatternIndex(Iterable<SkuUnit.Palette> palettes, String paletteId) {
        int i = 1;
        for (SkuUnit.Palette palette : palettes) {
            if (palette.getId().equals(paletteId)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Reads both selections on the main thread, loads the palette's colours on the io scheduler,
     * and applies the effect back on the main thread.
     */
    private void refreshPatternPreview() {
        // Stops early only when neither list has a selection.
        if (patternAdapter.getSelectedPosition() == -1 && paletteAdapter.getSelectedPosition() == -1) {
            return;
        }
        final ColorItem colorItem = paletteAdapter.getSelectedItem();
        final String paletteId = colorItem.getPalette().getId();
        final String patternId = patternAdapter.getSelectedItem().getPattern().getId();
        // The palette row's own colours are captured here and later passed to
        // FaceContourPanel.applyPatternColors along with the freshly loaded palette colours.
        final List<DetectedColor> patternColors = colorItem.getColors();

        addDisposable(Single.fromCallable(() -> PanelDataCenter.getPalette(paletteId).getColors())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<DetectedColor>>() {
                    @Override
                    public void accept(List<DetectedColor> detectedColors) throws Exception {
                        applyContourEffect(patternColors, paletteId, patternId, detectedColors);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("ContourEffectPanel", "getPalette " + throwable);
                    }
                }));
    }

    /**
     * Turns the selected palette, pattern and colours into a FACE_CONTOUR source. It updates the
     * sliders from it, stores the same source in the session and sends it to the camera.
     */
    private void applyContourEffect(final List<DetectedColor> patternColors, final String paletteId, final String patternId, List<DetectedColor> colors2) throws Exception {
        FaceContourPanel.applyPatternColors(patternColors, colors2);
        // This must run before setSource below, because createSelectionState reads the session's
        // current source to carry over the item this change leaves alone.
        FaceContourSource source = createSelectionState(paletteId, patternId, patternColors);
        updateSeekBars(patternColors, source);
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder()
                .setMode(BeautyMode.FACE_CONTOUR)
                .setSource(source);
        CameraSessionManager.getInstance().setSource(BeautyMode.FACE_CONTOUR, source);
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        camera.getCameraSettings().apply(request);
    }


    /**
     * Builds a new source from the session's current one. Two colours replace both items:
     * highlight with 0, 0 and contour with 1, 1. Otherwise only the item of hideCloseButton()'s
     * subtype is replaced and the other is kept. An empty palette id makes the replaced item null.
     * Strength is copied, or 50 with no prior source. Example: the session holds highlight H and
     * contour C, and one colour under CONTOUR yields H plus a new contour.
     */
    public FaceContourSource createSelectionState(String paletteId, String patternId, List<DetectedColor> patternColors) {
        FaceContourSource source = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);
        FaceContourItem curHighlight = null;
        FaceContourItem curContour = null;
        if (source != null) {
            curHighlight = source.getHighlight();
            curContour = source.getContour();
        }

        // The colour count decides the subtype first, so a two-colour palette always sets both
        // items whatever hideCloseButton() returns.
        ItemSubType subType = patternColors.size() == 2
                ? ItemSubType.HIGHLIGHT_CONTOUR
                : hideCloseButton();
        switch (subType) {
            case HIGHLIGHT:
                curHighlight = !TextUtils.isEmpty(paletteId)
                        ? new FaceContourItem(patternId, paletteId, patternColors, ItemSubType.HIGHLIGHT, 0, 0, true)
                        : null;
                break;
            case CONTOUR:
                curContour = !TextUtils.isEmpty(paletteId)
                        ? new FaceContourItem(patternId, paletteId, patternColors, ItemSubType.CONTOUR, 0, 0, true)
                        : null;
                break;
            case HIGHLIGHT_CONTOUR:// DOUBLE_COLOR
                curHighlight = TextUtils.isEmpty(paletteId)
                        ? null
                        : new FaceContourItem(patternId, paletteId, patternColors, ItemSubType.HIGHLIGHT, 0, 0, true);
                curContour = !TextUtils.isEmpty(paletteId)
                        ? new FaceContourItem(patternId, paletteId, patternColors, ItemSubType.CONTOUR, 1, 1, true)
                        : null;
                break;
        }

        return new FaceContourSource.Builder()
                .setHighlight(curHighlight)
                .setContour(curContour)
                .setStrength(source != null ? source.getStrength() : 50)
                .build();
    }

    /**
     * Creates both sliders on the fragment view. User drags send intensity through
     * CameraFaceContourPanel.applyIntensity with -1 in the other slot. A saved source, when
     * present, sets their starting positions.
     */
    private void initSeekBars() {
        highlightSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                // Changes not flagged fromUser only move the bar and send nothing to the camera.
                if (fromUser) {
                    CameraFaceContourPanel.applyIntensity(progress, -1, camera);
                }
            }
        };
        highlightSeekBar.setTitle(R.string.beautifier_face_highlight);

        contourSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
                if (fromUser) {
                    CameraFaceContourPanel.applyIntensity(-1, progress, camera);
                }
            }
        };
        contourSeekBar.setTitle(R.string.beautifier_contour_face);

        FaceContourSource faceContourSource = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);

        if (faceContourSource != null) {
            final FaceContourItem highlightItem = faceContourSource.getHighlight();
            final FaceContourItem contourItem = faceContourSource.getContour();

            // Progress is the value of the colour at the item's selected index. isSelectionValid
            // keeps that get within the colour list.
            if (highlightItem != null && isSelectionValid(highlightItem)) {
                final DetectedColor detectedColor = highlightItem.getColors().get(highlightItem.getSelectedIndex());
                int hProgress = detectedColor.getValue();
                highlightSeekBar.setProgress(hProgress);
            }
            if (contourItem != null && isSelectionValid(contourItem)) {
                final DetectedColor detectedColor = contourItem.getColors().get(contourItem.getSelectedIndex());
                int vProgress = detectedColor.getValue();
                contourSeekBar.setProgress(vProgress);
            }
        }
    }

    /**
     * With two colours, indexes 0 and 1 pass while -1 and 2 fail.
     */
    private static boolean isSelectionValid(FaceContourItem item) {
        return item.getSelectedIndex() >= 0
                && item.getSelectedIndex() < item.getColors().size();
    }

    /**
     * Two colours fill and show both bars, the first as highlight and the second as contour. Any
     * other non-empty list shows only the bar for hideCloseButton(), set from the colour at that
     * source item's selected index, so the source must hold that item. An empty list leaves both
     * bars untouched.
     */
    private void updateSeekBars(final List<DetectedColor> patternColors, FaceContourSource source) {
        if (patternColors.size() == 2) {
            highlightSeekBar.setProgress(patternColors.get(0).getValue());
            contourSeekBar.setProgress(patternColors.get(1).getValue());

            highlightSeekBar.setUnitVisibility(View.VISIBLE);
            contourSeekBar.setUnitVisibility(View.VISIBLE);
        } else if (hideCloseButton() == ItemSubType.HIGHLIGHT && !CollectionUtils2.isEmpty(patternColors)) {
            final FaceContourItem curHighlightItem = source.getHighlight();
            highlightSeekBar.setProgress(patternColors.get(curHighlightItem.getSelectedIndex()).getValue());

            highlightSeekBar.setUnitVisibility(View.VISIBLE);
            contourSeekBar.setUnitVisibility(View.GONE);
        } else if (hideCloseButton() == ItemSubType.CONTOUR && !CollectionUtils2.isEmpty(patternColors)) {
            final FaceContourItem curContourItem = source.getContour();
            contourSeekBar.setProgress(patternColors.get(curContourItem.getSelectedIndex()).getValue());

            highlightSeekBar.setUnitVisibility(View.GONE);
            contourSeekBar.setUnitVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page-view event is sent on every resume, not only the first.
        LiveCamFeatureRoomPageView pv = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern);
        pv.send();
    }

    @Override
    public void onPanelReset() {
        // We have no reset in this panel.
    }


    /**
     * Gives the pattern lookup two positions: the one for the current subtype (HIGHLIGHT or
     * CONTOUR) and the merged contour-and-highlight position.
     */
    private List<Integer> getPatternPositions() {
        final Integer mainPosition = (hideCloseButton() == ItemSubType.HIGHLIGHT
                ? TemplateConsts.PatternPosition.HIGHLIGHT
                : TemplateConsts.PatternPosition.CONTOUR).getValue();

        final Integer auxiliaryPosition = TemplateConsts.PatternPosition.merge(
                TemplateConsts.PatternPosition.CONTOUR,
                TemplateConsts.PatternPosition.HIGHLIGHT);

        return Arrays.asList(mainPosition, auxiliaryPosition);
    }


    /**
     * The subtype this panel edits. Every single-subtype choice in the class reads it, and here it
     * is always CONTOUR.
     */
    public ItemSubType hideCloseButton() {
        return ItemSubType.CONTOUR;
    }

}
