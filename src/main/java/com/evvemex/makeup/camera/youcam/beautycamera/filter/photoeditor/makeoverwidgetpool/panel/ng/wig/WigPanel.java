/*
 * Drives the wig editing panel. It loads the selected SKU's wig patterns and their color palettes
 * into two recycler lists, keeps the chosen pattern, palette and intensity in the Stylist and
 * StatusManager singletons and in the edit frame's WIG record, and asks the Stylist to render.
 * Setup runs in onActivityCreated, and applyTemplate then loads patterns with INIT, which prepares
 * the style session, loads colors and renders. Pattern and color lists are read on the io
 * scheduler and applied on the main thread, and each PatternMenuInitType decides how much state a
 * load resets or restores. User actions update patternId, paletteId and the intensity, write the
 * record through pushStateToStylist, then render a preview or a full task.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.wig;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torletro.youcammakeup.jniproxy.NativeWigParams;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairStoreEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BeautyModeBar;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BuiltInItems;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.FeatureTabUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.SkuPanelHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.wigpreviewview.WigPreviewManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.wigpreviewview.WigView;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import w.BarrierView;
import w.dialogs.BusyIndicatorDialog;

/**
 * Gets wig warp states from StatusManager between initStylist and onDestroyView, is told of
 * finished downloads through onItemDownloaded, and hands its SKU panel listener out as a
 * SkuPanelHost.
 */
public class WigPanel extends BaseMakeupPanel implements StatusManager.WigWarpListener, BaseFragmentListAdapter.DownloadPanel, SkuPanelHost {
    /**
     * Read once, when the panel is constructed; it is reused on start, in changeSku, and when a
     * restored session has no wig.
     */
    private final int initialIntensity = Stylist.getInstance().getDefaultWigIntensity();
    /**
     * Ids of the chosen pattern and palette; an empty id means none. hasSelection needs both ids
     * non-empty and valid, and pushStateToStylist copies both to StatusManager.
     */
    private String patternId = "";
    private String paletteId = "";
    /**
     * Lets markPreviewReady notify the preview manager only once per panel instance.
     */
    private boolean firstPreview = true;
    /**
     * Set when the mode bar opens the download store; onResume then reloads patterns with
     * UPDATE_UI and clears the flag.
     */
    private boolean pendingRefresh;
    /**
     * Package-private so WigSkuPanelListener can return it as the primary SKU.
     */
    SkuUnit skuUnit;
    private SkuItemActionUnit skuItemAction;

    private SeekBarUnit seekBarUnit;
    private RecyclerView patternRecyclerView;
    private RecyclerView colorRecyclerView;
    private WigPatternAdapter patternAdapter;
    private WigPaletteAdapter paletteAdapter;
    private FeatureTabUnit tabUnit;
    private FeatureTabUnit.PatternTab patternTab;
    private FeatureTabUnit.ColorTab colorTab;
    private ViewFlipper categoryFlipper;
    private BeautyModeBar beautyModeBar;
    private ToolViewHolder toolViewHolder;

    /**
     * Result of loadSkuTemplate in startInit; when true, prepareStyleSession does not reuse the
     * frame's earlier wig record.
     */
    private boolean makeupApplied;
    /**
     * While true, applyCurrentImage only cancels pending tasks and defers to the base class, and
     * applyStyleForOverlayPanel leaves out the view update. Most user edits clear it.
     */
    private boolean applying;

