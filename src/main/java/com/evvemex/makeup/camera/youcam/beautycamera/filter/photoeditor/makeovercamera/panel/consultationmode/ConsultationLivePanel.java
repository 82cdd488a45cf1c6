/*
 * Runs a live-camera panel that pairs a colour list with a pattern list, and slides the pattern
 * list in and out behind a pattern button. setupMainMenuViews wires the button and the touch
 * barrier and then resolves the two lists and their adapters. updatePreview fills the colours at
 * once, loads patterns on the main thread, then closes the pattern list and reapplies the chosen
 * colour. Colour and pattern taps return through trigger listeners, which pass the choice to
 * skuController and restart the filter load. Each animation raises the barrier and reports to the
 * camera host when it implements CameraViewListener, and accessibility order is rebuilt after taps
 * and toggles.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraViewListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.PermissionChecker;

import java.util.Objects;
import java.util.concurrent.Callable;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import w.BarrierView;

public abstract class ConsultationLivePanel extends MultiBrandBasePanel {
    /**
     * Every layout change of the pattern button is passed to the host with a false flag; detach
     * and the global layout listener pass true instead.
     */
    private final View.OnLayoutChangeListener layoutChangeListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onViewLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    // Tells the host whenever the pattern button stops being visible.
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts as VISIBLE, so the first layout that finds the button INVISIBLE or GONE reports
        // it. Later layouts with the same visibility report nothing, and turning visible again
        // only updates this cache.
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (ConsultationLivePanel.this.showPatternButton.getVisibility() != lastVisibility) {
                lastVisibility = ConsultationLivePanel.this.showPatternButton.getVisibility();
                if (lastVisibility != View.VISIBLE) {
                    notifyPanelToggled(ConsultationLivePanel.this.showPatternButton, true);
                }
            }

        }
    };
    private BarrierView showAnimBarrier;
    RecyclerView colorRecyclerView;
    RecyclerView subMenuRecyclerView;
    View showPatternButton;
    View productItemInfoView;
    protected ColorAdapter<?, ?> paletteAdapter;
    protected MultiBrandPatternAdapter patternAdapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout id comes from loadFilterAsync, so a subclass can inflate a different layout
        // by overriding it.
        rootView = layoutInflater.inflate(loadFilterAsync(), viewGroup, false);
        // On attach the button is looked up in the inflated tree, because the showPatternButton
        // field may not be set yet. On detach it reports the button, removes the two listeners
        // that setupListeners added, and then removes itself.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                View livePatternButton = view.findViewById(R.id.liveCamShowPatternButton);
                if (livePatternButton != null) {
                    notifyPanelToggled(livePatternButton, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (showPatternButton != null) {
                    notifyPanelToggled(showPatternButton, true);
                    showPatternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    showPatternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return rootView;
    }

    /**
     * Default layout for the panel; the inflated tree must contain every id that setupListeners
     * and findViews look up.
     */
    protected int loadFilterAsync() {
        return R.layout.panel_unit_live_2gridview;
    }

    @Override
    protected void setupMainMenuViews() {
        super.setupMainMenuViews();
        // setupListeners assigns showPatternButton and showAnimBarrier, so any call that touches
        // them, such as createTryoutEvent or togglePatternPanel, has to come after this setup.
        setupListeners();
        findViews();
    }

    /**
     * Re-resolves the lists and adapters, fills the colour list straight away, and returns the
     * pattern load as a Completable that the caller must subscribe to.
     */
    protected Completable sendTryoutEvent() {
        findViews();
        loadSkuTemplate();
        return bindMainMenuView();
    }

    void loadSkuTemplate() {
        // Items are set before the adapter is attached, and refreshPanel runs last so the COLOR
        // and NONE tap handlers sit on this adapter.
        new SkuItemActionUnit(skuController.getPanel()).bindItem(paletteAdapter);
        paletteAdapter.refresh();
        paletteAdapter.setItems(skuController.getPalettes());
        colorRecyclerView.setAdapter(paletteAdapter);
        refreshPanel();
    }

    Completable bindMainMenuView() {
        patternAdapter.refresh();
        // The loaded result is dropped by ignoreElement. The switch to the main thread comes
        // before onPatternsLoaded because that step changes views.
        return patternAdapter.loadPatterns(skuController.getPatterns())
                .observeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(Completable.fromCallable((Callable<Object>) this::onPatternsLoaded));
    }

    private Object onPatternsLoaded() throws Exception {
        // With zero or one pattern the button becomes INVISIBLE and keeps its space, unlike the
        // GONE used elsewhere. For example, one pattern gives INVISIBLE and three give VISIBLE.
        // The button's activated state then mirrors whether the list is showing.
        showPatternButton.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        showPatternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE);
        subMenuRecyclerView.setAdapter(patternAdapter);
        initPanel();
        // A hidden button cannot close the list, so the list is animated shut here rather than
        // left open.
        if (showPatternButton.getVisibility() != View.VISIBLE) {
            createTryoutEvent();
        }
        return Completable.complete();
    }

    /**
     * Always clears the button's activated state, but animates only when the list is VISIBLE. In
     * that case the barrier stays up for the whole animation: the host gets setGridVisible(false)
     * at the start and setBeautyEnabled(false) at the end.
     */
    void createTryoutEvent() {
        showPatternButton.setActivated(false);
        if (subMenuRecyclerView.getVisibility() == View.VISIBLE) {
            Animator hideAnimator = AbstractLivePatternPanel.PanelAnimations
                    .createHideAnimator(subMenuRecyclerView, showPatternButton, productItemInfoView);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    notifyHostClosed(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    showBarrier();
                    notifyHostOpened(false);
                }
            });
            hideAnimator.start();
        }
    }

    private void onViewLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        notifyPanelToggled(view, false);
    }

    /**
     * Returns true for every touch, whatever the arguments.
     */
    private static boolean onBarrierTouch(View view, MotionEvent motionEvent, boolean patternVisible) {
        return true;
    }

    private void setupListeners() {
        showAnimBarrier = (BarrierView) findView(R.id.showAnimBarrierView);
        showAnimBarrier.setOnBarrierTouchListener((view, motionEvent, patternVisible) -> onBarrierTouch(view, motionEvent, patternVisible));
        productItemInfoView = findView(R.id.product_item_info);
        showPatternButton = findView(R.id.liveCamShowPatternButton);
        showPatternButton.setOnClickListener(view -> togglePatternPanel(view));
        showPatternButton.addOnLayoutChangeListener(layoutChangeListener);
        showPatternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /** The pattern button (the way into the pattern list) shows only for a colour with patterns. */
    void togglePatternPanel(boolean hasPatterns) {
        showPatternButton.setVisibility(hasPatterns ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides only when the button is activated and the list is showing. Any mismatch, such as an
     * activated button with a hidden list, chooses the show animation.
     */
    private void togglePatternPanel(final View toggleView) {
        Animator animator;
        // Captured before the animation starts, so both callbacks and the label below use the
        // state from before the toggle.
        final boolean patternVisible = subMenuRecyclerView.getVisibility() == View.VISIBLE;
        if (toggleView.isActivated() && patternVisible) {
            animator = AbstractLivePatternPanel.PanelAnimations.createHideAnimator(subMenuRecyclerView, showPatternButton, productItemInfoView);
        } else {
            animator = AbstractLivePatternPanel.PanelAnimations.createShowAnimator(subMenuRecyclerView, showPatternButton, productItemInfoView);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The host flags are the opposite of the old state: true after opening the list,
                // false after closing it.
                notifyHostClosed(!patternVisible);
                hideBarrier();
                toggleView.setEnabled(true);
                if (!patternVisible) {
                    // After opening, accessibility focus moves to the first pattern cell.
                    AccessibilityText.requestFocus(subMenuRecyclerView.getChildAt(0));
                }
                onPanelActivityCreated(getActivity());
            }

            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                notifyHostOpened(!patternVisible);
                // The button stays disabled until the animation ends, so a second tap cannot start
                // another animation on top of this one.
                toggleView.setEnabled(false);
            }
        });
        animator.start();
        // The activated state flips as soon as the animation starts, not when it ends.
        toggleView.setActivated(!toggleView.isActivated());
        // After showing the list the label offers hiding, and after hiding it offers showing.
        String label = patternVisible ? getResources().getString(R.string.content_desc_app_camera_show_pattern) :
                getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        showPatternButton.setContentDescription(label);

    }

    private void showBarrier() {
        showAnimBarrier.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        showAnimBarrier.setVisibility(View.GONE);
    }

    /**
     * Runs from both setupMainMenuViews and sendTryoutEvent. createAdapter builds a new pattern
     * adapter on each call, so initPanel must register its listener again on that new adapter,
     * which onPatternsLoaded does.
     */
    private void findViews() {
        colorRecyclerView = getMainMenuView();
        paletteAdapter = getSecondaryAdapter();
        subMenuRecyclerView = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createAdapter(subMenuRecyclerView);
    }


    /**
     * Like the next two methods, this does nothing unless camera implements CameraViewListener.
     */
    protected void notifyHostOpened(boolean notify) {
        if (camera instanceof CameraViewListener) {
            ((CameraViewListener) camera).setGridVisible(notify);
        }
    }

    /**
     * Called at the end of each pattern-list animation.
     */
    protected void notifyHostClosed(boolean opened) {
        if (camera instanceof CameraViewListener) {
            ((CameraViewListener) camera).setBeautyEnabled(opened);
        }
    }

    /**
     * Called on attach, on detach, on layout changes of the button, and when the button stops
     * being visible.
     */
    protected void notifyPanelToggled(View subMenu, boolean visible) {
        if (camera instanceof CameraViewListener) {
            ((CameraViewListener) camera).onViewChanged(subMenu, visible);
        }
    }

    protected void initPanel() {
        // Only cells of the PATTERN view type get this listener; the ordinal of the view type is
        // the key.
        patternAdapter.setOnItemTriggerListener(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent triggerEvent) {
                LiveBaseFragment.logTryoutShown();
                setPatternPosition(triggerEvent.getPosition());
                return true;
            }
        });
    }

    void refreshPanel() {
        // A COLOR cell selects that colour, which reloads its patterns.
        paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent triggerEvent) {
                LiveBaseFragment.logTryoutShown();
                onItemSelected(triggerEvent.getPosition());
                return true;
            }
        });

        // The NONE cell selects itself, resets the panel, removes the button with GONE, closes the
        // list, and clears the pattern adapter.
        paletteAdapter.setOnItemTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent triggerEvent) {
                LiveBaseFragment.logTryoutShown();
                paletteAdapter.setSelectedPosition(triggerEvent.getPosition());
                paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                resetPanel();
                showPatternButton.setVisibility(View.GONE);
                ConsultationLivePanel.this.createTryoutEvent();
                patternAdapter.refresh();
                return true;
            }
        });
    }

    @Override
    protected void setPatternPosition(int position) {
        patternAdapter.setSelectedPosition(position);
        patternAdapter.notifyItemChanged(position);
        // When no colour is selected (-1), the first colour is selected so that the pattern is
        // applied together with a palette.
        if (paletteAdapter.getSelectedPosition() == -1) {
            paletteAdapter.setSelectedPosition(0);
        }
        // Reads the item at the position set above, so the selection has to be updated before this
        // line.
        skuController.setPattern(patternAdapter.getSelectedItem().getPattern());
        RecyclerViewScroller.scrollToPositionWithRetry(subMenuRecyclerView, position);
        startFilterLoad();
    }

    @Override
    protected void onItemSelected(int position) {
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.notifyItemChanged(position);
        // The scroll goes through RecyclerViewScroller's retry helper.
        RecyclerViewScroller.scrollToPositionWithRetry(colorRecyclerView, position);
        applySkuItem(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        // The brand watermark's traversal target depends on hasValidSelection, so the order is
        // rebuilt after the colour changes.
        onPanelActivityCreated(getActivity());

        // The filter load restarts only after that colour's patterns have loaded and the pattern
        // selection has been restored.
        loadSelectionState().subscribe(RxActions.toAction(this::startFilterLoad));
    }

    protected Completable loadSelectionState() {
        skuController.setPalette(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        // The palette is stored before the patterns are reloaded, so the reload sees the new
        // colour.
        skuController.setUserSelected(true);
        return bindMainMenuView().andThen(Completable.fromCallable((Callable<Object>) this::restoreSelection));
    }

    private Object restoreSelection() throws Exception {
        // For example, an index of 2 selects pattern 2, while -1 falls back to pattern 0. Neither
        // branch notifies the adapter of the change.
        int lookId = getSelectedPatternIndex();
        if (lookId > -1) {
            Objects.requireNonNull(getPatternAdapter()).setSelectedPosition(lookId);
        } else {
            patternAdapter.setSelectedPosition(0);
        }
        return Completable.complete();
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    /** Shows the secondary list again (the NONE item of a palette panel hides it). */
    protected void showSecondaryPanel() {
        getSecondaryRecycler().setVisibility(View.VISIBLE);
    }

    /** The brand bar shows, as in the one-brand panels (AbstractLivePatternPanel.isReadyForLive). */
    @Override
    protected boolean isBrandAvailable() {
        return true;
    }

    @Override
    protected RecyclerView getSecondaryRecycler() {
        // The base class treats the pattern list as its secondary list, so showSecondaryPanel
        // makes the pattern list visible.
        return subMenuRecyclerView;
    }

    @Override
    protected ColorAdapter<?, ?> getPrimaryAdapter() {
        // The colour adapter is what the base class treats as primary, even though findViews
        // obtains it from getSecondaryAdapter.
        return paletteAdapter;
    }

    @Override
    protected void updatePreview() {
        // The busy session opens before loading starts, and doAfterTerminate closes it whether the
        // load completes or fails.
        BusySession busySession = startBusySession();
        sendTryoutEvent().observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(busySession::close)
                .subscribe(RxActions.toAction(this::onPanelDataLoaded));
    }

    private void onPanelDataLoaded() throws Exception {
        // Closes the pattern list first, then syncs the selection, then either applies the
        // selected colour or, when none is selected (-1), calls updateMakeupPreview(false).
        this.createTryoutEvent();
        syncSelection();
        if (paletteAdapter.getSelectedPosition() != -1) {
            applySkuItem(((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
            startFilterLoad();
        } else {
            updateMakeupPreview(false);
        }
    }

    @Override
    protected boolean isCurrentItemEnabled() {
        // Gives false when the pattern adapter is null or still on its default item, whatever the
        // base class says.
        boolean isPatternSelected = getPatternAdapter() != null && getPatternAdapter().isSelectedNotDefault();
        return super.isCurrentItemEnabled() && isPatternSelected;
    }

    @Override
    protected MultiBrandPatternAdapter createAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LivePatternAdapter(this, recyclerView);
    }

    @Override
    public void onPrepare() {
        // Returns early unless isInBlacklist() is true, and does nothing when there are no
        // colours.
        if (!isInBlacklist()) {
            return;
        }
        int paletteSize = paletteAdapter.getItemCount();
        if (paletteSize == 0) {
            return;
        }

        logTryoutClicked();
        // randomIndexExcluding receives the colour count and the current position, and the index
        // it returns is selected as if the user had tapped it.
        onItemSelected(randomIndexExcluding(paletteSize, paletteAdapter.getSelectedPosition()));
    }

    @Override
    public void onPanelActivityCreated(Activity activity) {
        // Runs only when the permission check passes; every view is found by id in the whole
        // activity, and this local showPatternButton hides the field.
        if (PermissionChecker.check(activity).pass()) {
            View topBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View mainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View categoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View mediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View showPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            View subMenu = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            // Each call places the first view after the given id, forming a chain: top bar after
            // preview text, preview text after watermark, watermark after brand name or back
            // button, and so on down to the media buttons after the mode container.
            AccessibilityText.setTraversalAfter(topBarContainer,
                    R.id.consultation_mode_preview_text);
            AccessibilityText.setTraversalAfter(consultationModePreviewText,
                    R.id.brand_watermark_container);
            AccessibilityText.setTraversalAfter(brandWatermarkContainer,
                    ((hasValidSelection()) ? R.id.product_brand_name : R.id.onebrand_back_button));
            AccessibilityText.setTraversalAfter(subMenu,
                    R.id.onebrand_back_button);
            AccessibilityText.setTraversalAfter(showPatternButton,
                    R.id.live_makeup_main_menu);
            AccessibilityText.setTraversalAfter(mainMenu,
                    R.id.liveCameraCategoryContainer);
            AccessibilityText.setTraversalAfter(categoryContainer,
                    R.id.cameraMediaButtonContainer);
            AccessibilityText.setTraversalAfter(mediaButtonContainer,
                    R.id.cameraModeContainer);
        }
    }

    boolean hasValidSelection() {
        // Gives false when the adapter is null or no colour is selected (-1).
        int colorIndex = (paletteAdapter != null) ? paletteAdapter.getSelectedPosition() : -1;

        if (colorIndex != -1) {
            String brandName = skuController.getSelectedSku().getName();
            String skuItemName = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getSkuItem().getName();
            // A null or empty brand name, a brand equal to the fixed literal, or an empty item
            // name each give false. A null brand passes the equals check but then fails isEmpty.
            return !"Perfect".equals(brandName)
                    && !TextUtils.isEmpty(brandName)
                    && !TextUtils.isEmpty(skuItemName);
        }
        return false;
    }

    @Override
    protected boolean hasSubMenu() {
        // The pattern list always counts as this panel's sub-menu.
        return true;
    }
}
