/*
 * Runs a live makeup panel with a palette list in the menu recycler and a pattern list in a
 * submenu recycler that a pattern button opens and closes with animations. setSkuApplied drives a
 * load: loadContent rebinds views with new adapters, fills and wires the palettes, then loads
 * pattern textures and refreshes the button on the main thread, after which applyLoadedData
 * settles both selections and may apply the live filter. During each submenu animation a barrier
 * view is shown whose touch callback returns true for every event. Host callbacks reach the camera
 * only when it implements ConsultationHost and are skipped otherwise.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.ConsultationHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.utility.ResourceUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.Callable;

import w.BarrierView;

public abstract class AbstractLivePatternPanel extends ConsultationBasePanel {
    /**
     * Set VISIBLE when a submenu animation starts and GONE when it ends.
     */
    private BarrierView barrierView;
    /**
     * Replaced on every bindViews call, so its selection and trigger listeners must be set again
     * after each rebind.
     */
    protected ColorAdapter<?, ?> paletteAdapter;
    RecyclerView paletteRecycler;
    protected OneBrandPatternAdapter patternAdapter;
    RecyclerView subMenuRecycler;
    View patternButton;
    /**
     * On every layout change of the pattern button, passes the button to onViewVisibilityChanged
     * with false.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            -> onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    /**
     * Reports only changes away from VISIBLE, with true; a return to VISIBLE just updates the
     * stored value. Example: VISIBLE then INVISIBLE reports once, and a later INVISIBLE to GONE
     * reports again.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new  ViewTreeObserver.OnGlobalLayoutListener() {
        // Starts at VISIBLE, so a button that is already hidden at the first global layout is
        // reported.
        private int lastVisibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (patternButton.getVisibility() != lastVisibility) {
                lastVisibility = patternButton.getVisibility();
                if (lastVisibility != View.VISIBLE) {
                    onViewVisibilityChanged(patternButton, true);
                }
            }
        }
    };
    View productItemInfo;

    /**
     * Ignores its arguments and returns true for every touch.
     */
    private static boolean onBarrierTouch(View view, MotionEvent motionEvent, boolean focusable) {
        return true;
    }

    public AbstractLivePatternPanel() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching to the parent. On attach the pattern button is reported with
        // false; on detach it is reported with true and both button listeners added in initViews
        // are removed.
        this.rootView = layoutInflater.inflate(getLayoutId(), viewGroup, false);
        this.rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                View findViewById = view.findViewById(R.id.liveCamShowPatternButton);
                if (findViewById != null) {
                    onViewVisibilityChanged(findViewById, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (patternButton != null) {
                    onViewVisibilityChanged(patternButton, true);
                    patternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    patternButton.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // Unregisters itself, so if the same root view is attached again, neither callback
                // of this listener runs.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return this.rootView;
    }

    @Override
    protected void updateMenuViews() {
        super.updateMenuViews();
        // initViews registers the button listeners, and bindViews then looks up the recyclers and
        // creates fresh adapters.
        initViews();
        bindViews();
    }

    /**
     * Palettes are filled at once, but the pattern refresh runs only when the returned Completable
     * is subscribed.
     */
    protected Completable loadContent() {
        bindViews();
        loadLiveFilterAsync();
        return sendTryoutEvent();
    }

    void loadLiveFilterAsync() {
        new SkuItemActionUnit(skuController.getPanel()).bindItem(paletteAdapter);
        // Clears the selection before new items are set, so an old index is not carried onto the
        // new palette list.
        paletteAdapter.clearSelection();
        paletteAdapter.setItems(skuController.getPalettes());
        paletteRecycler.setAdapter(paletteAdapter);
        loadDeepLinkState();
    }

    /**
     * Clears the pattern selection, loads textures for the controller's patterns, moves to the
     * main thread, drops the emitted value and then runs refreshPanelState.
     */
    Completable sendTryoutEvent() {
        patternAdapter.clearSelection();
        return patternAdapter.getTextures(skuController.getPatterns()).observeOn(AndroidSchedulers.mainThread()).ignoreElement()
                .andThen(Completable.fromCallable((Callable<Object>) () -> refreshPanelState()));
    }

    private Object refreshPanelState() throws Exception {
        // With 0 or 1 pattern the button is INVISIBLE and the submenu is closed further down.
        // Example: one pattern gives INVISIBLE, then hideSubMenu.
        patternButton.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
        patternButton.setActivated(subMenuRecycler.getVisibility() == View.VISIBLE);
        subMenuRecycler.setAdapter(patternAdapter);
        findMenuRecycler();
        if (patternButton.getVisibility() != View.VISIBLE) {
            hideSubMenu();
        }
        // fromCallable ignores this return value; only completion or an exception matters.
        return Completable.complete();
    }

    /**
     * Always deactivates the button, but animates only when the submenu is VISIBLE, so calling it
     * while closed changes nothing else. Unlike toggleSubMenu, it leaves the button enabled.
     */
    void hideSubMenu() {
        this.patternButton.setActivated(false);
        if (this.subMenuRecycler.getVisibility() == View.VISIBLE) {
            Animator createHideAnimator = PanelAnimations.createHideAnimator(this.subMenuRecycler, this.patternButton, this.productItemInfo);
            createHideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    notifyAnimationEnd(false);
                    hideBarrier();
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    showBarrier();
                    notifyAnimationStart(false);
                }
            });
            createHideAnimator.start();
        }
    }

    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        onViewVisibilityChanged(view, false);
    }

    private void initViews() {
        this.barrierView = (BarrierView) findView(R.id.showAnimBarrierView);
        this.barrierView.setOnBarrierTouchListener((view, motionEvent, state) -> onBarrierTouch(view, motionEvent, state));
        this.productItemInfo = findView(R.id.product_item_info);
        this.patternButton = findView(R.id.liveCamShowPatternButton);
        this.patternButton.setOnClickListener(view -> toggleSubMenu(view));
        this.patternButton.addOnLayoutChangeListener(this.layoutChangeListener);
        this.patternButton.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);
    }

    /**
     * Hides only when the button is activated and the submenu is visible; every other combination
     * plays the show animation. Example: submenu GONE and button inactive shows it, the host gets
     * true, and the button becomes activated.
     */
    private void toggleSubMenu(final View view) {
        // Submenu visibility is captured before the animation, so !subMenuVisible means the submenu is opening.
        final boolean subMenuVisible = this.subMenuRecycler.getVisibility() == View.VISIBLE;
        Animator animator;
        if (view.isActivated() && subMenuVisible) {
            animator = PanelAnimations.createHideAnimator(this.subMenuRecycler, this.patternButton, this.productItemInfo);
        } else {
            animator = PanelAnimations.createShowAnimator(this.subMenuRecycler, this.patternButton, this.productItemInfo);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                AbstractLivePatternPanel.this.notifyAnimationEnd(!subMenuVisible);
                AbstractLivePatternPanel.this.hideBarrier();
                view.setEnabled(true);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                AbstractLivePatternPanel.this.showBarrier();
                AbstractLivePatternPanel.this.notifyAnimationStart(!subMenuVisible);
                // Disabled until the animation ends, so taps during the animation do not start a
                // second one.
                view.setEnabled(false);
            }
        });
        animator.start();
        // Flipped right after start, so the activated state shows the target state for the whole
        // animation.
        view.setActivated(!view.isActivated());
    }

    private void showBarrier() {
        this.barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        this.barrierView.setVisibility(View.GONE);
    }

    /**
     * Each call creates new adapters; loadLiveFilterAsync and sendTryoutEvent then clear, fill and
     * attach them.
     */
    void bindViews() {
        this.paletteRecycler = getMenuRecycler();
        this.paletteAdapter = createPaletteAdapter();
        this.subMenuRecycler = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        this.patternAdapter = createPatternAdapter(this.subMenuRecycler);
    }

    /**
     * No-op when the camera is not a ConsultationHost; opening is true when the submenu was not
     * visible at toggle time.
     */
    protected void notifyAnimationStart(boolean opening) {
        if (camera instanceof ConsultationHost) {
            ((ConsultationHost) camera).onPatternAnimationStart(opening);
        }
    }

    protected void notifyAnimationEnd(boolean opening) {
        if (camera instanceof ConsultationHost) {
            ((ConsultationHost) camera).onPatternAnimationEnd(opening);
        }
    }

    protected void onViewVisibilityChanged(View view, boolean visible) {
        if (camera instanceof ConsultationHost) {
            ((ConsultationHost) camera).onPatternButtonChanged(view, visible);
        }
    }

    @Override
    public void onPrepare() {
        // Runs only when isInBlacklist is true and the palette list is non-empty; it then selects
        // an index from randomIndexExcluding over the item count and the current selection,
        // through the full palette path.
        if (isInBlacklist()) {
            int count = this.paletteAdapter.getItemCount();
            if (count != 0) {
                logTryoutClicked();
                onMenuIndexChanged(randomIndexExcluding(count, this.paletteAdapter.getSelectedPosition()));
            }
        }
    }

    protected void findMenuRecycler() {
        // Tapping a PATTERN item logs, then selects the item's adapter position through
        // setPatternIndex.
        this.patternAdapter.setOnItemTriggerListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), holder -> {
            LiveBaseFragment.logTryoutShown();
            setPatternIndex(holder.getAdapterPosition());
            return true;
        });
    }

    void loadDeepLinkState() {
        // A COLOR item goes through the full palette selection in onMenuIndexChanged.
        this.paletteAdapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), holder -> {
            LiveBaseFragment.logTryoutShown();
            onMenuIndexChanged(holder.getAdapterPosition());
            return true;
        });
        // The NONE item only marks its position and resets makeup, which hides the pattern button
        // and submenu.
        this.paletteAdapter.setOnItemTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), holder -> {
            LiveBaseFragment.logTryoutShown();
            paletteAdapter.setSelectedPosition(holder.getAdapterPosition());
            resetAndApplyMakeup();
            return true;
        });
    }

    @Override
    protected void setPatternIndex(int index) {
        this.patternAdapter.setSelectedPosition(index);
        // When no palette is selected (-1), the first one is selected, so a pattern is never
        // applied with no palette.
        if (this.paletteAdapter.getSelectedPosition() == -1) {
            this.paletteAdapter.setSelectedPosition(0);
        }
        RecyclerViewScroller.scrollToPositionWithRetry(this.subMenuRecycler, index);
        subscribeLiveFilter();
    }

    @Override
    protected void onMenuIndexChanged(int index) {
        this.paletteAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPositionWithRetry(this.paletteRecycler, index);
        // The cast assumes the selected item is a ColorItem, so index must be a valid index.
        SkuUnit.Palette palette = ((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette();
        this.skuController.setPalette(palette);
        this.skuController.setUserSelected(true);
        applyTabSelection(palette);
        setPatternIndex(palette.getPatternIndex());
        reloadSelection().subscribe(CompletableObservers.create(this::subscribeLiveFilter));
    }

    /**
     * sendTryoutEvent clears the pattern selection, and restorePatternIndex then restores it from
     * getPatternSelectedIndex. Example: stored 2 selects 2, and stored -1 falls back to 0.
     */
    protected Completable reloadSelection() {
        this.skuController.setPalette(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
        return sendTryoutEvent().andThen(Completable.fromCallable((Callable<Object>) () -> restorePatternIndex()));
    }

    private Object restorePatternIndex() throws Exception {
        int patternSelectedIndex = getPatternSelectedIndex();
        if (patternSelectedIndex > -1) {
            this.patternAdapter.setSelectedPosition(patternSelectedIndex);
        } else {
            this.patternAdapter.setSelectedPosition(0);
        }
        return Completable.complete();
    }

    /**
     * Positions of 0 or below fall back to getMenuSelectedIndex; if the result is still 0 or below
     * and SkuManager2 does not report none selected, 1 is used. Example: adapter -1, stored 0, not
     * none gives 1; with none selected it stays 0. The result is written back to the adapter.
     */
    protected int resolvePaletteIndex() {
        int r = this.paletteAdapter.getSelectedPosition();
        if (r <= 0) {
            r = getMenuSelectedIndex();
        }
        if (!(r > 0 || SkuManager2.getInstance().isNoneSelected(this.skuController.getSelectedSku().getGuid(), this.skuController.getSelectedPalette().getSkuItem().getGuid()))) {
            r = 1;
        }
        this.paletteAdapter.setSelectedPosition(r);
        return r;
    }

    /**
     * Same rule with -1 as the threshold and 0 as the fallback. Example: adapter -1, stored -1,
     * not none gives 0.
     */
    protected int resolvePatternIndex() {
        int r = this.patternAdapter.getSelectedPosition();
        if (r <= -1) {
            r = getPatternSelectedIndex();
        }
        if (!(r > -1 || SkuManager2.getInstance().isNoneSelected(this.skuController.getSelectedSku().getGuid(), this.skuController.getSelectedPalette().getSkuItem().getGuid()))) {
            r = 0;
        }
        this.patternAdapter.setSelectedPosition(r);
        return r;
    }

    @Override
    protected void resetAndApplyMakeup() {
        super.resetAndApplyMakeup();
        // GONE here, unlike INVISIBLE in refreshPanelState; the global layout listener reports
        // either.
        this.patternButton.setVisibility(View.GONE);
        hideSubMenu();
        buildTryoutEvent();
    }

    protected void buildTryoutEvent() {
        this.patternAdapter.clearSelection();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return this.patternAdapter;
    }

    @Override
    protected RecyclerView getPatternRecycler() {
        return this.subMenuRecycler;
    }

    @Override
    protected ColorAdapter<?, ?> getMenuAdapter() {
        return this.paletteAdapter;
    }

    @Override
    protected void setSkuApplied(boolean applyLiveFilter) {
        // doAfterTerminate closes the busy session on success and on error, while applyLoadedData
        // runs only on completion.
        BusySession busySession = startBusySession();
        loadContent()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(busySession::close)
                .subscribe(CompletableObservers.create(() -> applyLoadedData(applyLiveFilter)));
    }

    private void applyLoadedData(boolean applyLiveFilter) throws Exception {
        // Palette is resolved before pattern; the else branch is reached only when palette
        // resolution leaves -1.
        hideSubMenu();
        refreshRecyclerSelection();
        resolvePaletteIndex();
        resolvePatternIndex();
        if (this.paletteAdapter.getSelectedPosition() != -1) {
            onModeChanged(getMode());
            applyTabSelection(((ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem()).getPalette());
            // The live filter is applied only when applyLiveFilter is true.
            if (applyLiveFilter) {
                subscribeLiveFilter();
            }
        } else {
            notifyPreviewChanged(false);
        }
    }

    @Override
    protected boolean isCurrentItemEnabled() {
        // A null pattern adapter, or one whose selection is the default, makes the item disabled
        // whatever the base check says.
        int patternSelected = getPatternAdapter() != null && getPatternAdapter().isSelectedNotDefault() ? 1 : 0;
        return super.isCurrentItemEnabled() && patternSelected != 0;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, recyclerView);
    }

    @Override
    protected void onModeChanged(int mode) {
        super.onModeChanged(mode);
        ColorAdapter<?, ?> commonAdapter = getCommonAdapter();
        if (!(this.paletteRecycler == null || commonAdapter == null)) {
            // Detaching first makes the recycler rebind every view in the new display mode; the
            // step is skipped if the recycler or adapter is null.
            this.paletteRecycler.setAdapter(null);
            this.paletteAdapter.setDisplayMode(mode);
            this.paletteAdapter.refresh();
            this.paletteRecycler.setAdapter(commonAdapter);
        }
        if (!(this.skuController == null || this.skuController.getPanel() == null)) {
            this.skuController.updatePanel();
        }
        if (getView() != null) {
            findView(R.id.one_brand_back_button_icon);
            View toolView = findView(R.id.toolView);
            // Mode 1 rotates the tool view to 90, mode 3 to 270, and any other mode to 0.
            float rotation = 0.0f;
            if (mode != 1) {
                if (mode == 3) {
                    rotation = 270.0f;
                }
            } else {
                rotation = 90.0f;
            }
            if (toolView != null) {
                toolView.setRotation(rotation);
            }
        }
    }

    protected ColorAdapter<?, ?> getCommonAdapter() {
        return this.paletteAdapter;
    }

    /**
     * Default layout; subclasses may override it, and onCreateView inflates whatever it returns.
     */
    protected int getLayoutId() {
        return R.layout.panel_unit_live_2gridview_onebrand;
    }

    @Override
    protected boolean isReadyForLive() {
        return true;
    }

    /**
     * Show turns the button +90 degrees, then slides the submenu in while the button and info view
     * slide up; hide turns it -90, then fades the submenu while they slide down. A null info view
     * is left out of the set.
     */
    static final class PanelAnimations {
        static Animator createShowAnimator(View subMenu, View button, View infoView) {
            AnimatorSet animatorSet = new AnimatorSet();
            if (infoView == null) {
                animatorSet.playTogether(createSlideInAnimator(subMenu), createSlideOutAnimator(button));
            } else {
                animatorSet.playTogether(createSlideInAnimator(subMenu), createSlideOutAnimator(button), createSlideOutAnimator(infoView));
            }
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Made visible at the start of the set, so the fade-in is seen; hide sets it
                    // GONE only at the end.
                    subMenu.setVisibility(View.VISIBLE);
                }
            });
            AnimatorSet sequence = new AnimatorSet();
            sequence.playSequentially(createQuarterTurnAnimator(button, 90.0f), animatorSet);
            return sequence;
        }

        static Animator createHideAnimator(View subMenu, View button, View infoView) {
            AnimatorSet animatorSet = new AnimatorSet();
            if (infoView == null) {
                animatorSet.playTogether(createFadeOutAnimator(subMenu), createSlideDownAnimator(button));
            } else {
                animatorSet.playTogether(createFadeOutAnimator(subMenu), createSlideDownAnimator(button), createSlideDownAnimator(infoView));
            }
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    subMenu.setVisibility(View.GONE);
                }
            });
            AnimatorSet sequence = new AnimatorSet();
            sequence.playSequentially(createQuarterTurnAnimator(button, -90.0f), animatorSet);
            return sequence;
        }

        /**
         * Rises 3dp over 231 ms, then a follow-up returns 3dp over 330 ms, ending at 561 ms with
         * the 561 ms fade-in.
         */
        private static Animator createSlideInAnimator(View view) {
            Animator riseAnimator = createTranslateYAnimator(231L, view, -ResourceUtils.getDimension(R.dimen.t3dp));
            riseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    createTranslateYAnimator(330L, view, ResourceUtils.getDimension(R.dimen.t3dp)).start();
                }
            });
            Animator fadeInAnimator = createAlphaAnimator(561L, view, 0.0f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(riseAnimator, fadeInAnimator);
            return animatorSet;
        }

        private static Animator createFadeOutAnimator(View view) {
            return createAlphaAnimator(561L, view, 1.0f, 0.0f);
        }

        private static Animator createQuarterTurnAnimator(View view, float degrees) {
            return createRotationAnimator(264L, view, degrees);
        }

        /**
         * Rises by the container height over 264 ms, then bounces 4dp up in 99 ms and 4dp back in
         * 132 ms, for a net shift of minus the container height. The chain ends at 495 ms, inside
         * the 561 ms of the slide-in, so the show set has finished all of its motion when it ends.
         */
        private static Animator createSlideOutAnimator(final View view) {
            Animator riseAnimator = createTranslateYAnimator(264L, view, -ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
            riseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    Animator bounceAnimator = createTranslateYAnimator(99L, view, -ResourceUtils.getDimension(R.dimen.t4dp));
                    bounceAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            createTranslateYAnimator(132L, view, ResourceUtils.getDimension(R.dimen.t4dp)).start();
                        }
                    });
                    bounceAnimator.start();
                }
            });
            return riseAnimator;
        }

        /**
         * Moves down by the container height over 561 ms, undoing the net shift of
         * createSlideOutAnimator, so show followed by hide returns the views to their translation.
         */
        private static Animator createSlideDownAnimator(View view) {
            return createTranslateYAnimator(561L, view, ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height));
        }

        private static Animator createTranslateYAnimator(long duration, View view, float offset) {
            // The target is the translation at creation time plus offset. The follow-ups are created at
            // their predecessor's end, so they start from the position reached by then.
            return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{view.getTranslationY() + offset}).setDuration(duration);
        }

        private static Animator createRotationAnimator(long duration, View view, float degrees) {
            // Goes from the current rotation to current + degrees. For example, 0 goes to 90 on show and
            // back to 0 on hide.
            return ObjectAnimator.ofFloat(view, View.ROTATION, new float[]{view.getRotation(), view.getRotation() + degrees}).setDuration(duration);
        }

        /**
         * Unlike translation and rotation, both ends are fixed, so the alpha jumps to from at the
         * start whatever its current value.
         */
        private static Animator createAlphaAnimator(long duration, View view, float from, float to) {
            return ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{from, to}).setDuration(duration);
        }
    }
}
