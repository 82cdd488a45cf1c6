/*
 * Drives the face art panel, a list of pattern rows where up to three patterns can be worn
 * together and row 0 stands for none. Taps reach listeners built in setupAdapterListeners, which
 * change the adapter's selected positions. saveState then turns the selected row names, plus the
 * adapter's names that have no row, into the edit record's saved pattern list, and startBeautify
 * renders only when that list changed. The edit record from getEditState is the shared state:
 * initPatterns and onImageStateChanged read it back into the adapter through refreshSelection,
 * while onStart reloads the rows and shifts the selected positions to match.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facepaint;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFacePaintStoreEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BeautyModeBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExtraDownloadActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.CustomToast;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.common.rx.RxErrors;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import w.BarrierView;
import w.dialogs.AlertDialog;
import w.dialogs.BusyIndicatorDialog;

public class FacePaintPanel extends BaseMakeupPanel {
    /**
     * Called only on selection changes made by the user, never on the template or restore paths.
     */
    private static void sendApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    private BeautyModeBar moreButtonHelper;
    private RecyclerView patternRecyclerView;
    private FacePaintPatternAdapter patternAdapter;
    /**
     * Built once and reused for every cap warning.
     */
    private final CustomToast.ToastBuilder maxPatternWarning = new CustomToast.ToastBuilder(R.string.face_tattoo_maximum_pattern_warning_message);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_ART;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_face_paint, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: setupAdapterListeners creates patternAdapter, setupRecyclerView attaches
        // it, and initPatterns then reads the saved patterns into it and builds the more button.
        patternRecyclerView = (RecyclerView)findView(R.id.patternRecyclerView);
        setupAdapterListeners();
        setupRecyclerView();
        initPatterns();
    }

    @Override
    protected Completable applyTemplate(final EditTemplate editTemplate) {
        // Deferred: the pattern is applied only when the returned Completable is subscribed.
        return Completable.fromRunnable((Runnable) () -> applyPattern(editTemplate));
    }

    private void applyPattern(final EditTemplate editTemplate) {
        // A template with a pattern adds it to the current selection unless it is already
        // selected; a template without one falls back to the none row, and only when no patterns
        // are saved.
        if (!TextUtils.isEmpty(editTemplate.getPatternId())) {
            final List<String> names = patternAdapter.getPatternNames();
            if (!names.contains(editTemplate.getPatternId())) {
                // names now holds the selected row names followed by the names without a row, so
                // subtracting the latter's count leaves the row count; with three rows chosen and
                // one rowless name, 4 - 1 = 3 reaches the cap and only the warning shows.
                names.addAll(patternAdapter.findFirstTextureIndex());
                if (names.size() - patternAdapter.findFirstTextureIndex().size() >= 3) {
                    showMaxPatternWarning();
                } else {
                    // refreshSelection rebuilds positions from names, so the new pattern is
                    // selected by its row, or kept as a rowless name if its pattern is hidden in
                    // the room.
                    names.add(editTemplate.getPatternId());
                    refreshSelection(names);
                    if (saveState(patternAdapter.getPatternNames())) {
                        startBeautify();
                    }
                }
            }
        } else if (CollectionUtils2.isEmpty(getEditState().getSavedPatterns())) {
            // Selects the none row without saving or rendering.
            selectPosition(0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the rows each time the panel starts again, for example after returning from the
        // download store, and remaps the selection.
        restoreSelection();
    }

    public void closePanel() {
        final EditViewActivity editActivity = getEditViewActivity();
        if (editActivity == null) {
            return;
        }

        // The overlay lock is dropped only if the panel actually hid; while it stays visible the
        // lock remains.
        editActivity.closeBottomToolbar();

        if (!editActivity.isPanelVisible()) {
            patternAdapter.clearTransientState();
        }
    }

    private void setupMoreButton() {
        moreButtonHelper = new BeautyModeBar(findView(R.id.moreButtonView), getBeautyMode());
        moreButtonHelper.setOnClickListener(getClickWrapper().wrap(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clears the lock before closePanel, so it is dropped even if the panel stays
                // visible.
                patternAdapter.clearTransientState();
                closePanel();
                YMKFacePaintStoreEvent.send(YMKFacePaintStoreEvent.Source.FEATURE_ROOM);
                openDownloadStore();
            }}));
    }

    private void openDownloadStore() {
        final android.content.Intent intent = new android.content.Intent(getActivity(), ExtraDownloadActivity.class);
        // Opens the download store on the face paint category, with the face art title, and flags
        // the intent for use after download.
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 7420137L);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.beautifier_face_art));
        intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.FACE_PAINT);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", false);
        DownloadUseUtils.setUseAfterDownload(intent, true);
        startActivity(intent);
    }

    private void setupAdapterListeners() {
        patternAdapter = new FacePaintPatternAdapter(this, patternRecyclerView);
        patternAdapter.setOnItemTriggerListener(FacePaintPatternAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                // Tapping the none row while it is already selected does nothing; otherwise it
                // replaces every selection with that row and renders.
                if (patternAdapter.getSelectedPosition() != event.getPosition()) {
                    sendApplyEvent();
                    selectPosition(event.getPosition(), true);
                }
                return true;
            }
        });
        final ActionTriggers.OnItemTriggerListener patternListener = new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                FacePaintPatternAdapter adapter = patternAdapter;
                // While an overlay is shown a tap only closes the panel and changes no selection.
                if (adapter.isLocked()) {
                    closePanel();
                    return true;
                }

                togglePattern(adapter, event.getPosition());
                // Renders only when the saved list differs, so a tap refused by the three-pattern
                // cap causes no render.
                if (saveState(patternAdapter.getPatternNames())) {
                    startBeautify();
                }
                return true;
            }
        };
        patternAdapter.setOnItemTriggerListener(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), patternListener);
        final ActionTriggers.OnItemTriggerListener overlayListener = new ActionTriggers.OnItemTriggerListener() {
            // A touch on the barrier closes the panel, which clears the lock once the panel hides;
            // a cancelled touch is passed over.
            private final BarrierView.OnBarrierTouchListener barrierListener = new BarrierView.OnBarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(final View view, final MotionEvent event, final boolean cancelled) {
                    if (cancelled) {
                        return false;
                    } else {
                        closePanel();
                        return true;
                    }
                }
            };

            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                FacePaintPatternAdapter adapter = patternAdapter;
                // Returns false, leaving the long click unconsumed, when already locked or when
                // the row cannot be selected.
                if (adapter.isLocked() || !adapter.getItem(event.getPosition()).isSelectable()) {
                    return false;
                }
                // Locks taps on the list and raises the barrier over it.
                adapter.showOverlay();
                scrollToCenter(patternRecyclerView, barrierListener);
                return true;
            }
        };
        patternAdapter.setSecondaryTrigger(FacePaintPatternAdapter.ViewType.PATTERN.ordinal(), overlayListener);
        final ActionTriggers.OnItemTriggerListener longPressListener = new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(final ActionTriggers.TriggerEvent event) {
                final String patternName = patternAdapter.getItem(event.getPosition()).getKey();
                // Deletability is checked asynchronously and the answer handled on the main
                // thread; the confirm dialog shows only if the pattern is deletable and the
                // activity is still alive.
                PanelDataCenter.checkDeletable(patternName).observeOn(AndroidSchedulers.mainThread()).subscribe(
                        (Consumer<Boolean>) deletable -> {
                                if (deletable && ActivityChecker.isAlive(getActivity())) {
                                    new AlertDialog.Builder(getActivity()).setDefaultStyle().setMessage(
                                            R.string.beautifier_download_delete_warning).setPositiveButton(
                                            R.string.btn_yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    deleteAndClose(patternName);
                                                }
                                            }).setNegativeButton(R.string.btn_no, null).show();
                                }
                        }
                        , RxErrors.ERROR_HANDLER);
                return true;
            }

            private void deleteAndClose(final String patternName) {
                // closePanel runs only if the list still has pattern rows when this check is made.
                deletePatternFile(patternName);
                if (!patternAdapter.isEmpty()) {
                    closePanel();
                }
            }

            private void deletePatternFile(final String patternName) {
                PanelDataCenter.deletePattern(patternName, true)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<Boolean>) deletable -> {
                        // Positions are fixed up before the rows reload: the deleted row's
                        // position is dropped and later ones shift down by one, so deleting row 2
                        // turns {1, 3, 4} into {1, 2, 3}; a name with no row (index -1) shifts
                        // nothing.
                        final Set<Integer> oldSelections = patternAdapter.getSelectedPositions();
                        final Set<Integer> newSelections = new LinkedHashSet<>(oldSelections);
                        final int deletedPos = patternAdapter.indexOfName(patternName);
                        final Set<Integer> outSelections = new LinkedHashSet<>();
                        // True only when the deleted pattern was worn, and only then is a
                        // re-render attempted.
                        final boolean needPreview = newSelections.remove(deletedPos);
                        for (int selection : newSelections) {
                            if (deletedPos >= 0 && selection > deletedPos) {
                                --selection;
                            }
                            outSelections.add(selection);
                        }
                        patternAdapter.setSelectedPositions(outSelections);

                        patternAdapter.loadPatterns();
                        if (needPreview && saveState(patternAdapter.getPatternNames())) {
                            startBeautify();
                        }
                }, RxErrors.ERROR_HANDLER);
            }
        };
        // Registered without a view type, unlike the listeners above.
        patternAdapter.setOnItemTriggerListener(longPressListener);
    }

    /**
     * Replaces every selection, positions and rowless names alike, with the single row; with apply
     * false only the list changes, without saving or rendering.
     */
    private void selectPosition(final int colorIndex, final boolean apply) {
        patternAdapter.clearSelectionState();
        patternAdapter.clearSelection();
        patternAdapter.addSelection(colorIndex);
        RecyclerViewScroller.scrollToPosition(patternRecyclerView, colorIndex);
        if (apply && saveState(patternAdapter.getPatternNames())) {
            startBeautify();
        }
    }

    private void setupRecyclerView() {
        patternRecyclerView.setAdapter(patternAdapter);
    }

    private void initPatterns() {
        // Saved names whose pattern data no longer exists are dropped, then the pruned list is
        // shown and saved back without a render.
        final List<String> existingPatternNames = new ArrayList<>();
        for (final String patternName : getEditState().getSavedPatterns()) {
            final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternName);
            if (patternData != null) {
                existingPatternNames.add(patternName);
            }
        }
        refreshSelection(existingPatternNames);
        final Stylist stylist = Stylist.getInstance();
        stylist.setPanelMode(BeautyMode.FACE_ART, false);
        saveState(existingPatternNames);
        setupMoreButton();
    }

    private void togglePattern(final FacePaintPatternAdapter adapter, final int position) {
        final boolean wasSel = adapter.isSelected(position);
        // Picking any pattern first deselects the none row, so row 0 never counts toward the cap.
        if (adapter.isSelected(0)) {
            adapter.removeSelection(0);
        }
        if (wasSel) {
            sendApplyEvent();
            adapter.removeSelection(position);
        } else {
            // Cap of three selected rows: with rows {1, 2, 4} selected, tapping row 5 shows the
            // warning and changes nothing.
            if (adapter.getSelectedCount() >= 3) {
                showMaxPatternWarning();
            } else {
                sendApplyEvent();
                adapter.addSelection(position);
            }
        }
        // Falls back to the none row when no rows remain, unless rowless names are still worn.
        if (adapter.getSelectedPositions().isEmpty() && adapter.findFirstTextureIndex().isEmpty()) {
            adapter.addSelection(0);
        }
    }

    private void refreshSelection(final Iterable<String> patternNames) {
        // Positions and rowless names are both cleared, so the given names fully replace the
        // selection.
        patternAdapter.clearSelectionState();
        patternAdapter.clearSelection();
        int lastPos = -1;
        for (final String patternName : patternNames) {
            lastPos = patternAdapter.indexOfName(patternName);
            // addSelection ignores -1, so a name without a row adds no position.
            patternAdapter.addSelection(lastPos);
            if (lastPos < 0) {
                final YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPattern(patternName);
                if (patternData != null) {
                    // A rowless name is kept only if its pattern is hidden in the room; other
                    // rowless names are dropped.
                    switch (patternData.getHiddenInRoom()) {
                        case YES:
                            patternAdapter.addSelectedName(patternName);
                            break;
                    }
                }
            }
        }
        // lastPos comes from the last name alone, so if that name has no row there is no scroll,
        // even when earlier names have rows.
        if (lastPos < 0) {
            return;
        }
        final int target = lastPos;
        // Posted so the scroll runs on a later pass of the UI thread, after the current selection
        // updates.
        patternRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                patternRecyclerView.smoothScrollToPosition(target);
            }
        });
    }

    private void restoreSelection() {
        final Set<Integer> oldSelections = patternAdapter.getSelectedPositions();
        final Set<Integer> newSelections = new HashSet<>();
        final int oldItemCount = patternAdapter.getItemCount();
        patternAdapter.loadPatterns();
        final int newItemCount = patternAdapter.getItemCount();

        // Positions shift by the change in row count, so growing from 5 rows to 7 moves a
        // selection of {2} to {4}; they are kept as they are when the count is unchanged or
        // nothing is saved.
        if (oldItemCount == newItemCount || getEditState().getSavedPatterns().isEmpty()) {
            newSelections.addAll(oldSelections);
        } else {
            final int delta = newItemCount - oldItemCount;
            for (final int select : oldSelections) {
                newSelections.add(select + delta);
            }
        }
        patternAdapter.setSelectedPositions(newSelections);
    }

    private void showMaxPatternWarning() {
        maxPatternWarning.showToastByResId(getActivity(), 2000, false);
    }

    /**
     * Creates and stores an empty record when none exists, so callers never get null.
     */
    private DataEditCenter.DataEditRecord getEditState() {
        DataEditCenter dataEditCenter = getEditCenter();
        DataEditCenter.DataEditRecord state = dataEditCenter.getEditData();
        if (state == null) {
            state =  new DataEditCenter.DataEditRecord();
            dataEditCenter.setEditData(state);
        }
        return state;
    }

    /**
     * The stored list is the selected row names in selection order, followed by the rowless names;
     * it is stored, and true returned, only when it differs from the saved list, and that
     * comparison also checks order.
     */
    private boolean saveState(List<String> patternNames) {
        List<String> newSelections = new ArrayList<>();
        newSelections.addAll(patternNames);
        newSelections.addAll(patternAdapter.findFirstTextureIndex());
        // Logs with a Throwable so the calling stack is recorded alongside the list.
        Log.debug("FacePaintPanel", "saveMakeupState::" + newSelections, new Throwable());
        DataEditCenter.DataEditRecord editState = getEditState();
        if(editState.getSavedPatterns().equals(newSelections)) {
            return false;
        }

        editState.setSavedPatterns(newSelections);
        return true;
    }


    /** Keeps the list with the overlaid row above a barrier whose touch goes to the listener. */
    private void scrollToCenter(RecyclerView recyclerView, BarrierView.OnBarrierTouchListener listener) {
        getEditViewActivity().showBarrier(recyclerView, listener);
    }

    private void startBeautify() {
        // The render request carries history, preview and save, shows the busy indicator with
        // processing text, and uses the Stylist default callback.
        BeautifierTaskInfo info = BeautifierTaskInfo.builder()
                .withHistory()
                .withPreview()
                .withSave()
                .build();
        applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(getEditCenter()), info).
                setShowBusy(true).
                setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).
                setCallback(Stylist.getInstance().defaultCallback).
                build());
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        // Only restored states resync the list: with no edit data the none row is selected without
        // rendering, otherwise the saved names are shown again.
        if (!event.isStateRestored()) {
            return;
        }
        final SessionState state = event.getSessionState();
        if (state.getEditCenterData() == null || state.getEditCenterData().getEditData() == null) {
            selectPosition(0, false);
        } else {
            refreshSelection(getEditState().getSavedPatterns());
        }
    }

    /**
     * Sends a feature room page view each time the panel is entered.
     */
    private final SkuPanel.SkuPanelListener skuListener = new SkuPanel.DefaultSkuPanelListener() {
        @Override
        public void onPanelEnter() {
            new FeatureRoomPageView(YMKFeatures.EventFeature.FaceArt).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuListener;
    }
}
