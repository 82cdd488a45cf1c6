/*
 * Edits one kind of worn accessory on a photo: a pattern list and a color list taken from the
 * current SKU, plus a preview view over the photo where the accessory is placed and dragged. A SKU
 * change, a template or a restored image state goes through loadPanel, which reads the SKU's
 * patterns off the main thread, fills the pattern adapter and then, on the main thread, picks a
 * pattern. Picking a pattern loads its style data, rebuilds the color adapter and applies a mask
 * and a style through the shared Stylist. The pending flag is set once confirm or commitChanges
 * has run an apply pass and cleared by any new touch or selection, so confirm either applies again
 * or only finishes drawing. Subclasses supply the style name, mask, edit state, edit center and
 * apply calls for their beauty mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.torletro.youcammakeup.jniproxy.AccessoryState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BeautyModeBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.face.FaceDataUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SkuListFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.accessorypreviewview.AccessoryView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.PanelCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.PanelCommands;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.TopToolBar;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

abstract class AccessoryPanel extends BaseMakeupPanel implements PanelCallback, PanelCommands {
    /**
     * Taken once when the panel is constructed; other lines reach the Stylist through
     * Stylist.getInstance() directly. It holds masks per style name, the selected pattern and the
     * accessory states that the touch listener pushes into it.
     */
    protected final Stylist stylist = Stylist.getInstance();
    /**
     * Stays true until the first loadOrRefresh has run reloadPanel and updateStyle; later loads
     * only reselect a pattern. isLoaded reports its inverse.
     */
    private boolean firstLoad = true;
    /**
     * Gives the SKU panel this panel's skuUnit as its primary SKU and logs the subclass event
     * through logEvent each time the panel is entered.
     */
    private final SkuPanel.SkuPanelListener skuPanelListener = new BaseSkuPanelListener() {
        @Override
        public SkuUnit getPrimarySku() {
            return AccessoryPanel.this.skuUnit;
        }

        @Override
        public void onPanelEnter() {
            AccessoryPanel.this.logEvent();
        }
    };
    /**
     * Child 0 holds the pattern list and child 1 the color list, matching the tab order in
     * initTabs; deleting an accessory or changing SKU flips back to child 0.
     */
    private ViewFlipper categoryFlipper;
    private RecyclerView colorRecyclerView;
    private AccessoryColorAdapter paletteAdapter;
    private RecyclerView patternRecyclerView;
    private AccessoryPatternAdapter patternAdapter;
    /**
     * Built in initSkuUnit, the last step of initViews. Most methods dereference it without a null
     * check, so they must only run after onActivityCreated.
     */
    SkuUnit skuUnit;
    private BeautyModeBar modeBar;
    private FeatureTabUnit tabUnit;
    private FeatureTabUnit.PatternTab patternTab;
    /**
     * True once confirm or commitChanges has run an apply pass on the current edit. A touch
     * release, a pattern or color selection, or a template that is not a restore sets it back to
     * false.
     */
    private boolean pending;

    AccessoryPanel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_accessory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initViews();
    }

    /**
     * Prepares the Stylist for a fresh accessory session, in this order: auto-apply off, subclass
     * features applied, accessory editing begun, Stylist reset, drawing controls hidden. With no
     * edit state every drawing control for this beauty mode is made inactive. With resetSelection,
     * the SKU's selected pattern is looked up in the adapter; only when it is listed (position not
     * -1) does the Stylist take that pattern and the default edit run.
     */
    private void reloadPanel(boolean resetSelection) {
        this.stylist.setAutoApply(false);
        this.applyFeatures();
        this.stylist.beginAccessoryEdit();
        this.stylist.reset();
        this.clearPreviewControls();
        DataEditCenter.DataEditState editState = this.getEditState();
        if (editState == null) {
            for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(this.getBeautyMode())) {
                AccessoryDrawingCtrl.get(type).setActive(false);
            }
        }

        this.setFeatureEnabled(true);
        this.getPreviewHelper().setAccessoryPreview(true);
        if (resetSelection) {
            String styleName = this.skuUnit.getSelectedPattern().getId();
            int pos = this.patternAdapter.getPositionByKey(styleName);
            if (pos != -1) {
                Stylist.getInstance().setPattern(this.patternAdapter.getItem(pos).getPattern());
                this.applyDefaultEdit();
            }
        }

    }

    /**
     * Sets a mask only when the style has at least one mask and its first mask is non-null; the
     * mask used is the one at colorPos. For example colorPos 2 takes getMask(2). A null style or
     * an empty mask list leaves the Stylist's mask for that name unchanged.
     */
    private void applySelectedMask(String styleName, PanelDataCenter.StyleData style, int colorPos) {
        if (style != null && style.getMaskCount() > 0 && style.getMask(0) != null) {
            this.stylist.setMask(styleName, style.getMask(colorPos));
        }

    }

    /**
     * When the subclass reports a style name, the status manager's pattern guid and the list
     * selection follow it, and the Stylist takes the selected item's pattern, or NONE when the
     * name is not listed. Without a style name the list selection follows the SKU's selected
     * pattern. Either way the id of whatever is now selected is used to load the style data, and
     * applyPattern runs once the color list exists.
     */
    private void updateStyle(boolean retain) {
        SkuUnit.Pattern2 selectedPattern;
        if (!TextUtils.isEmpty(this.getStyleName())) {
            StatusManager.getInstance().setPatternGuid(this.getStyleName());
            this.selectPatternById(this.getStyleName(), false);
            selectedPattern = this.patternAdapter.hasSelection()
                    ? patternAdapter.getSelectedItem().getPattern()
                    : SkuUnit.Pattern2.NONE;
            Stylist.getInstance().setPattern(selectedPattern);
        } else {
            this.selectPatternById(this.skuUnit.getSelectedPattern().getId(), false);
        }

        final String patternName = (this.patternAdapter.hasSelection()
                ? patternAdapter.getSelectedItem().getPattern()
                : SkuUnit.Pattern2.NONE).getId();
        // The subscription is kept through addDisposable; the pattern name is fixed before
        // loading, so a later change of selection does not alter which pattern is applied.
        this.addDisposable(this.loadStyleData(patternName).subscribe(() -> applyPattern(patternName, retain), RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * The subclass mask wins when present. If it is null and a name is given, the first color's
     * mask from the loaded style data is used. Otherwise the subclass mask, which may be null, is
     * set directly. The color list then follows the cached mask, and applyEdit renders the result.
     */
    private void applyPattern(String patternName, boolean retain) throws Exception {
        YMKPrimitiveData.Mask mask = this.getMask();
        if (mask == null && patternName != null) {
            this.applySelectedMask(patternName, this.paletteAdapter.getPanelData(), 0);
        } else {
            this.stylist.setMask(patternName, mask);
        }
        this.selectColorFor(patternName);
        this.applyEdit(retain);
    }

    /**
     * Any Throwable, errors included, is logged and turned into -1, so getTaskBuilder can still
     * build a task; -1 is then passed on as the face index.
     */
    static int getFaceIndex() {
        try {
            return FaceDataUnit.getFaceIndex();
        } catch (Throwable throwable) {
            Log.e("AccessoryPanel", "faceIndex exception: " + throwable);
            return -1;
        }
    }

    /**
     * Runs in two passes. The first is a forced preview-only request on the subclass's edit
     * center. When it succeeds and the panel is still active, the pattern is reselected by style
     * name, the Stylist takes it, and if an edit state exists a second forced request runs on a
     * copy of the edit center with the subclass settings. A true retain adds view update and save
     * to that second pass. A failure of the first pass is dropped.
     */
    private void applyEdit(boolean retain) {
        // With no accessory style selected, all drawn accessories are removed before rendering, so
        // nothing from an earlier pattern stays on the photo.
        if (!this.hasActiveData()) {
            AccessoryDrawingCtrl.clearAll();
        }

        this.clearPreviewControls();
        BeautifierTaskInfo info = getTaskBuilder().withPreview().build();
        this.applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(this.createEditCenter(), info).setForced(true).build(), new FutureResultListener<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo info) {
                if (AccessoryPanel.this.isPanelActive()) {
                    this.applyResult(retain);
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
            }

            private void applyResult(boolean retainColor) {
                AccessoryPanel.this.selectPatternById(AccessoryPanel.this.getStyleName(), false);
                SkuUnit.Pattern2 selectedPattern = AccessoryPanel.this.patternAdapter.hasSelection()
                        ? AccessoryPanel.this.patternAdapter.getSelectedItem().getPattern()
                        : SkuUnit.Pattern2.NONE;
                Stylist.getInstance().setPattern(selectedPattern);
                if (AccessoryPanel.this.getEditState() != null) {
                    BeautifierTaskInfo.Builder builder = AccessoryPanel.getTaskBuilder();
                    if (retainColor) {
                        builder.withViewUpdate().withSave();
                    }

                    BeautifierTaskInfo info = builder.build();
                    AccessoryPanel.this.stylist.prepareApply();
                    AccessoryPanel.this.getPreviewHelper().setAccessoryPreview(true);
                    Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder
                            (new DataEditCenter(AccessoryPanel.this.getEditCenter()), info)).setSetting(AccessoryPanel.this.getStylistSetting()).setForced(true).build();
                    AccessoryPanel.this.applyStyle(request);
                }
            }
        });
    }

    /**
     * Order matters: the two recycler views must be found before initTabs, whose tab listeners
     * scroll them. initSkuUnit comes last because its listener may start loadPanel, which needs
     * the tabs and the flipper.
     */
    private void initViews() {
        this.findView(R.id.editingManualButton).setVisibility(View.GONE);
        this.patternRecyclerView = (RecyclerView) this.findView(R.id.patternRecyclerView);
        this.colorRecyclerView = (RecyclerView) this.findView(R.id.colorRecyclerView);
        this.initMoreButton();
        this.initPreviewView();
        this.initTabs();
        this.initSkuUnit();
    }

    private void initMoreButton() {
        this.modeBar = new BeautyModeBar(this.findView(R.id.moreButtonView), this.getBeautyMode());
        // Clicks go through the click wrapper, which the delete button blocks, so the more button
        // is gated the same way as deletes.
        this.modeBar.setOnClickListener(this.getClickWrapper().wrap((v) -> {
            this.onMoreClicked(v);
        }));
    }

    /**
     * Clears the new-badges on patterns and hides any barrier over the list before the download
     * page opens, so neither remains on return.
     */
    private void onMoreClicked(View v) {
        this.patternAdapter.clearNewBadges();
        this.getEditViewActivity().hideBarrier();
        this.skuPanelListener.onDownloadMoreClicked();
        this.openDownloadPage();
    }

    private void refreshMoreButton() {
        this.modeBar.setVisibility(this.isMoreButtonVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hats never show the more button, whatever the SKU's download setting.
     */
    private boolean isMoreButtonVisible() {
        return this.skuUnit.isDownloadEnabled() && this.getBeautyMode() != BeautyMode.HAT;
    }

    /**
     * Hooks the accessory view to the photo's pan-zoom viewer and registers it as the shared view
     * of AccessoryDrawingCtrl; onClose releases the view and unregisters it again.
     */
    private void initPreviewView() {
        ImageViewer imageViewer = (ImageViewer) ActivityIntentSource.checkNotNull(this.getActivity()).findViewById(R.id.panZoomViewer);
        View previewView = this.findView(R.id.accessoryPreviewView);
        // The preview lies over the photo, which the edit view lays out clear of the top toolbar,
        // the bottom bar and the panel: it keeps no room of theirs.
        previewView.setPadding(0, 0, 0, 0);
        AccessoryView accessoryView = (AccessoryView) previewView.findViewById(R.id.accessoryView);
        // Deleting logs the apply, blocks the click wrapper and flips back to the pattern list.
        // The reset is posted to the main thread, so it runs after the current touch handling
        // ends. isDeleteEnabled follows the wrapper, so further deletes are refused while it stays
        // blocked.
        accessoryView.setOnDeleteClickListener(new AccessoryView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                AccessoryPanel.logApplyEvent();
                AccessoryPanel.this.getClickWrapper().block();
                if (AccessoryPanel.this.categoryFlipper.getDisplayedChild() != 0) {
                    AccessoryPanel.this.categoryFlipper.setDisplayedChild(0);
                }

                Globals.postToMainThread(this::resetPanelAfterDelete);
            }

            private void resetPanelAfterDelete() {
                AccessoryPanel.this.resetPanel();
            }

            @Override
            public boolean isDeleteEnabled() {
                return AccessoryPanel.this.getClickWrapper().isAllowed();
            }
        });
        accessoryView.setImageViewer(imageViewer);
        AccessoryDrawingCtrl.setView(accessoryView);
        // Only ACTION_UP does work, but every event returns true so the view keeps receiving the
        // whole gesture.
        accessoryView.setOnTouchListener(new AccessoryView.TouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Accessory states are saved before pending is cleared and the commit is
                    // checked, so the commit sees the positions from the gesture that just ended.
                    this.applyAccessoryStates();
                    AccessoryPanel.this.pending = false;
                    this.commitAccessories();
                }

                return true;
            }

            // For each accessory type of this beauty mode that the engine reports as applied, the
            // drawer's current state is saved, the drawer is made inactive, its controls are
            // hidden and the state is handed to the Stylist. Types not applied are skipped.
            private void applyAccessoryStates() {
                for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(AccessoryPanel.this.getBeautyMode())) {
                    if (!VenusHelper.getInstance().isAccessoryApplied(type)) {
                        continue;
                    }

                    AccessoryDrawingCtrl drawer = AccessoryDrawingCtrl.get(type);
                    AccessoryState state = drawer.getState();
                    AccessoryDrawingCtrl.saveState(type, state);
                    drawer.setActive(false);
                    drawer.hideControls();
                    Stylist.getInstance().setAccessoryState(type, state);
                }

            }

            // hasActiveData is checked on the background scheduler and the answer is delivered on
            // the main thread; applyCurrentInfo only runs if the answer is true and the panel is
            // still active by then.
            private void commitAccessories() {
                AccessoryPanel.this.addDisposable(Single.fromCallable((Callable<Boolean>) this::canCommit)
                        .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onCanCommit));
            }

            private Boolean canCommit() throws Exception {
                return AccessoryPanel.this.hasActiveData();
            }

            private void onCanCommit(Boolean canCommit) throws Exception {
                if (AccessoryPanel.this.isPanelActive() && canCommit) {
                    AccessoryPanel.this.applyCurrentInfo();
                }

            }
        });
    }

    /**
     * True only when both the activity check and the fragment check pass; async callbacks use it
     * to skip work once the panel is gone.
     */
    private boolean isPanelActive() {
        return PermissionChecker.allOf(PermissionChecker.forActivity(this.getActivity()), PermissionChecker.forFragment(this)).pass();
    }

    /**
     * True when the SKU's selected pattern has a non-empty id that PanelDataCenter reports as an
     * accessory style. The NONE pattern or any non-accessory style gives false.
     */
    private boolean hasActiveData() {
        return !TextUtils.isEmpty(this.skuUnit.getSelectedPattern().getId())
                && PanelDataCenter.isAccessoryStyle(this.skuUnit.getSelectedPattern().getId());
    }

    /**
     * Returns the panel to its no-accessory state: the default list item is selected, the color
     * tab is hidden (null style), drawings are cleared, the SKU and the Stylist take NONE, and
     * updatePreview renders the bare photo.
     */
    private void resetPanel() {
        this.clearPatternSelection();
        this.updateTabVisibility(null);
        AccessoryDrawingCtrl.clearAll();
        this.clearSkuSelection();
        this.updatePreview();
    }

    private void clearSkuSelection() {
        this.skuUnit.setPattern(SkuUnit.Pattern2.NONE);
        Stylist.getInstance().setPattern(SkuUnit.Pattern2.NONE);
    }

    /**
     * Selects the first item the adapter marks as default and scrolls to it only if it is off
     * screen. When no item is a default the selection stays as it was.
     */
    private void clearPatternSelection() {
        for (int i = 0; i < this.patternAdapter.getItemCount(); ++i) {
            if (this.patternAdapter.isDefaultAt(i)) {
                this.patternAdapter.setSelectedPosition(i);
                RecyclerViewScroller.scrollToPositionIfHidden(this.patternRecyclerView, i, true);
                break;
            }
        }

    }

    /**
     * The series listener sends each SKU change to onSkuChanged; useDefaultPattern makes the unit
     * start from its default pattern.
     */
    private void initSkuUnit() {
        this.skuUnit = (new SkuUnit.Builder(this))
                .setSimpleSeriesListener((unit, metadata, fromUser) -> {
                    this.onSkuChanged(unit, metadata, fromUser);
                })
                .useDefaultPattern()
                .build();
    }

    /**
     * updateSku is true when the SKU's selected pattern differs from the subclass style name. For
     * example, with style "A" and a SKU selecting "B", the list flips to patterns and the pattern
     * is re-picked through selectPatternItem, or through reloadPanel(true) on the first load.
     */
    private void onSkuChanged(SkuUnit skuUnit, SkuMetadata meta, boolean fromUser) {
        this.bindPendingSku(skuUnit);
        this.refreshMoreButton();
        this.loadPanel(!this.isSameSku(skuUnit), false).subscribe(RxActions.emptyObserver());
    }

    private boolean isSameSku(SkuUnit skuUnit) {
        return ActivityIntentSource.isEqual(this.getStyleName(), skuUnit.getSelectedPattern().getId());
    }

    /**
     * After the base handling, all drawn accessories are removed and the manual editing button
     * stays hidden, as in initViews.
     */
    @Override
    public void onPatternCountChange(SkuUnit unit, int position) {
        super.onPatternCountChange(unit, position);
        AccessoryDrawingCtrl.clearAll();
        this.findView(R.id.editingManualButton).setVisibility(View.GONE);
    }

    /**
     * The busy indicator opens as soon as loadPanel is called, and doFinally closes it on
     * completion, error or disposal. Patterns are read on the io scheduler and passed through
     * filterItems; loadOrRefresh then runs on the main thread. updateSku also flips the list back
     * to patterns first. updatePattern true refreshes the current adapter instead of creating a
     * new one.
     */
    private Completable loadPanel(boolean updateSku, boolean updatePattern) {
        if (updateSku) {
            this.categoryFlipper.setDisplayedChild(0);
        }

        BusySession session = this.showBusyIndicator();
        return Single.fromCallable((Callable<List>) this::loadSkus).subscribeOn(Schedulers.io()).flatMapCompletable((skuList) -> {
            return this.filterItems(updatePattern, skuList);
        }).observeOn(AndroidSchedulers.mainThread()).andThen(Completable.fromCallable((Callable<Object>) () -> {
            return this.loadOrRefresh(updateSku);
        })).doFinally(session::close);
    }

    private List loadSkus() throws Exception {
        return this.skuUnit.getPatterns();
    }

    /**
     * Only SKUs whose vendor name is exactly "Perfect" are filtered for this beauty mode; for any
     * other vendor the list is copied unchanged.
     */
    private CompletableSource filterItems(boolean updatePattern, List skuList) throws Exception {
        List skuItems;
        if ("Perfect".equals(this.skuUnit.getSelectedSku().getVendorName())) {
            skuItems = SkuListFilter.filter(this.getBeautyMode(), skuList);
        } else {
            skuItems = new ArrayList(skuList);
        }

        // Either refresh the existing pattern adapter or build a new one
        return updatePattern ? this.patternAdapter.loadPatterns(skuItems).ignoreElement() : this.loadPatterns(skuItems);
    }

    /**
     * The pattern tab is always shown first. On the first load the panel is reset and the style
     * applied; later loads only reselect the SKU's pattern, and updateSku as autoSelect means a
     * changed SKU runs the full selectPatternItem. The returned value is discarded by
     * Completable.fromCallable.
     */
    private Object loadOrRefresh(boolean updateSku) throws Exception {
        this.tabUnit.selectTab(this.patternTab);
        if (this.firstLoad) {
            this.reloadPanel(updateSku);
            this.updateStyle(updateSku);
            this.firstLoad = false;
        } else {
            this.selectPatternById(this.skuUnit.getSelectedPattern().getId(), updateSku);
        }

        return Completable.complete();
    }

    @Override
    public boolean isLoaded() {
        return !this.firstLoad;
    }

    /**
     * Creates a new adapter on every call. The listeners and the adapter are attached to the
     * recycler view only after the patterns have loaded, on the main thread.
     */
    private Completable loadPatterns(List<SkuUnit.Pattern2> skuList) {
        this.patternAdapter = new AccessoryPatternAdapter(this, this.patternRecyclerView);
        return this.patternAdapter.loadPatterns(skuList).ignoreElement().observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.fromCallable((Callable<Object>) this::bindPatternListeners));
    }

    /**
     * The NONE view type resets the panel and the PATTERN view type selects a pattern. When a
     * deleted item was the selected one, the adapter's current selected item is reselected with
     * autoSelect, so its style gets applied. The barrier listener keeps focus while the barrier is
     * shown and places the barrier over the pattern list.
     */
    private Object bindPatternListeners() throws Exception {
        this.patternAdapter.setOnItemTriggerListener(AccessoryPatternAdapter.ViewType.NONE.ordinal(), this::onNoneItemClicked);
        this.patternAdapter.setOnItemTriggerListener(AccessoryPatternAdapter.ViewType.PATTERN.ordinal(), this::onPatternItemClicked);
        SkuItemActionUnit actionUnit = new SkuItemActionUnit(this.skuUnit.getPanel()) {
            @Override
            protected void onItemDeleted(boolean selected, String id) {
                if (selected) {
                    AccessoryPanel.this.selectPatternById(AccessoryPanel.this.patternAdapter.getSelectedItem().getPattern().getId(), true);
                }

            }
        };
        actionUnit.bindItemWithBarrier(this.patternAdapter, new SkuItemActionUnit.ItemBarrierListener() {
            @Override
            public boolean shouldRetainFocus() {
                return getEditViewActivity().isBarrierShown();
            }

            @Override
            public void onBarrierEvent(BarrierView.OnBarrierTouchListener event) {
                getEditViewActivity().showBarrier(AccessoryPanel.this.patternRecyclerView, event);
            }

            @Override
            public void onBarrierDismissed() {
                getEditViewActivity().hideBarrier();
            }
        });
        actionUnit.bindItem(this.patternAdapter);
        this.patternRecyclerView.setAdapter(this.patternAdapter);
        return Completable.complete();
    }

    /**
     * Choosing NONE only resets when it is not already selected. It always returns true, so the
     * trigger counts as handled either way.
     */
    private boolean onNoneItemClicked(ActionTriggers.TriggerEvent event) {
        if (event.getPosition() != this.patternAdapter.getSelectedPosition()) {
            AccessoryPanel.logApplyEvent();
            this.resetPanel();
        }

        return true;
    }

    private boolean onPatternItemClicked(ActionTriggers.TriggerEvent event) {
        AccessoryPanel.logApplyEvent();
        this.selectPatternItem(event.getPosition());
        return true;
    }

    /**
     * Applies a color for the selected pattern. The style name comes from the selected item's key,
     * and the mask at the same position is set before the subclass applies the style. pending is
     * cleared, so a later confirm runs another apply pass. updatePreview then renders and saves.
     */
    private void selectColorItem(int position) {
        this.paletteAdapter.setSelectedPosition(position);
        this.pending = false;
        String styleName = this.patternAdapter.getItem(this.patternAdapter.getSelectedPosition()).getKey();
        this.applySelectedMask(styleName, this.paletteAdapter.getPanelData(), position);
        this.setFeatureEnabled(true);
        this.clearPreviewControls();
        this.applyStyle(styleName);
        this.updatePreview();
    }

    /**
     * getTabs lists the pattern tab first and the color tab second, so the tab position passed to
     * onTabSelected matches the flipper child index. Each tab scrolls its list to the adapter's
     * selected position; the adapter is cast to ActionTriggers to read it.
     */
    private void initTabs() {
        this.categoryFlipper = (ViewFlipper) this.findView(R.id.categoryFlipper);
        FeatureTabUnit.Tab colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tab, int position, boolean selected) {
                AccessoryPanel.this.categoryFlipper.setDisplayedChild(position);
                if (AccessoryPanel.this.colorRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(AccessoryPanel.this.colorRecyclerView,
                            ((ActionTriggers) AccessoryPanel.this.colorRecyclerView.getAdapter()).getSelectedPosition());
                }

            }
        };
        this.patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tab, int position, boolean selected) {
                AccessoryPanel.this.categoryFlipper.setDisplayedChild(position);
                if (AccessoryPanel.this.patternRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(AccessoryPanel.this.patternRecyclerView,
                            ((ActionTriggers) AccessoryPanel.this.patternRecyclerView.getAdapter()).getSelectedPosition());
                }

            }
        };
        this.tabUnit = new FeatureTabUnit(this.getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(AccessoryPanel.this.patternTab, colorTab);
            }
        };
        this.tabUnit.bindClickListeners();
    }

    /**
     * The subclass fills in the target. The extras ask the download page not to go back to the
     * main page and to use the item after download.
     */
    private void openDownloadPage() {
        Intent intent = new Intent();
        this.setupDownloadIntent(intent);
        intent.putExtra("KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN", false);
        DownloadUseUtils.setUseAfterDownload(intent, true);
        this.startActivity(intent);
    }

    /**
     * The style is queried on the io scheduler and the color panel is built on the main thread.
     * RxHangUpCompletable binds the chain to the fragment and activity checks, so it does not go
     * on once either check fails.
     */
    private Completable loadStyleData(String patternName) {
        return Single.fromCallable((Callable<PanelDataCenter.StyleData>) () -> fetchPanelData(patternName))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(this::initColorPanel)
                .compose(RxHangUpCompletable.bind(PermissionChecker.allOf(PermissionChecker.forFragment(this), PermissionChecker.forActivity(this.getActivity()))));
    }

    private static PanelDataCenter.StyleData fetchPanelData(String patternName) throws Exception {
        return PanelDataCenter.queryStyle(patternName);
    }

    /**
     * Builds a new color adapter for the style only while the activity check passes; otherwise
     * nothing changes. The tab container is then shown or hidden from the new adapter's panel
     * data.
     */
    private CompletableSource initColorPanel(PanelDataCenter.StyleData style) throws Exception {
        FragmentActivity activity = this.getActivity();
        if (PermissionChecker.forActivity(activity).pass()) {
            this.paletteAdapter = new AccessoryColorAdapter(activity, style);
            this.paletteAdapter.setOnItemTriggerListener(AccessoryColorAdapter.ViewType.COLOR.ordinal(), this::onColorItemClicked);
            this.colorRecyclerView.setAdapter(this.paletteAdapter);
            this.updateTabVisibility(this.paletteAdapter.getPanelData());
        }

        return Completable.complete();
    }

    /**
     * Tapping the color that is already selected returns false, leaving the event unhandled and
     * applying nothing.
     */
    private boolean onColorItemClicked(ActionTriggers.TriggerEvent event) {
        if (event.getPosition() == this.paletteAdapter.getSelectedPosition()) {
            return false;
        } else {
            AccessoryPanel.logApplyEvent();
            this.selectColorItem(event.getPosition());
            return true;
        }
    }

    /**
     * Does nothing when the panel is inactive or the position is already selected. The toolbar
     * buttons stay disabled until onStyleLoaded re-enables them. The SKU, the status manager and
     * the Stylist all take the new pattern before its style data is loaded.
     */
    private void selectPatternItem(int position) {
        if (this.isPanelActive() && position != this.patternAdapter.getSelectedPosition()) {
            this.pending = false;
            TopToolBar toolBar = this.getTopToolBar();
            toolBar.setButtonsEnabled(false);
            this.patternAdapter.setSelectedPosition(position);
            AccessoryPatternAdapter.PatternItem selected = this.patternAdapter.getItem(position);
            selected.clearNewBadge();
            this.skuUnit.setPattern(selected.getPattern());
            String styleName = selected.getPattern().getId();
            StatusManager.getInstance().setPatternGuid(styleName);
            Stylist.getInstance().setPattern(this.patternAdapter.getSelectedItem().getPattern());
            this.loadStyleData(styleName).subscribe(RxActions.completeObserver(() -> this.onStyleLoaded(toolBar, styleName)));
        }
    }

    /**
     * Buttons are re-enabled even when the panel has gone inactive meanwhile. With a cached mask
     * for the style, selectColorFor has already picked that color, so selectColorItem re-applies
     * it. Without one, the first mask is used and the style is applied directly.
     */
    private void onStyleLoaded(TopToolBar toolBar, String styleName) throws Exception {
        toolBar.setButtonsEnabled(true);
        if (this.isPanelActive()) {
            this.selectColorFor(styleName);
            YMKPrimitiveData.Mask cachedMask = this.stylist.getMask(styleName);
            if (cachedMask != null) {
                this.selectColorItem(this.paletteAdapter.getSelectedPosition());
            } else {
                this.applySelectedMask(styleName, this.paletteAdapter.getPanelData(), 0);
                this.setFeatureEnabled(true);
                this.clearPreviewControls();
                this.applyStyle(styleName);
                this.updatePreview();
            }
        }
    }

    /**
     * Hides the on-photo handles of every accessory type of this beauty mode without changing
     * their states.
     */
    private void clearPreviewControls() {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(this.getBeautyMode())) {
            AccessoryDrawingCtrl.get(type).hideControls();
        }

    }

    /**
     * The color tab only shows for an accessory style with more than one mask. For example a mask
     * count of 1 hides it, a count of 3 shows it, and a null style always hides it.
     */
    private void updateTabVisibility(PanelDataCenter.StyleData style) {
        boolean visible = this.hasActiveData() && style != null && style.getMaskCount() > 1;
        this.findView(R.id.tabContainerView).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A selected, non-default pattern rebinds the SKU as pending. No selection (-1) or the default
     * item loads product info for the SKU's guid instead.
     */
    private void restoreSelection() {
        int position = this.patternAdapter.getSelectedPosition();
        if (position != -1 && !this.patternAdapter.isDefaultAt(position)) {
            this.bindPendingSku(this.skuUnit);
        } else {
            this.loadProductInfo(this.skuUnit.getSelectedSku().getGuid(), "");
        }

    }

    /**
     * Only restored states are handled: the SKU unit picks the session's SKU and then
     * onStateChanged reapplies and reloads the panel.
     */
    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        SessionState state = event.getSessionState();
        if (event.isStateRestored()) {
            this.addDisposable(this.skuUnit.pickSession(state).subscribe(this::onStateChanged, RxSchedulers.ERROR_CONSUMER));
        }
    }

    /**
     * The edit is reapplied and drawing finished before the reload, so the reload reads the
     * restored result.
     */
    private void onStateChanged() throws Exception {
        this.prepareAndCommit();
        this.reloadAll();
    }

    private void reloadAll() {
        this.loadPanel(false, false).subscribe(RxActions.completeObserver(this::onPanelReady));
    }

    /**
     * The color list is rebuilt for the SKU's pattern and, when the subclass has a mask, the color
     * matching the edit state's mask is selected. restoreSelection runs at once, without waiting
     * for that style data.
     */
    private void onPanelReady() throws Exception {
        this.addDisposable(this.loadStyleData(this.skuUnit.getSelectedPattern().getId()).subscribe(() -> {
            if (this.getMask() != null) {
                this.selectColorByMask(this.getEditState().getMask());
            }
        }, RxSchedulers.ERROR_CONSUMER));

        this.restoreSelection();
    }

    /**
     * Disables the toolbar buttons, restores the SKU selection, applies the default edit and shows
     * the preview. It then renders a forced request with view update and save, and the accessory
     * busy text, on a copy of the edit center. The buttons come back when the future completes; an
     * exception while building the request is logged and also re-enables them.
     */
    private void updatePreview() {
        TopToolBar toolBar = this.getTopToolBar();
        toolBar.setButtonsEnabled(false);
        this.restoreSelection();
        this.applyDefaultEdit();
        this.getPreviewHelper().setAccessoryPreview(true);

        try {
            BeautifierTaskInfo info = getTaskBuilder().withViewUpdate().withSave().build();
            this.stylist.prepareApply();
            DataEditCenter editCenter = new DataEditCenter(this.getEditCenter());
            Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(editCenter, info)).setSetting(this.getStylistSetting()).setForced(true).setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build();
            ListenableFuture<BeautifierTaskInfo> future = this.applyStyle(request);
            FutureBinder.bind(future, new FutureResultListener<BeautifierTaskInfo>() {
                @Override
                public void onComplete() {
                    toolBar.setButtonsEnabled(true);
                }
            });
        } catch (Throwable throwable) {
            Log.logException("AccessoryPanel", "updatePreview", throwable);
            toolBar.setButtonsEnabled(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter only exists after the first loadPanel; before that there is nothing to
        // refresh.
        if (this.patternAdapter != null) {
            this.patternAdapter.refresh();
        }
    }

    @Override
    protected Completable applyTemplate(EditTemplate template) {
        return this.loadSkuTemplate(this.skuUnit).flatMapCompletable(this::loadPanelAsync).doOnComplete(this::refreshAfterTemplate);
    }

    private CompletableSource loadPanelAsync(Boolean restore) throws Exception {
        // A restored template counts as already applied (pending true); a new template leaves
        // pending false so confirm runs an apply pass.
        this.pending = !restore;
        return this.loadPanel(restore, false);
    }

    private void refreshAfterTemplate() throws Exception {
        this.refreshMoreButton();
        this.restoreSelection();
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> confirm() {
        if (!this.pending) {
            this.pending = true;
            this.applyDefaultEdit();
            this.getPreviewHelper().setAccessoryPreview(false);
            BeautifierTaskInfo info = getTaskBuilder().withViewUpdate().withPreview().build();
            Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(this.getEditCenter()), info)).build();
            final SettableFuture commitFuture = SettableFuture.create();
            this.applyStyle(request, new FutureResultListener<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo info) {
                    this.onInfoReady(info);
                }

                private void onInfoReady(BeautifierTaskInfo info) {
                    AccessoryPanel.this.handleTaskResult(info);
                }

                @Override
                public void onComplete() {
                    AccessoryPanel.super.confirm();
                    // info here is the task info built above, not a result of the engine, since
                    // onComplete takes no argument.
                    commitFuture.set(info);
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
            return commitFuture;
        } else {
            this.finishDrawing();
            return super.confirm();
        }
    }

    /**
     * View update only, with neither preview nor save; used after a drag ends.
     */
    private void applyCurrentInfo() {
        BeautifierTaskInfo info = getTaskBuilder().withViewUpdate().build();
        this.applyTaskInfo(info);
    }

    @Override
    public void onClose() {
        ((AccessoryView) this.findView(R.id.accessoryView)).release();
        AccessoryDrawingCtrl.setView((AccessoryView) null);
        this.getPreviewHelper().setAccessoryPreview(false);
        this.clearPreviewControls();
        this.setFeatureEnabled(true);
        this.stylist.endAccessoryEdit();
        super.onClose();
    }

    private void selectPatternById(String styleName, boolean autoSelect) {
        // A null or empty name is looked up as the empty key; the old selection is cleared before
        // any new one is set.
        int selected = this.patternAdapter.getPositionByKey(TextUtils.isEmpty(styleName) ? "" : styleName);
        this.patternAdapter.clearSelection();
        // A name not in the list leaves nothing selected when the list has no item at position 1
        // or downloads are disabled. Otherwise position 1 is taken.
        if (selected == -1) {
            if (this.patternAdapter.getItemCount() <= 1 || !this.skuUnit.isDownloadEnabled()) {
                return;
            }

            selected = 1;
        }

        RecyclerViewScroller.scrollToPosition(this.patternRecyclerView, selected);
        // autoSelect runs the full selectPatternItem, which loads and applies the style; otherwise
        // only the list highlight moves.
        if (autoSelect) {
            this.selectPatternItem(selected);
        } else {
            this.patternAdapter.setSelectedPosition(selected);
        }

    }

    /**
     * Picks the color whose mask matches the Stylist's cached mask for the style. No cached mask,
     * or a mask not in the palette (-1), falls back to position 0. For example a cached mask found
     * at position 3 selects and scrolls to 3.
     */
    private void selectColorFor(String styleName) {
        YMKPrimitiveData.Mask cachedMask = this.stylist.getMask(styleName);
        int position = 0;
        if (cachedMask != null) {
            position = this.paletteAdapter.getColorForMask(cachedMask);
            if (position == -1) {
                position = 0;
            }
        }

        this.paletteAdapter.setSelectedPosition(position);
        this.colorRecyclerView.smoothScrollToPosition(position);
    }

    /**
     * Unlike selectColorFor, a mask that is not in the palette clears the color selection instead
     * of choosing position 0.
     */
    private void selectColorByMask(YMKPrimitiveData.Mask cachedMask) {
        int position = this.paletteAdapter.getColorForMask(cachedMask);
        if (position == -1) {
            this.paletteAdapter.clearSelection();
        } else {
            this.paletteAdapter.setSelectedPosition(position);
        }

    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> commitChanges() {
        final SettableFuture commitFuture = SettableFuture.create();
        if (!this.isPanelActive()) {
            commitFuture.setException(new Throwable("activity or panel is not available."));
            return commitFuture;
        } else {
            this.applyDefaultEdit();
            BeautifierTaskInfo.Builder builder = getTaskBuilder().withPreview();
            if (!this.pending) {
                builder.withViewUpdate();
            }

            this.pending = true;
            final BeautifierTaskInfo taskInfo = builder.build();
            DataEditCenter editCenter = new DataEditCenter(this.getEditCenter());
            Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(editCenter, taskInfo)).build();
            this.applyStyle(request, new FutureResultListener<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo info) {
                    this.onInfoReady(info);
                }

                private void onInfoReady(BeautifierTaskInfo info) {
                    AccessoryPanel.this.handleTaskResult(info);
                }

                @Override
                public void onComplete() {
                    commitFuture.set(taskInfo);
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
            return commitFuture;
        }
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return this.skuPanelListener;
    }

    @Override
    protected void onSkuListUpdated() {
        this.loadPanel(false, true).subscribe(RxActions.emptyObserver());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> refreshResult() {
        this.applyEdit(false);
        return Futures.immediateFuture(getTaskBuilder().build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyCurrentImage() {
        return this.commitChanges();
    }

    private ListenableFuture<BeautifierTaskInfo> prepareAndCommit() {
        // With an edit state the preview is shown; without one the subclass applies the selected
        // SKU. The preview is then hidden if the edit center has no effect for this beauty mode,
        // before the style is reapplied and drawing finished.
        if (this.getEditState() != null) {
            this.getPreviewHelper().setAccessoryPreview(true);
        } else {
            this.applySku(this.skuUnit.getSelectedSku());
        }

        if (!this.getEditCenter().hasEffect(this.getBeautyMode())) {
            this.getPreviewHelper().setAccessoryPreview(false);
        }

        this.reapplyStyle();
        this.finishDrawing();
        return this.refreshResult();
    }

    /**
     * Asks the drawer of each accessory type of this beauty mode to finish; confirm and
     * prepareAndCommit call it before committing.
     */
    private void finishDrawing() {
        for (AccessoryDrawingCtrl.AccessoryType type : AccessoryDrawingCtrl.getTypes(this.getBeautyMode())) {
            AccessoryDrawingCtrl.get(type).finish();
        }

    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> commitAndExit() {
        return Futures.transform(this.commitChanges(), this::onCommitted, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo onCommitted(BeautifierTaskInfo info) {
        this.getPreviewHelper().setAccessoryPreview(false);
        this.clearPreviewControls();
        return info;
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Every task built here carries the face index, which is -1 when the lookup throws.
     */
    private static BeautifierTaskInfo.Builder getTaskBuilder() {
        return BeautifierTaskInfo.builder().setFaceIndex(getFaceIndex());
    }

    /**
     * Outside selection is only accepted while the panel is active and the toolbar is not busy.
     */
    public boolean canSelectItem() {
        return this.isPanelActive() && !this.getTopToolBar().isBusy();
    }

    /**
     * Scrolls first, then selects; selectPatternItem still ignores the call if the position is
     * already selected or the panel is inactive.
     */
    public void selectItem(int position) {
        this.patternRecyclerView.smoothScrollToPosition(position);
        this.selectPatternItem(position);
    }

    /**
     * Subclass hook run in reloadPanel right after auto-apply is turned off and before the
     * accessory edit begins.
     */
    abstract void applyFeatures();

    /**
     * An empty value means no style; updateStyle then follows the SKU's pattern, and isSameSku
     * compares against it.
     */
    abstract String getStyleName();

    /**
     * When non-null it takes precedence over the style data's first mask in applyPattern, and
     * onPanelReady uses it to decide whether to select a color by the edit state's mask.
     */
    abstract YMKPrimitiveData.Mask getMask();

    abstract void applyDefaultEdit();

    abstract void logEvent();

    abstract Stylist.ApplySetting getStylistSetting();

    abstract DataEditCenter createEditCenter();

    /**
     * A null value means no accessory edit exists yet; reloadPanel then deactivates all drawers
     * and applyEdit skips its second pass.
     */
    abstract DataEditCenter.DataEditState getEditState();

    abstract void reapplyStyle();

    abstract void setupDownloadIntent(Intent intent);

    abstract void applySku(SkuMetadata meta);

    /**
     * Called after the mask for the style has been set on the Stylist and the drawing handles
     * hidden.
     */
    abstract void applyStyle(String styleName);

    abstract void setFeatureEnabled(boolean featureEnabled);

    /** The session of the image the accessories are edited on. */
    SessionState getSession() {
        return getSessionState();
    }

    /**
     * Looked up from the activity's fragment manager on every call; the activity must not be null.
     */
    private TopToolBar getTopToolBar() {
        return (TopToolBar) ActivityIntentSource.checkNotNull(getActivity()).getSupportFragmentManager().findFragmentById(R.id.topToolBar);
    }

    /** Applies the task to the edit center's accessories, with this feature's settings. */
    private void applyTaskInfo(BeautifierTaskInfo info) {
        applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(getEditCenter()), info)
                .setSetting(getStylistSetting()).setForced(true).build());
    }

    /**
     * Shows or hides the accessory preview over the photo for the panel's code paths.
     */
    private final PreviewHelper previewHelper = new PreviewHelper();

    private PreviewHelper getPreviewHelper() {
        return previewHelper;
    }

    /** The accessory preview over the photo: the accessory view, where the accessories are placed. */
    private final class PreviewHelper {
        /**
         * Does nothing when the fragment has no view, so calls made before the view exists or
         * after it is gone change nothing.
         */
        void setAccessoryPreview(boolean shown) {
            View previewView = getView() != null ? findView(R.id.accessoryPreviewView) : null;
            if (previewView != null) {
                previewView.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
    }
}
