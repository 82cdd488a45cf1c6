/*
 * Runs the live-camera eye-contact makeup panel, where a pattern list and a palette grid share one
 * grid view and every choice is written into the shared skuUnit. Taps, flings and seek bars lead
 * into selectPattern or selectPalette, then applySelectedEffect. applyEffect builds a camera apply
 * request from the selected pattern and palette, colors resolved from the SKU unit, and a size
 * taken from PanelDataCenter. When a request completes, its colors go to the color picker unit,
 * whose InvokeAction callbacks edit, save, compare and reset palette colors through
 * ColorPaletteStore and DataEditCenter. initColorPickerUnit runs in onActivityCreated, before any
 * callback that reads colorPickerUnit. Color-intensity and size seek bars exist only when the test
 * config enables them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.InvokeAction;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteStore;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class CameraEyeColorPanel extends CameraPatternPalettePanel
{
    private ColorPickerUnit colorPickerUnit;   // Set by {@link #initColorPickerUnit()}
    /**
     * Stays null unless the seek-bar test flag was on in onActivityCreated, so every use is
     * guarded by the same flag.
     */
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit sizeSeekBar;
    /**
     * Tryout listener handed out by getDefaultSkuMode; one instance is kept for the panel's
     * lifetime.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new EyeColorListener(this);

    @Override
    public void onActivityCreated(final Bundle bundle)
    {
        // The superclass call has to come first, because createSeekBars reads getView(), which
        // exists only after the fragment's view has been created.
        super.onActivityCreated(bundle);
        initColorPickerUnit();
        final TestConfigHelper testConfigHelper = TestConfigHelper.getInstance();
        if (testConfigHelper.isSeekBarTestEnabled())
        {
            createSeekBars();
        }
    }

    @Override
    protected int getLayoutResId()
    {
        // Seek-bar layouts are chosen only under the test flag, split by video or photo mode;
        // otherwise the inherited layout is used.
        final TestConfigHelper testConfigHelper = TestConfigHelper.getInstance();
        if (!testConfigHelper.isSeekBarTestEnabled())
        {
            return super.getLayoutResId();
        }
        else
        {
            if (super.camera.isVideoMode())
            {
                return R.layout.panel_unit_live_2gridview_video_seekbar;
            }
            else
            {
                return R.layout.panel_unit_live_2gridview_camera_seekbar;
            }
        }
    }

    private void createSeekBars()
    {
        colorSeekBar = new SeekBarUnit.FirstSeekBarUnit(getView())
        {
            @Override
            protected void onProgressDispatched(final int progress, final boolean fromUser, final boolean isTracking)
            {
                // Only user drags re-apply the effect, so progress set by code (for example, seek
                // bars bound through addSeekBars) does not start an apply.
                if (fromUser)
                {
                    applyEffect();
                }
            }
        };
        colorSeekBar.setTitle(R.string.beautifier_color);
        sizeSeekBar = new SeekBarUnit.SecondSeekBarUnit(getView())
        {
            @Override
            protected void onProgressDispatched(final int progress, final boolean fromUser, final boolean isTracking)
            {
                if (fromUser)
                {
                    applyEffect();
                }
            }
        };
        sizeSeekBar.setTitle(R.string.beautifier_size);
        // During a video consultation both seek bars are forced hidden, although they are still
        // created and bound.
        if (VideoConsultationUtility.isVideoConsultation())
        {
            colorSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
            sizeSeekBar.addFlag(SeekBarUnit.Flag.MODE_FORCE_HIDE);
        }
    }

    @Override
    Completable initRecyclerViewsAsync()
    {
        // The grid is set up synchronously, and doEnter waits for the async pattern load so that
        // palette setup sees the loaded patterns.
        setupRecyclerView();
        return initPatternRecyclerView()
                .doOnComplete(this::doEnter);
    }

    @Override
    void doEnter()
    {
        final TraceLogger.TraceSection traceSection = TraceLogger.begin("CameraEyeColorPanel", "initPaletteRecyclerView");
        super.setupPaletteItems();
        super.paletteAdapter.clearSelection();
        // Palettes are loaded only for a built-in SKU or when a real pattern is selected;
        // otherwise the palette adapter stays empty and unselected.
        if (super.skuUnit.isBuiltinSku() || super.skuUnit.getSelectedPattern() != SkuUnit.Pattern2.NONE)
        {
            final TraceLogger.TraceSection getPalettesSection = TraceLogger.begin("CameraEyeColorPanel", "getPalettes");
            final List<SkuUnit.Palette> palettes = super.skuUnit.getPalettes();
            getPalettesSection.close();
            final TraceLogger.TraceSection setPalettesSection = TraceLogger.begin("CameraEyeColorPanel", "setPalettes");
            super.paletteAdapter.setItems(palettes);
            setPalettesSection.close();
        }
        // On entry the grid always shows palettes; switchMainMenu may later swap in the pattern
        // adapter.
        super.getColorGridView().setAdapter(super.paletteAdapter);
        super.initPaletteTriggers();
        this.initPaletteSelection();
        traceSection.close();
    }

    @Override
    protected void refreshPanel(final boolean refresh)
    {
        super.refreshPanel(refresh);
        final TraceLogger.TraceSection traceSection = TraceLogger.begin("CameraEyeColorPanel", "switchMainMenu");
        this.switchMainMenu();
        traceSection.close();
    }

    @Override
    void setPatternRowVisible(final boolean builtin)
    {
        // Row visibility follows the SKU unit's built-in flag, whatever value the caller passes.
        super.setPatternRowVisible(super.skuUnit.isBuiltinSku());
    }

    private void switchMainMenu()
    {
        final boolean builtinSku = super.skuUnit.isBuiltinSku();
        // Built-in SKUs show their palettes in the shared grid, while other SKUs show patterns
        // there.
        super.getColorGridView().setAdapter(builtinSku ? super.paletteAdapter : super.patternAdapter);
        if (builtinSku && super.patternAdapter.hasSelection())
        {
            this.selectCurrentItem();
        }
        else
        {
            // The grid is scrolled to the selected pattern; for a built-in SKU with no pattern
            // selection, that position comes from the pattern adapter too.
            RecyclerViewScroller.scrollToPosition(super.getColorGridView(), super.patternAdapter.getSelectedPosition());
        }
        super.hideAnimated();
    }

    @Override
    protected int indexOfPattern()
    {
        final boolean builtinSku = super.skuUnit.isBuiltinSku();
        final SkuUnit.Palette palette = super.skuUnit.getSelectedPalette();
        // -1 means no pattern: a built-in SKU with the NONE palette, or any palette with an empty
        // id.
        if ((builtinSku && palette == SkuUnit.Palette.NONE) || TextUtils.isEmpty(palette.getId()))
        {
            return -1;
        }
        return super.indexOfPattern();
    }

    @Override
    void openExclusiveModeLink()
    {
        // The action unit is bound only in video consultation; outside it, pattern items get no
        // SkuItemActionUnit.
        if (!VideoConsultationUtility.isVideoConsultation())
        {
            return;
        }
        final SkuItemActionUnit actionUnit = new SkuItemActionUnit(super.skuUnit.getPanel());
        // Item actions are blocked while the camera is still applying an effect.
        actionUnit.setPassCondition(this::passCondition);
        actionUnit.bindItem(super.patternAdapter);
    }

    private boolean passCondition()
    {
        return !camera.isApplyingEffect();
    }

    @Override
    public final void selectPattern(final int position)
    {
        super.patternAdapter.setSelectedPosition(position);
        final SkuUnit.Pattern2 pattern = super.patternAdapter.getSelectedItem().getPattern();
        // Pattern and changed flag are stored before the metadata is applied, so skuUnit already
        // holds the new pattern when applyMetadata runs.
        super.skuUnit.setPattern(pattern);
        super.skuUnit.setPatternChanged(true);
        this.applyMetadata(pattern.getSkuMetadata());
        if (!super.skuUnit.isBuiltinSku())
        {
            // For downloaded SKUs each pattern has its own palettes, so the list is reloaded and
            // the action buttons rebuilt before the old palette id is looked up again.
            super.paletteAdapter.setItems(super.skuUnit.getPalettes());
            super.initActionButtons();
        }
        // selectCurrentItem has to come after the palette reload, because it finds the previous
        // palette id in the new list before the effect is applied.
        this.selectCurrentItem();
        super.applySelectedEffect();
        super.applyItemSelection();
    }

    @Override
    public void selectPalette(final int position)
    {
        super.paletteAdapter.setSelectedPosition(position);
        final SkuUnit.Palette palette = super.paletteAdapter.getSelectedItem().getPalette();
        super.skuUnit.setPalette(palette);
        // A palette needs a real pattern. A selection below 1 (for example -1 after none was
        // chosen, or 0) is moved to position 1 before the pattern is read back into skuUnit.
        if (super.patternAdapter.getSelectedPosition() < 1)
        {
            super.patternAdapter.setSelectedPosition(1);
        }
        super.skuUnit.setPattern(super.patternAdapter.getSelectedItem().getPattern());
        super.applySelectedEffect();
        super.applyItemSelection();
    }

    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyEffect()
    {
        final ColorAdapter.ColorItem colorItem = super.paletteAdapter.getSelectedItem();
        final BaseFragmentListAdapter.PatternItem patternItem = super.patternAdapter.getSelectedItem();
        final String paletteGuid = colorItem.getPalette().getId();
        final String patternGuid = patternItem.getPattern().getId();
        List<YMKPrimitiveData.DetectedColor> list;
        // A console SKU download resolves colors from the SKU unit; otherwise fillUnsetColors
        // fills any unset ones. onSkuPanelShown makes the same choice.
        if (SkuDownloader.ConsoleSkuDownloader.isActive())
        {
            list = resolveColors(super.skuUnit, this.getBeautyMode(), super.paletteAdapter);
        }
        else
        {
            list = fillUnsetColors(super.skuUnit, this.getBeautyMode(), super.paletteAdapter);
        }
        if (CollectionUtils2.isEmpty(list))
        {
            // Without colors nothing is sent to the camera; an apply future is still created, and
            // the caller gets a failed future.
            super.createApplyFuture();
            return Futures.immediateFailedFuture(new IllegalArgumentException("colors == null"));
        }
        int size;
        // A size of -1 from PanelDataCenter (no stored size for this pattern and palette pair)
        // becomes 0. For example, getSize returning -1 sends setSize(0).
        if ((size = PanelDataCenter.getSize(patternGuid, paletteGuid)) == -1)
        {
            size = 0;
        }
        final TestConfigHelper testConfigHelper = TestConfigHelper.getInstance();
        if (testConfigHelper.isSeekBarTestEnabled())
        {
            // In test mode the color seek bar replaces the first color's intensity, and the size
            // seek bar replaces the stored size.
            list.get(0).setIntensity(this.colorSeekBar.getProgress());
            size = this.sizeSeekBar.getProgress();
        }
        final ApplyEffectCtrl.ApplyEffectBuilder builder = super.camera.getCameraSettings().getApplyEffectCtrl().newBuilder();
        final ApplyEffectCtrl.ApplyEffectBuilder effectBuilder = builder.setBeautyMode(this.getBeautyMode()).setPatternGuid(patternGuid).setPaletteGuid(paletteGuid).setColors(list).setSize(size).setSessionId(CameraSessionManager.getInstance().getSessionId());
        // The first effect is recorded in PanelDataCenter before the request is built and sent, so
        // the recorded effect matches what is applied.
        PanelDataCenter.putEffect(this.getBeautyMode(), effectBuilder.getEffect(0));
        final ApplyEffectCtrl.ApplyEffectRequest request = effectBuilder.build();
        final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = super.camera.getCameraSettings().apply(request);
        // On the main thread after completion, the applied colors go into the picker unless the
        // user is editing there, so an edit in progress is not overwritten.
        FutureBinder.addCallback(future, new FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest>() {
            @Override
            public void onComplete() {
                if (!colorPickerUnit.isEditing()) {
                    applyColors(list);
                }
            }
        }, CallingThread.MAIN);
        return future;
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(final RecyclerView recyclerView, final boolean builtin)
    {
        return new CameraPatternAdapter.CameraEyeColorPatternAdapter(this, recyclerView, builtin);
    }

    @Override
    protected List<SkuUnit.Pattern2> createLocalSkuCompletable()
    {
        return super.skuUnit.getPatterns();
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(final boolean builtin)
    {
        return new CameraPaletteAdapter.LiveColorSkuPaletteAdapter(this.getActivity(), builtin);
    }

    @Override
    protected void initPatternPicker()
    {
        // Both "none" view types share one handler, and both pattern view types share another, so
        // built-in and downloaded SKUs act alike.
        super.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU.ordinal(), this::handleNoneTrigger);
        super.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN.ordinal(), this::handleNoneTrigger);
        super.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU.ordinal(), this::handlePatternTrigger);
        super.patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN.ordinal(), this::handlePatternTrigger);
    }

    private boolean handleNoneTrigger(final ActionTriggers.TriggerEvent triggerEvent)
    {
        // Every path returns true, so the trigger counts as handled. Re-tapping the selected item,
        // or tapping while an effect is applied, does nothing.
        if (triggerEvent.getPosition() == super.patternAdapter.getSelectedPosition())
        {
            return true;
        }
        if (camera.isApplyingEffect())
        {
            return true;
        }
        logTryoutShown();
        // Choosing none clears the palette selection, resets the panels, creates an apply future
        // and sends an empty SKU message instead of building an effect.
        this.selectPatternIndex(triggerEvent.getPosition());
        super.resetPanels();
        super.createApplyFuture();
        super.sendSkuMessage("", "", "");
        return true;
    }

    private boolean handlePatternTrigger(final ActionTriggers.TriggerEvent triggerEvent)
    {
        if (triggerEvent.getPosition() == super.patternAdapter.getSelectedPosition())
        {
            return true;
        }
        if (camera.isApplyingEffect())
        {
            return true;
        }
        logTryoutShown();
        this.selectPattern(triggerEvent.getPosition());
        return true;
    }

    private void selectPatternIndex(final int position)
    {
        // Only the two adapters' selections change here; skuUnit and the camera are left alone,
        // and callers do any reset that is needed.
        super.patternAdapter.setSelectedPosition(position);
        super.paletteAdapter.clearSelection();
    }

    @Override
    public void reset()
    {
        // If the permission check fails, the panel keeps its selection and SKU history.
        if (!PermissionChecker.check(this).pass())
        {
            return;
        }
        // Position 0 is selected, which clears the palette selection, then the panels are reset
        // and the SKU history cleared.
        this.selectPatternIndex(0);
        super.resetPanels();
        super.skuUnit.clearSkuHistory();
    }

    @Override
    protected void bindState()
    {
        super.bindState();
        final TestConfigHelper testConfigHelper = TestConfigHelper.getInstance();
        if (testConfigHelper.isSeekBarTestEnabled())
        {
            // Seek bars are bound only under the same flag that created them in onActivityCreated.
            super.skuUnit.addSeekBars(this.colorSeekBar, this.sizeSeekBar);
        }
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction)
    {
        if (super.skuUnit == null)
        {
            return;
        }
        // Only horizontal flings are handled. Built-in SKUs step through palettes, and other SKUs
        // step through patterns, which matches what the grid shows.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT)
        {
            return;
        }
        if (super.skuUnit.isBuiltinSku())
        {
            this.scrollPalette(direction);
        }
        else
        {
            this.scrollPattern(direction);
        }
    }

    private void scrollPattern(final FlingGestureListener.Direction direction)
    {
        final CameraPatternAdapter patternAdapter = this.getPatternAdapter();
        if (patternAdapter == null || patternAdapter.getItemCount() == 0)
        {
            return;
        }
        // Flings are ignored while live makeup is still processing, so selections cannot pile up
        // ahead of the renderer.
        if (LiveMakeupCtrl.isProcessing())
        {
            return;
        }
        final int nextIndex = this.getNextIndex(direction, 1, patternAdapter.getItemCount(), java.util.Collections.singleton(patternAdapter.getSelectedPosition()));
        // -1 from getNextIndex means there is nothing to move to, so nothing is scrolled or
        // selected.
        if (nextIndex == -1)
        {
            return;
        }
        RecyclerViewScroller.scrollToPosition(this.getPatternRecyclerView(), nextIndex);
        this.selectPattern(nextIndex);
    }

    private void scrollPalette(final FlingGestureListener.Direction direction)
    {
        final CameraPaletteAdapter paletteAdapter = this.getPaletteAdapter();
        if (paletteAdapter == null || paletteAdapter.getItemCount() == 0)
        {
            return;
        }
        if (LiveMakeupCtrl.isProcessing())
        {
            return;
        }
        // Palettes pass 0 where patterns pass 1 to getNextIndex, and a -1 result is ignored in the
        // same way.
        final int nextIndex = this.getNextIndex(direction, 0, paletteAdapter.getItemCount(), java.util.Collections.singleton(paletteAdapter.getSelectedPosition()));
        if (nextIndex != -1)
        {
            RecyclerViewScroller.scrollToPosition(super.getColorGridView(), nextIndex);
            this.selectPalette(nextIndex);
        }
    }

    private void selectCurrentItem()
    {
        // The palette stored in skuUnit is looked up by id in the current list;
        // restorePaletteSelection may then change that selection.
        final int index = super.paletteAdapter.indexOf(super.skuUnit.getSelectedPalette().getId());
        super.paletteAdapter.setSelectedPosition(index);
        this.restorePaletteSelection();
        if (super.paletteAdapter.hasSelection())
        {
            // The selection is written back only when one exists, so skuUnit and the adapter
            // agree. With no match, skuUnit keeps its palette.
            super.skuUnit.setPalette(super.paletteAdapter.getSelectedItem().getPalette());
        }
        // The scroll target follows what the grid shows: the palette position for built-in SKUs,
        // otherwise the pattern position.
        RecyclerViewScroller.scrollToPosition(super.getColorGridView(), super.skuUnit.isBuiltinSku() ? super.paletteAdapter.getSelectedPosition() : super.patternAdapter.getSelectedPosition());
    }

    @Override
    DataEditCenter.DataEditRecord getEditCenterData()
    {
        return MakeupDataFactory.createEyeContactData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuPanelListener;
    }

    private void initColorPickerUnit()
    {
        // Callbacks from the color picker. They apply edited colors, save the first edit of a
        // palette, compare against stored colors and reset to them.
        colorPickerUnit = ColorPickerUnit.create(this, new InvokeAction() {
            // Holds a snapshot of the current eye-contact data while a compare is running.
            // startCompare sets it, stopCompare takes it and clears it, and the initializer block
            // creates it.
            private final AtomicReference<DataEditCenter.DataEditRecord> pendingRecord;

            @Override
            public void setColors(final List<YMKPrimitiveData.DetectedColor> list)
            {
                CameraEyeColorPanel.this.applySelectedEffect();
            }

            @Override
            public Completable prepare() {
                final SkuUnit.Pattern2 pattern = CameraEyeColorPanel.this.getPatternAdapter()
                        .getSelectedItem().getPattern();
                // The pattern is marked as edited in ColorPaletteEditor before the picker's colors
                // are applied; reset later clears the mark.
                ColorPaletteEditor.getInstance().markEdited(pattern.getSkuGuid(), pattern.getId());
                return this.buildApplyCompletable();
            }

            @Override
            public void onColorEdited()
            {
                this.saveCurrentPalette();
            }

            @Override
            public void onUploadConfirmed()
            {
                CameraEyeColorPanel.this.patternAdapter.refresh();
            }

            @Override
            public void reset()
            {
                final DataEditCenter editCenter = this.buildEditCenter();
                final DataEditCenter.DataEditRecord record = editCenter.getRecord(getBeautyMode());
                // Reset runs only when the edit center holds a record with colors; a missing
                // record or an empty list leaves everything as it is.
                final List<YMKPrimitiveData.DetectedColor> colors = (record != null) ? record.getColors() : null;
                if (!CollectionUtils2.isEmpty(colors))
                {
                    final SkuUnit.Palette palette = CameraEyeColorPanel.this.getPaletteAdapter().getSelectedItem().getPalette();
                    // The stored colors are restored in three places: the palette's data, the
                    // picker, and the editor's edited mark, which is cleared.
                    palette.getData().setColors(colors);
                    CameraEyeColorPanel.this.applyColors(colors);
                    ColorPaletteEditor.getInstance().clearEdited(palette.getSkuGuid(), palette.getId());
                    // The busy session closes in doFinally, so it ends on both success and error.
                    // The colors are re-applied on the main thread only after the palette has been
                    // applied.
                    final BusySession busySession = CameraEyeColorPanel.this.startBusySession();
                    CameraEyeColorPanel.this.addDisposable(this.buildApplyCompletable().observeOn(AndroidSchedulers.mainThread())
                            .doFinally(busySession::close).subscribe(()
                                    -> this.reapplyColors(colors), this::logResetError));
                }
            }

            private void reapplyColors(final List<YMKPrimitiveData.DetectedColor> list) throws Exception
            {
                this.setColors(list);
            }

            private void logResetError(final Throwable t) throws Exception
            {
                Log.e("CameraEyeColorPanel", "[onReset] failed.", t);
            }

            @Override
            public void startCompare()
            {
                final DataEditCenter editCenter = this.buildEditCenter();
                final DataEditCenter.DataEditRecord record = editCenter.getRecord(getBeautyMode());
                if (record != null)
                {
                    // The current data is captured before the stored record is applied, so
                    // stopCompare can restore what was shown before.
                    this.pendingRecord.set(MakeupDataFactory.createEyeContactData());
                    final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = this.applyRecord(record);
                    CameraEyeColorPanel.this.applyAsync(future);
                }
            }

            @Override
            public void stopCompare()
            {
                // getAndSet(null) makes a second stopCompare, or one with no startCompare before
                // it, do nothing.
                final DataEditCenter.DataEditRecord andSet = this.pendingRecord.getAndSet(null);
                if (andSet != null)
                {
                    final ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = this.applyRecord(andSet);
                    CameraEyeColorPanel.this.applyAsync(future);
                }
            }

            @Override
            public void openCamera()
            {
                CameraEyeColorPanel.this.startColorPickerActivity();
            }

            Completable buildApplyCompletable() {
                // The picker's colors are copied into the selected palette item, and both rows are
                // refreshed, before the selected palette and pattern data are applied through
                // PanelDataCenter.
                if (CameraEyeColorPanel.this.paletteAdapter.hasSelection()) {
                    CameraEyeColorPanel.this.paletteAdapter.getSelectedItem()
                            .setColors(CameraEyeColorPanel.this.colorPickerUnit.getColors());
                    CameraEyeColorPanel.this.paletteAdapter.notifyItemChanged(CameraEyeColorPanel.this.paletteAdapter.getSelectedPosition());
                }
                if (CameraEyeColorPanel.this.patternAdapter.isValidPosition(CameraEyeColorPanel.this.patternAdapter.getSelectedPosition())) {
                    CameraEyeColorPanel.this.patternAdapter.notifyItemChanged(CameraEyeColorPanel.this.patternAdapter.getSelectedPosition());
                }
                return PanelDataCenter.applyPalette(
                        CameraEyeColorPanel.this.getPaletteAdapter().getSelectedItem().getPalette().getData(),
                        CameraEyeColorPanel.this.getPatternAdapter().getSelectedItem().getPattern().getData(),
                        CameraSessionManager.getInstance(), CameraEyeColorPanel.this.getBeautyMode());
            }

            DataEditCenter buildEditCenter() {
                final YMKPrimitiveData.ColorPrimitive colorPrimitive = CameraEyeColorPanel.this.getPaletteAdapter()
                        .getSelectedItem().getPalette().getData();
                final ColorPaletteStore.ColorPaletteEntry entry = ColorPaletteStore.getInstance()
                        .getEntry(colorPrimitive.getGuid());
                // With no saved entry for the selected palette, an empty DataEditCenter is
                // returned, and the stored makeup data is not used.
                if (entry == null)
                    return new DataEditCenter();
                final DataEditCenter editCenter = MakeupDataFactory.createMakeupData();
                // An eye-contact record is guaranteed to exist, falling back to fresh eye-contact
                // data; then the saved colors replace its colors.
                editCenter.setRecord(getBeautyMode(), (editCenter.getRecord(getBeautyMode()) != null) ? editCenter.getRecord(getBeautyMode()) : MakeupDataFactory.createEyeContactData());
                final List<YMKPrimitiveData.DetectedColor> colors = entry.getColors();
                if (!CollectionUtils2.isEmpty(colors)) {
                    final DataEditCenter.DataEditRecord record = editCenter.getRecord(getBeautyMode());
                    record.setColors(colors);
                    // The record's intensity is taken from the first saved color.
                    record.setIntensity(colors.get(0).getIntensity());
                    editCenter.setRecord(getBeautyMode(), record);
                }
                return editCenter;
            }

            void saveCurrentPalette() {
                final DataEditCenter.DataEditRecord editCenterData = MakeupDataFactory.createEyeContactData();
                final ColorPaletteStore store = ColorPaletteStore.getInstance();
                // Only the first edit of a palette and pattern pair is saved; once the store holds
                // that pair, later edits leave it unchanged.
                if (!store.contains(editCenterData.getPaletteGuid(), editCenterData.getPatternGuid())) {
                    final ColorPaletteStore.ColorPaletteEntry savedEntry = ColorPaletteStore.getInstance()
                            .getEntry(editCenterData.getPaletteGuid());
                    final ImmutableList.Builder<YMKPrimitiveData.DetectedColor> builder = ImmutableList.builder();
                    // Saved palette colors are reused only when their count matches the current
                    // colors. With 2 saved and 2 current, the saved ones are used; with 2 saved
                    // and 3 current, the current ones are.
                    final List<YMKPrimitiveData.DetectedColor> list = (savedEntry != null && savedEntry.getColors()
                            .size() == editCenterData.getColors()
                            .size()) ? savedEntry.getColors() : editCenterData.getColors();
                    for (int i = 0; i < list.size(); ++i) {
                        final YMKPrimitiveData.DetectedColor detectedColor = new YMKPrimitiveData.DetectedColor(list.get(i));
                        // Each color is copied and given the record's intensity, so the stored
                        // entry uses one intensity throughout.
                        detectedColor.setIntensity(editCenterData.getIntensity());
                        builder.add(detectedColor);
                    }
                    final ColorPaletteStore.ColorPaletteEntry newEntry = new ColorPaletteStore.ColorPaletteEntry.ColorPaletteEntryBuilder()
                            .setBeautyMode(CameraEyeColorPanel.this.getBeautyMode())
                            .setPaletteGuid(editCenterData.getPaletteGuid()).setPatternGuid(editCenterData.getPatternGuid()).setColors(builder.build())
                            .build();
                    ColorPaletteStore.getInstance().put(newEntry);
                }
            }

            private ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> applyRecord(final DataEditCenter.DataEditRecord dataEditRecord) {
                final List<YMKPrimitiveData.DetectedColor> colors = dataEditRecord.getColors();
                // Only null colors are rejected with a failed future; an empty list goes on and
                // disables the picker.
                if (colors == null) {
                    CameraEyeColorPanel.this.createApplyFuture();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }
                CameraEyeColorPanel.this.applyColors(colors);
                final ApplyEffectCtrl.ApplyEffectBuilder builder = CameraEyeColorPanel.this.camera.getCameraSettings().getApplyEffectCtrl().newBuilder().setBeautyMode(CameraEyeColorPanel.this.getBeautyMode()).setPatternGuid(dataEditRecord.getPatternGuid()).setPaletteGuid(dataEditRecord.getPaletteGuid()).setColors(colors).setSessionId(CameraSessionManager.getInstance().getSessionId());
                // As in applyEffect, the effect is recorded in PanelDataCenter before the request
                // is sent.
                PanelDataCenter.putEffect(CameraEyeColorPanel.this.getBeautyMode(), builder.getEffect(0));
                return CameraEyeColorPanel.this.camera.getCameraSettings().apply(builder.build());
            }

            {
                this.pendingRecord = new AtomicReference<>();
            }
        });
    }

    @Override
    void onSkuMetadataChanged(final SkuMetadata skuMetadata)
    {
        // The picker follows the current SKU's guid so its edits are tied to that SKU.
        colorPickerUnit.setSkuId(skuMetadata.getGuid());
    }

    @Override
    protected void onSkuPanelHidden()
    {
        colorPickerUnit.setEnabled(false);
    }

    @Override
    protected void onSkuPanelShown()
    {
        // When the SKU panel appears, colors are resolved the same way as in applyEffect and
        // passed to the picker, which enables it only if any were found.
        final List<YMKPrimitiveData.DetectedColor> list = SkuDownloader.ConsoleSkuDownloader.isActive() ? resolveColors(super.skuUnit, this.getBeautyMode(), super.paletteAdapter) : fillUnsetColors(super.skuUnit, this.getBeautyMode(), super.paletteAdapter);
        this.applyColors(list);
    }

    private void applyColors(final List<YMKPrimitiveData.DetectedColor> list)
    {
        // A null or empty list disables the picker without calling setColors, so it keeps the
        // colors it held before.
        if (CollectionUtils2.isEmpty(list))
        {
            colorPickerUnit.setEnabled(false);
        }
        else
        {
            colorPickerUnit.setColors(list);
            colorPickerUnit.setEnabled(true);
        }
    }
}