    private final SkuPanel.SkuPanelListener skuPanelListener = new WigSkuPanelListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.WIG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_wig, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initStylist resets the Stylist and registers the warp listener before any view is wired,
        // so the first loads start from an empty wig state.
        super.onActivityCreated(savedInstanceState);
        initStylist();
        setupViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        StatusManager.getInstance().removeWigListener(this);
    }

    /**
     * Order matters: the SKU unit builder takes the seek bar, so initSeekBar must run first, and
     * skuItemAction needs the panel of the SKU unit built just before it.
     */
    private void setupViews() {
        setupPreview();
        initSeekBar();
        initSkuUnit();
        initTabs();
        skuItemAction = new SkuItemActionUnit(skuUnit.getPanel()) {
            @Override
            protected void onItemDeleted(boolean deleted, String guid) {
                // After a deletion the list is switched again with CHANGE_SKU, which picks the
                // adapter's current row or the SKU's pattern and reloads its default palette.
                if (deleted) {
                    WigPanel.this.setApplying(false);
                    WigPanel.this.switchPattern(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxActions.ignoreResult());
                }

            }
        };
    }

    private void setupPreview() {
        ImageViewer panZoomViewer = (ImageViewer) ActivityIntentSource.checkNotNull(getActivity()).findViewById(R.id.panZoomViewer);
        // The preview lies over the photo, which the edit view lays out clear of the top toolbar,
        // the bottom bar and the panel: it keeps no room of theirs.
        findView(R.id.wigPreviewView).setPadding(0, 0, 0, 0);
        WigView wigView = (WigView) findView(R.id.wigView);
        // A delete tap marks the apply event, removes the WIG record from the frame, then
        // changeSku resets the panel to the NONE pattern.
        wigView.setOnDeleteClickListener(new WigView.OnDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                WigPanel.logApplyEvent();
                WigPanel.this.getDeleteHandler().deleteWig();
                WigPanel.this.changeSku().subscribe(RxActions.ignoreResult());
            }

            @Override
            public boolean isDeleteEnabled() {
                return WigPanel.this.getDeleteHandler().canDelete();
            }
        });
        // The wig view gets the photo viewer, and the preview manager gets the wig view, so later
        // hidePreview, resetPreview and getPlacement calls act on this view.
        wigView.setImageViewer(panZoomViewer);
        WigPreviewManager.getInstance().setWigView(wigView);
        wigView.setOnTouchListener((WigView.OnWigTouchListener) (v, me) -> WigPanel.this.onPreviewTouch(v, me));
    }

    /**
     * Touch events are always consumed. Only ACTION_UP ends the apply state and renders.
     */
    private boolean onPreviewTouch(View v, MotionEvent me) {
        if (me.getActionMasked() == MotionEvent.ACTION_UP) {
            setApplying(false);
            // The render happens only when editing is allowed and a pattern and a palette are both
            // chosen.
            applyIfReady();
        }

        return true;
    }

    private void applyIfReady() {
        if (this.canEdit() && this.hasSelection()) {
            this.applyCurrentTask();
        }

    }

    /**
     * Both the activity check and the fragment check must pass; this gates pushStateToStylist,
     * loadColors and the follow-up work in render callbacks.
     */
    private boolean canEdit() {
        return PermissionChecker.combine(PermissionChecker.ofActivity(this.getActivity()), PermissionChecker.ofFragment(this)).pass();
    }

    private void refreshStyle(boolean updateState) {
        applyWithTask(updateState);
    }

    /**
     * Brings the Stylist to a fresh wig state for the current face before any list loads.
     */
    private void initStylist() {
        Stylist stylist = Stylist.getInstance();
        stylist.clearPattern();
        stylist.clearPalette();
        stylist.initFromFrame(this.getEditCenter(), this.getFaceIndex());
        // clearWarp and clearColors run after initFromFrame, so warp and colors start empty
        // whatever the frame held; colors are set later from the chosen palette.
        stylist.clearWarp();
        stylist.clearColors();
        stylist.resetWigCache();
        WigPreviewManager.getInstance().hidePreview();
        WigPreviewManager.getInstance().setPreviewEnabled(false);
        VenusHelper.getInstance().resetWig();
        // Marks the wig as changed and not yet saved; the commit paths set it saved again.
        stylist.setWigChanged(true);
        stylist.setWigSaved(false);
        StatusManager.getInstance().addWigListener(this);
        this.getImageViewer().setWigEditing(true);
    }

    /**
     * Decides whether to restore the frame's earlier wig, then switches to the SKU's pattern with
     * an INIT type and loads the palette state once the colors are in.
     */
    private Completable prepareStyleSession() {
        DataEditCenter frame = this.getEditCenter();
        // hasValidPattern is tested last and has a side effect: when the SKU's pattern is missing
        // from the list it resets it to the first row. The short-circuit means this reset only
        // happens when every earlier test passes.
        boolean usePreviousSetting = !this.makeupApplied && frame != null && frame.getRecord(BeautyMode.WIG) != null && frame.getRecord(BeautyMode.WIG).getPatternInfo() != null && !frame.getRecord(BeautyMode.WIG).getColors().isEmpty() && this.hasValidPattern();
        SkuUnit.Pattern2 pattern = this.skuUnit.getSelectedPattern();
        this.patternId = pattern.getId();
        this.selectPatternById(this.patternId);
        Stylist.getInstance().setPattern(pattern);
        PatternMenuInitType initType = usePreviousSetting ? PatternMenuInitType.INIT_AND_USE_MAKEUP_SETTING : PatternMenuInitType.INIT;
        return this.switchPattern(initType, false).doOnComplete(() -> {
            this.loadPreviousState(usePreviousSetting, frame);
        });
    }

    /**
     * With an earlier state and a highlighted palette row, that row's palette is kept; otherwise
     * the SKU's default palette is used. Intensity then comes from the frame record, or else from
     * the seek bar, e.g. progress 30 gives intensity 70.
     */
    private void loadPreviousState(boolean isPreviousStateExist, DataEditCenter frame) throws Exception {
        int targetIndex = paletteAdapter.getSelectedPosition();
        SkuUnit.Palette palette;
        if (isPreviousStateExist && (targetIndex != -1)) {
            palette = paletteAdapter.getItem(targetIndex).getPalette();
        } else {
            palette = this.skuUnit.getDefaultPalette(true);
        }

        this.paletteId = palette.getId();
        this.selectPaletteById(this.paletteId);
        StatusManager.getInstance().setPaletteGuid(this.paletteId);
        Stylist.getInstance().setPalette(palette);
        int intensity;
        if (isPreviousStateExist) {
            // Also reached when no palette row is highlighted, so a restored session keeps the
            // record's intensity even with the default palette.
            intensity = frame.getRecord(BeautyMode.WIG).getIntensity();
            boolean applyOnGround = frame.getRecord(BeautyMode.WIG).isApplyOnGround();
            // Only when an earlier state exists are the pattern and palette linked and the
            // record's ground and mirror flags carried over; a fresh start is never mirrored.
            Stylist.getInstance().linkPatternPalette(this.patternId, this.paletteId);
            Stylist.getInstance().setApplyOnGround(this.patternId, applyOnGround);
            Stylist.getInstance().setMirrored(frame.getRecord(BeautyMode.WIG).isMirrored());
        } else {
            Stylist.getInstance().setMirrored(false);
            intensity = 100 - this.seekBarUnit.getProgress();
        }

        List<YMKPrimitiveData.DetectedColor> detectedColor = PanelDataCenter.getColors(palette.getData());
        Stylist.getInstance().setColors(detectedColor);

        // setIntensity writes the value back to the seek bar, then the record is rebuilt from the
        // Stylist.
        this.setIntensity(intensity);
        this.pushStateToStylist();
    }

    private void initSeekBar() {
        this.seekBarUnit = new SeekBarUnit.FirstSeekBarUnit(this.getView()) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean keyboardEvent) {
                super.onProgressDispatched(progress, fromUser, keyboardEvent);
                if (fromUser) {
                    WigPanel.this.setApplying(false);
                    WigPanel.logApplyEvent();
                    WigPanel.this.setIntensity(100 - progress);
                    if (WigPanel.this.pushStateToStylist()) {
                        WigPanel.this.applyAfterToggle(!keyboardEvent);
                    }

                }
            }

            @Override
            protected boolean isUiLocked() {
                // Moves are refused while the native helper is busy.
                return VenusHelper.getInstance().isBusy();
            }
        };
        // Sets the start intensity; e.g. a default of 60 puts the seek bar at 40.
        this.setIntensity(this.initialIntensity);
    }

    /**
     * The flipper shows the child whose index equals the selected tab index, and getTabs lists the
     * pattern tab before the color tab.
     */
    private void initTabs() {
        this.categoryFlipper = (ViewFlipper) this.findView(R.id.categoryFlipper);
        this.toolViewHolder = new ToolViewHolder();
        this.colorTab = new FeatureTabUnit.ColorTab() {
            @Override
            public void onTabSelected(View tabView, int selectedTabIndex, boolean userActionTriggered) {
                // Opening the color tab scrolls to the highlighted color, switches the SKU unit to
                // its custom brand and refreshes the tool view.
                WigPanel.this.categoryFlipper.setDisplayedChild(selectedTabIndex);
                if (WigPanel.this.colorRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(WigPanel.this.colorRecyclerView, ((ActionTriggers) WigPanel.this.colorRecyclerView.getAdapter()).getSelectedPosition());
                }

                WigPanel.this.skuUnit.selectCustomBrand();
                WigPanel.this.toolViewHolder.bind();
            }
        };
        this.patternTab = new FeatureTabUnit.PatternTab() {
            @Override
            public void onTabSelected(View tabView, int selectedTabIndex, boolean userActionTriggered) {
                // Opening the pattern tab scrolls to the highlighted pattern and switches the SKU
                // unit back to its normal brand.
                WigPanel.this.categoryFlipper.setDisplayedChild(selectedTabIndex);
                if (WigPanel.this.patternRecyclerView != null) {
                    RecyclerViewScroller.scrollToPosition(WigPanel.this.patternRecyclerView, ((ActionTriggers) WigPanel.this.patternRecyclerView.getAdapter()).getSelectedPosition());
                }

                WigPanel.this.skuUnit.selectNormalBrand();
            }

            @Override
            protected String getName() {
                return FeatureTabUnit.FeatureTab.STYLE.getValue();
            }
        };
        this.findView(R.id.tabContainerView).setVisibility(View.VISIBLE);
        this.tabUnit = new FeatureTabUnit(this.getView()) {
            @Override
            protected List<FeatureTabUnit.Tab> getTabs() {
                return Arrays.asList(WigPanel.this.patternTab, WigPanel.this.colorTab);
            }
        };
        this.tabUnit.bindClickListeners();
    }

    private void initSkuUnit() {
        // Series changes go to onSkuSelected, and the seek bar is registered at slot 0 so the SKU
        // unit can drive it.
        this.skuUnit = (new SkuUnit.Builder(this)).setSimpleSeriesListener((sku, ignored, fromTryOn) -> {
            this.onSkuSelected(sku, ignored, fromTryOn);
        }).setSeekBar(0, this.seekBarUnit).withDefaults().build();
    }

    /**
     * A SKU whose selected pattern id equals the current patternId reloads with UPDATE_UI and no
     * try-on update; any other SKU reloads with CHANGE_SKU, which resets the pattern and palette.
     */
    private void onSkuSelected(SkuUnit sku, SkuMetadata ignored, boolean fromTryOn) {
        this.bindSelectedSku(sku);
        this.tabUnit.selectTab(this.patternTab);
        this.updateTabs();
        this.loadPatterns(this.isSameSkuAsCurrent(sku) ? PatternMenuInitType.UPDATE_UI : PatternMenuInitType.CHANGE_SKU, !this.isSameSkuAsCurrent(sku)).subscribe(RxActions.ignoreResult());
    }

    private void updateTabs() {
        // Colored wigs hide both tab views and force the pattern tab. INVISIBLE keeps the tab
        // bar's layout space.
        YMKPrimitiveData.WigModelMode wigModelMode = this.skuUnit.getSelectedPattern().getData().getWigModelMode();
        boolean coloredType = wigModelMode == YMKPrimitiveData.WigModelMode.COLORED;
        this.tabUnit.findTabView(this.colorTab).setVisibility(coloredType ? View.INVISIBLE : View.VISIBLE);
        this.tabUnit.findTabView(this.patternTab).setVisibility(coloredType ? View.INVISIBLE : View.VISIBLE);
        if (coloredType) {
            this.tabUnit.selectTab(this.patternTab);
        }

    }

    private boolean isSameSkuAsCurrent(SkuUnit newSku) {
        return ActivityIntentSource.isEqual(this.patternId, newSku.getSelectedPattern().getId());
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }

    /**
     * Listeners are keyed by view type ordinal, so the NONE row and pattern rows get separate
     * handlers.
     */
    private void registerAdapterCallbacks() {
        this.patternAdapter.setOnItemTriggerListener(WigPatternAdapter.ViewType.NONE.ordinal(), (item) -> {
            return this.onNoneTriggered(item);
        });
        this.patternAdapter.setOnItemTriggerListener(WigPatternAdapter.ViewType.PATTERN.ordinal(), (item) -> {
            return this.onPatternTriggered(item);
        });
    }

    /**
     * The NONE row drops the wig through changeSku after highlighting the tapped row.
     */
    private boolean onNoneTriggered(ActionTriggers.TriggerEvent item) {
        this.patternAdapter.setSelectedPosition(item.getPosition());
        logApplyEvent();
        this.changeSku().subscribe(RxActions.ignoreResult());
        return true;
    }

    /**
     * The row is highlighted first because switchPattern reads the adapter's selected item to pick
     * the pattern.
     */
    private boolean onPatternTriggered(ActionTriggers.TriggerEvent item) {
        this.patternAdapter.setSelectedPosition(item.getPosition());
        this.setApplying(false);
        logApplyEvent();
        this.switchPattern(PatternMenuInitType.CHANGE_SKU, false).subscribe(RxActions.ignoreResult());
        return true;
    }

    private void initBeautyModeBar() {
        this.beautyModeBar = new BeautyModeBar(ActivityIntentSource.checkNotNull(this.getView()), BeautyMode.WIG);
        this.beautyModeBar.setOnClickListener((view) -> {
            this.onModeBarClicked(view);
        });
    }

    /**
     * Opens the wig download store for this category. pendingRefresh makes onResume reload the
     * pattern list on return, so new downloads show up.
     */
    private void onModeBarClicked(View ignored) {
        this.patternAdapter.resetNewBadges();
        this.hideBarrier();
        this.pendingRefresh = true;
        YMKHairStoreEvent.send(YMKHairStoreEvent.Source.FEATURE_ROOM);
        this.skuItemAction.startCategoryDownload(CategoryType.WIGS, this.getString(R.string.makeup_mode_hair));
    }

    /**
     * Every type except APPLY_INPLACE_DOWNLOAD builds a fresh adapter; an in-place download keeps
     * the existing one, so the row selected in onItemDownloaded survives. The adapter must exist
     * before getPatternItems runs, as it builds the items.
     */
    private Completable loadPatterns(PatternMenuInitType initType, boolean updateTryOnState) {
        this.tabUnit.selectTab(this.patternTab);
        if (initType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            this.patternRecyclerView = (RecyclerView) this.findView(R.id.patternGridView);
            this.patternAdapter = new WigPatternAdapter(this, this.patternRecyclerView);
        }

        return Single.fromCallable(this::getPatternItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable((items) -> this.applyPatternItems(initType, updateTryOnState, items));
    }

    private List getPatternItems() throws Exception {
        List items = this.skuUnit.getPatterns();
        // For a SKU whose guid is "Perfect", the patterns are filtered through BuiltInItems for
        // the wig mode; any other SKU uses a copy of the full list.
        List selectedItems = "Perfect".equals(this.skuUnit.getSelectedSku().getGuid()) ? BuiltInItems.filter(this.getBeautyMode(), items) : new ArrayList(items);
        return this.patternAdapter.createPatternItems(selectedItems);
    }

    private CompletableSource applyPatternItems(PatternMenuInitType initType, boolean updateTryOnState, List items) throws Exception {
        this.patternAdapter.replaceItems(items);
        // Only a fresh adapter is wrapped with the barrier, gets a mode bar and is given its
        // trigger callbacks; the in-place path reuses the bound ones.
        if (initType != PatternMenuInitType.APPLY_INPLACE_DOWNLOAD) {
            this.patternRecyclerView.setAdapter(this.skuItemAction.bindItemWithBarrier(this.patternAdapter, new SkuItemActionUnit.ItemBarrierListener() {
                @Override
                public boolean shouldRetainFocus() {
                    return WigPanel.this.isBarrierEnabled();
                }

                @Override
                public void onBarrierEvent(BarrierView.OnBarrierTouchListener barrier) {
                    WigPanel.this.showBarrier(WigPanel.this.patternRecyclerView, barrier);
                }

                @Override
                public void onBarrierDismissed() {
                    WigPanel.this.hideBarrier();
                }
            }));
            this.initBeautyModeBar();
            // The mode bar shows only for the built-in SKU.
            this.beautyModeBar.setVisibility(this.skuUnit.isBuiltinSku() ? View.VISIBLE : View.GONE);
            this.registerAdapterCallbacks();
            this.skuItemAction.bindItem(this.patternAdapter);
        }

        // An empty list completes at once, so no pattern, palette or render is set up.
        if (this.patternAdapter.getItemCount() == 0) {
            return Completable.complete();
        } else {
            // INIT types prepare the session and then render. CHANGE_SKU and
            // APPLY_INPLACE_DOWNLOAD clear the apply state and fall through to the default, and
            // UPDATE_UI or UNDO_REDO only switch pattern.
            switch (initType) {
                case INIT:
                case INIT_AND_USE_MAKEUP_SETTING:
                    return this.prepareStyleSession().doOnComplete(() -> {
                        this.refreshAfterLoad(updateTryOnState);
                    });
                case CHANGE_SKU:
                case APPLY_INPLACE_DOWNLOAD:
                    this.setApplying(false);
                default:
                    return this.switchPattern(initType, false);
            }
        }
    }

    private void refreshAfterLoad(boolean updateTryOnState) throws Exception {
        // Forwards to refreshStyle and so to applyWithTask, which runs the history render followed
        // by the preview render.
        this.refreshStyle(updateTryOnState);
    }

    /**
     * With needReset the NONE pattern is used; otherwise the adapter's highlighted row, or, with
     * no row highlighted, the SKU's selected pattern. The pattern then goes to the SKU unit, the
     * Stylist and StatusManager before the colors load.
     */
    private Completable switchPattern(PatternMenuInitType initType, boolean needReset) {
        this.getImageViewer().setWigEditing(true);
        SkuUnit.Pattern2 pattern;
        if (needReset) {
            pattern = SkuUnit.Pattern2.NONE;
            this.selectPatternById(pattern.getId());
        } else {
            if (this.patternAdapter.getSelectedPosition() > -1) {
                pattern = ((WigPatternAdapter.PatternItem) this.patternAdapter.getSelectedItem()).getPattern();
            } else {
                pattern = this.skuUnit.getSelectedPattern();
            }
        }

        this.skuUnit.setPattern(pattern);
        Stylist.getInstance().setPattern(pattern);
        this.updateTabs();
        switch (initType) {
            // UPDATE_UI and UNDO_REDO keep patternId, the palette, colors and intensity as they
            // are; all other types reset them in setupPattern.
            case UPDATE_UI:
            case UNDO_REDO:
                break;
            default:
                this.setupPattern(initType, pattern.getId());
        }

        StatusManager.getInstance().setPatternGuid(pattern.getId());
        return this.loadColors(initType);
    }

    /**
     * INIT types keep the SKU's selected palette. Any other type marks the wig changed, saves the
     * preview state (null when there is no face data), hides the preview, resets the native wig
     * and falls back to the default palette.
     */
    private void setupPattern(PatternMenuInitType initType, String patternId) {
        this.patternId = patternId;
        Stylist.getInstance().resetWigCache();
        SkuUnit.Palette palette;
        switch (initType) {
            case INIT:
            case INIT_AND_USE_MAKEUP_SETTING:
                palette = this.skuUnit.getSelectedPalette();
                break;
            default:
                Stylist.getInstance().setWigChanged(true);
                Stylist.getInstance().setPreviewState(VenusHelper.getInstance().getFaceData() != null ? WigPreviewManager.getInstance().getPreviewState() : null);

                WigPreviewManager.getInstance().hidePreview();
                VenusHelper.getInstance().resetWig();
                palette = this.skuUnit.getDefaultPalette(true);
        }

        // An empty pattern id is the NONE case, so the preview frame is reset as well.
        if (TextUtils.isEmpty(patternId)) {
            WigPreviewManager.getInstance().resetPreview();
        }

        this.paletteId = palette.getId();
        List<YMKPrimitiveData.DetectedColor> detectedColor = PanelDataCenter.getColors(palette.getData());
        Stylist.getInstance().setColors(detectedColor);
        // Recomputes intensity from the seek bar, which writes back the same progress and
        // refreshes the Stylist's intensities.
        this.setIntensity(100 - this.seekBarUnit.getProgress());
    }

    /**
     * Returns false and changes nothing when editing is not allowed; callers use the result to
     * decide whether to render. Otherwise the WIG record is rebuilt from the Stylist's current
     * settings.
     */
    private boolean pushStateToStylist() {
        if (!this.canEdit()) {
            return false;
        } else {
            StatusManager.getInstance().setPatternGuid(this.patternId);
            StatusManager.getInstance().setPaletteGuid(this.paletteId);
            this.getEditCenter().setRecord(BeautyMode.WIG, Stylist.getInstance().buildWigSetting());
            return true;
        }
    }

    /**
     * Renders the frame with a view update and the preview hidden, using the Stylist's default
     * callback and accessory busy text. Failures while building or starting the request are only
     * logged.
     */
    private void updatePreview() {
        Log.debug("WigPanel", "updatePreview start");
        this.bindSelectedSku(this.skuUnit);

        try {
            BeautifierTaskInfo taskInfo = this.getTaskBuilder().withViewUpdate().setHidePreview().build();
            // The wig cache is reset before the request so the render rebuilds the wig from the
            // new settings.
            Stylist.getInstance().resetWigCache();
            Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(this.getEditCenter()), taskInfo)).setCallback(Stylist.getInstance().defaultCallback).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId).build();
            FutureBinder.bind(this.applyStyle(request), new FutureResultListener<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo taskInfo) {
                    WigPanel.this.markPreviewReady();
                }
            });
        } catch (Throwable ex) {
            Log.logError("WigPanel", "updatePreview", ex);
        }

    }

    private void applyAfterToggle(boolean blend) {
        // Renders only when the Stylist reports a blend change and blend is true.
        if (Stylist.getInstance().updateBlend(blend) && blend) {
            this.applyCurrentTask();
        }
    }

    /**
     * Runs two renders. The first, with history, uses a frame copy whose wig warp data is cleared,
     * so any placement in the frame is left out of it. On success, and only if editing is still
     * allowed, finishApplying starts a second render that fires the first preview notice.
     */
    private void applyWithTask(final boolean updateState) {
        Stylist stylist = Stylist.getInstance();
        WigPreviewManager.getInstance().hidePreview();
        stylist.setWigSaved(false);
        BeautifierTaskInfo taskInfo = this.getTaskBuilder().withHistory().build();
        DataEditCenter frame = new DataEditCenter(this.getEditCenter());
        if (frame.getRecord(BeautyMode.WIG) != null) {
            frame.getRecord(BeautyMode.WIG).setWarpData("");
        }

        Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(frame, taskInfo)).setShowBusy(true).build();
        this.applyStyle(request, new FutureResultListener<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo taskInfo) {
                if (WigPanel.this.canEdit()) {
                    WigPanel.this.onStyleApplied();
                    WigPanel.this.dismissBusy();
                    this.finishApplying(updateState);
                }

            }

            private void finishApplying(boolean updateState) {
                // A palette whose color primitive is EMPTY stops here, so no follow-up render
                // runs.
                if (PanelDataCenter.getColorPrimitive(WigPanel.this.paletteId) == YMKPrimitiveData.ColorPrimitive.EMPTY) {
                    return;
                }

                WigPanel.this.getImageViewer().setWigEditing(true);
                BeautifierTaskInfo.Builder builder = WigPanel.this.getTaskBuilder();
                // Only with updateState does the follow-up render update the view and hide the
                // preview.
                if (updateState) {
                    builder.withViewUpdate().setHidePreview();
                }

                BeautifierTaskInfo taskInfo = builder.build();
                Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(WigPanel.this.getEditCenter()), taskInfo)).setCallback(Stylist.getInstance().defaultCallback).setShowBusy(true).build();
                Log.debug("WigPanel", "initWigButNoDisplay start");
                FutureBinder.bind(WigPanel.this.applyStyle(request), new FutureResultListener<BeautifierTaskInfo>() {
                    @Override
                    public void onSuccess(BeautifierTaskInfo taskInfo) {
                        WigPanel.this.markPreviewReady();
                    }
                });
            }

            @Override
            public void onFailure(Throwable ex) {
                WigPanel.this.dismissBusy();
            }
        });
    }

    /**
     * Sets the flag before notifying, so later successful renders skip the notice.
     */
    private void markPreviewReady() {
        if (this.firstPreview) {
            this.firstPreview = false;
            WigPreviewManager.getInstance().onFirstPreviewReady();
        }

    }

    /**
     * When editing is not allowed this completes at once and the color list is left as it was.
     * Otherwise a new adapter replaces the old one, so a previous selection is not carried over.
     */
    private Completable loadColors(final PatternMenuInitType initType) {
        if (!this.canEdit()) {
            return Completable.complete();
        } else {
            this.colorRecyclerView = (RecyclerView) this.findView(R.id.colorGridView);
            // Turning off the item animator stops rows from animating when the selection changes.
            this.colorRecyclerView.setItemAnimator(null);
            this.paletteAdapter = new WigPaletteAdapter(this.getActivity());
            this.paletteAdapter.setOnItemTriggerListener(WigPaletteAdapter.ViewType.COLOR.ordinal(), (item) -> {
                return this.onColorTriggered(item);
            });
            this.colorRecyclerView.setAdapter(this.paletteAdapter);
            return this.loadColorsAsync(initType);
        }
    }

    /**
     * The pattern step runs first, then the color is applied and rendered. When the pattern step
     * reported a change and the record could be written, an extra preview render follows.
     */
    private boolean onColorTriggered(final ActionTriggers.TriggerEvent item) {
        boolean patternChanged = this.selectPatternIfNeeded();
        this.paletteAdapter.setSelectedPosition(item.getPosition());
        ColorAdapter.ColorItem colorItem = this.paletteAdapter.getSelectedItem();
        logApplyEvent();
        this.onColorItemApplied();
        this.skuUnit.setPalette(colorItem.getPalette());
        Stylist.getInstance().setPalette(colorItem.getPalette());
        if (patternChanged && this.pushStateToStylist()) {
            this.updatePreview();
        }

        return true;
    }

    /**
     * Returns false only when the highlighted row is the NONE row, so colors then apply with no
     * wig. With no row or a pattern row highlighted, the adapter's current pattern is set
     * everywhere and reset by setupPattern; UPDATE_UI goes to its default case and so resets the
     * native wig.
     */
    private boolean selectPatternIfNeeded() {
        if (this.patternAdapter.hasSelection() && this.patternAdapter.getItemViewType(this.patternAdapter.getSelectedPosition()) == WigPatternAdapter.ViewType.NONE.ordinal()) {
            return false;
        } else {
            this.getImageViewer().setWigEditing(true);
            SkuUnit.Pattern2 pattern = this.patternAdapter.getCurrentPattern();
            this.selectPatternById(pattern.getId());
            this.skuUnit.setPattern(pattern);
            Stylist.getInstance().setPattern(pattern);
            this.setupPattern(PatternMenuInitType.UPDATE_UI, pattern.getId());
            StatusManager.getInstance().setPatternGuid(pattern.getId());
            return true;
        }
    }

    /**
     * Called on the io scheduler by loadColorsAsync.
     */
    private List getColorItems() throws Exception {
        return this.skuUnit.getPalettes();
    }

    private Completable loadColorsAsync(final PatternMenuInitType initType) {
        return Single.fromCallable(this::getColorItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable((items) -> this.applyColors(initType, items));
    }

    /**
     * UPDATE_UI selects and writes the record without rendering. UNDO_REDO and
     * INIT_AND_USE_MAKEUP_SETTING only select. CHANGE_SKU and APPLY_INPLACE_DOWNLOAD select, write
     * and render a preview. INIT does nothing here, as loadPreviousState sets its palette.
     */
    private CompletableSource applyColors(PatternMenuInitType initType, List items) throws Exception {
        this.paletteAdapter.setItems(items);
        switch (initType) {
            case UPDATE_UI:
                this.applyColorSelection(initType);
                this.pushStateToStylist();
                break;
            case UNDO_REDO:
            case INIT_AND_USE_MAKEUP_SETTING:
                this.applyColorSelection(initType);
                break;
            case CHANGE_SKU:
            case APPLY_INPLACE_DOWNLOAD:
                this.applyColorSelection(initType);
                if (this.pushStateToStylist()) {
                    this.updatePreview();
                }
                break;
            default:
                break;
        }

        return Completable.complete();
    }

    /**
     * The switch only decides which palette row to highlight; applyPalette then takes the SKU
     * unit's selected palette.
     */
    private void applyColorSelection(PatternMenuInitType initType) {
        this.selectPatternById(this.skuUnit.getSelectedPattern().getId());
        SkuUnit.Palette palette;
        switch (initType) {
            case UPDATE_UI:
            case UNDO_REDO:
            case INIT_AND_USE_MAKEUP_SETTING:
                palette = this.skuUnit.getSelectedPalette();
                break;
            default:
                palette = this.skuUnit.getDefaultPalette(true);
        }

        this.selectPaletteById(palette.getId());
        this.applyPalette(this.skuUnit.getSelectedPalette());
    }

    /**
     * Clears the apply state, applies the highlighted palette, refreshes the tool view, and when
     * the record could be written renders with blending on.
     */
    private void onColorItemApplied() {
        this.setApplying(false);
        this.getImageViewer().setWigEditing(true);
        this.applyPalette(this.paletteAdapter.getSelectedItem().getPalette());
        this.toolViewHolder.bind();
        if (this.pushStateToStylist()) {
            this.applyAfterToggle(true);
        }
    }

    /**
     * Keeps paletteId, the SKU unit and the Stylist on the same palette, derives the colors from
     * the palette's data, and re-sets intensity from the seek bar.
     */
    private void applyPalette(SkuUnit.Palette paletteToApply) {
        this.paletteId = paletteToApply.getId();
        this.skuUnit.setPalette(paletteToApply);
        Stylist.getInstance().setPalette(paletteToApply);
        List<YMKPrimitiveData.DetectedColor> detectedColor = PanelDataCenter.getColors(paletteToApply.getData());
        Stylist.getInstance().setColors(detectedColor);
        this.setIntensity(100 - this.seekBarUnit.getProgress());
    }

    // The seek bar shows the inverse of the stored intensity.
    private void setIntensity(int intensity) {
        // The Stylist takes a list of intensities; this panel always passes a single value.
        // Intensity 70 puts the seek bar at 30.
        ArrayList<Integer> intensityList = new ArrayList<>();
        intensityList.add(intensity);
        Stylist.getInstance().setIntensities(intensityList);
        this.seekBarUnit.setProgress(100 - intensity);
    }

    /**
     * When the id is not in the list and the list is not empty, the SKU's selected palette is
     * looked up among the listed palettes instead. With an empty list the index stays -1 and is
     * passed on as it is.
     */
    private void selectPaletteById(String paletteId) {
        int targetIndex = this.paletteAdapter.positionOfId(paletteId);
        if (targetIndex == -1 && this.paletteAdapter.getItemCount() > 0) {
            List<SkuUnit.Palette> palettes = new LinkedList<>();

            for (int i = 0; i < this.paletteAdapter.getItemCount(); ++i) {
                palettes.add(this.paletteAdapter.getItem(i).getPalette());
            }

            targetIndex = SkuUnit.indexOfPalette(palettes, this.skuUnit.getSelectedPalette());
        }

        this.paletteAdapter.setSelectedPosition(targetIndex);
        RecyclerViewScroller.scrollToPosition(this.colorRecyclerView, targetIndex);
    }

    /**
     * An unknown id highlights row 0 and sets the SKU's pattern to NONE.
     */
    private void selectPatternById(String patternId) {
        int targetIndex = this.patternAdapter.getPositionByKey(patternId);
        if (targetIndex <= -1) {
            targetIndex = 0;
            this.skuUnit.setPattern(SkuUnit.Pattern2.NONE);
        }

        this.patternAdapter.setSelectedPosition(targetIndex);
        RecyclerViewScroller.scrollToPosition(this.patternRecyclerView, targetIndex);
    }

    /**
     * Expects at least one row; applyPatternItems reaches this only when the adapter is not empty.
     * A missing pattern is replaced by row 0's pattern before false is returned.
     */
    private boolean hasValidPattern() {
        if (this.patternAdapter.getPositionByKey(this.skuUnit.getSelectedPattern().getId()) < 0) {
            this.skuUnit.setPattern(((WigPatternAdapter.PatternItem) this.patternAdapter.getItem(0)).getPattern());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Drops the wig back to the NONE pattern: clears the warp, removes mirroring, restores the
     * start intensity and reloads colors with CHANGE_SKU.
     */
    private Completable changeSku() {
        this.releaseVenusState();
        Stylist.getInstance().setMirrored(false);
        this.setIntensity(this.initialIntensity);
        this.setApplying(false);
        return this.switchPattern(PatternMenuInitType.CHANGE_SKU, true);
    }

    private void releaseVenusState() {
        VenusHelper.getInstance().clearWarp();
        Stylist.getInstance().setWarpState(false, 0);
        // The current view buffer is reloaded after the native warp is cleared, so the shown image
        // no longer holds the warp.
        this.getImageViewer().reloadBuffer(ImageLoader.BufferName.curView);
    }

    @Override
    public void onWigWarpState(StatusManager.WigWarpState state) {
        // Only END is handled; the warp index is one past the history step, e.g. step 2 gives 3.
        if (state == StatusManager.WigWarpState.END) {
            int index = Stylist.getInstance().getWarpHistory().getStep() + 1;
            Stylist.getInstance().setWarpState(true, index);
        }

    }

    private void updateEditData(String taskId) {
        // An empty task id leaves the record alone. Otherwise the task id is stored on the WIG
        // record, which must exist, and the frame is saved through the session's status manager.
        if (!taskId.isEmpty()) {
            this.getEditCenter().getRecord(BeautyMode.WIG).setTaskId(taskId);
            BeautifierSession.statusManager.saveFrame(this.getEditCenter());
        }

    }

    /**
     * Returns -2 when the image state cannot be read; every task builder carries this value.
     */
    private int getFaceIndex() {
        try {
            return BeautifierSession.getImageState().selectedIndex;
        } catch (Throwable exception) {
            Log.e("WigPanel", "faceIndex exception", exception);
            return -2;
        }
    }

    /**
     * The first call marks the panel applying, commits and saves the wig, and renders with view
     * update and history. The returned future is set in onComplete, after the base class applies.
     * A call while already applying cancels pending Stylist tasks and defers to the base class.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> applyCurrentImage() {
        if (!this.isApplying()) {
            this.setApplying(true);
            this.pushStateToStylist();
            Stylist.getInstance().commitWig();
            this.updateEditData(Stylist.getInstance().getWigTaskId());
            Stylist.getInstance().setWigSaved(true);
            this.getImageViewer().setWigEditing(false);
            final BeautifierTaskInfo taskInfo = this.getTaskBuilder().withViewUpdate().withHistory().build();
            Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(this.getEditCenter()), taskInfo)).build();
            final SettableFuture futureTaskInfo = SettableFuture.create();
            this.applyStyle(request, new FutureResultListener<BeautifierTaskInfo>() {
                @Override
                public void onSuccess(BeautifierTaskInfo executedTaskInfo) {
                    WigPanel.this.handleTaskResult(executedTaskInfo);
                }

                @Override
                public void onComplete() {
                    WigPanel.super.applyCurrentImage();
                    futureTaskInfo.set(taskInfo);
                }

                @Override
                public void onFailure(Throwable ex) {
                }
            });
            return futureTaskInfo;
        } else {
            Stylist.getInstance().cancelPendingTasks();
            return super.applyCurrentImage();
        }
    }

    private void applyCurrentTask() {
        // Used for touch-up and blend renders: view update only, no history, with the preview
        // placement written into a frame copy.
        this.applyTask(this.getTaskBuilder().withViewUpdate().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared whether or not a reload ran, so a later resume does not reload
        // again.
        if (this.pendingRefresh) {
            this.loadPatterns(PatternMenuInitType.UPDATE_UI, false).subscribe(RxActions.ignoreResult());
        }

        this.pendingRefresh = false;
    }

    @Override
    protected Completable applyTemplate(EditTemplate template) {
        // loadSkuTemplate reports whether a makeup template was applied, and that value drives the
        // initial load.
        return this.loadSkuTemplate(this.skuUnit).flatMapCompletable((makeupApplied) -> {
            return this.startInit(makeupApplied);
        });
    }

    /**
     * No makeup template means the panel starts applying. The pattern load is subscribed on its
     * own and completion is returned at once, so applyTemplate finishes before patterns and colors
     * are in.
     */
    private CompletableSource startInit(Boolean makeupApplied) throws Exception {
        this.makeupApplied = makeupApplied;
        this.setApplying(!this.makeupApplied);
        this.loadPatterns(PatternMenuInitType.INIT, this.makeupApplied).doOnComplete(() -> {
            this.refreshAfterPattern();
        }).subscribe(RxActions.ignoreResult());
        return Completable.complete();
    }

    private void refreshAfterPattern() throws Exception {
        this.tabUnit.selectTab(this.patternTab);
        this.updateTabs();
        this.bindSelectedSku(this.skuUnit);
    }

    /**
     * Listeners are detached and the view released before the manager's reference is cleared and
     * editing turned off, so no touch or delete reaches the panel while it closes.
     */
    @Override
    protected void onPanelClosing() {
        WigView wigView = (WigView) this.findView(R.id.wigView);
        wigView.setOnTouchListener(null);
        wigView.setOnDeleteClickListener(null);
        wigView.release();
        WigPreviewManager.getInstance().setWigView(null);
        this.getImageViewer().setWigEditing(false);
        WigPreviewManager.getInstance().hidePreview();
        super.onPanelClosing();
    }

    /**
     * Commits and saves the wig, then renders with history. The view update is added only when the
     * panel was not already applying, and the flag is then set so later calls skip it. The
     * returned future is set in onComplete.
     */
    @Override
    public ListenableFuture<BeautifierTaskInfo> applyStyleForOverlayPanel() {
        final SettableFuture futureTaskInfo = SettableFuture.create();
        this.pushStateToStylist();
        Stylist.getInstance().commitWig();
        this.updateEditData(Stylist.getInstance().getWigTaskId());
        Stylist.getInstance().setWigSaved(true);
        BeautifierTaskInfo.Builder builder = this.getTaskBuilder().withHistory();
        if (!this.applying) {
            builder.withViewUpdate();
        }

        this.applying = true;
        final BeautifierTaskInfo taskInfo = builder.build();
        Stylist.StyleRequest request = (new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(this.getEditCenter()), taskInfo)).build();
        WigPreviewManager.getInstance().hidePreview();
        Log.debugTrace("WigPanel", "applyStyleForOverlayPanel start", new NotAnError("triggers applyAndSaveSession"));
        this.applyStyle(request, new FutureResultListener<BeautifierTaskInfo>() {
            @Override
            public void onSuccess(BeautifierTaskInfo applyTaskInfo) {
                WigPanel.this.handleTaskResult(applyTaskInfo);
            }

            @Override
            public void onComplete() {
                futureTaskInfo.set(taskInfo);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        return futureTaskInfo;
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> reapplyStyle() {
        this.applyWithTask(false);
        return Futures.immediateFuture(this.getTaskBuilder().build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyStyleForExit() {
        return this.applyStyleForOverlayPanel();
    }

    /**
     * Enables an existing WIG record or inserts a placeholder record built from the selected SKU.
     * Editing is turned off when the record is still not enabled, then the preview is refreshed
     * and the style reapplied.
     */
    private ListenableFuture<BeautifierTaskInfo> prepareEditAndRefresh() {
        if (this.getEditCenter().getRecord(BeautyMode.WIG) != null) {
            this.getEditCenter().getRecord(BeautyMode.WIG).setEnabled(true);
        } else {
            this.getEditCenter().setRecord(BeautyMode.WIG, buildDummySku(this.skuUnit.getSelectedSku()));
        }

        if (!this.getEditCenter().getRecord(BeautyMode.WIG).isEnabled()) {
            this.getImageViewer().setWigEditing(false);
        }

        WigPreviewManager.getInstance().refreshPreview();
        return this.reapplyStyle();
    }

    /**
     * Placeholder record: empty ids, no colors, zero intensity, default native wig parameters and
     * both flags false.
     */
    private static DataEditCenter.WigSetting buildDummySku(SkuMetadata skuMetadata) {
        List<YMKPrimitiveData.DetectedColor> detectedColor = Collections.emptyList();
        NativeWigParams params = new NativeWigParams();
        return new DataEditCenter.WigSetting(skuMetadata, "", "", detectedColor, 0.0F, "", params, false, false);
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyAndFinish() {
        // With the direct executor, finishApply runs on whichever thread completes the overlay
        // future.
        return Futures.transform(this.applyStyleForOverlayPanel(), (info) -> {
            return this.finishApply(info);
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    private BeautifierTaskInfo finishApply(BeautifierTaskInfo info) {
        this.getImageViewer().setWigEditing(false);
        WigPreviewManager.getInstance().hidePreview();
        return info;
    }

    @Override
    public boolean isInteractive() {
        // Interactive only when editing is allowed and the click wrapper is not busy.
        return this.canEdit() && !this.getClickWrapper().isBusy();
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onItemDownloaded(int selectedItemPosition) {
        // The downloaded row is selected before the in-place reload, which keeps this adapter, so
        // switchPattern picks that row. The list then scrolls smoothly to it.
        this.patternAdapter.setSelectedPosition(selectedItemPosition);
        this.loadPatterns(PatternMenuInitType.APPLY_INPLACE_DOWNLOAD, false)
                .subscribe(RxActions.doOnComplete(() ->
                        this.refreshIntensity(selectedItemPosition)));
    }

    private void refreshIntensity(int selectedItemPosition) throws Exception {
        this.patternRecyclerView.smoothScrollToPosition(selectedItemPosition);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return this.skuPanelListener;
    }

    @Override
    public void onPatternCountChange(SkuUnit sku, int position) {
        // A change in the pattern count hides the manual edit button and resets the preview frame.
        super.onPatternCountChange(sku, position);
        ViewGroupFinder.find(this.getView(), R.id.editingManualButton).setVisibility(View.GONE);
        WigPreviewManager.getInstance().resetPreview();
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState scanDataToSkuMetadata = event.getSessionState();
        // Only restored states, such as undo or redo, resync the panel.
        if (!event.isStateRestored()) {
            return;
        }

        // The old SKU id is read before pickSession may change the selection, so onSessionReady
        // can tell whether the SKU changed.
        final String lastSkuId = skuUnit.getSelectedSku().getGuid();
        this.addDisposable(skuUnit.pickSession(scanDataToSkuMetadata)
                .toSingleDefault(true)
                .flatMapCompletable(isSameSku -> {
                    return this.onSessionReady(scanDataToSkuMetadata, lastSkuId, isSameSku);
                })
                .subscribe(() -> {
                    this.refreshAfterSession();
                }, RxSchedulers.ERROR_CONSUMER));
    }

    /**
     * Restores the Stylist from the frame and re-renders, then syncs the lists. A session with a
     * wig record and a real pattern and palette keeps them: the same SKU reselects its pattern and
     * reloads colors, and another SKU reloads patterns and then colors. Any other session clears
     * both lists to NONE and restores the start intensity.
     */
    private CompletableSource onSessionReady(final SessionState scanDataToSkuMetadata, final String lastSkuId, Boolean ignored) throws Exception {
        String skuId = skuUnit.getSelectedSku().getGuid();
        Stylist.getInstance().restoreFromFrame(getEditCenter(), this.getFaceIndex());
        prepareEditAndRefresh();
        if (scanDataToSkuMetadata.getEditCenterData() != null && scanDataToSkuMetadata.getEditCenterData().getRecord(BeautyMode.WIG) != null && this.skuUnit.getSelectedPattern() != SkuUnit.Pattern2.NONE && skuUnit.getSelectedPalette() != SkuUnit.Palette.NONE) {
            this.syncSeekBarFromSession();
            SkuUnit.Pattern2 pattern = this.skuUnit.getSelectedPattern();
            this.patternId = pattern.getId();
            this.paletteId = skuUnit.getSelectedPalette().getId();
            Stylist.getInstance().setPattern(pattern);
            this.updateSeekBarVisibility();
            Completable workflow = Completable.complete();
            if (skuId.equals(lastSkuId)) {
                this.selectPatternById(pattern.getId());
                if (TextUtils.isEmpty(pattern.getId())) {
                    // An empty pattern id means no wig, so no color row is highlighted and no
                    // colors reload.
                    this.paletteAdapter.clearSelection();
                } else {
                    workflow = this.loadColorsAsync(PatternMenuInitType.UNDO_REDO);
                }
            } else {
                this.patternAdapter.clearSelection();
                workflow = this.loadPatterns(PatternMenuInitType.UPDATE_UI, false).andThen(this.loadColorsAsync(PatternMenuInitType.UNDO_REDO));
            }

            return workflow;
        } else {
            this.selectPatternById(SkuUnit.Pattern2.NONE.getId());
            this.selectPaletteById(SkuUnit.Palette.NONE.getId());
            this.patternId = SkuUnit.Pattern2.NONE.getId();
            this.paletteId = SkuUnit.Palette.NONE.getId();
            this.updateSeekBarVisibility();
            Stylist.getInstance().setPattern(SkuUnit.Pattern2.NONE);
            this.setIntensity(this.initialIntensity);
            this.loadSessionPatterns().subscribe(RxActions.doOnComplete(() -> {
                this.refreshAfterSession();
            }));
            return Completable.complete();
        }
    }

    /**
     * Reads the SKU unit's palettes on io and shows them with no row highlighted.
     */
    private Completable loadSessionPatterns() {
        return Single.fromCallable(this::getSessionPatterns)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable((items) -> {
                    return this.applySessionPatterns(items);
                });
    }

    private List getSessionPatterns() throws Exception {
        return this.skuUnit.getPalettes();
    }

    private CompletableSource applySessionPatterns(List items) throws Exception {
        this.paletteAdapter.setItems(items);
        this.paletteAdapter.clearSelection();
        return Completable.complete();
    }

    private void updateSeekBarVisibility() {
        if (this.hasSelection()) {
            // INVISIBLE keeps the seek bar's space so the layout does not shift.
            this.seekBarUnit.setUnitVisibility(View.VISIBLE);
        } else {
            this.seekBarUnit.setUnitVisibility(View.INVISIBLE);
        }

    }

    private boolean hasSelection() {
        // Needs both ids non-empty, the pattern available and the palette valid; a NONE pattern or
        // palette fails this.
        return !TextUtils.isEmpty(this.patternId) && !TextUtils.isEmpty(this.paletteId) && PanelDataCenter.isPatternAvailable(this.patternId) && PanelDataCenter.isPaletteValid(this.paletteId);
    }

    private void refreshAfterSession() {
        this.updateTabs();
        this.bindSelectedSku(this.skuUnit);
        this.toolViewHolder.bind();
    }

    private void syncSeekBarFromSession() {
        if (this.getEditCenter().getRecord(BeautyMode.WIG) != null) {
            // Intensity 70 gives progress 30; with no WIG record the seek bar is left as it is.
            this.seekBarUnit.setProgress((int) (100.0F - this.getEditCenter().getRecord(BeautyMode.WIG).getIntensity()));
        }
    }

    private void setApplying(boolean applying) {
        this.applying = applying;
    }

    private boolean isApplying() {
        return this.applying;
    }

    private BeautifierTaskInfo.Builder getTaskBuilder() {
        // Every task carries the face index and the wig flag; callers add view update or history.
        return BeautifierTaskInfo.builder().setFaceIndex(this.getFaceIndex()).setWig();
    }

    /**
     * Shows the current pattern's thumbnail and name in the tool view.
     */
    private final class ToolViewHolder {
        private final ActivityImageLoader loader;
        private final ImageView iconView;
        private final TextView nameView;

        ToolViewHolder() {
            this.loader = ActivityImageLoader.getForActivity(ActivityIntentSource.checkNotNull(WigPanel.this.getActivity()));
            View toolView = WigPanel.this.findView(R.id.toolView);
            this.iconView = (ImageView) toolView.findViewById(R.id.panel_beautify_template_button_image);
            this.nameView = (TextView) toolView.findViewById(R.id.panel_beautify_template_item_name);
        }

        final void bind() {
            YMKPrimitiveData.PatternData pattern = WigPanel.this.skuUnit.getSelectedPattern().getData();
            // An EMPTY pattern falls back to the adapter's current pattern; before the pattern
            // list is built there is no adapter and nothing is shown.
            if (pattern == YMKPrimitiveData.PatternData.EMPTY) {
                if (WigPanel.this.patternAdapter == null) {
                    return;
                }

                pattern = WigPanel.this.patternAdapter.getCurrentPattern().getData();
            }

            String iconUrl = pattern.getThumbnail();
            CharSequence displayText = this.getDisplayName(pattern);
            this.loader.loadInto(iconUrl, this.iconView);
            this.showName(this.nameView, displayText);
        }

        private CharSequence getDisplayName(YMKPrimitiveData.PatternData pattern) {
            try {
                // Built-in patterns take their name from BuiltInItems; a failed lookup, including
                // a missing item, gives an empty name, which showName hides.
                return pattern.isBuiltIn() ? Objects.requireNonNull(BuiltInItems.find(pattern.getGuid(), WigPanel.this.getBeautyMode())).getName() : pattern.getName();
            } catch (Exception e) {
                return "";
            }
        }

        private void showName(TextView nameView, CharSequence name) {
            // INVISIBLE keeps the name's space when it is empty.
            nameView.setVisibility(!TextUtils.isEmpty(name) ? View.VISIBLE : View.INVISIBLE);
            nameView.setText(name);
        }
    }
    /** Renders the task on a copy of the edit frame; its wig's warp data is where the preview's frame lies. */
    private void applyTask(BeautifierTaskInfo taskInfo) {
        DataEditCenter frame = new DataEditCenter(this.getEditCenter());
        RectF placement = WigPreviewManager.getInstance().getPlacement();
        // With no placement or no WIG record, the copy is rendered as it is; otherwise the
        // placement is stored in RectF's short string form.
        if (placement != null && frame.getRecord(BeautyMode.WIG) != null) {
            frame.getRecord(BeautyMode.WIG).setWarpData(placement.toShortString());
        }
        this.applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(frame, taskInfo).build());
    }

    /** The busy state of a showBusy request is the Stylist's; the panel holds none to close. */
    private void dismissBusy() {
    }

    private final DeleteHandler deleteHandler = new DeleteHandler();

    private DeleteHandler getDeleteHandler() {
        return deleteHandler;
    }

    /** Takes the wig off the edit frame (the preview's delete button). */
    private final class DeleteHandler {
        /**
         * Clearing the record is what canDelete checks, so the delete button turns off until a wig
         * is applied again.
         */
        void deleteWig() {
            WigPanel.this.getEditCenter().setRecord(BeautyMode.WIG, null);
        }

        boolean canDelete() {
            return WigPanel.this.getEditCenter().getRecord(BeautyMode.WIG) != null;
        }
    }
}
