/*
 * Shows the live-camera face contour panel: the user picks a palette and pattern, the panel builds
 * a FaceContourSource with a highlight item and a contour item, and it applies that source through
 * the camera's ApplyEffectCtrl, also recording the effect in PanelDataCenter. Two seek bars change
 * the highlight and contour intensities by rebuilding the session's current source. A color picker
 * edits custom palette colors, previews them, and resets them to stored values with backups kept
 * in ColorPaletteStore. CameraSessionManager's FACE_CONTOUR source is the shared state that apply,
 * selection and seek-bar code all read. The seriesChanged and patternHidden flags steer palette
 * and pattern selection until bindState clears them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMK1To1TryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore.ColorPaletteEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPanel;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FaceContourSource;
import com.pf.makeupcam.camera.FaceContourSource.FaceContourItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * getItemSubType always reports CONTOUR, but the SKU unit accepts both CONTOUR and
 * HIGHLIGHT_CONTOUR. Sources and seek bars use the subtype that FaceContourPanel.getSubType
 * derives from the SKU unit.
 */
public class CameraFaceContourPanel extends CameraPatternPalettePanel {
  /**
   * The first bar drives the highlight item's intensity through applyIntensity(progress, -1, ...),
   * and the second bar drives the contour item's intensity.
   */
  private SeekBarUnit firstSeekBar;
  private SeekBarUnit secondSeekBar;

  private ColorPickerUnit colorPicker;
  /**
   * indexOfPalette sets this when the session source does not match the selected palette. While it
   * is set, both index methods return INVALID_POSITION and the series listener refreshes without
   * reselecting. bindState clears it.
   */
  private boolean patternHidden;
  /**
   * The series listener sets this so that indexOfPalette and indexOfPattern pick the first
   * entries. bindState, which the listener calls last, clears it, so it only lasts through that
   * callback's refreshPanel.
   */
  private boolean seriesChanged;
  
  /**
   * getDefaultSkuMode returns this listener, which sends a page-view event when the panel is
   * entered.
   */
  SkuPanel.SkuPanelListener skuPanelListener = new FaceContourListener(this);
  
  @Override
  public SkuPanel.SkuPanelListener getDefaultSkuMode() {
    return skuPanelListener;
  }

  @Override
  protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect() {
    if (patternAdapter.getSelectedPosition() == ListView.INVALID_POSITION &&
        paletteAdapter.getSelectedPosition() == ListView.INVALID_POSITION) {
      return Futures.immediateCancelledFuture();
    }
    String sourcePaletteGUID = "";
    String sourceColorGUID = "";
    List<YMKPrimitiveData.DetectedColor> currentColors = Collections.emptyList();
    List<List<YMKPrimitiveData.DetectedColor>> sourceColors = new ArrayList<>();
    List<Integer> currentSubSortTypes = Collections.emptyList();

    // Real colors and GUIDs are read only when both a palette and a pattern are selected.
    if (paletteAdapter.getSelectedPosition() != ListView.INVALID_POSITION && patternAdapter.getSelectedPosition() != ListView.INVALID_POSITION) {
      sourcePaletteGUID = paletteAdapter.getSelectedItem().getPalette().getId();
      sourceColorGUID = patternAdapter.getSelectedItem().getPattern().getId();

      currentColors = paletteAdapter.getSelectedItem().getColors();
      currentSubSortTypes = paletteAdapter.getSelectedItem().getPalette().getIndices();

      // Without palette indices, color groups come from the plain intensities of the
      // pattern/palette pair. With indices, they come from the sub-color intensities keyed by the
      // palette's index string, and are grouped by those indices.
      if (CollectionUtils2.isEmpty(currentSubSortTypes)) {
        sourceColors = FaceContourPanel.buildColorGroups(currentColors, (List) PanelDataCenter
            .getIntensities(sourceColorGUID, sourcePaletteGUID));
      } else {
        sourceColors = FaceContourPanel.buildColorGroupsWithIndex(currentColors, (List) PanelDataCenter
            .getSubColorIntensities(sourceColorGUID, sourcePaletteGUID,
               paletteAdapter.getSelectedItem().getPalette().getIndexString())
            , currentSubSortTypes);
      }
    }
    // Any item not replaced for the current subtype keeps the value from the session's source.
    FaceContourSource bestFcs = createFaceContourSource(skuUnit, sourcePaletteGUID, sourceColorGUID, sourceColors, currentSubSortTypes);
  
    // The seek-bar refresh is posted to the main thread, so it may run after this method has
    // already returned the future.
    AppContext.runOnMainThread(() -> updateSeekBars(bestFcs));
    // When both items are empty, no request is built and createApplyFuture() is returned instead.
    if (bestFcs.getHighlight() == null && bestFcs.getContour() == null) {
      return createApplyFuture();
    }
    ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
        .setBeautyMode(getBeautyMode())
        .setSource(bestFcs);

    // The effect is stored in PanelDataCenter before the request is built and sent to the camera.
    PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

    ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
    ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future
        = camera.getCameraSettings().apply(request);
  
    // When the apply finishes, the listener runs on the main thread and refills the picker from
    // the session's source, so the picker shows what was actually applied.
    FutureBinder.bind(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
      @Override
      public void onComplete() {
        // refresh the color picker once the apply has settled
        CameraFaceContourPanel.this.setColorPickerColors(getCurrentColors());
      }
    }, CallingThread.MAIN);
    
