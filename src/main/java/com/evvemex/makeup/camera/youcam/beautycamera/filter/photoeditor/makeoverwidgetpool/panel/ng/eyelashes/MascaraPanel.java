/*
 * Drives the mascara color row inside the eyelashes panel: it fetches palettes, rebuilds a
 * MascaraPaletteAdapter around them and applies the chosen color through the owning
 * EyeLashesPanel. Control enters through onSelectionChanged or loadSession, which lead to
 * loadPalettes, loadFromServer or selectItem. loadPalettes fetches asynchronously, installs a
 * fresh adapter with its listeners, then restores, resets or clears the row selection before
 * deciding whether to apply a color. The adapter position is shared state: 0 counts as "ready"
 * (isReady), -1 as no selection, and any other value as a real color (hasSelection). Results are
 * reported through the FinishCallback passed in, often only after nested asynchronous eyelash and
 * SKU application.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.common.futures.FutureBinder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

class MascaraPanel extends EyelashesSkuPanel {

    /**
     * Replaced by setupPalette on every palette fetch, so anything holding the old instance goes
     * stale; getPaletteAdapter returns whichever instance is current.
     */
    private MascaraPaletteAdapter paletteAdapter;

    public MascaraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    MascaraPanel(@NonNull EyeLashesPanel panel, @NonNull View containerView) {
        super(panel, containerView, R.id.mascaraContainer, ItemSubType.MASCARA, true);
        // Starts with an empty palette list so the field is non-null before the first fetch
        // completes.
        paletteAdapter = new MascaraPaletteAdapter(panel.getActivity(), Collections.<SkuUnit.Palette>emptyList());
    }

    // group: initialize
    @Override
    protected void onSelectionChanged(final boolean changed, @NonNull final SkuUnit.SeriesCallback callback) {
        // Only an actual selection change marks the panel as no longer showing the original look.
        if (changed) {
            getPanel().setFromOriginal(false);
        }
        getPanel().getColorPicker().setSkuId(getSku().getSelectedSku().getGuid());
        getPanel().syncMascaraFromEyelash();

        final FinishListener listener = new FinishListener() {
            @Override
            public void onFinished() {
                callback.onSuccess();
            }
        };

        // A blank panel SKU combined with an own SKU reuses the eyelash pattern if valid, else
        // this panel's pattern, and always restores from session; otherwise fromSession follows
        // changed, e.g. changed=false gives loadPalettes(false, false, true), which only resets or
        // clears the row and finishes.
        if (getPanel().isBlankSku() && hasSku()) {
            final SkuUnit.Pattern2 eyelashesSku = getPanel().getEyelashPattern();
            selectPattern(eyelashesSku.isValid() ? eyelashesSku : getPattern());
            loadPalettes(changed, true, true, listener);
        } else {
            loadPalettes(changed, changed, true, listener);
        }
    }

    // group: reload
    final void loadSession(final SessionState sessionState, final FinishCallback callback) {
        // Captures the GUID before pickSession runs so applyForPalette can tell whether the
        // session switched to another SKU.
        final String lastSkuId = getSku().getSelectedSku().getGuid();
        getPanel().addDisposable(getSku().pickSession(sessionState)
                .subscribe(() -> applyForPalette(lastSkuId, sessionState, callback), RxSchedulers.ERROR_CONSUMER));
    }

    // group: reload
    private void applyForPalette(final String skuGuid, @NonNull final SessionState sessionState, @NonNull final FinishCallback callback) throws Exception {
        // Same SKU reuses the palettes already loaded; a different SKU needs a fresh fetch.
        if (getSku().getSelectedSku().getGuid().equals(skuGuid)) {
            applySameSession(sessionState, callback);
        } else {
            loadFromServer(sessionState, callback);
        }
    }

    // group: reload
    private void applySameSession(@NonNull SessionState sessionState, @NonNull FinishCallback callback) {
        // Without session data the first entry is selected without committing; with it, the
        // session's palette row is highlighted and the callback fires at once.
        if (!hasSession(sessionState)) {
            selectItem(0, false, callback);
        } else {
            selectPaletteRow(getPalette());
            callback.onFinished();
        }
    }

    @Override
    protected boolean isReady() {
        // True only while the first adapter entry is selected; hasSelection and loadPalettes rely
        // on this.
        return paletteAdapter.getSelectedPosition() == 0;
    }

    // group: reload
    private void loadFromServer(@NonNull SessionState sessionState, @NonNull final FinishCallback callback) {
        if (!hasSession(sessionState)) {
            // No session: install the fetched palettes and select the first entry without
            // committing.
            FutureBinder.addCallback(fetchPalettes(), new ClosingTask<List<SkuUnit.Palette>>(getPanel().showDelayedBusyIndicator(0L, 0)) {
                @Override
                public void onSuccess(@NonNull List<SkuUnit.Palette> palettes) {
                    setupPalette(getPanel().getActivity(), palettes);
                    selectItem(0, false, callback);
                }
            });
        } else {
            // changed=false means loadPalettes restores the session row and then goes straight to
            // the callback.
            loadPalettes(false, true, false, callback);
        }
    }

    // group: initialize
    final void loadPalettes(final boolean changed, final boolean fromSession, final boolean useSelection, @NonNull final FinishCallback callback) {
        FutureBinder.addCallback(fetchPalettes(), new ClosingTask<List<SkuUnit.Palette>>(getPanel().showDelayedBusyIndicator(0L, 0)) {
            @Override
            public void onSuccess(@NonNull List<SkuUnit.Palette> palettes) {
                setupPalette(getPanel().getActivity(), palettes);
                final SkuUnit.Palette palette = getPalette();
                // fromSession highlights the stored palette; otherwise the row goes to the first
                // entry when the eyelash is ready, or to no selection when it is not.
                if (fromSession) {
                    selectPaletteRow(palette);
                } else {
                    if (getPanel().isEyelashReady()) {
                        selectNone();
                    } else {
                        clearPalette();
                    }
                }

                // Example: changed=true at position 3 applies that color; changed=true at position
                // 0 selects entry 0, committing only if the eyelash is not ready; changed=false
                // just finishes.
                if (changed && hasSelection()) {
                    applyColor(paletteAdapter.getSelectedItem(), useSelection, callback);
                } else if (changed && isReady()){
                    selectItem(0, !getPanel().isEyelashReady(), callback);
                } else {
                    callback.onFinished();
                }
            }
        });
    }

    // group: initialize
    private void setupPalette(Activity activity, List<SkuUnit.Palette> palettes) {
        // Listeners live on the adapter instance, so they must be set on each new adapter before
        // it is bound and handed to the grid.
        paletteAdapter = new MascaraPaletteAdapter(activity, palettes);
        setupListeners();
        getSkuHelper().bindItemWithSubType(paletteAdapter, ItemSubType.MASCARA);
        gridView.setAdapter(paletteAdapter);
    }

    // group: initialize
    private void setupListeners() {
        // Re-tapping the already selected entry does nothing; a new tap selects it and commits
        // through applySku.
        paletteAdapter.setOnItemTriggerListener(MascaraPaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(@NonNull ActionTriggers.TriggerEvent event) {
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    EyeLashesPanel.logApplyEvent();
                    selectItem(event.getPosition(), true, FinishListener.EMPTY_LISTENER);
                }
                return true;
            }
        });

        paletteAdapter.setOnItemTriggerListener(MascaraPaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(@NonNull ActionTriggers.TriggerEvent event) {
                // The position is set before applyColor because applyColor reads the adapter's
                // selected position and returns early when it is -1.
                if (paletteAdapter.getSelectedPosition() != event.getPosition()) {
                    EyeLashesPanel.logApplyEvent();
                    paletteAdapter.setSelectedPosition(event.getPosition());
                    getPanel().setFromOriginal(false);
                    applyColor(paletteAdapter.getSelectedItem(), false, FinishListener.EMPTY_LISTENER);
                }
                return true;
            }
        });
    }

    // group: apply palette
    private void applyColor(final BaseColorAdapter.BaseColorItem lastItem, final boolean useSelection, @NonNull final FinishCallback callback) {
        // -1 means nothing is selected, so there is nothing to apply.
        if (paletteAdapter.getSelectedPosition() == -1) {
            callback.onFinished();
            return;
        }

        // With no SKU or an invalid eyelash pattern the eyelashes are cleared before the color is
        // applied.
        if (!hasSku() || !getPanel().getEyelashPattern().isValid()) {
            getPanel().clearEyelashes();
        }

        final SkuUnit.Palette palette = lastItem.getPalette();
        final YMKPrimitiveData.ColorPrimitive primitive = palette.getData();
        FutureBinder.addCallback(fetchColorList(primitive), new ClosingTask<List<YMKPrimitiveData.DetectedColor>>(getPanel().showDelayedBusyIndicator(0L, 0)) {
            @Override
            public void onSuccess(@NonNull List<YMKPrimitiveData.DetectedColor> detectedColors) {
                // Empty detected colors finish without change; a palette whose GUID matches the
                // panel's SKU name only re-applies session intensity; any other palette is
                // selected and applied.
                if (CollectionUtils2.isEmpty(detectedColors)) {
                    callback.onFinished();
                } else if (primitive.getGuid().equals(getPanel().getSkuName())) {
                    getPanel().applyIntensityFromSession();
                    callback.onFinished();
                } else {
                    selectPalette(palette);
                    if (hasSku()) {
                        // An inactive eyelash unit is applied first, and the palette change
                        // follows whether that succeeds or fails.
                        if (!getPanel().isEyelashUnitActive()) {
                            getPanel().applyEyelashCallback(new SkuUnit.SeriesCallback() {
                                @Override
                                public void onSuccess() {
                                    changePalette(palette, useSelection, callback);
                                }

                                @Override
                                public void onFailure() {
                                    changePalette(palette, useSelection, callback);
                                }
                            });
                        } else {
                            changePalette(palette, useSelection, callback);
                        }
                    } else {
                        // Without a SKU the eyelash SKU is left untouched and the default pattern
                        // is used directly.
                        changePaletteTo(getPatternWithDefault(), palette, useSelection, callback);
                    }
                }
            }
        });
    }

    // group: switch palette
    private void changePalette(final SkuUnit.Palette palette, boolean useSelection, @NonNull FinishCallback callback) {
        // Resets the eyelash unit when the eyelash is inactive, then reads the default eyelash
        // pattern before setEyelashSku(palette) runs.
        if (!getPanel().isEyelashActive()) {
            getPanel().resetEyelashUnit();
        }
        SkuUnit.Pattern2 pattern2 = getPanel().getEyelashPatternDefault();
        getPanel().setEyelashSku(palette);
        changePaletteTo(pattern2, palette, useSelection, callback);
    }

    // group: switch palette
    private void changePaletteTo(SkuUnit.Pattern2 pattern2, SkuUnit.Palette palette, boolean useSelection, @NonNull FinishCallback callback) {
        // Selects the pattern, re-applies intensity, then applySku, which receives the callback
        // and so decides when the caller is notified.
        selectPattern(pattern2);
        Object beautyMode = getBeautyMode();
        Log.d("MascaraController", "MultiColorToolPanelMenu changePalette, BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + " , palette = " + (palette.getId() != null ? palette.getId() : "null"));
        getPanel().applyIntensity(getSku(), useSelection);
        getPanel().applySku(getSku(), true, true, callback);
    }

    // group: select palette ui function
    void selectItem(int pos, boolean commit, @NonNull FinishCallback callback) {
        // The position is set first so the eyelash refresh and panel update see the new selection;
        // without a SKU the eyelashes are committed instead of refreshed.
        paletteAdapter.setSelectedPosition(pos);
        if (hasSku()) {
            if (!getPanel().isEyelashUnitActive()) {
                getPanel().applyEyelashCallback(new SkuUnit.SeriesCallback() {
                    @Override
                    public void onSuccess() {
                        getPanel().refreshEyelashes();
                        refreshPanel(commit, callback);
                    }

                    @Override
                    public void onFailure() {
                        getPanel().refreshEyelashes();
                        refreshPanel(commit, callback);
                    }
                });
            } else {
                getPanel().refreshEyelashes();
                refreshPanel(commit, callback);
            }
        } else {
            getPanel().commitEyelashes();
            refreshPanel(commit, callback);
        }
    }

    // group: select palette ui function
    private void refreshPanel(final boolean commit, @NonNull FinishCallback callback) {
        // Flushes the eyelash SKU, resets the SKU selection and updates the panel, in that order;
        // commit=false reports completion immediately instead of going through applySku.
        getPanel().flushEyelashSku();
        resetPanel();
        getPanel().updatePanel();
        if (commit) {
            getPanel().applySku(getSku(), true, true, callback);
        } else callback.onFinished();
    }

    // group: select palette ui function
    void selectPaletteRow(final SkuUnit.Palette palette) {
        // Compared by identity against the NONE constant.
        if (palette == SkuUnit.Palette.NONE) {
            selectNone();
            return;
        }

        // An unknown ID falls back to position 0; an empty adapter leaves the selection unchanged.
        int pos = paletteAdapter.positionOfId(palette.getId());
        if (pos == -1) {
            if ((paletteAdapter.getItemCount() == 0)) {
                return;
            }
            pos = 0;
        }

        // Without a grid view the selection is not changed at all.
        if (gridView != null) {
            paletteAdapter.setSelectedPosition(pos);
            RecyclerViewScroller.scrollToPosition(gridView, pos);
            getPanel().updateState();
        }
    }

    // group: switch palette ui function
    final void switchPalette() {
        // Picks the first entry after position 0, unless the adapter holds a single item: 5 items
        // gives index 1, 1 item gives index 0.
        final int index = (paletteAdapter.getItemCount() == 1) ? 0 : 1;
        paletteAdapter.setSelectedPosition(index);
        ColorAdapter.ColorItem colorItem = paletteAdapter.getSelectedItem();
        SkuUnit.Palette palette = colorItem.getPalette();
        selectPalette(palette);
    }

    // group: eyelash ui function
    final void selectNone() {
        // Selects position 0 and scrolls it into view, which makes isReady true.
        paletteAdapter.setSelectedPosition(0);
        RecyclerViewScroller.scrollToPosition(gridView, 0);
    }

    // group: apply palette ui function
    final void resetPanel() {
        getSku().resetSelection();
    }

    final boolean hasSelection() {
        // True for every position except -1 and 0, e.g. 3 gives true and 0 gives false.
        return paletteAdapter.getSelectedPosition() != -1 && !isReady();
    }

    // group: changeBlankSku
    final boolean isSingleColor() {
        return (paletteAdapter.getItemCount() == 1);
    }

    public final void clearPalette() {
        paletteAdapter.clearSelection();
    }

    // group: common command module
    interface FinishListener extends FinishCallback {
        /**
         * No-op callback for tap-triggered applies where nothing waits for completion.
         */
        FinishListener EMPTY_LISTENER = new FinishListener() {
            @Override
            public void onFinished() {
                // empty impl
            }
        };
    }
}
