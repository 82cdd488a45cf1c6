/*
 * Runs the eye-shadow panel of the makeup camera: it shows palettes and sub-palette colours,
 * applies the chosen pattern and palette to the camera, toggles shimmer on every palette at once,
 * and drives a colour picker whose edits are saved, reset and compared. A palette tap or a shimmer
 * toggle leads to applyEffect, which builds the request, stores the effect in PanelDataCenter, and
 * on completion re-highlights the selection and refills the picker. The fields hasPendingSwitch
 * and targetActivated carry the shimmer toggle across reloads, refreshes and applies. colorPicker
 * is created in onActivityCreated, so every method that touches it needs that step to have run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMK1To1TryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Palette;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Pattern2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.EditCenterFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LocalPatternLookup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.AppContext;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.EyeShadowSource;
import com.pf.makeupcam.camera.EyeShadowSource.EyeShadowItem;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

public final class EyeShadowPanel2
   extends CameraPatternPalettePanel
{
   /**
    * Listener returned by getDefaultSkuMode; entering the panel sends a live-cam feature page view
    * for eye shadow.
    */
   SkuPanel.SkuPanelListener skuListener = new TryoutListener()
   {
      @Override
      public void onPanelEnter()
      {
         new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeShadow).send();
      }
   };
   /**
    * Palette captured by resetPanels and used once by applyPendingSelection, whose finally block
    * sets it back to NONE.
    */
   private Palette selectedSku = Palette.NONE;
   /**
    * Shimmer state asked for by the last tap on the shimmer button; storeColorsForPage and
    * applyEffect write it into each colour's shimmer flag.
    */
   private boolean targetActivated;

   private ColorPickerUnit colorPicker;

   private ViewGroupFinder dividerGroup;
   private View shimmerSwitcherBtn;
   private View patternMenuContainer;

   /**
    * Becomes true on the first shimmer-button tap and is cleared only by initColorPickerStub.
    * While it is true, the button follows targetActivated instead of the loaded colours,
    * refreshPanel reloads every palette before refreshing, and resolveIntensity forces shimmer to
    * 100 or 0.
    */
   private boolean hasPendingSwitch;

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      // The colour picker is built right after the base setup, so the later callbacks that use
      // colorPicker find it in place.
      super.onActivityCreated(savedInstanceState);
      updateAfterSelection();
   }

   /**
    * Clearing the flag makes loadPaletteColors and resolveIntensity take shimmer from each
    * palette's stored colours again.
    */
   public void initColorPickerStub()
   {
      hasPendingSwitch = false;
   }


   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      shimmerSwitcherBtn = findView(R.id.eyeShadowShimmerSwitcherBtn);
      // A tap on the shimmer button flips shimmer for all palettes through onColorPickerBack.
      shimmerSwitcherBtn.setOnClickListener(this::onColorPickerBack);

      patternMenuContainer = findView(R.id.camera_pattern_menu_container);
      // Group of divider views whose visibility refreshIfVisible ties to whether a SKU is
      // selected.
      dividerGroup = ViewGroupFinder.create(patternMenuContainer, shimmerSwitcherBtn, R.id.divider);

   }

   private void onColorPickerBack(View btn)
   {
      // Flip the shimmer state for every palette, then re-apply the effect.
      hasPendingSwitch = true;
      // The target is the inverse of the button's current state, so each tap toggles: activated
      // becomes false, not activated becomes true.
      targetActivated = !shimmerSwitcherBtn.isActivated();

      // All palettes are reloaded and rewritten with the new shimmer first; only after every load
      // has finished does isPatternEnabled apply the effect on the main thread.
      addDisposable(scrollToSelectedPattern()
         .observeOn(AndroidSchedulers.mainThread())
         .doOnComplete(this::isPatternEnabled)
         .subscribe());
   }

   private void isPatternEnabled() throws Exception {
      // applyEffect is wrapped in a future task and run on the kernel's apply executor, not on the
      // calling thread; the tryout event is sent straight after it is queued.
      MakeupCamKernel.APPLY_EXECUTOR.execute(ListenableFutureTask.create(this::applyEffect));
      sendTryoutEvent(YMK1To1TryoutEvent.Operation.TRYOUT);
   }

   @Override
   void initPaletteTriggers()
   {
      // Tapping a whole palette or any of its five sub-palette colours goes to onColorTappedQuick,
      // which only changes the selection. The NONE item goes to onColorTapped, which may also
      // reset panels and clears the SKU message.
      final ActionTriggers.OnItemTriggerListener listener = this::onColorTappedQuick;

      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.PALETTE.ordinal(), listener);

      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_1.ordinal(), listener);
      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_2.ordinal(), listener);
      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_3.ordinal(), listener);
      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_4.ordinal(), listener);
      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.SUB_PALETTE_COLOR_5.ordinal(), listener);

      paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.EyeShadowSkuPaletteAdapter.ViewType.NONE.ordinal(), this::onColorTapped);
   }



   private boolean onColorTappedQuick(ActionTriggers.TriggerEvent event)
   {
      // A tap on the row that is already selected, or a tap while the SKU unit is busy, is
      // consumed with no change; true is returned on every path.
      if (event.getPosition() == paletteAdapter.getSelectedPosition())
      {
         return true;
      }

      if (skuUnit.isProcessing())
      {
         return true;
      }

      // The colour picker is disabled until the next apply refills it through applyColorList.
      onSkuPanelHidden();

      selectPalette(event.getPosition());

      return true;
   }

   private boolean onColorTapped(ActionTriggers.TriggerEvent event)
   {
      // Same guards as onColorTappedQuick: the current row or a busy SKU unit makes the tap a
      // no-op.
      if (event.getPosition() == paletteAdapter.getSelectedPosition())
      {
         return true;
      }

      if (skuUnit.isProcessing())
      {
         return true;
      }

      onSkuPanelHidden();

      // Panels are reset only in still-camera mode outside video consultation; in video mode the
      // "none" choice keeps the other panels as they are.
      if (!camera.isVideoMode() && !VideoConsultationUtility.isVideoConsultation())
      {
         resetPanels();
      }

      resetPatternSelection(event.getPosition());

      applySelectedEffect();
      // Empty strings clear the SKU message shown for the previous palette.
      sendSkuMessage("", "", "");
      return true;
   }

   @Override
   public void selectPalette(int index)
   {
      // Runs before the base selection so the shimmer button matches the new palette; isUnitReady
      // runs after it, so the paired highlight overrides the single selection the base class sets.
      loadPaletteColors(index);

      super.selectPalette(index);

      isUnitReady();
   }

   /**
    * Highlights two rows for the cursor: the cursor and the row that indexOfSku finds for the same
    * palette id; when that row is the cursor itself, the next row is used. Example: cursor 3 and
    * indexOfSku 3 give [3, 4] and a scroll to 4; cursor 3 and indexOfSku 1 give [3, 1] and a
    * scroll to 3. Row 0 and any adapter other than the SKU adapter are left alone.
    */
   private void isUnitReady()
   {
      if (paletteAdapter == null)
      {
         return;
      }

      int cursor = paletteAdapter.getSelectedPosition();

      if (cursor > 0 && paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter)
      {
         List<Integer> selectedIndices = new ArrayList<>();
         selectedIndices.add(cursor);

         ColorItem cursorItem = paletteAdapter.getItem(cursor);

         CameraPaletteAdapter.EyeShadowSkuPaletteAdapter adapter = (CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter;

         int pairIndex = adapter.indexOfSku(cursorItem.getPalette().getId());
         if (pairIndex == cursor)
         {
            pairIndex = cursor + 1;
         }

         selectedIndices.add(pairIndex);

         paletteAdapter.setSelectedPositions(selectedIndices);

         int index = Math.max(selectedIndices.get(0), selectedIndices.get(1));
         RecyclerViewScroller.scrollToPosition(getColorGridView(), index);
      }
   }

   private void loadPaletteColors(int index)
   {
      // During a pending shimmer switch the button shows the requested state and no colours are
      // loaded.
      if (hasPendingSwitch)
      {

         shimmerSwitcherBtn.setActivated(targetActivated);
      }
      else
      {

         ColorAdapter adapter = getPaletteAdapter();
         // An index outside the adapter, such as -1 when nothing is selected, or a null adapter,
         // loads nothing.
         if (adapter != null && index >= 0 && index < adapter.getItemCount())
         {
            ColorItem colorItem = (ColorItem) adapter.getItem(index);
            // Colours load on the background scheduler and the button is set on the main thread;
            // errors are only logged.
            addDisposable(
               colorItem
                  .loadColors()
                  .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe((Consumer<List<YMKPrimitiveData.DetectedColor>>) this::setPatternHolders, RxSchedulers.LOG_ERROR));
         }
      }
   }

   private void setPatternHolders(List<YMKPrimitiveData.DetectedColor> colors) throws Exception
   {
      // The button is activated only when every loaded colour has shimmer on, as decided by
      // allEnabled.
      shimmerSwitcherBtn.setActivated(allEnabled(colors));
   }

   private Completable scrollToSelectedPattern()
   {

      // The button is set at once, before any load, because resolveIntensity reads its state when
      // storeColorsForPage runs.
      shimmerSwitcherBtn.setActivated(targetActivated);


      List<Single<List<YMKPrimitiveData.DetectedColor>>> allItems = new ArrayList<>();

      for (int i = 0; i < paletteAdapter.getItemCount(); i++)
      {
         ColorItem item = paletteAdapter.getItem(i);
         if (item.getPalette() != Palette.NONE)
         {
            // Each non-empty palette's load stores its colors and is collected for the combined
            // completion.
            int index = i;
            // The index is copied into a local so the lambda can capture it; each store runs on
            // the main thread, where the adapter is touched.
            Single<List<YMKPrimitiveData.DetectedColor>> single = item.loadColors()
               .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
               .observeOn(AndroidSchedulers.mainThread())
               .doOnSuccess(
                  (Consumer<List<YMKPrimitiveData.DetectedColor>>) colors -> storeColorsForPage(index, colors));
            allItems.add(single);
         }
      }

      // The Completable finishes when the combined loads of all non-NONE palettes finish; with no
      // such palettes the list passed in is empty.
      return Completable.fromSingle(RxUtils.whenAll(allItems));
   }

   private void storeColorsForPage(int index, List<YMKPrimitiveData.DetectedColor> colors) throws Exception
   {
      // Each colour of the row is rewritten with the target shimmer flag and an intensity of 100
      // or 0 taken from the button, then the row is redrawn on its own.
      ColorItem item = paletteAdapter.getItem(index);
      for (YMKPrimitiveData.DetectedColor c : colors)
      {
         c.setShimmerEnabled(targetActivated);
         c.setShimmer(resolveIntensity(c));
      }
      item.setColors(colors);
      paletteAdapter.notifyItemChanged(index);
   }

   /**
    * Collects the distinct shimmer flags: a set of one value returns that value, anything else
    * returns false. Example: flags true, true give {true} and true; true, false give a set of two
    * and false; an empty list gives an empty set and false.
    */
   private static boolean allEnabled(Iterable<YMKPrimitiveData.DetectedColor> colors)
   {
      Collection<Boolean> enabled = new HashSet<>();
      for (YMKPrimitiveData.DetectedColor color : colors)
      {
         enabled.add(color.isShimmer());
      }
      return (enabled.size() == 1) ? enabled.iterator().next() : false;
   }



   /**
    * With no pending switch the colour keeps its stored shimmer intensity; after a switch, an
    * activated button gives 100 and an inactive one gives 0.
    */
   private int resolveIntensity(YMKPrimitiveData.DetectedColor color)
   {
      if (!hasPendingSwitch)
      {
         return color.getShimmer();
      }
      else
      {
         return shimmerSwitcherBtn.isActivated() ? 100 : 0;
      }
   }

   @Override
   protected void refreshPanel(boolean viewCreated)
   {
      // After a shimmer switch, every palette is rewritten first so the refreshed lists show the
      // new shimmer; the base refresh then runs on the main thread once that is done.
      if (hasPendingSwitch)
      {
         addDisposable(scrollToSelectedPattern()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(() -> refreshPanelBase(viewCreated))
            .subscribe());
      }
      else
      {
         super.refreshPanel(viewCreated);
      }
   }

   /**
    * Wrapper that lets the lambda in refreshPanel call the base class's refreshPanel.
    */
   private void refreshPanelBase(boolean viewCreated) throws Exception
   {
      super.refreshPanel(viewCreated);
   }

   @Override
   protected void refreshIfVisible(boolean isInitTabSelect)
   {
      // Trace section covering the refresh; it is closed at the end of the method.
      TraceLogger.TraceSection t = TraceLogger.begin("CameraEyeShadowPanel", "afterInitRecyclerView");

      super.refreshIfVisible(isInitTabSelect);

      // Syncs the shimmer button with the selected palette after the base refresh has set up the
      // adapters.
      loadPaletteColors(getPaletteAdapter().getSelectedPosition());

      dividerGroup.setVisibility(skuUnit.isSkuSelected() ? View.VISIBLE : View.GONE);
      // The pattern menu container is shown only while the pattern list is visible.
      patternMenuContainer.setVisibility(getPatternRecyclerView().getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

      t.close();
   }

   @Override
   protected int getLayoutResId()
   {
      // Video mode and video consultation use the video layout; every other case uses the
      // still-camera layout.
      return (camera.isVideoMode() || VideoConsultationUtility.isVideoConsultation()) ? R.layout.panel_unit_live_2gridview_video_eye_shadow : R.layout.panel_unit_live_2gridview_camera_eye_shadow;
   }

   @Override
   public BeautyMode getBeautyMode()
   {
      return BeautyMode.EYE_SHADOW;
   }

   @Override
   protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect()
   {
      // Any Throwable here, including a failed null check on the selected palette or pattern, ends
      // in the fallback future from createApplyFuture.
      try {
         ColorItem color = paletteAdapter.getSelectedItem();
         PatternItem pattern = patternAdapter.getSelectedItem();

         ActivityIntentSource.checkNotNull(color);
         ActivityIntentSource.checkNotNull(pattern);

         String c = color.getPalette().getId();
         String p = pattern.getPattern().getId();

         List<YMKPrimitiveData.DetectedColor> colors = color.getColors();
         List<YMKPrimitiveData.DetectedColor> listYMKPrimitiveEyeColor;
         // Sub-palettes carry an index string; whole palettes have an empty one and take the other
         // branch.
         if (!TextUtils.isEmpty(color.getPalette().getIndexString()))
         {
            // Sub-palette: take the stored intensities and keep only the sub-palette's colors
            List<Integer> subColorPos = PanelDataCenter.getSubColorIntensities(p, c, color.getPalette().getIndexString());
            // Intensity i goes to the colour at sub-colour index i. Example: indices [2, 4], five
            // colours and intensities [60, 80] set colours[2] to 60 and colours[4] to 80 and send
            // [colours[2], colours[4]]. Indices past the colour list, or with no intensity, are
            // skipped.
            for (int i = 0; i < color.getPalette().getIndices().size(); i++)
            {
               if (i < subColorPos.size() && color.getPalette().getIndices().get(i) < colors.size())
               {
                  colors.get(color.getPalette().getIndices().get(i)).setIntensity(subColorPos.get(i));
               }
            }
            listYMKPrimitiveEyeColor = new ArrayList<>();
            for (int i = 0; i < color.getPalette().getIndices().size(); i++)
            {
               if (color.getPalette().getIndices().get(i) < colors.size())
               {
                  listYMKPrimitiveEyeColor.add(colors.get(color.getPalette().getIndices().get(i)));
               }
            }
         }
         else
         {
            List<Integer> subColorPos = PanelDataCenter.getIntensities(p, c);
            // The shimmer toggle is written only while a switch is pending and only into palettes
            // whose shimmer intensity is above zero; other palettes keep their stored shimmer.
            if (hasPendingSwitch && PanelDataCenter.getPaletteInfo(p, c).getShimmerIntensity() > 0)
            {
               for (YMKPrimitiveData.DetectedColor ymkPrimitiveColor : colors)
               {
                  ymkPrimitiveColor.setShimmerEnabled(targetActivated);
                  ymkPrimitiveColor.setShimmer(resolveIntensity(ymkPrimitiveColor));
               }

               color.setColors(colors);
            }
            // The whole colour list is sent as the effect colours for a whole palette.
            TemplateConsts.ColorIntensity.apply(colors, subColorPos, 0);
            listYMKPrimitiveEyeColor = colors;
         }

         // Posted to the main thread because this method can run on the apply executor (see
         // isPatternEnabled) and isUnitReady changes adapter selection.
         AppContext.post(this::isUnitReady);

         ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(p).setPaletteGuid(c).setColors(listYMKPrimitiveEyeColor);
         // The effect is recorded in PanelDataCenter before the request is built and applied.
         PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
         // The request source gets the full colour list plus the sub-colour indices, while
         // setColors above got only the colours that are shown.
         ApplyEffectCtrl.ApplyEffectRequest applyEffectCtrlData = builder.setSource(buildEyeShadowRequest(
                 p, c, colors, color.getPalette().getIndices()))
                 .build();

         ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> task = camera.getCameraSettings().apply(applyEffectCtrlData);

         // Effectively final copy so the anonymous listener can capture it.
         List<YMKPrimitiveData.DetectedColor> appliedColors = listYMKPrimitiveEyeColor;
         FutureBinder.addCallback(task, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>()
         {
            @Override
            public void onComplete()
            {
               // When the apply finishes, on the main thread, the paired highlight is restored and
               // the picker gets the applied colours unless the user is editing in it.
               isUnitReady();

               if(!colorPicker.isEditing())
                  applyColorList(appliedColors);
            }
         }, CallingThread.MAIN);

         return task;
      } catch (Throwable t) {
         return createApplyFuture();
      }
   }




   /**
    * Builds one layer per sub-colour index, or one per colour when there are no indices. Layer i
    * takes colour index subColorIndex[i] when that index is inside eyeColors, otherwise i, and
    * position i. Example: indices [1, 3] with four colours give layers (1, 0) and (3, 1); indices
    * [1, 7] give (1, 0) and (1, 1), because 7 falls back to i = 1.
    */
   public static Object buildEyeShadowRequest(String pattern, String palette, List<YMKPrimitiveData.DetectedColor> eyeColors, List<Integer> subColorIndex)
   {
      List<EyeShadowItem> data = new ArrayList<>();

      int size = CollectionUtils2.isEmpty(subColorIndex) ? eyeColors.size() : subColorIndex.size();

      for (int i = 0; i < size; i++)
      {
         EyeShadowItem eyeShadowItem = new EyeShadowItem(pattern, palette,
            i < subColorIndex.size() && subColorIndex.get(i) < eyeColors.size() ? subColorIndex.get(i) : i, i, eyeColors);

         data.add(eyeShadowItem);
      }

      return new EyeShadowSource(data);
   }

   @Override
   void doEnter()
   {
      super.doEnter();

      // With no item animator, the notifyItemChanged calls made while palettes reload redraw rows
      // without change animations.
      paletteRecycler.setItemAnimator(null);
   }

   @Override
   Completable initRecyclerViewsAsync()
   {
      // Once the lists are set up asynchronously, the paired palette highlight is applied.
      return super.initRecyclerViewsAsync().doOnComplete(this::isUnitReady);
   }

   @Override
   protected List<Pattern2> createLocalSkuCompletable()
   {
      // For a selected SKU on a whole palette, the patterns come from the local lookup for the
      // palette and pattern ids, each wrapped with the selected SKU; with no match the adapter's
      // SKU colours are used.
      if (skuUnit.isSkuSelected() && TextUtils.isEmpty(skuUnit.getSelectedPalette().getIndexString()))
      {
         List<Pattern2> list = new ArrayList<>();
         for (String name : LocalPatternLookup.findPatternGuids(skuUnit.getSelectedPalette().getId(), skuUnit.getSelectedPattern().getId()))
         {
            list.add(new Pattern2(skuUnit.getSelectedSku(), name));
         }

         return list.isEmpty() ? paletteAdapter.getSkuColors(skuUnit) : list;
      }
      else
      {
         // Sub-palettes, or no selected SKU: custom mode takes the unit's patterns, other modes
         // take the adapter's SKU colours.
         return paletteAdapter.isCustomMode() ? skuUnit.getPatterns() : paletteAdapter.getSkuColors(skuUnit);
      }
   }

   @Override
   protected CameraPaletteAdapter createPaletteAdapter(boolean selectable)
   {
      // The perfect SKU gets its own adapter; when its data finishes loading, loadPatterns
      // reapplies a pending shimmer switch. Other SKUs use the SKU adapter, the only type
      // isUnitReady pairs rows for.
      if (skuUnit.getSelectedSku() == SkuManager2.PERFECT_SKU)
      {
         CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter adapter = new CameraPaletteAdapter.EyeShadowPerfectPaletteAdapter(getActivity(), selectable);
         adapter.setDataLoadedCallback(this::loadPatterns);
         return adapter;
      }

      return new CameraPaletteAdapter.EyeShadowSkuPaletteAdapter(getActivity(), selectable);
   }

   private void loadPatterns()
   {
      // With no pending switch nothing happens; otherwise every palette is rewritten with the
      // toggled shimmer and errors are only logged.
      if (hasPendingSwitch)
      {
         addDisposable(scrollToSelectedPattern()
            .subscribe(Functions.EMPTY_ACTION, RxSchedulers.LOG_ERROR));
      }
   }

   @Override
   DataEditCenter.DataEditRecord getEditCenterData()
   {
      return MakeupDataFactory.createEyeShadowData();
   }

   @Override
   public SkuPanel.SkuPanelListener getDefaultSkuMode()
   {
      return skuListener;
   }

   @Override
   protected void resetPanels()
   {
      // The selected palette is saved before the base reset, so restorePaletteSelection can find
      // it again in the rebuilt list.
      selectedSku = skuUnit.getSelectedPalette();
      super.resetPanels();
   }

   @Override
   void restorePaletteSelection()
   {
      applyPendingSelection();
   }

   private void applyPendingSelection()
   {
      try
      {
         // No saved palette, custom mode or an empty id skips the search; the finally block still
         // runs.
         if (selectedSku == Palette.NONE)
         {
            return;
         }

         if (paletteAdapter.isCustomMode())
         {
            return;
         }

         String paletteId = selectedSku.getId();
         if (TextUtils.isEmpty(paletteId))
         {
            return;
         }

         for (int i = 0; i < paletteAdapter.getItemCount(); i++)
         {
            Palette palette = paletteAdapter.getItem(i).getPalette();

            // Header rows are skipped; a match needs both the same palette id and the same
            // sub-palette index string.
            if (paletteAdapter.isHeader(i))
            {
               continue;
            }

            if (ActivityIntentSource.isEqual(paletteId, palette.getId()) &&
                  selectedSku.getIndexString().equals(palette.getIndexString()))
            {

               paletteAdapter.setSelectedPosition(i);

               RecyclerViewScroller.scrollToPosition(getColorGridView(), i);

               return;
            }
         }
      }
      finally
      {
         // Runs on every exit, even after a match: the saved palette is used only once, and
         // outside custom mode the base restore always follows.
         selectedSku = Palette.NONE;

         if (!paletteAdapter.isCustomMode())
         {
            super.restorePaletteSelection();
         }
      }
   }

   private void updateAfterSelection()
   {
      // The picker's callbacks below tie its edits to the camera session, ColorPaletteEditor and
      // ColorPaletteStore.
      colorPicker = ColorPickerUnit.create(this, new InvokeAction() {
         // Session source saved by startCompare and put back by stopCompare; getAndSet(null) makes
         // a second stopCompare do nothing.
         private AtomicReference<EyeShadowSource> savedSource = new AtomicReference<>();

         @Override
         public void setColors(List<YMKPrimitiveData.DetectedColor> colors)
         {
            // The edited colours are applied first; in custom mode the adapter then gets the
            // selected palette's colours and guid so the custom row matches.
            applySelectedEffect();
            if (paletteAdapter.isCustomMode())
            {
               YMKPrimitiveData.ColorPrimitive primitiveData = getPaletteAdapter().getSelectedItem().getPalette().getData();
               ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).setCustomColors(primitiveData.getColors(), primitiveData.getGuid());
            }
         }

         @Override
         public Completable prepare()
         {
            ColorItem colorItem = getPaletteAdapter().getSelectedItem();
            Palette palette = colorItem.getPalette();
            // The session layer at the picker's selected index gives the colour index, and that
            // layer's colour is written to ColorPaletteEditor under SKU, palette and colour index
            // before the picker's colours are applied.
            EyeShadowSource colorSource = (EyeShadowSource) CameraSessionManager.getInstance().getSource(BeautyMode.EYE_SHADOW);
            List<EyeShadowItem> data = colorSource.getItems();
            EyeShadowItem eyeShadowItem = data.get(colorPicker.getSelectedIndex());

            ColorPaletteEditor.getInstance().updateColor(
               palette.getSkuGuid(),
               palette.getId(),
               eyeShadowItem.getColorIndex(),
               eyeShadowItem.getColors().get(eyeShadowItem.getColorIndex()));

            return applySelectedEffectCompletable();
         }

         @Override
         public void onColorEdited()
         {
            // Each edit may write the palette's colours into ColorPaletteStore; see
            // saveSessionColors.
            saveSessionColors();

         }

         @Override
         public void onUploadConfirmed()
         {
            paletteAdapter.refresh();
         }


         @Override
         public void reset()
         {
            ColorItem colorItem = getPaletteAdapter().getSelectedItem();
            Palette palette = colorItem.getPalette();
            Pattern2 pattern = getPatternAdapter()
               .getSelectedItem()
               .getPattern();

            // Records come from the stored or session source of loadSessionSource.
            List<DataEditCenter.DataEditRecord.Item> records = Lists.transform(loadSessionSource().getItems(), item -> toEditRecord(item));

            // Each layer keeps the colour at its colour index.
            List<YMKPrimitiveData.DetectedColor> originMakeupColors = new ArrayList<>(Lists.transform(records,
               record -> record.getColors().get(record.getColorIndex())));

            BusySession session = startBusySession();

            for (int i = 0; i < originMakeupColors.size(); i++)
            {
               // Whole palettes save colour i under index i; sub-palettes map i through their
               // indices, so indices [2, 4] save colour 0 under 2 and colour 1 under 4.
               int subColorIndex = TextUtils.isEmpty(palette.getIndexString()) ? i : palette.getIndices().get(i);
               ColorPaletteEditor.getInstance().saveColor(palette.getSkuGuid(), palette.getId(), subColorIndex, originMakeupColors.get(i));
            }
            // The order matters: apply and back up the original colours, restore any stored backup
            // through PanelDataCenter, then delete the backup entry, which happens only on
            // success. The busy session is closed on success and on error alike.
            addDisposable(
               Completable.defer((Callable<CompletableSource>) () -> applyColors(originMakeupColors, palette, pattern))
                  .andThen(Completable.defer((Callable<CompletableSource>) () -> loadStoredColors(palette)))
                  .observeOn(AndroidSchedulers.mainThread())
                  .doFinally(session::close)
                  .subscribe(() -> deleteStoredColors(palette), RxSchedulers.LOG_ERROR));
         }

         // Copies one layer's guids, colour index, position and colours into an edit record item.
         private DataEditCenter.DataEditRecord.Item toEditRecord(EyeShadowItem eyeShadowItem)
         {

            return new DataEditCenter.DataEditRecord.Item(
               Objects.requireNonNull(eyeShadowItem).getPatternGuid(),
               eyeShadowItem.getPaletteGuid(),
               eyeShadowItem.getColorIndex(),
               eyeShadowItem.getPosition(),
               eyeShadowItem.getColors()
            );
         }

         // Pushes the colours to the picker, applies them, then backs them up on the main thread.
         private CompletableSource applyColors(List<YMKPrimitiveData.DetectedColor> originMakeupColors, Palette palette, Pattern2 pattern) throws Exception
         {
            // An empty list applies nothing and returns Completable.complete().
            if (!CollectionUtils2.isEmpty(originMakeupColors))
            {
               applyColorList(originMakeupColors);

               return applySelectedEffectCompletable()
                  .observeOn(AndroidSchedulers.mainThread())
                  .andThen(Completable.fromRunnable((Runnable) () -> persistColors(originMakeupColors, palette, pattern)));
            }

            return Completable.complete();
         }


         private void persistColors(List<YMKPrimitiveData.DetectedColor> originMakeupColors, Palette palette, Pattern2 pattern)
         {
            // The picker is set again after the apply, then the palette's current colours are
            // backed up under palette, pattern and sub-palette keys.
            applyColorList(originMakeupColors);
            ColorPaletteStore.getInstance().backup(palette.getId(), pattern.getId(), palette.getIndexString());
         }

         private CompletableSource loadStoredColors(Palette palette) throws Exception
         {
            // A null backup entry makes the Maybe empty, so nothing is restored and the
            // Completable just completes.
            return Maybe.fromCallable(() -> ColorPaletteStore.getInstance().getBackupEntry(palette.getId(), palette.getIndexString()))
               .flatMapCompletable(entry -> buildColorCompletable(entry));
         }

         private CompletableSource buildColorCompletable(ColorPaletteStore.ColorPaletteEntry entry) throws Exception
         {
            // Restores the backed-up colours under the entry's own palette and pattern guids.
            return PanelDataCenter.restoreColors(
               entry.getPaletteGuid(),
               entry.getPatternGuid(),
               PanelDataCenter.toColorData((Iterable) entry.getColors()));
         }


         private void deleteStoredColors(Palette palette) throws Exception
         {
            // Runs only after a successful restore, so a failed reset leaves the backup in place.
            ColorPaletteStore.getInstance().removeBackupEntry(palette.getId(), palette.getIndexString());
         }

         @Override
         public void startCompare()
         {
            // Shows the stored or session colours, keeping the session's current source so
            // stopCompare can bring it back.
            EyeShadowSource source = loadSessionSource();
            if (source != null)
            {
               savedSource.set((EyeShadowSource) CameraSessionManager.getInstance().getSource(BeautyMode.EYE_SHADOW));
               applyAsync(buildColorRequest(source));
            }
         }

         @Override
         public void stopCompare()
         {
            EyeShadowSource source = savedSource.getAndSet(null);
            if (source != null)
            {
               applyAsync(buildColorRequest(source));
            }
         }

         @Override
         public void openCamera()
         {
            startColorPickerActivity();
         }

         Completable applySelectedEffectCompletable()
         {
            // Builds the palette's full colour list with the picker's edits. For a sub-palette,
            // picker colour i replaces position indices[i]: indices [1, 3] and picker colours [a,
            // b] turn [c0, c1, c2, c3] into [c0, a, c2, b]; extra picker colours are ignored. A
            // whole palette takes the picker's list as it is.
            List<YMKPrimitiveData.DetectedColor> mColors = colorPicker.getColors();
            List<Integer> subColorIndices = getPaletteAdapter().getSelectedItem().getPalette().getIndices();
            YMKPrimitiveData.ColorPrimitive colorData = getPaletteAdapter().getSelectedItem().getPalette().getData();
            YMKPrimitiveData.PatternData pattern = getPatternAdapter().getSelectedItem().getPattern().getData();
            List<YMKPrimitiveData.DetectedColor> ymkPrimitiveColors = PanelDataCenter.getColors(colorData);
            if (!TextUtils.isEmpty(skuUnit.getSelectedPalette().getIndexString()))
            {
               for (int i = 0; i < mColors.size(); i++)
               {
                  if (i < subColorIndices.size())
                  {
                     ymkPrimitiveColors.set(subColorIndices.get(i), mColors.get(i));
                  }
               }
               colorData.setColorIndices(subColorIndices);
            }
            else
            {
               ymkPrimitiveColors = mColors;
            }



            if (paletteAdapter.isCustomMode() && paletteAdapter instanceof CameraPaletteAdapter.EyeShadowSkuPaletteAdapter)
            {
               ((CameraPaletteAdapter.EyeShadowSkuPaletteAdapter) paletteAdapter).setCustomColors(ymkPrimitiveColors, colorData.getGuid());
            }

            // Intensities are taken from the picker colours, one per picker colour, not from the
            // merged list.
            List<Integer> colorLineList = new ArrayList<>();
            for (YMKPrimitiveData.DetectedColor color : mColors)
            {
               colorLineList.add(color.getIntensity());
            }

            colorData.setIntensities(colorLineList);


            return PanelDataCenter.applyPalette(colorData, pattern, CameraSessionManager.getInstance(), getBeautyMode());
         }

         EyeShadowSource loadSessionSource()
         {
            // Uses the colours stored for the selected palette, pattern and sub-palette when there
            // are any; otherwise the session's live eye-shadow source is returned.
            YMKPrimitiveData.ColorPrimitive primitiveColor = paletteAdapter.getSelectedItem().getPalette().getData();
            YMKPrimitiveData.PatternData pattern = patternAdapter.getSelectedItem().getPattern().getData();

            DataEditCenter editCenter = MakeupDataFactory.createMakeupData();

            // Makes sure the edit data holds an eye-shadow record before it is read.
            editCenter.setRecord(BeautyMode.EYE_SHADOW, editCenter.getRecord(BeautyMode.EYE_SHADOW) == null ? MakeupDataFactory.createEyeShadowData() : editCenter.getRecord(BeautyMode.EYE_SHADOW));

            List<YMKPrimitiveData.DetectedColor> ymkPrimitiveColors = ColorPaletteStore
               .getInstance()
               .getColors(primitiveColor.getGuid(), pattern.getGuid(), paletteAdapter.getSelectedItem().getPalette().getIndexString());

            if (CollectionUtils2.isEmpty(ymkPrimitiveColors))
            {
               return (EyeShadowSource) CameraSessionManager.getInstance().getSource(BeautyMode.EYE_SHADOW);
            }
            else
            {
               DataEditCenter.DataEditRecord record = editCenter.getRecord(BeautyMode.EYE_SHADOW);

               List<DataEditCenter.DataEditRecord.Item> list = new ArrayList<>();

               // Every layer keeps its guids, colour index and position but gets the stored colour
               // list.
               for (DataEditCenter.DataEditRecord.Item subRecord : record.getItems())
               {
                  list.add(new DataEditCenter.DataEditRecord.Item(subRecord.getPatternGuid(), subRecord.getPaletteGuid(), subRecord.getColorIndex(), subRecord.getPosition(),
                     ymkPrimitiveColors));
               }

               record.setItems(list);

               editCenter.setRecord(BeautyMode.EYE_SHADOW, record);

               // The source is rebuilt with the selected palette's sub-colour indices, laid out as
               // in buildEyeShadowRequest.
               return (EyeShadowSource) EyeShadowPanel2.buildEyeShadowRequest(
                  editCenter.getRecord(BeautyMode.EYE_SHADOW).getPatternGuid(),
                  editCenter.getRecord(BeautyMode.EYE_SHADOW).getPaletteGuid(),
                  ymkPrimitiveColors,
                  paletteAdapter.getSelectedItem().getPalette().getIndices());
            }
         }

         void saveSessionColors()
         {
            // No current eye-shadow record means nothing to save.
            DataEditCenter.DataEditRecord editRecord = MakeupDataFactory.createEyeShadowData();

            if (editRecord == null)
            {
               return;
            }

            // If the store already holds an entry for this palette, pattern and sub-palette,
            // nothing is written.
            boolean isNewSession = ColorPaletteStore.getInstance().contains(editRecord.getPaletteGuid(), editRecord.getPatternGuid(), skuUnit.getSelectedPalette().getIndexString());
            if (isNewSession)
            {
               return;
            }
            ColorPaletteStore.ColorPaletteEntry entry = ColorPaletteStore.getInstance().getEntry(editRecord.getPaletteGuid(), skuUnit.getSelectedPalette().getIndexString());

            ImmutableList.Builder<YMKPrimitiveData.DetectedColor> builder = ImmutableList.builder();
            // An entry stored for the palette gives the base colours; each one takes its intensity
            // from the same position in the first layer's colours.
            if (entry != null)
            {
               for (int i = 0; i < entry.getColors().size(); i++)
               {
                  YMKPrimitiveData.DetectedColor current = new YMKPrimitiveData.DetectedColor(entry.getColors().get(i));
                  current.setIntensity(editRecord.getItems().get(0).getColors().get(i).getIntensity());
                  builder.add(current);

               }
            }
            else
            {
               // Otherwise the first layer's colours are the base, and each layer overwrites its
               // own colour index with the adjusted colour from ColorPaletteEditor (intensity kept
               // from the layer) or, when there is none, with the layer's own colour.
               List<YMKPrimitiveData.DetectedColor> finalColors = new ArrayList<>(editRecord.getItems().get(0).getColors());
               for (DataEditCenter.DataEditRecord.Item ymkEditRecords : editRecord.getItems())
               {
                  if (ColorPaletteEditor.getInstance().isAdjusted(skuUnit.getSelectedPalette().getSkuGuid(), skuUnit.getSelectedPalette().getId(), ymkEditRecords.getColorIndex()))
                  {
                     YMKPrimitiveData.DetectedColor c = ColorPaletteEditor.getInstance().getColor(skuUnit.getSelectedPalette().getSkuGuid(), skuUnit.getSelectedPalette().getId(), ymkEditRecords.getColorIndex());
                     if (c != null)
                     {
                        YMKPrimitiveData.DetectedColor mergeColor = new YMKPrimitiveData.DetectedColor(c);
                        int color = ymkEditRecords.getColors().get(ymkEditRecords.getColorIndex()).getIntensity();
                        mergeColor.setIntensity(color);

                        finalColors.set(ymkEditRecords.getColorIndex(), mergeColor);


                     }
                     else
                     {
                        finalColors.set(ymkEditRecords.getColorIndex(), ymkEditRecords.getColors().get(ymkEditRecords.getColorIndex()));
                     }
                  }
                  else
                  {
                     finalColors.set(ymkEditRecords.getColorIndex(), ymkEditRecords.getColors().get(ymkEditRecords.getColorIndex()));
                  }
               }

               builder.addAll(finalColors);
            }
            // The merged colours are stored under the palette, pattern and sub-palette, so
            // loadSessionSource finds them next time.
            ColorPaletteStore.ColorPaletteEntry newEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
               .setBeautyMode(getBeautyMode())
               .setPaletteGuid(editRecord.getPaletteGuid())
               .setPatternGuid(editRecord.getPatternGuid())
               .setSubPaletteGuid(skuUnit.getSelectedPalette().getIndexString())
               .setColors(builder.build())
               .build();

            ColorPaletteStore.getInstance().put(newEntry);
         }

         private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> buildColorRequest(EyeShadowSource source)
         {
            // A source with no layers re-applies the current selection and returns a failed
            // future.
            if (CollectionUtils2.isEmpty(source.getItems()))
            {

               applySelectedEffect();
               return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
            }

            // Each layer gives the colour at its own colour index; the picker is refilled with
            // them before the apply.
            List<YMKPrimitiveData.DetectedColor> eyeShadowColors = Lists.transform(source.getItems(), new Function()
            {
               @Override
               public Object apply(Object sourceItem)
               {
                  return toColorPrimitive((EyeShadowItem) sourceItem);
               }

               public YMKPrimitiveData.DetectedColor toColorPrimitive(EyeShadowItem eyeShadowItem)
               {
                  return Objects.requireNonNull(eyeShadowItem).getColors().get(eyeShadowItem.getColorIndex());
               }
            });

            applyColorList(eyeShadowColors);

            // The pattern and palette guids of the request come from the first layer.
            ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder().setBeautyMode(getBeautyMode())
               .setPatternGuid(source.getItems().get(0).getPatternGuid())
               .setPaletteGuid(source.getItems().get(0).getPaletteGuid())
               .setColors(eyeShadowColors);
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

            return camera.getCameraSettings().apply(builder.setSource(source).build());

         }
      });

   }

   @Override
   void onSkuMetadataChanged(SkuMetadata sku)
   {
      // The picker is keyed to the current SKU guid.
      colorPicker.setSkuId(sku.getGuid());
   }

   @Override
   protected void onSkuPanelHidden()
   {
      // The picker stays disabled while no applied colours are shown.
      colorPicker.setEnabled(false);
   }

   @Override
   protected void onSkuPanelShown()
   {
      // In console mode the selected SKU is downloaded before the palettes are reloaded; otherwise
      // they are reloaded at once.
      runSkuTask(SkuDownloader.ConsoleSkuDownloader.isActive()
         ? createConsoleSkuTask(skuUnit, getBeautyMode(), paletteAdapter)
         : createSkuTask(skuUnit, getBeautyMode(), paletteAdapter));
   }

   /** Runs a task that brings the shown SKU panel's palettes into the list; a failure is logged. */
   private void runSkuTask(Completable task)
   {
      // The palette selection is set up on the main thread once the task completes.
      addDisposable(task.observeOn(AndroidSchedulers.mainThread()).subscribe(() -> initPaletteSelection(), RxSchedulers.LOG_ERROR));
   }

   /** Console mode: the unit's SKU is downloaded through the console downloader first. */
   private Completable createConsoleSkuTask(SkuUnit unit, BeautyMode mode, CameraPaletteAdapter adapter)
   {
      // The download future runs on the background scheduler, and the SKU reload follows only if
      // it succeeds.
      return Completable.fromFuture(new SkuDownloader.ConsoleSkuDownloader(getActivity(), java.util.Collections.singletonList(unit.getSelectedSku().getGuid())).download(false))
         .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
         .andThen(createSkuTask(unit, mode, adapter));
   }

   /** The unit's SKUs of the mode are queried again and the adapter takes the selected SKU's palettes. */
   private Completable createSkuTask(SkuUnit unit, BeautyMode mode, CameraPaletteAdapter adapter)
   {
      // The SKUs are refreshed on the main thread, and only after that does the adapter take the
      // unit's palettes.
      return Completable.fromAction(() -> unit.refreshSkus(false, SkuUnit.SeriesCallback.NO_OP_CALLBACK))
         .subscribeOn(AndroidSchedulers.mainThread())
         .andThen(Completable.fromAction(() -> adapter.setItems(unit.getPalettes())));
   }

   private void applyColorList(List<YMKPrimitiveData.DetectedColor> colors)
   {
      // An empty or null list disables the picker instead of clearing its colours.
      if (!CollectionUtils2.isEmpty(colors))
      {
         colorPicker.setColors(colors);
         colorPicker.setEnabled(true);
      }
      else
      {
         colorPicker.setEnabled(false);
      }
   }

   /**
    * The panel always reports a back target.
    */
   @Override
   boolean hasBackTarget()
   {
      return true;
   }
}