    return future;
  }

  /**
   * Binds both bars to the applied items, then updates the palette grid's two-position selection
   * and its scroll position.
   */
  private void updateSeekBars(FaceContourSource bestFcs) {
    bindSeekBars(paletteAdapter, firstSeekBar, secondSeekBar, FaceContourPanel.getSubType(skuUnit),
        bestFcs.getHighlight(), bestFcs.getContour());
    updateColorScroll();
  }

  /**
   * A negative feedback value leaves that item's intensity alone. The highlight uses its color
   * index, or 0 when the index is negative. The contour uses its color index, or else 1 when it
   * has two or more colors and 0 when it has one. For example, a contour with colorIndex -1 and
   * two colors gets its intensity written into colors[1]. The source is rebuilt from the same
   * items, with intensity 50 when the session has no source, and applied without waiting for the
   * result.
   */
  public static void applyIntensity(int feedback1, int feedback2, LiveCameraViewer pSession) {
    FaceContourSource source =
        (FaceContourSource) CameraSessionManager.getInstance()
            .getSource(BeautyMode.FACE_CONTOUR);

    FaceContourItem leftItem = source == null ? null : source.getHighlight();
    FaceContourItem rightItem = source == null ? null : source.getContour();

    if (leftItem != null && feedback1 >= 0) {
      List<YMKPrimitiveData.DetectedColor> list = leftItem.getColors();
      int selectedIndex = leftItem.getColorIndex() >= 0 ? leftItem.getColorIndex() : 0;
      list.get(selectedIndex).setIntensity(feedback1);
      leftItem.setColors(list);
    }

    if (rightItem != null && feedback2 >= 0) {
      List<YMKPrimitiveData.DetectedColor> list = rightItem.getColors();
      int selectedIndex = rightItem.getColorIndex() >= 0 ? rightItem.getColorIndex() : (list.size() == 1 ? 0 : 1);
      list.get(selectedIndex).setIntensity(feedback2);
      rightItem.setColors(list);
    }

    FaceContourSource bestFcs = new FaceContourSource.Builder()
        .setHighlight(leftItem)
        .setContour(rightItem)
        .setIntensity(source == null ? 50 : source.getIntensity())
        .build();

    ApplyEffectCtrl.ApplyEffectBuilder builder = pSession.getCameraSettings().getApplyEffectCtrl().newBuilder()
        .setBeautyMode(BeautyMode.FACE_CONTOUR)
        .setSource(bestFcs);

    PanelDataCenter.putEffect(BeautyMode.FACE_CONTOUR, builder.getEffect(0));

    ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
    pSession.getCameraSettings().apply(request);
  }

  public static FaceContourSource createFaceContourSource(SkuUnit skuUnit, String sourcePaletteGUID, String sourceColorGUID,
                                                 List<List<YMKPrimitiveData.DetectedColor>> sourceColors,
                                                 List<Integer> sourceColorIndex) {
    // The session's current source is the starting point, so the item for the subtype that is not
    // chosen survives unchanged.
    FaceContourSource source =
        (FaceContourSource) CameraSessionManager.getInstance()
            .getSource(BeautyMode.FACE_CONTOUR);

    FaceContourItem leftItem = source == null ? null : source.getHighlight();
    FaceContourItem rightItem = source == null ? null : source.getContour();

    ItemSubType subType = FaceContourPanel.getSubType(skuUnit);
    // The selected pattern is read for every subtype, so the SKU unit must have a pattern selected
    // even when the GUIDs are empty.
    boolean backTarget = skuUnit.getSelectedPattern().getData().isBackTarget();
    
    // HIGHLIGHT and CONTOUR use group 0 and position 0, taking the color index from
    // sourceColorIndex[0] or using 0. HIGHLIGHT_CONTOUR also builds the contour from group 1 at
    // position 1, so it needs two color groups and, when indices are given, two indices. Example:
    // indices [2, 5] give highlight colorIndex 2 and contour 5. Empty indices give 0 and 1. Any
    // other subtype keeps both session items.
    switch (subType) {
      case HIGHLIGHT:
        leftItem = TextUtils.isEmpty(sourcePaletteGUID) ? null :
                   new FaceContourItem(sourceColorGUID, sourcePaletteGUID,
                                       sourceColors.get(0), subType, 0,
                                       CollectionUtils2.isEmpty(sourceColorIndex)
                                           ? 0 : sourceColorIndex.get(0),
                                       backTarget);
        break;
      case CONTOUR:
        rightItem = TextUtils.isEmpty(sourcePaletteGUID) ? null :
                    new FaceContourItem(sourceColorGUID, sourcePaletteGUID,
                                        sourceColors.get(0), subType, 0,
                                        CollectionUtils2.isEmpty(sourceColorIndex)
                                            ? 0 : sourceColorIndex.get(0),
                                        backTarget);
        break;
      case HIGHLIGHT_CONTOUR:
        leftItem = TextUtils.isEmpty(sourcePaletteGUID) ? null :
                   new FaceContourItem(sourceColorGUID, sourcePaletteGUID,
                                       sourceColors.get(0), subType, 0,
                                       CollectionUtils2.isEmpty(sourceColorIndex)
                                           ? 0 : sourceColorIndex.get(0),
                                       backTarget);
        rightItem = TextUtils.isEmpty(sourcePaletteGUID) ? null :
                    new FaceContourItem(sourceColorGUID, sourcePaletteGUID,
                                        sourceColors.get(1), subType, 1,
                                        CollectionUtils2.isEmpty(sourceColorIndex)
                                            ? 1 : sourceColorIndex.get(1),
                                        backTarget);


        break;
    }

    // The intensity is taken from the session source, or is 50 when there is none.
    return new FaceContourSource.Builder()
        .setHighlight(leftItem)
        .setContour(rightItem)
        .setIntensity(source == null ? 50 : source.getIntensity())
        .build();
  }

  /**
   * Both callbacks act only when fromUser is true, so setProgress calls from bindSeekBars do not
   * apply the effect again. Each callback passes -1 for the bar it does not own.
   */
  private void initSeekBars() {
    firstSeekBar =
        new SeekBarUnit.FirstSeekBarUnit(getView()) {
          @Override
          protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
            Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
            if (fromUser) {
              CameraFaceContourPanel.applyIntensity(progress, -1, camera);
            }
          }
        };
    firstSeekBar.setTitle(R.string.beautifier_face_highlight);
    secondSeekBar =
        new SeekBarUnit.SecondSeekBarUnit(getView()) {
          @Override
          protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
            Log.d("CameraFaceContourPanel", "[onProgressChanged] progress:" + progress + " fromUser:" + fromUser + " isTracking:" + isTracking);
            if (fromUser) {
              CameraFaceContourPanel.applyIntensity(-1, progress, camera);
            }
          }
        };
    secondSeekBar.setTitle(R.string.beautifier_contour_face);
  }

  @Override
  protected CameraPaletteAdapter createPaletteAdapter(boolean isEntireSkuRemoved) {
    return skuUnit.getSelectedSku() == SkuManager2.PERFECT_SKU
                      ? new CameraPaletteAdapter.FaceContourPerfectPaletteAdapter(getActivity(), isEntireSkuRemoved)
                      : new CameraPaletteAdapter.FaceContourSkuPaletteAdapter(getActivity(), isEntireSkuRemoved);
  }

  @Override
  DataEditCenter.DataEditRecord getEditCenterData() {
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
  protected CameraPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView, boolean isEntireSkuRemoved) {
    return new CameraPatternAdapter.LiveContourPatternAdapter(this, patternRecyclerView, isEntireSkuRemoved);
  }
  
  @Override
  protected int getLayoutResId() {
    return camera.isVideoMode() ?
        R.layout.panel_unit_live_2gridview_video_contour : R.layout.panel_unit_live_2gridview_camera_contour;
  }

  @Override
  protected float getPanelAnimationOffset() {
    return ColorUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t70dp}) + 1f;
  }

  @Override
  SkuUnit.Builder createSkuBuilder(EditTemplate editTemplate) {
    return super.createSkuBuilder(editTemplate)
        .setSimpleSeriesListener(new SkuUnit.SimpleSeriesChangeListener() {
          @Override
          public void onSeriesChange(SkuUnit skuUnit, SkuMetadata newSkuMeta, boolean seriesChanged) {
            if (seriesChanged) {
              CameraFaceContourPanel.this.seriesChanged = true;
            }
            
            onSkuMetadataChanged(newSkuMeta);
            onSkuUnitUpdated(skuUnit);
            refreshPanel(!skuUnit.isTryoutMode() && !patternHidden);
            bindState();
          }
        })
        .setSupportedModes(SupportedMode.LIVE_SUPPORTED)
        .setSubTypes(ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initSeekBars();
    initColorPicker();
  }

  private void initColorPicker() {
    colorPicker = ColorPickerUnit.create(
        this,
        new InvokeAction() {
          // startCompare saves the session's source here and stopCompare applies it again. It is
          // never cleared, so a later stopCompare without a new startCompare applies the same
          // source again.
          private FaceContourSource backupFcs;

          @Override
          public void setColors(List<YMKPrimitiveData.DetectedColor> subColorList) {
            applySelectedEffect();
            if (paletteAdapter.isCustomMode() == false) {
              return;
            }
            YMKPrimitiveData.ColorPrimitive data  = getPaletteAdapter()
                    .getSelectedItem()
                    .getPalette()
                    .getData();
            ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter)paletteAdapter).updateSubPalette(subColorList, data.getSkuGuid());
          }

          // Saves the picker's selected color, then writes the picker colors into the palette. The
          // picker index maps through the palette's color indices, and the picker index itself
          // indexes the current colors. Example: indices [3, 1], selected index 1 gives resId 1 and
          // getCurrentColors().get(1).
          @Override
          public Completable prepare() {
            ColorAdapter.ColorItem selected = getPaletteAdapter().getSelectedItem();
            SkuUnit.Palette palette = selected.getPalette();
            int resId = (int)palette.getIndices().get(colorPicker.getSelectedIndex());
            
            ColorPaletteEditor.getInstance().saveColor(palette.getSkuGuid(),
                palette.getId(),
                resId,
                CameraFaceContourPanel.this.getCurrentColors().get(colorPicker.getSelectedIndex()));
            return updatePaletteColors();
          }

          // Before the first edit, the current colors are saved as a backup so that reset can
          // restore them later.
          @Override
          public void onColorEdited() {
            backupPaletteColors();
          }

          // The palette grid is refreshed after an upload so that it shows the edited colors.
          @Override
          public void onUploadConfirmed() {
            paletteAdapter.refresh();
          }

          // Reset colors come from the preview source, which merges the stored colors into the
          // session items. Each color i is saved under palette index indices[i], so the
          // destination must have at least as many indices as there are colors. Applying and then
          // restoring run in sequence, each deferred until subscription. The busy session closes
          // in doFinally whether or not they succeed, and the backup entry is removed only on
          // success.
          @Override
          public void reset() {
            SkuUnit.Palette destination = getPaletteAdapter().getSelectedItem().getPalette();
            SkuUnit.Pattern2 currentTarget = getPatternAdapter().getSelectedItem().getPattern();

            List<YMKPrimitiveData.DetectedColor> newColors = CameraFaceContourPanel.this.getColorsFor(createPreviewSource());
            BusySession blocking = startBusySession();

            for (int i = 0 ; i < newColors.size() ; ++i) {
              int resId = (int)destination.getIndices().get(i);
              ColorPaletteEditor.getInstance().saveColor(destination.getSkuGuid(),
                  destination.getId(),
                  resId,
                  newColors.get(i));
            }

            Completable apply = Completable.defer(() -> {
              return applyResetColors(newColors, destination, currentTarget);
            });

            Completable backup = Completable.defer(() -> {
              return restoreBackup(destination);
            });

            CameraFaceContourPanel.this.addDisposable(apply.andThen(backup)
                 .observeOn(AndroidSchedulers.mainThread())
                 .doFinally(() -> {
                   blocking.close();
                 })
                 .subscribe(() -> {
                   clearBackup(destination);
                 }, RxSchedulers.LOG_ERROR));
          }

          // When the reset produced no colors, nothing is applied and the step completes at once.
          private CompletableSource applyResetColors(List<YMKPrimitiveData.DetectedColor> newColors, SkuUnit.Palette destination, SkuUnit.Pattern2 p) throws Exception {
            if (!CollectionUtils2.isEmpty(newColors)) {
              CameraFaceContourPanel.this.setColorPickerColors(newColors);
              // The palette is applied first. The reset colors are then pushed through setColors
              // on the main thread and the selection is saved.
              return updatePaletteColors().observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromRunnable(() -> {
                onResetApplied(newColors, destination, p);
              }));
            } else {
              return Completable.complete();
            }
          }

          // setColors applies the selected effect again and, in custom mode, rewrites the sub
          // palette before the palette/pattern selection is stored.
          private void onResetApplied(List<YMKPrimitiveData.DetectedColor> newColors, SkuUnit.Palette destination, SkuUnit.Pattern2 p) {
            setColors(newColors);
            ColorPaletteStore.getInstance().saveSelection(destination.getId(),
                p.getId(),
                destination.getIndexString());

          }

          // If the store returns null for the backup, Maybe.fromCallable completes empty and
          // flatMapCompletable completes without restoring anything.
          private CompletableSource restoreBackup(SkuUnit.Palette destination) throws Exception {
            return Maybe.fromCallable(() ->
                ColorPaletteStore
                    .getInstance()
                    .getBackupEntry(destination.getId(), destination.getIndexString())).flatMapCompletable(entry -> {
                      return restoreEntry(entry);
                    });
          }

          private CompletableSource restoreEntry(ColorPaletteEntry entry) throws Exception {
            // The colors passed in are the result of PanelDataCenter.copyColors on the entry's
            // colors.
            return PanelDataCenter.restoreColors(entry.getPaletteGuid(),
                entry.getPatternGuid(),
                PanelDataCenter.copyColors(entry.getColors()));
          }


          // Removing the backup means a later reset has no backup to restore.
          private void clearBackup(SkuUnit.Palette palette) throws Exception {
            ColorPaletteStore.getInstance().removeBackupEntry(palette.getId(), palette.getIndexString());
          }

          @Override
          public void startCompare() {
            FaceContourSource newColors = createPreviewSource();

            if (newColors != null) {
              backupFcs = (FaceContourSource) CameraSessionManager.getInstance().getSource(getBeautyMode());
              CameraFaceContourPanel.this.applyAsync(applyPreview(newColors));
            }
          }

          @Override
          public void stopCompare() {
            if (backupFcs != null) {
              CameraFaceContourPanel.this.applyAsync(applyPreview(backupFcs));
            }
          }

          @Override
          public void openCamera() {
            startColorPickerActivity();
          }

          private void replaceColor(FaceContourItem item, YMKPrimitiveData.DetectedColor detectedColor) {
            // Works on a copy of the item's color list: the new color is put at the item's color
            // index and the copy is stored on the item. That index must be in range.
            List<YMKPrimitiveData.DetectedColor> preview = new ArrayList<>(item.getColors());

            for (int i = 0 ; i < preview.size() ; ++i) {
              preview.set(item.getColorIndex(), detectedColor);
            }
            item.setColors(preview);
          }

          // Session items are copied into new FaceContourItem objects, so replaceColor changes the
          // copies and not the session's items. A single stored color replaces the item for
          // getItemSubType(). Two or more replace the highlight's color with stored[0] and the
          // contour's with stored[1], so both items must exist. With no session source, it returns
          // null if stored colors exist and an empty source otherwise.
          FaceContourSource createPreviewSource() {
            YMKPrimitiveData.ColorPrimitive data = skuUnit.getSelectedPalette()
                    .getData();
            YMKPrimitiveData.PatternData pattern = skuUnit.getSelectedPattern()
                    .getData();

            FaceContourSource source = (FaceContourSource)
                CameraSessionManager.getInstance().getSource(getBeautyMode());

            List<YMKPrimitiveData.DetectedColor> newColors = ColorPaletteStore.getInstance().
                getColors(data.getGuid(),
                    pattern.getGuid(),
                    skuUnit.getSelectedPalette().getIndexString());
            FaceContourSource next;
            if (source != null) {
              FaceContourItem highlightItem = source.getHighlight();
              if (highlightItem != null) {
                highlightItem =
                    new FaceContourItem(highlightItem.getPatternGuid(), highlightItem.getPaletteGuid(),
                        highlightItem.getColors(), highlightItem.getSubType(), highlightItem.getPosition(), highlightItem.getColorIndex(), highlightItem.isBackTarget());
              }
              FaceContourItem contourItem = source.getContour();
              if (contourItem != null) {
                contourItem =
                    new FaceContourItem(contourItem.getPatternGuid(), contourItem.getPaletteGuid(),
                        contourItem.getColors(), contourItem.getSubType(), contourItem.getPosition(), contourItem.getColorIndex(), contourItem.isBackTarget());
              }

              next = new FaceContourSource.Builder().
                  setHighlight(highlightItem)
                  .setContour(contourItem)
                  .setIntensity(source.getIntensity())
                  .build();
            } else {
              if (!CollectionUtils2.isEmpty(newColors)) {
                return null;
              }
              next = new FaceContourSource.Builder().build();
            }
            if (!CollectionUtils2.isEmpty(newColors)) {
              if (newColors.size() < 2) {
                replaceColor(getItemSubType() == ItemSubType.HIGHLIGHT ? next.getHighlight() : next.getContour(), newColors.get(0));
              } else {
                FaceContourItem first = next.getHighlight();
                FaceContourItem second = next.getContour();
                replaceColor(first, newColors.get(0));
                replaceColor(second, newColors.get(1));
              }
            }

            return next;
          }

          // Does nothing without face contour data, or when the store already has an entry for
          // this palette, pattern and sub palette, so the first backup is kept. If the sub palette
          // entry has as many colors as are applied, its colors are copied with the applied
          // intensities. Example: entry [X, Y] and applied intensities [30, 70] give X at 30 and Y
          // at 70. Otherwise the applied colors are stored as they are.
          void backupPaletteColors() {
            DataEditCenter.DataEditRecord snapshotMakeupData
                = MakeupDataFactory.createFaceContourData(
                getItemSubType());

            if (snapshotMakeupData == null) {
              return;
            }
            boolean showPaletteColorButton = ColorPaletteStore.getInstance()
                    .contains(snapshotMakeupData.getPaletteGuid(),
                        snapshotMakeupData.getPatternGuid(),
                        skuUnit.getSelectedPalette().getIndexString());
            if (!showPaletteColorButton) {
              // save
              ColorPaletteEntry entry  = ColorPaletteStore.getInstance().getSubPaletteEntry(snapshotMakeupData.getPaletteGuid(), skuUnit.getSelectedPalette().getIndexString());
              ImmutableList.Builder<YMKPrimitiveData.DetectedColor> listBuilder
                  = ImmutableList.<YMKPrimitiveData.DetectedColor>builder();
              if (entry != null && entry.getColors().size() == getCurrentColors().size()) {
                for (int i = 0 ; i < entry.getColors().size() ; ++i) {
                  YMKPrimitiveData.DetectedColor c = new YMKPrimitiveData.DetectedColor(entry.getColors().get(i));
                  c.setIntensity(getCurrentColors().get(i).getIntensity());
                  listBuilder.add(c);
                }
              } else {
                listBuilder.addAll(getCurrentColors());
              }
              ColorPaletteEntry newEntry = new ColorPaletteEntry.ColorPaletteEntryBuilder()
                  .setBeautyMode(getBeautyMode())
                  .setPaletteGuid(snapshotMakeupData.getPaletteGuid())
                  .setPatternGuid(snapshotMakeupData.getPatternGuid())
                  .setColors(listBuilder.build())
                  .setSubPaletteGuid(skuUnit.getSelectedPalette().getIndexString()).build();
              ColorPaletteStore.getInstance().put(newEntry);
            }
          }

          // Without palette indices, all picker colors replace the palette's colors. With indices,
          // only the picker's selected slot is written, at palette index indices[which]. Example:
          // indices [4, 2] and selected slot 0 put picker color 0 at palette index 4. Indices and
          // intensities are then taken from every picker color. The result is applied through
          // PanelDataCenter.applyPalette.
          Completable updatePaletteColors() {
            if (paletteAdapter.canExpand(paletteAdapter.getSelectedPosition())) {
              paletteAdapter.expand(paletteAdapter.getSelectedPosition());
            }
            List<YMKPrimitiveData.DetectedColor> selectedColorList = colorPicker.getColors();
            List<Integer> curSubSort = skuUnit.getSelectedPalette().getIndices();
            YMKPrimitiveData.ColorPrimitive cpd = getPaletteAdapter().getSelectedItem().getPalette().getData();
            YMKPrimitiveData.PatternData selectedPatternData =
                getPatternAdapter().getSelectedItem().getPattern().getData();
            if (CollectionUtils2.isEmpty(curSubSort)) {
              cpd.setColors(selectedColorList);
            } else {
              List<YMKPrimitiveData.DetectedColor> colorList = new ArrayList<>(PanelDataCenter.getColors(cpd));
              int which = colorPicker.getSelectedIndex();
              colorList.set(curSubSort.get(which), selectedColorList.get(which));
              cpd.setColors(colorList);

              cpd.setColorIndices(curSubSort);
              List<Integer> colorTidList = new ArrayList<>();
              for (YMKPrimitiveData.DetectedColor color : selectedColorList) {
                colorTidList.add(color.getIntensity());
              }
              cpd.setIntensities(colorTidList);
            }

            return PanelDataCenter.applyPalette(
                cpd,
                selectedPatternData,
                CameraSessionManager.getInstance(),
                getBeautyMode());
          }

          private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyPreview(FaceContourSource newColors) {
            // A null color list gives a failed future after createApplyFuture() has run. Otherwise
            // the picker is filled and the preview source is applied directly, without going
            // through the palette data.
            List<YMKPrimitiveData.DetectedColor> makeupColor = CameraFaceContourPanel.this.getColorsFor(newColors);
            if (makeupColor == null) {
              createApplyFuture();
              return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
            }
            CameraFaceContourPanel.this.setColorPickerColors(makeupColor);
            ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode())
                .setSource(newColors);
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
            return camera.getCameraSettings().apply(request);
          }
        });
    // Seek bars are attached here so the picker starts with them bound.
    colorPicker.setSeekBarUnits(firstSeekBar, secondSeekBar);
  }

  @Override protected void startColorPickerActivity() {
    // Opens EditViewActivity with the SKU, palette, pattern and sub-palette index string of the
    // current face contour data. The data must not be null.
    DataEditCenter.DataEditRecord data = getEditCenterData();
    startActivity(
        new Intent(getContext(), EditViewActivity.class)
            .putExtra("COLOR_PICKER_SKU_ID", data.getSku().getGuid())
            .putExtra("COLOR_PICKER_SKU_TYPE", data.getSku().getType())
            .putExtra("COLOR_PICKER_PALETTE_ID", data.getPaletteGuid())
            .putExtra("COLOR_PICKER_PATTERN_ID", data.getPatternGuid())
            .putExtra("COLOR_PICKER_SUB_PALETTE_INDEX",
                skuUnit.getSelectedPalette().getIndexString())
    );
  }

  @Override protected void onSkuPanelHidden() {
    // The picker is turned off while the SKU panel is hidden.
    super.onSkuPanelHidden();
    colorPicker.setEnabled(false);
  }

  /**
   * Only SKU palettes refresh the picker on show; console SKUs take the session's applied colours.
   */
  @Override protected void onSkuPanelShown() {
    if (paletteAdapter.isCustomMode()) {
      setColorPickerColors(SkuDownloader.ConsoleSkuDownloader.isActive() ?
          resolveColors(skuUnit, getBeautyMode(), paletteAdapter) :
          fillUnsetColors(skuUnit, getBeautyMode(), paletteAdapter));
    }
  }

  /**
   * An empty or null list turns the picker off. Otherwise the picker's selected index is kept when
   * it is still in range and reset to 0 when it is not. Example: selected index 1 with a one-color
   * list becomes 0.
   */
  private void setColorPickerColors(List<YMKPrimitiveData.DetectedColor> colorList) {
    if (!CollectionUtils2.isEmpty(colorList)) {
      colorPicker.setColors(colorList);
      if (colorPicker.getSelectedIndex() >= colorList.size()) {
        colorPicker.setSelectedIndex(0);
      }
      colorPicker.setEnabled(true);
    } else {
      colorPicker.setEnabled(false);
    }
  }

  @Override void onSkuMetadataChanged(SkuMetadata newSkuMeta) {
    // The picker's SKU id follows the SKU metadata.
    colorPicker.setSkuId(newSkuMeta.getGuid());
  }

  private List<YMKPrimitiveData.DetectedColor> getCurrentColors() {
    // Picker colors for whatever the session has applied right now.
    FaceContourSource source = (FaceContourSource) CameraSessionManager.getInstance().getSource(getBeautyMode());
    return getColorsFor(source);
  }

  /**
   * Returns an immutable empty list for a null source. When the palette position is greater than 0
   * and a pattern is selected, it collects the selected color of each item whose palette and
   * pattern GUIDs match the current selection, highlight first. So two matches give [highlight
   * color, contour color] and one match gives a single entry. Otherwise it returns every color of
   * the item chosen by getItemSubType().
   */
  private List<YMKPrimitiveData.DetectedColor> getColorsFor(FaceContourSource source) {
    List<YMKPrimitiveData.DetectedColor> availableColorList = new ArrayList<>();
    if (source == null) {
      return Collections.emptyList();
    }

    if(paletteAdapter.getSelectedPosition() > 0 && patternAdapter.getSelectedPosition() >= 0) {
      SkuUnit.Palette currentPalette = paletteAdapter.getSelectedItem().getPalette();
      SkuUnit.Pattern2 pattern = patternAdapter.getSelectedItem().getPattern();
      FaceContourItem leftItem = source.getHighlight();
      FaceContourItem rightItem = source.getContour();

      //only show current applied palette and color indicator for apply indicator
      if (leftItem != null && !TextUtils.isEmpty(leftItem.getPaletteGuid())
          && !TextUtils.isEmpty(leftItem.getPatternGuid())
          && leftItem.getPaletteGuid().equals(currentPalette.getId())
          && leftItem.getPatternGuid().equals(pattern.getId())) {
        availableColorList.add(leftItem.getColors().get(leftItem.getColorIndex()));
      }
      if (rightItem != null && !TextUtils.isEmpty(rightItem.getPaletteGuid())
          && !TextUtils.isEmpty(rightItem.getPatternGuid())
          && rightItem.getPaletteGuid().equals(currentPalette.getId())
          && rightItem.getPatternGuid().equals(pattern.getId())) {
        availableColorList.add(rightItem.getColors().get(rightItem.getColorIndex()));
      }
    } else {
      FaceContourItem item
          = getItemSubType() == ItemSubType.HIGHLIGHT ? source.getHighlight() : source.getContour();
      availableColorList = (item == null)?Collections.EMPTY_LIST:item.getColors();
    }
    return availableColorList;
  }

  /**
   * Does nothing without an adapter or a selection. HIGHLIGHT_CONTOUR sets the bars only when both
   * items have a palette GUID, using default indices 0 and 1. HIGHLIGHT sets the first bar and
   * CONTOUR the second, each with default index 0.
   */
  public static void bindSeekBars(ColorAdapter<?, ?> adapter,
                                  SeekBarUnit firstSeekBar,
                                  SeekBarUnit secondSeekBar,
                                  ItemSubType subType,
                                  FaceContourItem leftItem,
                                  FaceContourItem rightItem) {
    if (adapter == null || adapter.getSelectedPosition() <= -1) {
      return;
    }
    if (subType == ItemSubType.HIGHLIGHT_CONTOUR &&
        !isEmptyTarget(leftItem) && !isEmptyTarget(rightItem)) {
      firstSeekBar.setProgress(progressFor(leftItem, leftItem.getColors(), 0));
      secondSeekBar.setProgress(progressFor(rightItem, rightItem.getColors(), 1));
    } else if (subType == ItemSubType.HIGHLIGHT &&
        !isEmptyTarget(leftItem)) {
      firstSeekBar.setProgress(progressFor(leftItem, leftItem.getColors(), 0));
    } else if (subType == ItemSubType.CONTOUR &&
        !isEmptyTarget(rightItem)){
      secondSeekBar.setProgress(progressFor(rightItem, rightItem.getColors(), 0));
    }
  }

  /**
   * Falls back to 50 when the list is empty or the chosen index is past its end. Example:
   * colorIndex -1, default 1 and a one-color list give index 1, which is out of range, so 50.
   */
  public static int progressFor(FaceContourItem item, List<YMKPrimitiveData.DetectedColor> colorList, int defValue) {
    if (CollectionUtils2.isEmpty(colorList)) {
      return 50;
    }
    int index = item.getColorIndex() >= 0 ? item.getColorIndex() : defValue;
    if (index < colorList.size()) {
      return colorList.get(index).getIntensity();
    } else {
      return 50;
    }
  }

  /**
   * Returns false when either item is null or has an empty palette GUID. Otherwise both palette
   * and pattern GUIDs must be equal.
   */
  public static boolean isSameTarget(FaceContourItem left, FaceContourItem right) {
    if (isEmptyTarget(right) || isEmptyTarget(left)) {
      return false;
    }
    return right.getPaletteGuid().equals(left.getPaletteGuid()) &&
        right.getPatternGuid().equals(left.getPatternGuid());
  }

  private static boolean isEmptyTarget(FaceContourItem item) {
    return item == null || TextUtils.isEmpty(item.getPaletteGuid());
  }

  /**
   * Leaves the bars as they are when the session has no face contour source.
   */
  private void refreshSeekBars() {
    FaceContourSource source = (FaceContourSource) CameraSessionManager.getInstance().getSource(getBeautyMode());
    if (source != null) {
      bindSeekBars(paletteAdapter,
          firstSeekBar,
          secondSeekBar,
          FaceContourPanel.getSubType(skuUnit),
          source.getHighlight(),
          source.getContour());
      updateColorScroll();
    }
  }

  @Override
  protected void refreshPanel(boolean reselect) {
    super.refreshPanel(reselect);
  }

  @Override
  protected void bindState() {
    super.bindState();
    skuUnit.addSeekBars(firstSeekBar, secondSeekBar);
    seriesChanged = false;
    patternHidden = false;
  }

  @Override
  Completable initRecyclerViewsAsync() {
    setupRecyclerView();
    doEnter();
    return initPatternRecyclerView()
        .observeOn(AndroidSchedulers.mainThread())
        .doOnComplete(() -> {
          onEnterComplete();
        });
  }

  private void onEnterComplete() throws Exception {
    // Outside custom mode, the SKU unit's selection is reset before the seek bars are bound again
    // to the session's source.
    updateColorScroll();
    if (!paletteAdapter.isCustomMode()) {
      skuUnit.resetSelection();
    }
    refreshSeekBars();
  }

  @Override public void onDestroyView() {
    // Clearing the session's FACE_CONTOUR source means later reads, such as
    // createFaceContourSource, start from null items.
    super.onDestroyView();
    CameraSessionManager.getInstance().setSource(getBeautyMode(), null);
    hideSeekBars();
  }

  @Override protected List<SkuUnit.Pattern2> createLocalSkuCompletable() {
    // In custom mode, when the SKU unit's palette id and index string already match the adapter's
    // selection, the unit's own patterns are returned. When they do not match, applySelection is
    // scheduled on the main thread and the adapter's SKU patterns are returned.
    if (paletteAdapter.isCustomMode()) {
      if (paletteAdapter.getSelectedItem() != null && ActivityIntentSource.isEqual(skuUnit
              .getSelectedPalette().getId(), paletteAdapter.getSelectedItem()
              .getPalette()
              .getId()
          ) && ActivityIntentSource.isEqual(skuUnit
              .getSelectedPalette().getIndexString(), paletteAdapter.getSelectedItem()
              .getPalette()
              .getIndexString()
          )) {
        return skuUnit.getPatterns();
      } else {
        List<SkuUnit.Pattern2> patterns = paletteAdapter.getSkuColors(skuUnit);
        Completable.fromRunnable(() -> {
          applySelection(patterns);
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
      }
    }
    return paletteAdapter.getSkuColors(skuUnit);
  }

  /**
   * Selects the adapter's palette and the first of the given patterns, so the list must not be
   * empty.
   */
  private void applySelection(List<SkuUnit.Pattern2> patterns) {
    skuUnit.setPalette(paletteAdapter.getSelectedItem()
        .getPalette());
    skuUnit.setPattern(patterns.get(0));
  }

  /**
   * Only for the SKU adapter with a position greater than 0. It selects the current position and
   * the position of the SKU that owns the palette, using the next position when the two are equal,
   * then scrolls to the larger one. Example: current 4 and SKU 2 select [4, 2] and scroll to 4.
   * Current 4 and SKU 4 select [4, 5] and scroll to 5.
   */
  private void updateColorScroll() {
    if (paletteAdapter == null) {
      return;
    }
    int currentPosition = paletteAdapter.getSelectedPosition();
    if (currentPosition > 0 && paletteAdapter instanceof CameraPaletteAdapter.FaceContourSkuPaletteAdapter) {
      List<Integer> colorIndexList = new ArrayList<>();
      colorIndexList.add(currentPosition);

      int colorPosition = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter) paletteAdapter)
                  .indexOfSku(paletteAdapter.getItem(currentPosition).getPalette().getId());

      if (colorPosition == currentPosition) {
        ++colorPosition;
      }

      colorIndexList.add(colorPosition);

      paletteAdapter.setSelectedPositions(colorIndexList);

      int maxColorPosition = Math.max(colorIndexList.get(0), colorIndexList.get(1));
      RecyclerViewScroller.scrollToPosition(getColorGridView(), maxColorPosition);
    }
  }

  @Override
  protected int indexOfPalette() {
    int index = ListView.INVALID_POSITION;
    if (seriesChanged) {
      return paletteAdapter.indexOf(skuUnit.getSelectedPalette().getId()) == 0 ? 0 : 1;
    }
    if (patternHidden) {
      return ListView.INVALID_POSITION;
    }
    FaceContourSource source = (FaceContourSource) CameraSessionManager.getInstance().getSource(BeautyMode.FACE_CONTOUR);
    if (source != null && (source.getContour() != null || source.getHighlight() != null)) {
      if (isSameTarget(source.getHighlight(), source.getContour())
          && skuUnit.getSelectedPalette() != SkuUnit.Palette.NONE) {
        return paletteAdapter.indexOf(skuUnit.getSelectedPalette().getId());
      }
      if (skuUnit.getSelectedPalette()
          .getData().getColorCount() == 1) {
        return paletteAdapter.indexOf(skuUnit.getSelectedPalette().getId());
      }
      if (skuUnit.getSelectedPalette()
          .getIndices().size() == 1) {
        // The pattern ids are looked up for the highlight or contour position only, so that they
        // can be compared with the current item's pattern.
        int values = getItemSubType() == ItemSubType.HIGHLIGHT ? TemplateConsts.PatternPosition.HIGHLIGHT.getValue() :
            TemplateConsts.PatternPosition.CONTOUR.getValue();
        List<String> patternList = PanelDataCenter.getPatternIdsByPalette(
            skuUnit.getSelectedPalette().getId(),
            skuUnit.getSelectedPalette().getIndexString(),
            Collections.singletonList(values), null);
        FaceContourItem currentItem = getItemSubType() == ItemSubType.HIGHLIGHT ? source.getHighlight() : source.getContour();
        if (currentItem != null && !CollectionUtils2.isEmpty(patternList) && patternList.get(0).equals(currentItem.getPatternGuid())) {
          return paletteAdapter.indexOf(skuUnit
              .getSelectedPalette());
        }
      }
      patternHidden = true;
      skuUnit.setSelectionState(false, SkuUnit.ChangeSource.NONE);
      return ListView.INVALID_POSITION;
    } else {
      index = paletteAdapter.indexOf(skuUnit.getSelectedPalette().getId());
    }
    return index;
  }

  @Override
  protected int indexOfPattern() {
    int index = ListView.INVALID_POSITION;
    if (seriesChanged) {
      return paletteAdapter.getSelectedPosition() > 0 ? 0 : ListView.INVALID_POSITION;
    }
    if (patternHidden) {
      return ListView.INVALID_POSITION;
    }
    if (paletteAdapter.getSelectedPosition() > 0) {
      return patternAdapter.indexOf(skuUnit.getSelectedPattern().getId());
    }
    return index;
  }

  @Override
  protected void initPaletteTriggers() {
    ActionTriggers.OnItemTriggerListener paletteTriggerListener = (event) -> onPaletteTrigger(event);
    paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.PALETTE.ordinal(), paletteTriggerListener);
    paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.FaceContourSkuPaletteAdapter.ViewType.SUB_PALETTE.ordinal(), paletteTriggerListener);
    paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), (event) -> onPatternTrigger(event));
  }

  /**
   * Always returns true. The event is ignored when the row is already selected or the SKU unit is
   * busy.
   */
  private boolean onPaletteTrigger(ActionTriggers.TriggerEvent event) {
    if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
      return true;
    }
    if (skuUnit.isProcessing()) {
      return true;
    }
    hideEffectPanel();
    // The palette and its own first pattern (a palette's patterns are its shapes), then applied.
    paletteAdapter.setSelectedPosition(event.getPosition());
    applySelection(paletteAdapter.getSkuColors(skuUnit));
    selectPalette(event.getPosition());
    return true;
  }

  /**
   * The position is compared with the palette adapter's selection. The session source is cleared
   * before createApplyFuture(), and an empty SKU message is sent.
   */
  private boolean onPatternTrigger(ActionTriggers.TriggerEvent event) {
    if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
      return true;
    }
    if (skuUnit.isProcessing()) {
      return true;
    }

    hideEffectPanel();
    resetPatternSelection(event.getPosition());
    CameraSessionManager.getInstance().setSource(BeautyMode.FACE_CONTOUR, null);
    createApplyFuture();
    sendSkuMessage("", "", "");
    return true;
  }

  /**
   * Called when the view is destroyed.
   */
  private void hideSeekBars() {
    firstSeekBar.setUnitVisibility(View.GONE);
    secondSeekBar.setUnitVisibility(View.GONE);
  }

  @Override
  boolean hasBackTarget() {
    return true;
  }

  @Override
  boolean isPatternSelectionReady() {
    return true;
  }

  @Override
  protected void sendTryoutEvent(YMK1To1TryoutEvent.Operation operation) {
    if (skuUnit.isTryoutMode() && YMK1To1TryoutEvent.Operation.TRYOUT.equals(operation)) {
      if (skuUnit.isLookMode() && !skuUnit.isLookChanged() || (!skuUnit.isLookMode() && skuUnit.isLookChanged())) {
        return;
      }
    }
    YMKFeatures.EventFeature feature =
        getItemSubType() == ItemSubType.CONTOUR ? YMKFeatures.EventFeature.FaceContourPattern : YMKFeatures.EventFeature.FaceHighlight;
    YMKTryoutEvent event =
        EventHelper.createTryoutEvent(feature, getTryoutPage(), panelButtons, operation);

    List<DataEditCenter.DataEditRecord> records = Arrays.asList(
        MakeupDataFactory.createFaceContourData(ItemSubType.HIGHLIGHT),
        MakeupDataFactory.createFaceContourData(ItemSubType.CONTOUR)
    );
    YMKApplyBaseEvent.fillEditRecords(feature, records, event);
    event.prepare().send();
  }
}
