/*
 * Drives the eyelash selection grid of a makeup panel, working on a pattern list when hasSku() is
 * true and on a palette list otherwise. Loading methods fetch items asynchronously, build a fresh
 * adapter, install it on gridView, then restore the stored selection, reset to position 0 or clear
 * it, and end by calling the supplied FinishCallback. User taps reach the trigger listeners, which
 * route into selectPatternItem, applyPaletteItem or selectPatternIndex; those update the panel's
 * mascara state and usually end in applySku. Because both adapters are replaced on each load,
 * their listeners are rebound every time.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BeautyModeBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxErrorHandler;
import com.pf.common.utility.CollectionUtil;
import com.pf.common.utility.Log;
import com.pf.common.view.ViewFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import w.BarrierView;

/**
 * Every public-facing entry point branches on hasSku(): the pattern adapter is used when it is
 * true and the palette adapter when it is false.
 */
class EyelashesController
        extends EyelashesSkuPanel {
    /**
     * Created in initPanels; shown after pattern loads and hidden by setupPaletteAdapter.
     */
    private BeautyModeBar modeBar;
    /**
     * Replaced on every palette load, so references held elsewhere become stale after a reload.
     */
    private EyelashesPaletteAdapter paletteAdapter;
    /**
     * Replaced on every pattern load; the instance kept is the one returned by
     * bindItemWithBarrier, not the raw adapter.
     */
    private EyelashesPatternAdapter patternAdapter;
    /**
     * Created once in the constructor and reused to wrap every new adapter and to start category
     * downloads.
     */
    private final SkuItemActionUnit eyelashSkuHelper;

    /**
     * Re-syncs eyelash state from the mascara before reloading, so the reload sees the current
     * mascara selection.
     */
    @Override
    protected void onSelectionChanged(boolean apply, SkuUnit.SeriesCallback seriesCallback) {
        if (apply) {
            getPanel().setFromOriginal(false);
        }
        this.getPanel().syncEyelashFromMascara();

        // Adapts the series callback so the reload can report completion through the
        // FinishCallback interface.
        final FinishCallback finishCallback = seriesCallback::onSuccess;
        // For a blank SKU with patterns, the mascara palette is preferred unless it is NONE, and
        // restoreSelection is forced to true so the selection is restored even when apply is
        // false.
        if (getPanel().isBlankSku() && this.hasSku()) {
            SkuUnit.Palette palette = getPanel().getMascaraSku();
            this.selectPalette(!palette.isNone() ? palette : this.getPalette());
            this.applyChange(apply, true, false, true, finishCallback);
            return;
        }
        this.applyChange(apply, apply, false, true, finishCallback);
    }

    /**
     * The pattern id is captured before pickSession so the callback can tell whether the session
     * changed the selected pattern.
     */
    final void restoreSession(final SessionState sessionState, final FinishCallback finishCallback) {
        final String guid = this.getSku().getSelectedPattern().getId();
        // The subscription is handed to the panel so it is disposed with it; errors go to the
        // default handler, and then onSessionApplied is not called.
        this.getPanel().addDisposable(this.getSku().pickSession(sessionState).subscribe(() -> EyelashesController.this.onSessionApplied(guid, sessionState, finishCallback), RxErrorHandler.DEFAULT));
    }

    /**
     * An unchanged pattern id leads to the pattern path; a changed one leads to the palette path.
     */
    private void onSessionApplied(final String guid, final SessionState sessionState, final FinishCallback finishCallback) throws Exception {
        if (this.getSku().getSelectedPattern().getId().equals(guid)) {
            this.applySessionPattern(sessionState, finishCallback);
            return;
        }
        this.applySessionPalette(sessionState, finishCallback);
    }

    /**
     * Without a session, falls back to position 0 without applying; with one, refreshes the grid
     * while tolerating a pattern missing from the list.
     */
    private void applySessionPattern(final SessionState sessionState, final EyelashesSkuPanel.FinishCallback finishCallback) {
        if (!this.hasSession(sessionState)) {
            this.hasSku();
            this.selectPatternIndex(0, false, finishCallback);
            return;
        }
        this.refreshCurrent(true);
        finishCallback.onFinished();
    }

    /**
     * Without a session, reloads from scratch; otherwise reloads and restores the selection with
     * allowMissing true and without keeping intensity.
     */
    private void applySessionPalette(final SessionState sessionState, final FinishCallback finishCallback) {
        if (!this.hasSession(sessionState)) {
            this.reloadSelection(finishCallback);
            return;
        }
        this.applyChange(false, true, true, false, finishCallback);
    }

    /**
     * Position 0 is what resetPalette sets, so "ready" here means the palette grid sits on its
     * first entry.
     */
    @Override
    protected boolean isReady() {
        return this.paletteAdapter.getSelectedPosition() == 0;
    }

    private boolean isPatternReady() {
        return this.patternAdapter.getSelectedPosition() == 0;
    }

    /**
     * Picks whichever adapter is active, following the same hasSku() rule as the rest of the
     * class.
     */
    final boolean isCurrentReady() {
        return this.hasSku() ? this.isPatternReady() : this.isReady();
    }

    /**
     * The starting adapters are empty placeholders; the real ones are built on the first load by
     * setupPatternAdapter or setupPaletteAdapter.
     */
    EyelashesController(final EyeLashesPanel eyelashesPanel, final View view) {
        super(eyelashesPanel, view, R.id.eyelashContainer, ItemSubType.EYELASHES, true);
        this.paletteAdapter = new EyelashesPaletteAdapter(eyelashesPanel.getActivity(), Collections.emptyList());
        this.patternAdapter = new EyelashesPatternAdapter(eyelashesPanel, this.gridView);
        // When an item is deleted, the item still selected in the pattern adapter is re-applied
        // with intensity reset and no one waiting on completion.
        this.eyelashSkuHelper = new SkuItemActionUnit(this.getSku().getPanel()) {
            @Override
            protected void onItemDeleted(final boolean deleted, final String guid) {
                if (deleted) {
                    Log.debug("OnItemDeleted", "activatedPosition: " + EyelashesController.this.patternAdapter.getSelectedPosition() + " totalSize: " + EyelashesController.this.patternAdapter.getItemCount());
                    EyelashesController.this.selectPatternItem(EyelashesController.this.patternAdapter.getSelectedItem(), false, FinishCallback.NO_OP);
                }
            }
        };
        // Must run in the constructor: setupPaletteAdapter and both load callbacks dereference
        // modeBar.
        this.initPanels();
    }

    /**
     * Moves the grid selection to the SKU's current pattern or palette without applying anything
     * to the panel.
     */
    void refreshCurrent(final boolean allowMissing) {
        if (this.hasSku()) {
            this.showPattern(this.getPattern().getData(), allowMissing);
            return;
        }
        this.showPalette(this.getPalette().getData());
    }

    /**
     * applySelection re-applies the chosen item, restoreSelection restores the stored choice
     * instead of resetting, allowMissing tolerates a pattern absent from the list, and
     * keepIntensity is forwarded to the intensity step; allowMissing and keepIntensity only matter
     * on the pattern path.
     */
    void applyChange(final boolean applySelection, final boolean restoreSelection, final boolean allowMissing, final boolean keepIntensity, final FinishCallback finishCallback) {
        if (this.hasSku()) {
            this.loadAndApply(applySelection, restoreSelection, allowMissing, keepIntensity, finishCallback);
            return;
        }
        this.loadPaletteAndFinish(applySelection, restoreSelection, finishCallback);
    }

    /**
     * Builds and wraps a new adapter first, then chains fetchPatterns into item building on the
     * direct executor, so both steps run on the thread that completes the fetch.
     */
    private void loadAndApply(final boolean applySelection, final boolean restoreSelection, final boolean allowMissing, final boolean keepIntensity, final EyelashesSkuPanel.FinishCallback finishCallback) {
        this.setupPatternAdapter(this.getPanel());
        // The busy indicator is handed to ClosingTask, which receives the list once the chain
        // succeeds.
        FutureHelper.addCallback(Futures.transformAsync(this.fetchPatterns(), list -> EyelashesController.this.buildPatternFuture(list), MoreExecutors.directExecutor()), new ClosingTask<List<EyelashesPatternAdapter.PatternItem>>(this.getPanel().showDelayedBusyIndicator(0L, 0)) {
            @Override
            public void onSuccess(final List<EyelashesPatternAdapter.PatternItem> list) {
                EyelashesController.this.patternAdapter.replaceItems(list);
                EyelashesController.this.gridView.setAdapter(EyelashesController.this.patternAdapter);
                // Three outcomes: restore and optionally apply, reset to position 0 when the
                // mascara is ready, or clear the selection; the last two finish immediately
                // without applying.
                if (restoreSelection) {
                    EyelashesController.this.applySkuChange(applySelection, allowMissing, keepIntensity, finishCallback);
                }
                else if (EyelashesController.this.getPanel().isMascaraReady()) {
                    EyelashesController.this.resetPattern();
                    finishCallback.onFinished();
                }
                else {
                    EyelashesController.this.resetPatternSelection();
                    finishCallback.onFinished();
                }
                // Runs after the branch, so the mode bar becomes visible even when applySkuChange
                // finishes later.
                EyelashesController.this.modeBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Wraps the synchronous buildItems result in an already-completed future so it can serve as
     * the transformAsync step.
     */
    private ListenableFuture buildPatternFuture(final List list) throws Exception {
        return Futures.immediateFuture(this.patternAdapter.buildItems(list));
    }

    /**
     * Same loading as applyChange, but always ends by selecting position 0 without applying,
     * ignoring any stored selection.
     */
    private void reloadSelection(final EyelashesSkuPanel.FinishCallback finishCallback) {
        if (this.hasSku()) {
            this.setupPatternAdapter(this.getPanel());
            FutureHelper.addCallback(Futures.transformAsync(this.fetchPatterns(), list -> EyelashesController.this.buildPatternItems(list), MoreExecutors.directExecutor()), new ClosingTask<List<EyelashesPatternAdapter.PatternItem>>(this.getPanel().showDelayedBusyIndicator(0L, 0)) {
                @Override
                public void onSuccess(final List<EyelashesPatternAdapter.PatternItem> list) {
                    EyelashesController.this.patternAdapter.replaceItems(list);
                    EyelashesController.this.gridView.setAdapter(EyelashesController.this.patternAdapter);
                    EyelashesController.this.hasSku();
                    EyelashesController.this.selectPatternIndex(0, false, finishCallback);
                    EyelashesController.this.modeBar.setVisibility(View.VISIBLE);
                }
            });
            return;
        }
        // Palette path: no item-building step is needed because the fetched palettes go straight
        // into the adapter.
        FutureHelper.addCallback(this.fetchPalettes(), new ClosingTask<List<SkuUnit.Palette>>(this.getPanel().showDelayedBusyIndicator(0L, 0)) {
            @Override
            public void onSuccess(final List<SkuUnit.Palette> list) {
                EyelashesController.this.setupPaletteAdapter(EyelashesController.this.getPanel().getActivity(), list);
                EyelashesController.this.gridView.setAdapter(EyelashesController.this.paletteAdapter);
                EyelashesController.this.hasSku();
                EyelashesController.this.selectPatternIndex(0, false, finishCallback);
            }
        });
    }

    /**
     * Identical to buildPatternFuture; wraps built items in a completed future for transformAsync.
     */
    private ListenableFuture buildPatternItems(final List list) throws Exception {
        return Futures.immediateFuture(this.patternAdapter.buildItems(list));
    }

    /**
     * Palette counterpart of loadAndApply, with the same three outcomes and no allowMissing or
     * keepIntensity handling.
     */
    private void loadPaletteAndFinish(final boolean applySelection, final boolean restoreSelection, final EyelashesSkuPanel.FinishCallback finishCallback) {
        FutureHelper.addCallback(this.fetchPalettes(), new ClosingTask<List<SkuUnit.Palette>>(this.getPanel().showDelayedBusyIndicator(0L, 0)) {
            @Override
            public void onSuccess(final List<SkuUnit.Palette> list) {
                EyelashesController.this.setupPaletteAdapter(EyelashesController.this.getPanel().getActivity(), list);
                EyelashesController.this.gridView.setAdapter(EyelashesController.this.paletteAdapter);
                if (restoreSelection) {
                    EyelashesController.this.applyPalette(applySelection, finishCallback);
                }
                else if (EyelashesController.this.getPanel().isMascaraReady()) {
                    EyelashesController.this.resetPalette();
                    finishCallback.onFinished();
                }
                else {
                    EyelashesController.this.resetPaletteSelection();
                    finishCallback.onFinished();
                }
            }
        });
    }

    /**
     * Syncs the grid to the SKU's pattern first, so the following checks see the restored
     * position.
     */
    private void applySkuChange(final boolean applySelection, final boolean allowMissing, final boolean keepIntensity, final EyelashesSkuPanel.FinishCallback finishCallback) {
        this.showPattern(this.getPattern().getData(), allowMissing);
        // An existing selection is re-applied with keepIntensity passed through; if not, a grid
        // sitting on position 0 goes through selectPatternIndex, which applies only when
        // keepIntensity is false.
        if (applySelection && this.hasPatternSelected()) {
            this.selectPatternItem(this.patternAdapter.getSelectedItem(), keepIntensity, finishCallback);
            return;
        }
        if (applySelection && this.isPatternReady()) {
            this.selectPatternIndex(0, !keepIntensity, finishCallback);
            return;
        }
        finishCallback.onFinished();
    }

    /**
     * Syncs the grid to the SKU's palette, then applies the selected entry only if the adapter
     * reports it editable.
     */
    private void applyPalette(final boolean applySelection, final EyelashesSkuPanel.FinishCallback finishCallback) {
        this.showPalette(this.getPalette().getData());
        if (applySelection && this.hasPaletteSelected()) {
            this.applyPaletteItem((BaseColorAdapter.BaseColorItem) this.paletteAdapter.getSelectedItem(), finishCallback);
            return;
        }
        // With applySelection true and no editable palette selected, position 0 is selected and
        // applied only if the mascara is not ready.
        if (applySelection && !this.hasPaletteSelected()) {
            this.selectPatternIndex(0, !this.getPanel().isMascaraReady(), finishCallback);
            return;
        }
        finishCallback.onFinished();
    }

    /**
     * Binds the mode bar to the panel's view for the eyelashes beauty mode.
     */
    private void initPanels() {
        this.modeBar = new BeautyModeBar(ViewFinder.of(this.getPanel().getView()), BeautyMode.EYE_LASHES);
        this.modeBar.setOnClickListener(view -> EyelashesController.this.onEyelashClick(view));
    }

    /**
     * Empties the pattern grid and flags the panel for update before starting the eyelash category
     * download, so stale items are not shown while it runs.
     */
    private void onEyelashClick(final View view) {
        this.patternAdapter.replaceItems(Collections.emptyList());
        this.getPanel().clearSubType();
        this.getPanel().setNeedsUpdate(true);
        this.eyelashSkuHelper.startCategoryDownload(CategoryType.EYE_LASHES, this.getPanel().getString(R.string.beautifier_eye_lashes));
    }

    /**
     * Wrapping happens before bindPatternCallbacks so listeners attach to the adapter that is
     * actually kept.
     */
    private void setupPatternAdapter(final Fragment fragment) {
        this.patternAdapter = new EyelashesPatternAdapter(fragment, this.gridView);
        // Barrier display and focus decisions are delegated to the edit view activity, anchored on
        // gridView.
        this.patternAdapter = this.eyelashSkuHelper.bindItemWithBarrier(this.patternAdapter, new SkuItemActionUnit.ItemBarrierListener() {
            @Override
            public boolean shouldRetainFocus() {
                return EyelashesController.this.getPanel().getEditViewActivity().isBarrierShown();
            }

            @Override
            public void onBarrierEvent(final BarrierView.OnBarrierTouchListener callback) {
                EyelashesController.this.getPanel().getEditViewActivity().showBarrier(EyelashesController.this.gridView, callback);
            }

            @Override
            public void onBarrierDismissed() {
                EyelashesController.this.getPanel().getEditViewActivity().hideBarrier();
            }
        });
        this.bindPatternCallbacks();
    }

    /**
     * Wrapping ties the adapter to the eyelashes subtype; the mode bar is hidden in palette mode.
     */
    private void setupPaletteAdapter(final Activity activity, final List<SkuUnit.Palette> list) {
        this.paletteAdapter = new EyelashesPaletteAdapter(activity, list);
        this.paletteAdapter = this.eyelashSkuHelper.bindItemWithSubType(this.paletteAdapter, ItemSubType.EYELASHES);
        this.modeBar.setVisibility(View.GONE);
        this.bindPaletteCallbacks();
    }

    /**
     * PATTERN cells select and apply through the panel's mascara logic; NONE cells go through
     * selectPatternIndex with apply set.
     */
    private void bindPatternCallbacks() {
        this.patternAdapter.setOnItemTriggerListener(EyelashesPatternAdapter.ViewType.PATTERN.ordinal(), triggerEvent -> EyelashesController.this.onPatternItemSelected(triggerEvent));
        this.patternAdapter.setOnItemTriggerListener(EyelashesPatternAdapter.ViewType.NONE.ordinal(), triggerEvent -> EyelashesController.this.onPatternItemClicked(triggerEvent));
    }

    /**
     * A tap on the already-selected position does nothing; otherwise the position is set before
     * selectPatternItem reads the selected item. The event is always reported as handled.
     */
    private boolean onPatternItemSelected(final ActionTriggers.TriggerEvent triggerEvent) {
        if (this.patternAdapter.getSelectedPosition() != triggerEvent.getAdapterPosition()) {
            EyeLashesPanel.logApplyEvent();
            this.patternAdapter.setSelectedPosition(triggerEvent.getAdapterPosition());
            this.getPanel().setFromOriginal(false);
            this.selectPatternItem(this.patternAdapter.getSelectedItem(), false, FinishCallback.NO_OP);
        }
        return true;
    }

    /**
     * Unlike pattern cells, the adapter position is not set here; selectPatternIndex sets it,
     * possibly after the mascara unit is activated.
     */
    private boolean onPatternItemClicked(final ActionTriggers.TriggerEvent triggerEvent) {
        if (this.patternAdapter.getSelectedPosition() != triggerEvent.getAdapterPosition()) {
            EyeLashesPanel.logApplyEvent();
            this.selectPatternIndex(triggerEvent.getAdapterPosition(), true, FinishCallback.NO_OP);
        }
        return true;
    }

    /**
     * Same split as for patterns: NONE cells go through selectPatternIndex and PATTERN cells
     * through applyPaletteItem.
     */
    private void bindPaletteCallbacks() {
        this.paletteAdapter.setOnItemTriggerListener(EyelashesPaletteAdapter.ViewType.NONE.ordinal(), triggerEvent -> EyelashesController.this.onPaletteItemClicked(triggerEvent));
        this.paletteAdapter.setOnItemTriggerListener(EyelashesPaletteAdapter.ViewType.PATTERN.ordinal(), triggerEvent -> EyelashesController.this.onPaletteItemSelected(triggerEvent));
    }

    /**
     * Calls selectPatternIndex, which on the palette path sets the palette position and applies
     * synchronously.
     */
    private boolean onPaletteItemClicked(final ActionTriggers.TriggerEvent triggerEvent) {
        if (this.paletteAdapter.getSelectedPosition() != triggerEvent.getAdapterPosition()) {
            EyeLashesPanel.logApplyEvent();
            this.selectPatternIndex(triggerEvent.getAdapterPosition(), true, FinishCallback.NO_OP);
        }
        return true;
    }

    /**
     * Sets the new position before applyPaletteItem reads the selected item and checks for -1.
     */
    private boolean onPaletteItemSelected(final ActionTriggers.TriggerEvent triggerEvent) {
        if (this.paletteAdapter.getSelectedPosition() != triggerEvent.getAdapterPosition()) {
            EyeLashesPanel.logApplyEvent();
            this.paletteAdapter.setSelectedPosition(triggerEvent.getAdapterPosition());
            this.getPanel().setFromOriginal(false);
            this.applyPaletteItem((BaseColorAdapter.BaseColorItem) this.paletteAdapter.getSelectedItem(), FinishCallback.NO_OP);
        }
        return true;
    }

    /**
     * Stops early when nothing is selected (-1) or when the item's pattern id already matches the
     * panel's pattern name, so re-tapping the active pattern does not re-apply it.
     */
    private void selectPatternItem(final BaseFragmentListAdapter.ListItem item, final boolean keepIntensity, final EyelashesSkuPanel.FinishCallback finishCallback) {
        if (this.patternAdapter.getSelectedPosition() == -1) {
            finishCallback.onFinished();
            return;
        }
        if (this.getPanel().getMascaraSku().isNone()) {
            this.getPanel().clearMascara();
        }
        // Runs after a NONE mascara is cleared, so that clearing still happens even when nothing
        // is re-applied.
        if (((BaseFragmentListAdapter.PatternItem) item).getPattern().getId().equals(this.getPanel().getPatternName())) {
            finishCallback.onFinished();
            return;
        }
        final SkuUnit.Pattern2 pattern = ((BaseFragmentListAdapter.PatternItem) item).getPattern();
        this.selectPattern(pattern);
        // An inactive mascara unit is activated first, and the pattern is applied whether
        // activation succeeds or fails.
        if (!this.getPanel().isMascaraUnitActive()) {
            this.getPanel().activateMascaraUnit(new SkuUnit.SeriesCallback() {
                @Override
                public void onSuccess() {
                    EyelashesController.this.applyPatternItem(pattern, keepIntensity, finishCallback);
                }

                @Override
                public void onFailure() {
                    EyelashesController.this.applyPatternItem(pattern, keepIntensity, finishCallback);
                }
            });
            return;
        }
        // When the mascara can be edited, the panel confirms first and applies only from its
        // callback.
        if (this.getPanel().canEditMascara()) {
            this.getPanel().confirmMascaraEdit(() -> EyelashesController.this.selectPatternAfterCheck(pattern, keepIntensity, finishCallback));
            return;
        }
        this.applyPatternItem(pattern, keepIntensity, finishCallback);
    }

    /**
     * Callback target of confirmMascaraEdit; forwards unchanged to applyPatternItem.
     */
    private void selectPatternAfterCheck(final SkuUnit.Pattern2 pattern, final boolean keepIntensity, final EyelashesSkuPanel.FinishCallback finishCallback) {
        this.applyPatternItem(pattern, keepIntensity, finishCallback);
    }

    /**
     * Order matters: the mascara unit is reset if nothing is selected, then the pattern is set,
     * then the palette is chosen, so the intensity and applySku see the final SKU.
     */
    private void applyPatternItem(final SkuUnit.Pattern2 selectedPattern, final boolean keepIntensity, final EyelashesSkuPanel.FinishCallback finishCallback) {
        if (!this.getPanel().isMascaraSelected()) {
            this.getPanel().resetMascaraUnit();
        }
        this.getPanel().selectMascaraPattern(selectedPattern);
        // The mascara palette wins unless it is NONE, in which case the SKU's current palette is
        // kept.
        this.selectPalette(!this.getPanel().getMascaraSku().isNone() ? this.getPanel().getMascaraSku() : this.getPalette());
        this.getPanel().applyIntensity(this.getSku(), keepIntensity);
        this.getPanel().applySku(this.getSku(), true, true, finishCallback);
    }

    /**
     * Clears the mascara before validating the palette, so a palette with no patterns still leaves
     * the mascara cleared while finishing without applying.
     */
    private void applyPaletteItem(final BaseColorAdapter.BaseColorItem baseColorItem, final EyelashesSkuPanel.FinishCallback finishCallback) {
        if (this.paletteAdapter.getSelectedPosition() == -1) {
            finishCallback.onFinished();
            return;
        }
        this.getPanel().clearMascara();
        final SkuUnit.Palette palette = baseColorItem.getPalette();
        if (!hasPatterns(palette.getData())) {
            finishCallback.onFinished();
            return;
        }
        final SQLiteDatabase database = AppContextHolder.getReadableDatabase();
        final String paletteGuid = palette.getData().getGuid();
        String firstPatternGuid = null;
        // Only the first pattern GUID linked to the palette is compared; an empty query leaves it
        // null, and then the palette is always applied.
        final List<String> patternGuids = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(database, paletteGuid, (YMKPrimitiveData.SourceType) null);
        if (!CollectionUtil.isEmpty(patternGuids)) {
            firstPatternGuid = patternGuids.get(0);
        }
        // Skips re-applying when the palette's first pattern is already the panel's active
        // pattern.
        if (firstPatternGuid != null && firstPatternGuid.equals(this.getPanel().getPatternName())) {
            finishCallback.onFinished();
            return;
        }
        this.selectPalette(palette);
        // Selects the palette before the pattern, so getPatternWithDefault resolves against the
        // new palette; intensity is never kept here.
        this.selectPattern(this.getPatternWithDefault());
        this.getPanel().applyIntensity(this.getSku(), false);
        this.getPanel().applySku(this.getSku(), true, true, finishCallback);
    }

    /**
     * Maps a pattern to a grid position: NONE resets to 0, the CURRENT placeholder is replaced by
     * the panel's active pattern name, and an unavailable pattern clears the selection.
     */
    private void showPattern(final YMKPrimitiveData.PatternData pattern, final boolean allowMissing) {
        Log.debug("EyelashesController", "pattern is: " + pattern);
        if (pattern == YMKPrimitiveData.PatternData.NONE) {
            this.resetPattern();
            return;
        }
        String guid = pattern.getGuid();
        if (guid.equals(YMKPrimitiveData.Pattern.CURRENT.getGuid())) {
            guid = this.getPanel().getPatternName();
        }
        if (!PanelDataCenter.isPatternAvailable(guid)) {
            this.resetPatternSelection();
            return;
        }
        final int indexOfGuid = this.patternAdapter.getPositionByKey(guid);
        // If the GUID is missing and not tolerated, an empty adapter returns without updateState;
        // otherwise the selection is cleared and then set to -1, so nothing is scrolled to.
        if (indexOfGuid == -1 && !allowMissing && this.hasSku()) {
            if (this.patternAdapter.getItemCount() == 0) {
                return;
            }
            this.resetPatternSelection();
        }
        // With allowMissing true and a missing GUID, -1 is stored as the position; for example, a
        // GUID absent from a 5-item list leaves no highlighted cell.
        this.patternAdapter.setSelectedPosition(indexOfGuid);
        if (indexOfGuid != -1) {
            RecyclerViewScroller.scrollToPosition(this.gridView, indexOfGuid);
        }
        this.getPanel().updateState();
    }

    /**
     * NONE resets the palette to position 0; a palette without linked patterns returns without
     * updating selection or state.
     */
    private void showPalette(final YMKPrimitiveData.ColorPrimitive palette) {
        if (palette == YMKPrimitiveData.ColorPrimitive.NONE) {
            this.resetPalette();
            return;
        }
        if (!hasPatterns(palette)) {
            return;
        }
        final List<String> patternGuids = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), palette.getGuid(), (YMKPrimitiveData.SourceType) null);
        // The pattern lookup is only used for logging; the selection is found by the palette's own
        // GUID.
        Log.debug("EyelashesController", "patternGUID: " + (!CollectionUtil.isEmpty(patternGuids) ? patternGuids.get(0) : null));
        final String guid = palette.getGuid();
        final int indexOfGuid = this.paletteAdapter.positionOfId(guid);
        this.paletteAdapter.setSelectedPosition(indexOfGuid);
        if (indexOfGuid != -1) {
            RecyclerViewScroller.scrollToPosition(this.gridView, indexOfGuid);
        }
        this.getPanel().updateState();
    }

    /**
     * On the pattern path, the position is set only after the mascara unit is active, and either
     * activation outcome proceeds; the palette path is synchronous.
     */
    void selectPatternIndex(final int position, final boolean apply, final EyelashesSkuPanel.FinishCallback finishCallback) {
        if (this.hasSku()) {
            if (!this.getPanel().isMascaraUnitActive()) {
                this.getPanel().activateMascaraUnit(new SkuUnit.SeriesCallback() {
                    @Override
                    public void onSuccess() {
                        EyelashesController.this.patternAdapter.setSelectedPosition(position);
                        EyelashesController.this.finishPatternChange(apply, finishCallback);
                    }

                    @Override
                    public void onFailure() {
                        EyelashesController.this.patternAdapter.setSelectedPosition(position);
                        EyelashesController.this.finishPatternChange(apply, finishCallback);
                    }
                });
            }
            else {
                this.patternAdapter.setSelectedPosition(position);
                this.finishPatternChange(apply, finishCallback);
            }
        }
        else {
            this.paletteAdapter.setSelectedPosition(position);
            this.finishPatternChange(apply, finishCallback);
        }
        // Runs right away, so with an inactive mascara unit the grid may scroll before the
        // asynchronous callback sets the position.
        RecyclerViewScroller.scrollToPosition(this.gridView, position);
    }

    /**
     * Commits and flushes the mascara and refreshes the SKU and panel before applying, so applySku
     * works on the updated state; the callback goes to applySku or is called directly.
     */
    private void finishPatternChange(final boolean apply, final EyelashesSkuPanel.FinishCallback finishCallback) {
        this.getPanel().commitMascara();
        this.getPanel().flushMascara();
        this.getSku().notifyChanged();
        this.getPanel().updatePanel();
        if (apply) {
            this.getPanel().applySku(this.getSku(), true, true, finishCallback);
            return;
        }
        finishCallback.onFinished();
    }

    /**
     * Follows the same hasSku() split: a pattern counts when the adapter has a selection, a
     * palette only when its selected entry is editable.
     */
    final boolean isSelected() {
        if (this.hasSku()) {
            return this.hasPatternSelected();
        }
        return this.hasPaletteSelected();
    }

    private boolean hasPatternSelected() {
        return this.patternAdapter.hasSelection();
    }

    /**
     * Uses editability of the selected position rather than a plain selection check.
     */
    private boolean hasPaletteSelected() {
        return this.paletteAdapter.isEditable(this.paletteAdapter.getSelectedPosition());
    }

    /**
     * Clears the active adapter's selection without touching the other adapter.
     */
    final void resetSelection() {
        if (this.hasSku()) {
            this.resetPatternSelection();
            return;
        }
        this.resetPaletteSelection();
    }

    private void resetPatternSelection() {
        this.patternAdapter.clearSelection();
    }

    private void resetPaletteSelection() {
        this.paletteAdapter.clearSelection();
    }

    /**
     * Returns the second grid item, e.g. with 3 items it returns item 1; with 0 or 1 items it
     * returns NONE.
     */
    final SkuUnit.Pattern2 getNextPatternInfo() {
        return (this.patternAdapter.getItemCount() > 1) ? ((EyelashesPatternAdapter.PatternItem) this.patternAdapter.getItem(1)).getPattern() : SkuUnit.Pattern2.NONE;
    }

    final SkuUnit.Pattern2 getCurrentPatternInfo() {
        if (this.hasPatternSelected()) {
            return ((EyelashesPatternAdapter.PatternItem) this.patternAdapter.getSelectedItem()).getPattern();
        }
        return SkuUnit.Pattern2.NONE;
    }

    final void selectNextPattern() {
        // With one item, position 0 is chosen; otherwise position 1, e.g. 4 items select item 1.
        final int position = (this.patternAdapter.getItemCount() == 1) ? 0 : 1;
        this.patternAdapter.setSelectedPosition(position);
        // Only updates the SKU pattern; nothing is applied to the panel here.
        this.selectPattern(((EyelashesPatternAdapter.PatternItem) this.patternAdapter.getSelectedItem()).getPattern());
    }

    /**
     * Position 0 is the state isReady checks for.
     */
    final void resetPalette() {
        this.paletteAdapter.setSelectedPosition(0);
    }

    /**
     * Position 0 is the state isPatternReady checks for.
     */
    final void resetPattern() {
        this.patternAdapter.setSelectedPosition(0);
    }

    /**
     * Queries the database for GUIDs linked to the palette; an empty result is logged with a fresh
     * Throwable so the log includes a stack trace.
     */
    private static boolean hasPatterns(final YMKPrimitiveData.ColorPrimitive palette) {
        final List<String> queryPatternGuids = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), palette.getGuid(), (YMKPrimitiveData.SourceType) null);

        if (!CollectionUtil.isEmpty(queryPatternGuids)) {
            return true;
        }
        Log.error("EyelashesController", "palette has no any pattern", new Throwable());
        return false;
    }


    /**
     * Local callback type that adds a shared no-op instance for taps and deletions where nothing
     * waits on completion.
     */
    interface FinishCallback
            extends EyelashesSkuPanel.FinishCallback {
        final static FinishCallback NO_OP = () -> {/*This function body is intentionally empty*/};
    }
}
