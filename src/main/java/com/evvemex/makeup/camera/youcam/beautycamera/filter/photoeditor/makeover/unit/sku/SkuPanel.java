/*
 * Runs the brand and series selector of a makeup feature: a brand tool button opens a panel with a
 * vendor menu and a grid of series, and picking a tile applies that SKU through the shared SkuUnit
 * model. The abstract base holds the views, the selection path and the analytics counters, while
 * four variants (photo edit, live camera, multi-brand live, consultation) decide how the panel
 * shows, hides and binds its brand tool. setupSkuPanel runs the variant's onSetup and then
 * onAfterBind, which flushes the counters as analytics events. A vendor tap rebuilds the series
 * grid for that vendor, and a series pick goes through selectSkuInternal, which applies the SKU
 * and then rebinds the vendor highlight, brand tool, exclusive state and watermark lock. show and
 * hide run optional animators and tell the model, and viewCount is static, so it is shared by all
 * panels.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BannerImpressionEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BrandDownloadEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomBrandClickEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.HairCamBrandIconImpression;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomEntryEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomImpressionEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.HairCamBrandClickEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.HairCamBrandListImpression;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamBrandIconImpression;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamBrandListImpression;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveMakeupEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SkuClickCountEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SkuCountEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SkuCountEventWithSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.VendorCustomerFormatter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.VendorImpressionEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photozoompage.imageloader.BaseImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.VisibleItemTracker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CustomerLogoFetcher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerPrefs;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.ConsultationBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.MultiBrandBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar.WatermarkToolbar;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.common.utility.ActivityChecker.HangUpFilter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import w.IndicatorView;

/**
 * Base of the panel variants below; subclasses supply the beauty mode, the listener and the show
 * and hide behaviour. setSkuModel must run before show, hide, bindBrand or any selection method,
 * since all of them dereference skuModel.
 */
public abstract class SkuPanel {

    /**
     * Static, so every panel of every subclass adds to the same count; each setSkuModel call
     * raises it (CameraSkuPanel skips eyelash units), and updateTryMore compares it against
     * viewCountThresholds.
     */
    protected static int viewCount;
    /**
     * Try-more can show only when viewCount equals one of these exactly: a count of 5 passes,
     * while 6 or 11 does not.
     */
    private static final Set<Integer> viewCountThresholds = ImmutableSet.of(1, 5, 10);

    /**
     * Read by updateTryMore, which hides try-more while it is true; the CameraSkuPanel and
     * LiveMakeupSkuPanel bindBrand reset it to false at their end.
     */
    protected boolean brandLocked;
    /**
     * Created by the vendor-menu setup of a subclass; while it is null, refreshVendors and
     * clearVendorSelection do nothing.
     */
    protected VisibleItemTracker visibleTracker;

    protected SkuUnit skuModel;
    /**
     * Guid recorded by syncSelectedSku; comparing against it while ignoring case tells bindBrand
     * and onHidePanel whether the selection changed since the last sync. Starting empty makes the
     * first bind count as a change for any non-empty guid.
     */
    protected String selectedSkuId = "";

    /**
     * Host fragment; the host activity, the permission gates and the shimmer's gate are all
     * reached through it.
     */
    private final Fragment fragment;
    protected final BrandViews brandViews;

    /**
     * Looked up by id in the constructor and null when the layout lacks them, which is why many
     * callers test them before use.
     */
    protected final View menuContainer, vendorMenuContainer, seriesContainer;
    protected final RecyclerView vendorMenu, seriesGrid;
    protected final IndicatorView vendorIndicator;

    private final View panelView, maskView, closeButtonContainer;
    /**
     * Set by initSlider; setVendorVisibility and updateSliderVisibility dereference it, so
     * initSlider has to run before either is reached.
     */
    private SkuSliderController sliderController;

    final Activity getHostActivity() {
        return fragment.getActivity();
    }
    final void startHostActivity(Intent intent) {
        fragment.startActivity(intent);
    }

    /**
     * Passed into the base resource set by getResourceId; set through setConsultationActive.
     */
    private boolean consultationActive;

    /**
     * fragment is assigned first because getHostActivity, used for BrandViews just after, reads
     * it. A missing mask or close view is tolerated; the mask is kept out of accessibility and the
     * close container gets a spoken description for hiding the brand selector.
     */
    SkuPanel(Fragment fragment, View view) {
        this.fragment = fragment;
        panelView = view;
        brandViews = new BrandViews(getHostActivity(), panelView);
        maskView = panelView.findViewById(R.id.skuMaskView);
        menuContainer = panelView.findViewById(R.id.sku_menu_container);
        vendorMenuContainer = panelView.findViewById(R.id.skuVendorMenuContainer);
        vendorMenu = panelView.findViewById(R.id.skuVendorMenu);
        vendorIndicator = panelView.findViewById(R.id.skuVendorMenuIndicatorView);
        seriesContainer = panelView.findViewById(R.id.skuSeriesContainer);
        seriesGrid = panelView.findViewById(R.id.skuSeriesGridView);
        closeButtonContainer = panelView.findViewById(R.id.skuCloseBtnContainer);

        if (maskView != null)
            maskView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (closeButtonContainer != null)
            closeButtonContainer.setContentDescription(
                    AppContext.get().getString(R.string.content_desc_app_camera_hide_brand_selector));
    }

    abstract BeautyMode getBeautyMode();
    abstract void onPanelClicked(View view);
    abstract ItemSubType getItemSubType();

    /**
     * Sends brand tool taps to the subclass onPanelClicked and both the mask and the close button
     * to the same commit-then-hide path; each onSetup calls this first.
     */
    protected void bindListeners() {
        brandViews.setClickListener(this::onPanelClicked);
        if (maskView != null)
            maskView.setOnClickListener(this::onMaskClicked);
        if (closeButtonContainer != null)
            closeButtonContainer.setOnClickListener(this::onCloseClicked);
    }

    abstract void reportSkuEvent(String selectId);

    void setTouchListener(View.OnTouchListener listener) {
        brandViews.setViewTouchListener(listener);
    }

    /**
     * Each call raises the shared viewCount through incrementViewCount, so assigning a model again
     * counts as another view.
     */
    void setSkuModel(SkuUnit skuModel) {
        this.skuModel = skuModel;
        incrementViewCount();
    }

    /**
     * The animator is started and onShowPanel runs right away without waiting for it, so the views
     * become visible as the slide-in begins; with no animator (the base default) only onShowPanel
     * runs. The model hears about it after either path.
     */
    public void show() {
        AnimatorSet set = createShowAnimator();
        if (set != null) set.start();

        onShowPanel();

        skuModel.onSkuPanelShown();
    }

    /**
     * Unlike show, onHidePanel waits for the hide animation to end, so the views stay visible
     * while they slide out. The model is told at once in both cases, which is before onHidePanel
     * when an animator runs.
     */
    public void hide() {
        AnimatorSet set = createHideAnimator();
        if (set != null) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onHidePanel();
                }
            });
            set.start();
        }
        else onHidePanel();

        skuModel.onSkuPanelHidden();
    }

    /**
     * Toggles vendor menu, series, close button and mask together; in accessibility mode the mask
     * is set GONE whatever value is passed.
     */
    protected void updateVisibility(final int value) {
        setVendorVisibility(value);
        setSeriesVisibility(value);
        setCloseVisibility(value);
        setMaskVisibility(ConsultationModeUnit.isAccessibilityMode() ? View.GONE : value);
    }

    protected final BrandViews getBrandViews() {
        return brandViews;
    }

    abstract void onShowPanel();
    abstract void onHidePanel();

    /**
     * Base default is no animation, so show and hide switch at once; LiveSkuPanel overrides both
     * with a slide.
     */
    protected AnimatorSet createShowAnimator() {
        return null;
    }

    protected AnimatorSet createHideAnimator() {
        return null;
    }

    /**
     * The thumbnail view replaces the tool icon when the selected SKU has a thumbnail, and the
     * shimmer pulse replays on every bind.
     */
    void bindBrand() {
        brandViews.bindBrand(skuModel.getBrandUi(), skuModel.getBrandIconUrl(), skuModel.getBrandName(),
                SkuUnit.hasThumbnail(skuModel.getSelectedSku()));
        brandViews.playShimmer();
    }

    /**
     * Acts only in exclusive mode. A SKU set selection hides the whole brand tool; otherwise, with
     * zero or one vendor (getVendorCount gives 0 without a vendor menu or adapter), the indicator,
     * try-more and count are hidden and the tool stops taking taps. With two or more vendors
     * nothing changes.
     */
    void updateExclusiveState() {
        if (!ExclusiveModeUnit.isActive())
            return;

        if ("SKU_SET_SKU_ID".equals(skuModel.getSelectedSku().getGuid()))
            brandViews.setToolVisibility(View.GONE);
        else if (getVendorCount() <= 1) {
            brandViews.setBrandIndicatorVisibility(View.INVISIBLE);
            brandViews.setTryMoreVisibility(View.INVISIBLE);
            brandViews.setBrandNumberVisibility(View.INVISIBLE);
            brandViews.setClickableState(false);
        }
    }

    void syncSelectedSku() {
        selectedSkuId = skuModel.getSelectedSku().getGuid();
    }

    abstract void onAfterBind();

    abstract void onSetup();

    abstract SkuPanelListener getEventListener();

    /**
     * Callbacks from the panel to its feature; only the methods without a default body have to be
     * implemented.
     */
    public interface SkuPanelListener {
        /**
         * One shared instance serves every caller, since DefaultSkuPanelListener keeps no fields.
         */
        SkuPanelListener DEFAULT = new DefaultSkuPanelListener();

        void onTryOut();
        void refreshSkuUnit();
        /** The feature's panel is shown: its page-view event. */
        void onPanelEnter();
        void onDownloadMoreClicked();

        void onPurchaseClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature);
        void onFreeSampleClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature);
        void onMoreInfoClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature);
        /** The product review (community) button. */
        void onCommunityClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature);
        /** The feature's panel pauses: its SKU panels let go of their views. */
        void onPanelPause();
        /** The panel's edits were applied to the photo. */
        void onStyleApplied();

        /** The unit applied its selected item. */
        default void onItemApplied() {
        }

        /** An adjustment of the selected item ended. */
        default void onAdjustComplete() {
        }

        /** The SKU list of the panel's category was queried again. */
        default void onCategoryDataChange() {
        }

        /** The listener told when a SKU's items change state; none by default. */
        default SkuItemDownloadUnit.OnSkuStateListener getOnSkuStateListener() {
            return null;
        }

        /** A SKU is being selected, by a tap in the series grid (isUserAction) or by the panel. */
        default void onSkuSelected(SkuMetadata sku, boolean isUserAction) {
        }
    }

    /**
     * Sends analytics for the download and promotion buttons; the other callbacks do nothing.
     */
    public static class DefaultSkuPanelListener implements SkuPanelListener {

        @Override
        public void onTryOut() {

        }

        @Override
        public void refreshSkuUnit() {

        }

        @Override
        public void onPanelEnter() {

        }

        @Override
        public void onDownloadMoreClicked() {
            // Reports a feature-room DOWNLOAD operation and nothing else.
            new YMKFeatureRoomOperationEvent.Builder(
                    YMKFeatureRoomOperationEvent.Operation.DOWNLOAD
            ).send();
        }

        @Override
        public void onPurchaseClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature) {
            // The item's own guid is used when the item can be shopped and has SKU info. Otherwise the
            // guid comes from its SKU item.
            if (skuItem.canShop() && skuItem.getSkuItem() != null) {
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(skuItem.getSkuGuid(), skuItem.getSkuItem().getGuid(), "purchase")
                        .setValidLink(SkuItemActionUnit.isValidUri(skuItem.getShopUri()))
                        .fromSkuPanel()
                        .setFeature(feature)
                        .send();
            } else {
                final SkuMetadata.Item item = skuItem.getSkuItem();
                new YMKClickFeatureRoomPromotionButtonEvent.Builder(skuItem.getSkuGuid(), item.getGuid(), "purchase")
                        .setValidLink(SkuItemActionUnit.isValidUri(skuItem.getShopUri()))
                        .fromSkuPanel()
                        .setFeature(feature)
                        .send();
            }
        }

        @Override
        public void onFreeSampleClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature) {
            final SkuMetadata.Item item = skuItem.getSkuItem();
            // Same event shape as purchase with the free_sample label; the link is checked against
            // the sample URI instead of the shop URI.
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(skuItem.getSkuGuid(), item.getGuid(), "free_sample")
                    .setValidLink(SkuItemActionUnit.isValidUri(skuItem.getSampleUri()))
                    .fromSkuPanel()
                    .setFeature(feature)
                    .send();
        }

        @Override
        public void onMoreInfoClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature) {
            final SkuMetadata.Item item = skuItem.getSkuItem();
            // Labelled more_info, with the link checked against the info URI.
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(skuItem.getSkuGuid(), item.getGuid(), "more_info")
                    .setValidLink(SkuItemActionUnit.isValidUri(skuItem.getInfoUri()))
                    .fromSkuPanel()
                    .setFeature(feature)
                    .send();
        }

        @Override
        public void onCommunityClicked(SkuUnit.SkuItem<?> skuItem, YMKFeatures.EventFeature feature) {
            final SkuMetadata.Item item = skuItem.getSkuItem();
            // Review links are reported as valid without checking any URI.
            new YMKClickFeatureRoomPromotionButtonEvent.Builder(skuItem.getSkuGuid(), item.getGuid(), "product_review")
                    .setValidLink(true)
                    .fromSkuPanel()
                    .setFeature(feature)
                    .send();
        }

        @Override
        public void onPanelPause() {
        }

        @Override
        public void onStyleApplied() {
        }
    }

    /**
     * One tile of the series grid: the SKU it applies, its caption, the image to load and whether
     * a badge shows. refreshSeriesSelection reads the metadata field directly through the
     * adapter's selected item.
     */
    static class SeriesItem implements ListAdapter.ListItem {

        SkuMetadata metadata;
        String title, imageUrl;
        boolean showBadge;

        public SeriesItem(SkuMetadata metadata, String title, String imageUrl, boolean showBadge) {
            this.metadata = metadata;
            this.title = title;
            this.imageUrl = imageUrl;
            this.showBadge = showBadge;
        }
    }

    /**
     * Views of the brand tool that opens the SKU panel.
     */
    class BrandViews {

        private final ViewFlipper toolFlipper;
        private final ImageView toolImage, thumbnailImage;
        private final TextView toolText, brandNumberText;
        private final View brandIndicator, brandNumberIndicator, tryMoreButton, shimmerView, brandBackground;
        private final Animation tryMoreAnimation;

        private final ActivityImageLoader imageLoader;

        private final int defaultTextColor;
        private final Drawable defaultTextBackground, defaultBrandBackground;

        private final List<String> consultationTags;

        /**
         * Finds the tool views in the panel layout and loads the try-more animation; toolText and
         * brandBackground are dereferenced here, so the layout must contain them.
         */
        private BrandViews(Activity activity, View skuPanel) {
            toolFlipper = skuPanel.findViewById(R.id.toolView);
            toolImage = skuPanel.findViewById(R.id.toolViewImage);
            thumbnailImage = skuPanel.findViewById(R.id.toolViewThumbnailImage);
            toolText = skuPanel.findViewById(R.id.toolViewText);
            brandIndicator = skuPanel.findViewById(R.id.brandIndicator);
            brandNumberIndicator = skuPanel.findViewById(R.id.brandNumberIndicator);
            brandNumberText = skuPanel.findViewById(R.id.brandNumberIndicatorText);
            tryMoreButton = skuPanel.findViewById(R.id.skuBrandTryMore);
            tryMoreAnimation = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.brand_try_more);
            shimmerView = skuPanel.findViewById(R.id.shimmer_animation);
            brandBackground = skuPanel.findViewById(R.id.brandBackground);

            imageLoader = ActivityImageLoader.getForActivity(activity);

            // Captured before any style call, so restoreDefaultStyle can put back the layout's own
            // text color and backgrounds after luxury or accessibility styling.
            defaultTextColor = toolText.getCurrentTextColor();
            defaultTextBackground = toolText.getBackground();
            defaultBrandBackground = brandBackground.getBackground();

            // Read once here; bindBrand tests whether it holds this panel's feature mode key.
            consultationTags = ConsultationModeUnit.getInstance().getConsultationFeatures();

            // The end callback hides the button again, so a VISIBLE request shows try-more only
            // for as long as the animation runs.
            tryMoreAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    setTryMoreVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        }

        public final void setClickListener(View.OnClickListener listener) {
            toolFlipper.setOnClickListener(listener);
        }

        public final void setViewTouchListener(View.OnTouchListener listener) {
            toolFlipper.setOnTouchListener(listener);
        }

        /**
         * Used by updateExclusiveState to make the tool ignore taps while it stays on screen.
         */
        public final void setClickableState(boolean enable) {
            toolFlipper.setClickable(enable);
        }

        public final void setToolVisibility(int visibility) {
            toolFlipper.setVisibility(visibility);
        }

        public final void setBrandIndicatorVisibility(int visibility) {
            brandIndicator.setVisibility(visibility);
        }

        public final void setBrandNumber(CharSequence value) {
            brandNumberText.setText(value);
        }

        public final void setBrandNumberVisibility(int visibility) {
            brandNumberText.setVisibility(visibility);
            brandNumberIndicator.setVisibility(visibility);
        }

        /**
         * VISIBLE starts the animation, whose end listener hides the button; any other value
         * cancels a running animation before the visibility changes.
         */
        public final void setTryMoreVisibility(int visibility) {
            if (visibility == View.VISIBLE)
                tryMoreButton.startAnimation(tryMoreAnimation);
            else
                tryMoreButton.clearAnimation();

            tryMoreButton.setVisibility(visibility);
        }

        /**
         * Exactly one of the thumbnail and tool images is visible, and the icon loads into
         * whichever one that is. The BrandUI picks the flipper child, and only NORMAL binds the
         * icon and name. The feature counts as a consultation feature when the tag list is
         * non-empty and holds this panel's feature mode key.
         */
        public final void bindBrand(BrandUI brandUI, String iconUrl, String vendorName, boolean showThumbnail) {
            thumbnailImage.setVisibility(showThumbnail ? View.VISIBLE : View.INVISIBLE);
            toolImage.setVisibility(!showThumbnail ? View.VISIBLE : View.INVISIBLE);
            final boolean isConsultationFeature = !CollectionUtils.isEmpty(consultationTags) && consultationTags.contains(getFeatureModeKey());
            brandUI.showFlipperChild(toolFlipper);
            brandUI.loadIcon(imageLoader, showThumbnail ? thumbnailImage : toolImage, iconUrl);
            brandUI.bindVendorName(toolText, vendorName, isConsultationFeature);
        }

        public final void highlightText() {
            toolText.setTextColor(Color.WHITE);
        }

        public final void resetTextColor() {
            toolText.setTextColor(defaultTextColor);
        }

        /**
         * Luxury and accessibility styles both replace the text and brand backgrounds;
         * restoreDefaultStyle undoes either one with the captured defaults.
         */
        final void applyLuxuryStyle() {
            toolText.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
        }

        final void applyAccessibilityStyle() {
            toolText.setBackgroundResource(R.drawable.bg_item_accessibility_template_text);
            brandBackground.setBackgroundResource(R.drawable.image_selector_item_sku_live_brand_accessibility);
        }

        final void restoreDefaultStyle() {
            toolText.setBackground(defaultTextBackground);
            brandBackground.setBackground(defaultBrandBackground);
        }

        /**
         * View.isShown also requires every ancestor to be visible, so a hidden panel reports false
         * even while the flipper itself is VISIBLE; the trackView methods rely on this.
         */
        public final boolean isToolShown() {
            return toolFlipper.isShown();
        }

        /**
         * The pulse needs the view's size for its pivot and travel, so it waits for layout when
         * the view has not been laid out yet. The layout listener removes itself on its first call
         * and so fires once. In consultation launch mode the shimmer is hidden instead; otherwise
         * it pulses twice, gated by the fragment's permission check.
         */
        void playShimmer() {
            if (shimmerView.isLaidOut()) {
                if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
                    new ViewPulseAnimator(shimmerView, PermissionChecker.of(fragment)).startRepeated(2);
                else
                    shimmerView.setVisibility(View.GONE);
            } else {
                shimmerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int l, int r, int t, int b, int ol, int or, int ot, int ob) {
                        view.removeOnLayoutChangeListener(this);
                        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
                            new ViewPulseAnimator(shimmerView, PermissionChecker.of(fragment)).startRepeated(2);  // Start an repeating pulse animation
                        else
                            shimmerView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Chooses the tool flipper child for the brand state: NORMAL shows child 0 and binds icon and
     * name, MORE shows child 1 and CUSTOM child 2 with nothing bound.
     */
    enum BrandUI {

        NORMAL {
            // Built once per NORMAL constant and shared by every icon load.
            private final BaseImageLoader.ImageLoadListener CROP_BRAND_IMAGE = new BaseImageLoader.CropListener(9);

            @Override
            void showFlipperChild(ViewFlipper flipper) {
                flipper.setDisplayedChild(0);
            }

            @Override
            void loadIcon(ActivityImageLoader imageLoader, ImageView imageView, String iconUrl) {
                imageLoader.loadImageWithListener(iconUrl, imageView, CROP_BRAND_IMAGE);
                imageView.setVisibility(View.VISIBLE);
            }

            // In consultation launch mode the text becomes two small lines for consultation
            // features and one larger line for others; outside it the layout's size is kept. An
            // empty name hides the text but keeps its space, since it is set INVISIBLE rather than
            // GONE.
            @Override
            void bindVendorName(TextView textView, String vendorName, boolean isConsultation) {
                if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                    if (isConsultation) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ColorUtils.getDimension(R.dimen.t6dp));
                        textView.setLines(2);
                    } else {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ColorUtils.getDimension(R.dimen.t9dp));
                        textView.setLines(1);
                    }
                }
                textView.setVisibility(TextUtils.isEmpty(vendorName) ? View.INVISIBLE : View.VISIBLE);
                textView.setText(vendorName);
            }
        },

        MORE {
            @Override
            void showFlipperChild(ViewFlipper flipper) {
                flipper.setDisplayedChild(1);
            }

            @Override
            void loadIcon(ActivityImageLoader imageLoader, ImageView imageView, String iconUrl) {}

            @Override
            void bindVendorName(TextView textView, String vendorName, boolean isConsultation) {}
        },

        CUSTOM {
            @Override
            void showFlipperChild(ViewFlipper flipper) {
                flipper.setDisplayedChild(2);
            }

            @Override
            void loadIcon(ActivityImageLoader imageLoader, ImageView imageView, String iconUrl) {}

            @Override
            void bindVendorName(TextView textView, String vendorName, boolean isConsultation) {}
        };

        abstract void showFlipperChild(ViewFlipper flipper);

        abstract void loadIcon(ActivityImageLoader imageLoader, ImageView imageView, String iconUrl);

        abstract void bindVendorName(TextView textView, String vendorName, boolean isConsultation);
    }

    /**
     * Runs a short pulse on a view a given number of times, each run posted 100 ms after the gate
     * and a live view are confirmed. The view is held weakly, so once it has been collected
     * scheduling is skipped and createPulseAnimator returns null, ending the sequence.
     */
    public static final class ViewPulseAnimator {

        private final WeakReference<View> viewRef;
        private final HangUpFilter gate;
        /**
         * Pulses still to run; every scheduleRepeat resets it and the end listener counts it down.
         */
        private int repeatCount;
        /**
         * Builds and starts one pulse; when it ends, one is taken off the count and the next is
         * scheduled while any remain. Example: startRepeated(2) sets 2, the first pulse ends at 1
         * and schedules again, the second ends at 0 and stops.
         */
        private final Runnable pulseTask = new Runnable() {
            @Override
            public void run() {
                final Animator animator = createPulseAnimator();
                if (animator == null)
                    return;

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        --repeatCount;
                        if (repeatCount > 0)
                            scheduleRepeat(repeatCount);
                    }
                });
            }
        };

        public ViewPulseAnimator(View view, HangUpFilter gate) {
            this.viewRef = new WeakReference<>(view);
            this.gate = gate;
        }

        public void start() {
            startRepeated(1);
        }

        public void startRepeated(int times) {
            scheduleRepeat(times);
        }

        /**
         * The gate and the view are checked at every scheduling, so a failed gate or a collected
         * view stops the remaining pulses too.
         */
        private void scheduleRepeat(int times) {
            this.repeatCount = times;
            final View view = viewRef.get();
            if (gate.pass() && view != null)
                view.postDelayed(pulseTask, 100);
        }

        /**
         * Pivots at the center, then over 720 ms fades from 0.8 to 0.7 alpha, scales from 0 up to
         * 3 and back to 0, and sweeps from minus to plus half the view's size. Example: a 200 by
         * 40 view travels from (-100, -20) to (100, 20). A second 600 ms step with no property
         * values follows before the set ends.
         */
        private Animator createPulseAnimator() {
            final View view = viewRef.get();
            if (view == null)
                return null;

            final float pivotX = view.getWidth() / 2.0f, pivotY = view.getHeight() / 2.0f;
            view.setPivotX(pivotX);
            view.setPivotY(pivotY);

            final AnimatorSet set = new AnimatorSet();
            set.playSequentially(
                    ObjectAnimator
                            .ofPropertyValuesHolder(
                                    view,
                                    PropertyValuesHolder.ofFloat("Alpha", 0.8f, 0.75f, 0.7f),
                                    PropertyValuesHolder.ofFloat("TranslationX", -pivotX, pivotX),
                                    PropertyValuesHolder.ofFloat("TranslationY", -pivotY, pivotY),
                                    PropertyValuesHolder.ofFloat("ScaleX", 0.0f, 3.0f, 0.0f),
                                    PropertyValuesHolder.ofFloat("ScaleY", 0.0f, 3.0f, 0.0f)
                            )
                            .setDuration(720),
                    ObjectAnimator.ofPropertyValuesHolder(view).setDuration(600)
            );
            // Started here, so the caller's end listener is attached to a set that is already
            // running.
            set.start();
            return set;
        }
    }

    /**
     * A tap outside the panel commits the grid's highlighted SKU before closing, the same as the
     * close button.
     */
    private void onMaskClicked(View v) {
        refreshSeriesSelection();
        hide();
    }

    private void onCloseClicked(View v) {
        refreshSeriesSelection();
        hide();
    }

    /**
     * Compares the grid's highlighted SKU with the unit's selected SKU by guid and applies it
     * through selectSku only when they differ, so the current SKU is not applied again. A grid
     * without an adapter is logged with a stack trace and left alone.
     */
    private void refreshSeriesSelection() {
        if (null != seriesGrid) {
            if (seriesGrid.getAdapter() == null) {
                Log.e("SkuPanel", "Series Adapter shouldn't be null", new Throwable());
                return;
            }
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (adapter.hasSelection()) {
                SkuMetadata currentMetadata = adapter.getSelectedItem().metadata;
                if (!skuModel.getSelectedSku().getGuid().equals(currentMetadata.getGuid())) {
                    selectSku(adapter.getSelectedItem().metadata);
                }
            }
        }
    }

    /**
     * Does nothing without a vendor container or when the fragment's permission gate fails.
     * Showing counts newly visible vendors and hides the slider; hiding resets the tracker and
     * lets updateSliderVisibility decide. The model hears the new visibility either way.
     */
    final void setVendorVisibility(int visibility) {
        if (vendorMenuContainer != null && PermissionChecker.of(fragment).pass()) {
            vendorMenuContainer.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                refreshVendors();
                sliderController.setVisible(false);
            } else {
                clearVendorSelection();
                updateSliderVisibility();
            }

            skuModel.onVendorMenuVisibilityChanged(visibility);
        }
    }

    /**
     * Same permission gate as the vendor menu; the model is told the new visibility.
     */
    final void setSeriesVisibility(int visibility) {
        if (seriesContainer != null && PermissionChecker.of(fragment).pass()) {
            seriesContainer.setVisibility(visibility);
            skuModel.onSeriesVisibilityChanged(visibility);
        }
    }

    public final void setCloseVisibility(int visibility) {
        if (closeButtonContainer != null) {
            closeButtonContainer.setVisibility(visibility);
        }
    }

    /**
     * Enables or disables close and mask taps together; LiveSkuPanel turns them off while the
     * model is locked and on again when a vendor is tapped.
     */
    public final void setEnabledState(boolean enabledState) {
        if (closeButtonContainer != null) {
            closeButtonContainer.setEnabled(enabledState);
        }
        if (maskView != null) {
            maskView.setEnabled(enabledState);
        }
    }

    /**
     * set mask visibility if needed
     * @param visibility GONE/INVISIBLE/VISIBLE or other various visibility from {@link View}
     */
    public final void setMaskVisibility(int visibility) {
        if (maskView != null) {
            maskView.setVisibility(visibility);
        }
    }

    /**
     * A present grid must already hold an adapter, since it is used without a null check; the
     * highlight is dropped and the grid redrawn only when one exists.
     */
    protected final void refreshSeriesIfNeeded() {
        if (null != seriesGrid) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (adapter.hasSelection()) {
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Highlights the tile for the SKU without applying it; the grid redraws only when select
     * returns true.
     */
    final void selectSeriesItem(SkuMetadata metadata) {
        if (null != seriesGrid && seriesGrid.getAdapter() != null) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            if (adapter.select(adapter.indexOf(metadata))) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Highlights the vendor whose name matches the selected SKU's vendor name; the vendor menu's
     * adapter has to be set, which each vendor-menu setup does just before calling this.
     */
    void refreshVendorSelection() {
        if (vendorMenu == null)
            return;

        final SkuVendorAdapter adapter = (SkuVendorAdapter) vendorMenu.getAdapter();
        adapter.select(adapter.indexOf(skuModel.getSelectedSku().getVendorName()));
    }

    /**
     * Expects at least two seek bars: the first and second go to the slider controller, extras are
     * ignored and fewer throw ArrayIndexOutOfBoundsException.
     */
    void initSlider(SeekBarUnit... args) {
        sliderController = new SkuSliderController(args[0], args[1]);
    }

    void setBrandLocked(boolean value) {
        brandLocked = value;
    }

    /**
     * Overridable so a subclass can skip counting; CameraSkuPanel does so for eyelash units.
     */
    protected void incrementViewCount() {
        ++viewCount;
    }

    /**
     * Records a vendor tap: its count and its reported customer value go into the pair that
     * trackFeatureRooms or flushCounters sends and empties.
     */
    protected void countSku(VendorEntry entry) {
        incrementCount(stringCounts, entry);
        putFeatureValue(stringValues, entry);
    }

    /**
     * Records a vendor impression into the pair sent by trackDetailEvent or flushFeatureCounters
     * and read by reportSkuEvent.
     */
    private void countSkuFeature(VendorEntry entry) {
        incrementCount(featureCounts, entry);
        putFeatureValue(featureValues, entry);
    }

    /**
     * Counts per vendor name and skips an empty name. Example: two taps on vendor A and one on B
     * leave {A=2, B=1}.
     */
    private static void incrementCount(Map<String, Integer> map, VendorEntry entry) {
        if (entry.getVendorName().isEmpty())
            return;

        final Integer count = map.get(entry.getVendorName());
        if (count != null) {
            map.put(entry.getVendorName(), count + 1);
        } else {
            map.put(entry.getVendorName(), 1);
        }
    }

    /**
     * A non-perfect vendor that shares the perfect vendor's id is reported as -2.
     */
    private static void putFeatureValue(Map<String, String> values, VendorEntry entry) {
        if (entry.getVendorName().isEmpty())
            return;

        // Example: the perfect vendor stores its own id, a vendor with a different customer id
        // stores that id, and another vendor name carrying the perfect vendor's id stores -2. A
        // later entry with the same name overwrites the earlier value.
        if (VendorEntry.PERFECT.getVendorName().equals(entry.getVendorName()) || entry.getCustomerId() != VendorEntry.PERFECT.getCustomerId()) {
            values.put(entry.getVendorName(), String.valueOf(entry.getCustomerId()));
        } else {
            values.put(entry.getVendorName(), String.valueOf(-2L));
        }
    }

    /**
     * Tap counters filled by countSku and emptied by the subclass flush in onAfterBind.
     */
    protected final Map<Long, Integer> longKeyCounts = new HashMap<>();
    protected final Map<String, Integer> stringCounts = new HashMap<>();
    protected final Map<String, String> stringValues = new HashMap<>();

    /**
     * Impression counters filled by countSkuFeature as vendors come into view and emptied by the
     * flush in onAfterBind; reportSkuEvent sends nothing while featureCounts or featureValues is
     * empty.
     */
    protected final Map<Long, Integer> longCounts = new HashMap<>();
    protected final Map<String, Integer> featureCounts = new HashMap<>();
    protected final Map<String, String> featureValues = new HashMap<>();

    /**
     * Set by a series tile tap or markBackPressed; the live and consultation onHidePanel consume
     * it with getAndSet(false), so accessibility focus moves to the back button once per setting.
     */
    protected AtomicBoolean backPressed = new AtomicBoolean(false);

    /**
     * Turns each position the tracker returns as newly visible into an impression count; runs on
     * every vendor menu scroll step and when the menu is shown. Without a tracker nothing is
     * counted.
     */
    private void refreshVendors() {
        if (visibleTracker == null)
            return;

        for (int position : visibleTracker.getNewlyVisiblePositions()) {
            final SkuVendorAdapter adapter = (SkuVendorAdapter) vendorMenu.getAdapter();
            final VendorEntry vendorEntry = adapter.getItem(position).getVendor();
            countSkuFeature(vendorEntry);
        }
    }

    /**
     * Resets the tracker when the vendor menu hides or the panel is cleared.
     */
    private void clearVendorSelection() {
        if (visibleTracker != null) visibleTracker.resetShownItems();
    }

    /**
     * Two sub types get their own event feature, eyelashes in EYE_LASHES and highlight in
     * FACE_CONTOUR; every other case uses the beauty mode's event feature.
     */
    protected YMKFeatures.EventFeature getEventFeature() {
        if (getBeautyMode() == BeautyMode.EYE_LASHES && skuModel.isSubType(ItemSubType.EYELASHES))
            return YMKFeatures.EventFeature.FakeEyelashes;
        else if (getBeautyMode() == BeautyMode.FACE_CONTOUR && skuModel.isSubType(ItemSubType.HIGHLIGHT))
            return YMKFeatures.EventFeature.FaceHighlight;

        return getBeautyMode().getEventFeature();
    }

    /**
     * Eyelash features are keyed by their sub mode's name and every other feature by its feature
     * type's string form; the key is looked up in the consultation tag list.
     */
    private String getFeatureModeKey() {
        final SkuBeautyMode.FeatureMode mode = skuModel.getFeatureMode();
        return mode.getFeatureType() == SkuBeautyMode.FeatureType.EYE_LASH ? mode.getSubMode().getName() : mode.getFeatureType().toString();
    }

    /**
     * Each scroll step of the vendor menu runs refreshVendors, so vendors scrolled into view are
     * counted; LiveSkuPanel adds paging on top of this.
     */
    protected void registerScrollListener() {
        vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                refreshVendors();
            }
        });
    }

    /**
     * The slider shows only when the unit supports and enables it, the vendor menu is absent or
     * not visible, and the selection is not a SKU set. Example: opening the vendor menu hides it,
     * and closing the menu on a regular SKU with the slider enabled shows it with the unit's two
     * seek bar values.
     */
    void updateSliderVisibility() {
        final boolean isExtraBeauty = skuModel.isSliderSupported() &&
                (vendorMenuContainer == null || vendorMenuContainer.getVisibility() != View.VISIBLE) &&
                !"SKU_SET_SKU_ID".equals(skuModel.getSelectedSku().getGuid());
        if (isExtraBeauty && skuModel.isSliderEnabled()) {
            sliderController.show(getItemSubType(), skuModel.getFirstSeekBarValue(), skuModel.getSecondSeekBarValue());
        } else {
            sliderController.setVisible(false);
        }
    }

    abstract boolean hasClickedBefore();

    abstract void trackView();

    /**
     * Builds the grid for the given SKU's vendor: its SKU sets come first, each with the
     * two-colors caption, the set menu icon and a badge, then the vendor's SKUs unless the
     * downloader is set-only and sets exist. The perfect vendor offers only PERFECT_SKU. Example:
     * two sets and three vendor SKUs give five tiles, sets first; in set-only mode just the two
     * sets.
     */
    List<SeriesItem> buildSeriesItems(SkuMetadata metadata) {
        final List<SeriesItem> seriesItems = new ArrayList<>();
        final List<SkuMetadata> sets = skuModel.getSkuSetProvider().getMetadataList(metadata.getVendorName());
        if (!CollectionUtils.isEmpty(sets)) {
            for (SkuMetadata skuMetadata: sets) {
                seriesItems.add(new SkuPanel.SeriesItem(skuMetadata,
                        ColorUtils.getString(R.string.hair_dye_multi_color_tab_two_colors),
                        SkuSetUnit.menuIconPath,
                        true));
            }
        }

        if (!SkuDownloader.ConsoleSkuDownloader.isSkuSetOnly() || CollectionUtils.isEmpty(sets)) {
            final List<SkuMetadata> skuItems = VendorEntry.PERFECT.getVendorName().equals(
                    metadata.getVendorName()) ?
                    Collections.singletonList(SkuManager2.PERFECT_SKU) :
                    skuModel.getSkus();
            for (SkuMetadata skuItem : skuItems) {
                if (skuItem.getVendorName().equals(metadata.getVendorName())) {
                    seriesItems.add(new SeriesItem(skuItem, skuModel.getSkuName(skuItem),
                            skuModel.getSkuImageUrl(skuItem), SkuUnit.hasThumbnail(skuItem)));
                }
            }
        }
        return seriesItems;
    }

    /**
     * Replaces the grid's adapter with a new one for the SKU's vendor, then highlights and scrolls
     * to that SKU. The adapter is built even without a grid but attached only when a grid exists.
     */
    void showSeries(SkuMetadata selectedItem) {
        final List<String> consultationTags = ConsultationModeUnit.getInstance().getConsultationFeatures();
        final boolean isConsultationFeature = CollectionUtils.isEmpty(consultationTags) ? false : consultationTags.contains(getFeatureModeKey());
        SkuSeriesAdapter seriesAdapter = new SkuSeriesAdapter(getHostActivity(),
                buildSeriesItems(selectedItem), getResourceId(SkuManager2.shouldShowSeriesName(selectedItem)),
                isConsultationFeature);
        int currentItemIndex = seriesAdapter.indexOf(selectedItem);
        seriesAdapter.select(currentItemIndex);
        // A tile tap highlights it, tells the listener it was a user pick and applies the SKU
        // without rebuilding the grid (showSeries false). With a hide animator the hide is posted
        // 100 ms later; without one the panel hides at once.
        seriesAdapter.setOnItemTriggerListener(0, new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent ev) {
                seriesAdapter.select(ev.getPosition());
                SkuMetadata metadata = seriesAdapter.getSelectedItem().metadata;

                getEventListener().onSkuSelected(metadata, true);
                selectSkuInternal(metadata, true, false, SkuUnit.SeriesCallback.NO_OP_CALLBACK);

                // Marks that focus should return to the back button when a live or consultation
                // panel hides.
                backPressed.set(true);
                // Let the hide animation run after the selection is applied
                if (createHideAnimator() != null) {
                    Globals.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 100);
                } else {
                    hide();
                }

                return true;
            }
        });
        if (seriesGrid != null) {
            Log.d("SkuPanel", "seriesAdapter.getItemCount(): " + seriesAdapter.getItemCount());
            seriesGrid.setAdapter(seriesAdapter);
            RecyclerViewScroller.scrollToPosition(seriesGrid, currentItemIndex);
        }
    }

    /**
     * The base resource set is told whether consultation is active; the live and consultation
     * panels override this with their own layouts.
     */
    protected int getResourceId(boolean showSeriesName) {
        final SkuResources.ResourceSet set = SkuResources.of(getBeautyMode()).getResourceSet();
        set.setConsultation(consultationActive);
        return showSeriesName ? set.getSeriesNameResource() : set.getDefaultResource();
    }

    /**
     * A programmatic pick (isUserAction false) that also rebuilds the series grid around the new
     * selection.
     */
    protected void selectSku(SkuMetadata metadata) {
        getEventListener().onSkuSelected(metadata, false);
        selectSkuInternal(metadata, true, true, SkuUnit.SeriesCallback.NO_OP_CALLBACK);
    }

    /**
     * Sets the unit's selected guid first, then compares its selected SKU with the given object by
     * reference; when they are the same object only the callback's onUnchanged runs. Otherwise the
     * unit applies the SKU, the grid is rebuilt if asked, and vendor highlight, brand tool,
     * exclusive state and watermark lock follow in that order.
     */
    protected void selectSkuInternal(SkuMetadata metadata, boolean initialize, boolean showSeries, SkuUnit.SeriesCallback apply) {
        skuModel.setSelectedSkuGuid(metadata.getGuid());

        if (skuModel.getSelectedSku() == metadata) {
            apply.onUnchanged();
            return;
        }

        skuModel.applySku(metadata, initialize, apply);
        if (showSeries) {
            showSeries(skuModel.getSelectedSku());
        }
        refreshVendorSelection();
        bindBrand();
        updateExclusiveState();
        updateWatermark(metadata);
    }

    /** Re-evaluates the watermark lock for the unit's current SKU. */
    void updateWatermark() {
        updateWatermark(skuModel.getSelectedSku());
    }

    /** Builds the panel for the unit's items (vendor menu, series, brand tool) and reports the bind. */
    void setupSkuPanel() {
        // The subclass setup always runs before its bind-time analytics flush.
        onSetup();
        onAfterBind();
    }

    /** Closes the panel at once, dropping a series pick that was not committed: the series keeps the current SKU selected. */
    void clear() {
        clearVendorSelection();
        // The unit's pick sets the panel up (showSeries) asynchronously, and its host may pause or hide it before.
        if (seriesGrid != null && seriesGrid.getAdapter() != null) {
            selectSeriesItem(skuModel.getSelectedSku());
        }
        // onHidePanel is called directly, so any hide animation and the model's onSkuPanelHidden
        // notice are skipped.
        onHidePanel();
    }

    /** Opens the panel with the series of the SKU that a try-it link names, when the unit has it. */
    public void show(String tryItGuid) {
        // Only the first SKU with that guid is used; an unknown guid leaves the grid as it is and
        // still opens the panel.
        for (SkuMetadata sku : skuModel.getSkus()) {
            if (sku.getGuid().equals(tryItGuid)) {
                showSeries(sku);
                break;
            }
        }
        show();
    }

    /**
     * Without a customer key the watermark is unlocked. Otherwise consultation launch mode looks
     * up the consultation logo with the launch-flag parameter, any other mode the general logo
     * with the stored preference, and the watermark locks only when a non-empty URI comes back.
     */
    private static void updateWatermark(SkuMetadata metadata) {
        if (TextUtils.isEmpty(metadata.getCustomerKey())) {
            WatermarkToolbar.WatermarkSettings.setLocked(false);
            return;
        }

        final CustomerLogoFetcher.SkuSeriesType type = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ?
                CustomerLogoFetcher.SkuSeriesType.CONSULTATION :
                CustomerLogoFetcher.SkuSeriesType.GENERAL;
        final String id = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ?
                QuickLaunchPreferenceHelper.LaunchFlags.getCustomerLogoParam() :
                PreferenceHelper.getCustomerLogoParam();

        final String url = CustomerLogoFetcher.getSeriesLogoUri(type, metadata.getCustomerKey(), id);
        WatermarkToolbar.WatermarkSettings.setLocked(!TextUtils.isEmpty(url));
    }

    /** The feature panel reloads the unit's sub types (its SKU unit refresh). */
    void refreshSubTypes() {
        getEventListener().refreshSkuUnit();
    }

    /** The unit's sub type at the index becomes the edit's current sub type; an index outside the list changes nothing. */
    void selectSubType(int index) {
        List<ItemSubType> subTypes = skuModel.getSubTypes();
        // Example: with three sub types, index 2 selects the third, while 3 or -1 is ignored.
        if (index >= 0 && index < subTypes.size()) {
            StatusManager.getInstance()
                    .setItemSubType(subTypes.get(index));
        }
    }

    /** The unit's palette selection is cleared. */
    void clearPalettes() {
        skuModel.setPalette(SkuUnit.Palette.NONE);
    }

    /**
     * Zero when there is no vendor menu or no adapter yet; the exclusive-state and badge checks
     * depend on that.
     */
    int getVendorCount() {
        return vendorMenu != null && vendorMenu.getAdapter() != null ? vendorMenu.getAdapter().getItemCount() : 0;
    }

    /**
     * Requires the series grid to exist and to hold an adapter.
     */
    int getSeriesCount() {
        return seriesGrid.getAdapter().getItemCount();
    }

    /**
     * True only when the view was clicked before, the unit has selectable SKUs and consultation
     * launch mode is off, and then either several vendors exist with no earlier brand click for
     * this mode or a video consultation has more than one SKU. Example: three vendors and no
     * earlier click give true; after a brand click it turns false unless such a video consultation
     * runs.
     */
    final boolean shouldShowSeries(boolean hasViewClickedBefore) {
        return hasViewClickedBefore && skuModel.hasSelectableSkus(skuModel.getSkus()) && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() &&
                ((getVendorCount() > 1 && !hasClickedBefore()) || (VideoConsultationUtility.isVideoConsultation() && skuModel.getSkus().size() > 1));
    }

    final void updateSeriesBadge(boolean hasViewClickedBefore) {
        // Passing false always hides the count badge, whatever the other conditions.
        brandViews.setBrandNumberVisibility(shouldShowSeries(hasViewClickedBefore) ? View.VISIBLE : View.INVISIBLE);
    }

    void setConsultationActive(boolean active) {
        consultationActive = active;
    }

    /**
     * Detaching the adapter before changing its orientation and attaching it again makes the grid
     * recreate its tiles for the new orientation.
     */
    public void refreshSeriesAdapter(int orientation) {
        if (seriesGrid != null && seriesGrid.getAdapter() != null && seriesGrid.getAdapter() instanceof SkuSeriesAdapter) {
            SkuSeriesAdapter adapter = (SkuSeriesAdapter) seriesGrid.getAdapter();
            seriesGrid.setAdapter(null);
            adapter.setOrientation(orientation);
            seriesGrid.setAdapter(adapter);
        }
    }

    public void markBackPressed() {
        backPressed.set(true);
    }

    private boolean selectionTryIt;

    /** Set when the unit's current selection came from a try-it link. */
    void setSelectionTryIt(boolean tryIt) {
        selectionTryIt = tryIt;
    }

    /** The SKU is the unit's selected one. */
    public boolean isSelected(SkuMetadata sku) {
        return SkuMetadata.isSameSku(skuModel.getSelectedSku(), sku);
    }

    /** 1 while the feature panel edits false eyelashes, 0 for its other sub types. */
    int getSubTypeMode() {
        return getItemSubType() == ItemSubType.EYELASHES ? 1 : 0;
    }

    /**
     * Panel for photo-editing features hosted in a BaseMakeupPanel: it starts hidden, opens on a
     * brand tool tap and reports feature-room analytics.
     */
    static class CameraSkuPanel extends SkuPanel {

        final BaseMakeupPanel featurePanel;

        CameraSkuPanel(BaseMakeupPanel feature, View view) {
            super(feature, view);
            featurePanel = feature;
        }

        @Override
        BeautyMode getBeautyMode() {
            return featurePanel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return featurePanel.getItemSubType();
        }

        /**
         * Logs the click before the brand-clicked flags are stored, then hides the badge and the
         * try-more hint before opening.
         */
        @Override
        public void onPanelClicked(View view) {
            trackFirstClick();
            markBrandIconClicked();

            updateSeriesBadge(false);
            updateTryMore(false);
            show();
        }

        /**
         * The vendor adapter is redrawn and then scrolled to the highlighted vendor; -1 means none
         * is highlighted and leaves the scroll alone.
         */
        @Override
        public void onShowPanel() {
            updateVisibility(View.VISIBLE);
            final ActionTriggers vendorAdapter = (ActionTriggers) vendorMenu.getAdapter();
            vendorAdapter.notifyDataSetChanged();
            if (vendorAdapter.getSelectedPosition() != -1)
                vendorMenu.scrollToPosition(vendorAdapter.getSelectedPosition());
        }

        @Override
        public void onHidePanel() {
            updateVisibility(View.INVISIBLE);
            // The count badge can come back on hide only outside exclusive mode.
            updateSeriesBadge(!ExclusiveModeUnit.isActive());
        }

        /**
         * The vendor menu is bound before bindBrand reads the vendor count, the grid is built for
         * the current SKU, and the panel ends hidden.
         */
        @Override
        protected void onSetup() {
            bindListeners();
            bindVendorMenu();
            showSeries(skuModel.getSelectedSku());
            bindBrand();
            updateExclusiveState();
            hide();
        }

        @Override
        public SkuPanel.SkuPanelListener getEventListener() {
            return featurePanel.getSkuPanelListener();
        }

        @Override
        void onAfterBind() {
            trackDetailEvent();
            trackFeatureRooms();
        }

        /**
         * Adds the vendor count and indicator to the shared bind. Try-more and the view event fire
         * only when the selected guid differs from the last synced one, so binding the same SKU
         * again reports nothing; the sync and the unlock follow.
         */
        @Override
        void bindBrand() {
            super.bindBrand();

            brandViews.setBrandNumber(String.valueOf(getVendorCount()));
            updateSeriesBadge(true);
            updateBrandIndicator();
            if (!selectedSkuId.equalsIgnoreCase(skuModel.getSelectedSku().getGuid())) {
                updateTryMore(skuModel.shouldShowTryMore());
                trackView();
            }
            syncSelectedSku();
            setBrandLocked(false);
        }

        @Override
        protected void incrementViewCount() {
            if (skuModel.isSubType(ItemSubType.EYELASHES))
                return;

            super.incrementViewCount();
        }

        /**
         * Builds a vertical vendor list, highlights the selected SKU's vendor, sends taps on
         * perfect, luxury and regular vendor rows to onVendorTriggered and starts impression
         * counting on scroll.
         */
        void bindVendorMenu() {
            if (vendorMenu == null) return;

            visibleTracker = new VisibleItemTracker(vendorMenu);
            final SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(getHostActivity(), skuModel.getVendorViewTypes());

            vendorMenu.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            refreshVendorSelection();
            bindVendorListeners(adapter);

            registerScrollListener();
        }

        private void bindVendorListeners(SkuVendorAdapter adapter) {
            adapter.setOnItemTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    onVendorTriggered(adapter, event);
                    return true;
                }
            });
            adapter.setOnItemTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    onVendorTriggered(adapter, event);
                    return true;
                }
            });
            adapter.setOnItemTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    onVendorTriggered(adapter, event);
                    return true;
                }
            });
        }

        /**
         * The tapped vendor's first SKU becomes the grid's subject; the perfect vendor offers only
         * PERFECT_SKU, and a vendor with no SKU falls back to it after an error log. The perfect
         * vendor is handed to the model without selecting a SKU here; other vendors are applied at
         * once only without a series grid, otherwise the user picks from the grid. The model hears
         * the chosen SKU in every case.
         */
        private void onVendorTriggered(SkuVendorAdapter adapter, ActionTriggers.TriggerEvent event) {
            adapter.select(event.getPosition());
            final VendorEntry vendor = adapter.getSelectedItem().getVendor();
            countSku(vendor);

            final Collection<SkuMetadata> items;
            if (vendor == VendorEntry.PERFECT) {
                items = Collections.singletonList(SkuManager2.PERFECT_SKU);
            } else {
                items = skuModel.getSkus();
            }

            SkuMetadata activatedSku = null;
            for (SkuMetadata skuItem: items) {
                if (skuItem.getVendorName().equals(vendor.getVendorName())) {
                    activatedSku = skuItem;
                    break;
                }
            }

            if (null == activatedSku) {
                Log.e("SkuPanel", "activatedSku == null, vendor is " + vendor.getVendorName() + ", skus.size(): " + items.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_SKU;
            }

            if (seriesGrid != null) {
                showSeries(activatedSku);
            }

            if (vendor == VendorEntry.PERFECT) {
                skuModel.onPerfectVendorSelected();
            }
            else if (seriesGrid == null) {
                selectSku(activatedSku);
                hide();
            }

            skuModel.onVendorSkuSelected(activatedSku);
        }


        /**
         * Stores the global flag read by isBrandIconNeverClicked and the per-mode flag read by
         * hasClickedBefore.
         */
        protected void markBrandIconClicked() {
            PreferenceHelper.putBoolean("IS_BRAND_ICON_CLICK", true);
            PreferenceHelper.putBoolean(brandPrefKey(getBeautyMode()), true);
        }

        /**
         * Per-mode key: the fixed prefix followed by the mode's string form.
         */
        private static String brandPrefKey(BeautyMode mode) {
            return "IS_BRAND_ICON_CLICK_" + mode;
        }

        private static boolean isBrandIconNeverClicked() {
            return !PreferenceHelper.getBoolean("IS_BRAND_ICON_CLICK", false);
        }

        @Override
        boolean hasClickedBefore() {
            return PreferenceHelper.getBoolean(brandPrefKey(getBeautyMode()), false);
        }

        @Override
        void reportSkuEvent(String selectId) {
            // Sends nothing until both impression maps hold entries. A SKU set is reported as a
            // set, the Perfect id is not reported, and any other id is reported as its guid.
            if (CollectionUtils.isEmpty(featureCounts) || CollectionUtils.isEmpty(featureValues))
                return;

            final FeatureRoomImpressionEvent.Builder builder = new FeatureRoomImpressionEvent.Builder(getEventFeature())
                    .setVendors(featureCounts, featureValues);
            switch (selectId) {
                case "SKU_SET_SKU_ID":
                    builder.setSkuSet().send();
                    break;
                case "Perfect":
                    break;
                default:
                    builder.setSkuGuid(selectId).send();
                    break;
            }
        }

        /**
         * Try-more shows only when every check passes: a first-time call, selectable SKUs, a brand
         * icon never clicked, viewCount exactly 1, 5 or 10, no brand lock and no consultation
         * launch mode. Example: the fifth counted view with no click shows it, while any click or
         * a sixth view hides it.
         */
        void updateTryMore(boolean isFirstTime) {
            final boolean toGoneTryMore = !isFirstTime || !skuModel.hasSelectableSkus(skuModel.getSkus()) || !isBrandIconNeverClicked() ||
                    !viewCountThresholds.contains(viewCount) || brandLocked || QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
            brandViews.setTryMoreVisibility(toGoneTryMore ? View.INVISIBLE : View.VISIBLE);
        }

        void updateBrandIndicator() {
            // The indicator needs more than one vendor.
            brandViews.setBrandIndicatorVisibility(getVendorCount() > 1 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        void trackView() {
            // The entry event needs the tool on screen and at least one SKU. After it, the first
            // banner record whose SKU guid matches the selection gets one impression; null records
            // are skipped and a missing banner map ends the method.
            if (brandViews.isToolShown() && !skuModel.getSkus().isEmpty()) {
                new FeatureRoomEntryEvent(skuModel.getSelectedSku().getGuid(), getEventFeature()).send();
            }

            // Check featured banner group
            final Map<String, List<BannerGroup.BannerRecord>> categoryMap = BannerPrefs.getDefaultLandingBrand();
            if (categoryMap == null)
                return;

            final List<BannerGroup.BannerRecord> records = skuModel.getMatchedBanners(categoryMap);
            if (CollectionUtils.isEmpty(records))
                return;

            for (BannerGroup.BannerRecord record : records) {
                if (record == null)
                    continue;

                if (record.getSkuGuid().equals(skuModel.getSelectedSku().getGuid())) {
                    new BannerImpressionEvent(record.getId(), "featureroom").send();
                    break;
                }
            }
        }

        private void trackFeatureRooms() {
            // Sends the collected taps once when any counter has entries and always empties all
            // three, so each bind starts from zero.
            if (!longKeyCounts.isEmpty() || !stringCounts.isEmpty() || !stringValues.isEmpty())
                new SkuClickCountEvent(longKeyCounts, stringCounts, stringValues, getEventFeature()).send();
            longKeyCounts.clear();
            stringCounts.clear();
            stringValues.clear();
        }

        private void trackDetailEvent() {
            // Same pattern as the tap flush, for the impression counters.
            if (!longCounts.isEmpty() || !featureCounts.isEmpty() || !featureValues.isEmpty())
                new VendorCustomerFormatter(longCounts, featureCounts, featureValues, getEventFeature()).send();
            longCounts.clear();
            featureCounts.clear();
            featureValues.clear();
        }

        private static final String KEY_FIRST_CLICK_BRAND_ICON_CLICK = "FIRST_CLICK_BRAND_ICON";
        private void trackFirstClick() {
            // The brand click event goes out on every tap. While the stored first-click flag is
            // still unset (it defaults to true) and the vendor menu has an adapter, a download
            // request is also sent with the item count minus one and the flag is cleared. Example:
            // five vendor items send 4.
            new FeatureRoomBrandClickEvent(skuModel.getSelectedSku().getGuid(), getEventFeature()).send();

            final boolean isFirstClick = PreferenceHelper.getBoolean(KEY_FIRST_CLICK_BRAND_ICON_CLICK, true);
            if (isFirstClick && vendorMenu != null && vendorMenu.getAdapter() != null) {
                new BrandDownloadEvent.BrandDownloadRequest(getEventFeature(), vendorMenu.getAdapter().getItemCount() - 1).send();
                PreferenceHelper.putBoolean(KEY_FIRST_CLICK_BRAND_ICON_CLICK, false);
            }
        }
    }

    /**
     * Panel for live camera features hosted in a LiveBaseFragment; the launch intent decides
     * whether the brand tool takes taps and whether the badge and indicator show.
     */
    static class LiveMakeupSkuPanel extends SkuPanel {

        final LiveBaseFragment livePanel;

        /**
         * Read once from the launch intent in the constructor and not updated afterwards.
         */
        private boolean isLiveSession;
        private boolean isSharedCamera;
        private boolean isPrivateMode;
        private boolean isMeetingActive;

        LiveMakeupSkuPanel(LiveBaseFragment panel) {
            super(panel, panel.getView());
            livePanel = panel;

            // The activity must exist at construction; its intent is read for live broadcast,
            // shared camera, private mode and meeting info. A missing MEETING_INFO extra counts as
            // no active meeting.
            final Activity activity = ActivityIntentSource.requireNonNull(livePanel.getActivity());
            isLiveSession = CameraCtrl.isLiveBroadcast(activity.getIntent());
            isSharedCamera = CameraCtrl.isSharedCamera(activity.getIntent());
            isPrivateMode = CameraCtrl.isPrivateMode(activity.getIntent());
            final MeetingInfo info = activity.getIntent().getParcelableExtra("MEETING_INFO");
            isMeetingActive = info != null && info.active;

        }

        @Override
        BeautyMode getBeautyMode() {
            return livePanel.getBeautyMode();
        }

        @Override
        ItemSubType getItemSubType() {
            return (livePanel instanceof CameraBasePanel) ?
                    ((CameraBasePanel) livePanel).getItemSubType() : null;
        }

        @Override
        void onPanelClicked(View view) {
            // A tap is dropped only while the click guard is both not idle and busy; otherwise it
            // is tracked, the brand-clicked flags are stored, the badge is hidden and the panel
            // opens.
            if (!livePanel.clickGuard.isIdle()) {
                if (livePanel.clickGuard.isBusy()) {
                    return;
                }
            }
            trackBrandClick();
            applyCameraSettings();

            updateSeriesBadge(false);
            show();
        }

        @Override
        void onShowPanel() {
            updateVisibility(View.VISIBLE);

            final ActionTriggers vendorAdapter = (ActionTriggers) vendorMenu.getAdapter();
            vendorAdapter.notifyDataSetChanged();
            if (vendorAdapter.getSelectedPosition() != -1)
                vendorMenu.scrollToPosition(vendorAdapter.getSelectedPosition());
        }

        @Override
        void onHidePanel() {
            updateVisibility(View.INVISIBLE);
            // The view is tracked on every hide. In a video consultation the badge follows the
            // meeting state; elsewhere it needs exclusive mode, live broadcast and private mode
            // all off.
            trackView();

            if (VideoConsultationUtility.isVideoConsultation()) {
                updateSeriesBadge(isMeetingActive);
            } else
                updateSeriesBadge(!ExclusiveModeUnit.isActive() && !isLiveSession && !isPrivateMode);
        }

        @Override
        protected void onSetup() {
            // Same order as the photo-edit setup: vendor menu before the brand bind, ending
            // hidden.
            bindListeners();
            initVendorMenu();
            showSeries(skuModel.getSelectedSku());
            bindBrand();
            updateExclusiveState();

            hide();
        }

        @Override
        List<SeriesItem> buildSeriesItems(SkuMetadata metadata) {
            final List<SeriesItem> seriesItems = new ArrayList<>();
            final List<SkuMetadata> sets = skuModel.getSkuSetProvider().getMetadataList(metadata.getVendorName());
            if (!CollectionUtils.isEmpty(sets)) {
                for (SkuMetadata skuMetadata: sets) {
                    seriesItems.add(new SkuPanel.SeriesItem(skuMetadata,
                            ColorUtils.getString(R.string.hair_dye_multi_color_tab_two_colors),
                            SkuSetUnit.menuIconPath,
                            true));
                }
            }

            if (!SkuDownloader.ConsoleSkuDownloader.isSkuSetOnly() || CollectionUtils.isEmpty(sets)) {
                final List<SkuMetadata> skuItems = VendorEntry.PERFECT.getVendorName().equals(
                        metadata.getVendorName()) ?
                        Collections.singletonList(SkuManager2.PERFECT_SKU) :
                        skuModel.getSkus();
                for (SkuMetadata skuItem : skuItems) {
                    if (skuItem.getVendorName().equals(metadata.getVendorName())) {
                        seriesItems.add(new SeriesItem(skuItem, skuModel.getSkuName(skuItem),
                                skuModel.getSkuImageUrl(skuItem), SkuUnit.hasThumbnail(skuItem)));
                    }
                }
            }
            return seriesItems;
        }

        @Override
        SkuPanel.SkuPanelListener getEventListener() {
            // Events go to the hosting fragment's default SKU mode listener.
            return livePanel.getDefaultSkuMode();
        }

        @Override
        void onAfterBind() {
            // Flushes taps first, then impressions, each to a hair-cam or live-cam event.
            flushCounters();
            flushFeatureCounters();
        }

        @Override
        void trackView() {
            // Camera and banner impressions are sent only while the brand tool is on screen.
            if (brandViews.isToolShown()) {
                trackCameraEvent();
                trackBannerEvent();
            }
        }

        private void trackCameraEvent() {
            if (CameraCtrl.isHairCam(getHostActivity().getIntent())) {
                new HairCamBrandIconImpression(skuModel.getSelectedSku().getGuid()).send();
            } else {
                new LiveCamBrandIconImpression(skuModel.getSelectedSku().getGuid(), getEventFeature()).send();
            }
        }

        private void trackBannerEvent() {
            // A missing or empty banner map ends the method. The first matching record gets one
            // impression, labelled haircam for hair dye and livecam for any other mode.
            final Map<String, List<BannerGroup.BannerRecord>> categoryMap = BannerPrefs.getDefaultLandingBrand();

            if (CollectionUtils.isEmpty(categoryMap))
                return;

            final List<BannerGroup.BannerRecord> records = skuModel.getMatchedBanners(categoryMap);
            if (CollectionUtils.isEmpty(records))
                return;

            for (BannerGroup.BannerRecord record : records) {
                if (record == null)
                    continue;

                if (record.getSkuGuid().equals(skuModel.getSelectedSku().getGuid())) {
                    switch (getBeautyMode()) {
                        case HAIR_DYE:
                            new BannerImpressionEvent(record.getId(), "haircam").send();
                            break;
                        default:
                            new BannerImpressionEvent(record.getId(), "livecam").send();
                            break;
                    }
                    break;
                }
            }
        }

        @Override
        void bindBrand() {
            super.bindBrand();

            // Try-more never shows on this panel. The badge input is true outside video
            // consultations and follows the meeting inside one.
            brandViews.setTryMoreVisibility(View.INVISIBLE);
            brandViews.setBrandNumber(String.valueOf(getVendorCount()));
            updateSeriesBadge(!VideoConsultationUtility.isVideoConsultation() || isMeetingActive);

            // && binds tighter than ||, so the indicator needs more than one vendor plus either no
            // video consultation and no live broadcast, or a video consultation with an active
            // meeting. Example: four vendors during a live broadcast outside consultation hide it.
            brandViews.setBrandIndicatorVisibility(getVendorCount() > 1 && (!VideoConsultationUtility.isVideoConsultation() && !isLiveSession || VideoConsultationUtility.isVideoConsultation() && isMeetingActive)
                    ? View.VISIBLE : View.INVISIBLE);

            updateClickable();
            // Tracks only on a changed guid; then the guid is synced, the lock cleared, and a
            // shared camera hides the tool.
            if (!selectedSkuId.equalsIgnoreCase(skuModel.getSelectedSku().getGuid())) {
                trackView();
            }
            syncSelectedSku();
            setBrandLocked(false);
            hideSeriesIfSharedCamera();
        }

        void updateClickable() {
            // The tool takes taps only when neither a live broadcast nor private mode is on.
            brandViews.setClickableState(!isLiveSession && !isPrivateMode);
        }

        @Override
        void reportSkuEvent(String selectId) {
            // Same rules as the photo-edit report, sent as a vendor impression event.
            if (CollectionUtils.isEmpty(featureCounts) || CollectionUtils.isEmpty(featureValues))
                return;

            final VendorImpressionEvent.Builder builder = new VendorImpressionEvent.Builder(getEventFeature())
                    .setVendors(featureCounts, featureValues);
            switch (selectId) {
                case "SKU_SET_SKU_ID":
                    builder.setSkuSet().send();
                    break;
                case "Perfect":
                    break;
                default:
                    builder.setSkuGuid(selectId).send();
                    break;
            }
        }

        void initVendorMenu() {
            if (vendorMenu == null) return;

            // Vertical vendor list built the same way as in the photo-edit panel.
            visibleTracker = new VisibleItemTracker(vendorMenu);
            final SkuVendorAdapter.Edit adapter = new SkuVendorAdapter.Edit(getHostActivity(), skuModel.getVendorViewTypes());

            vendorMenu.setLayoutManager(new LinearLayoutManager(getHostActivity(), LinearLayoutManager.VERTICAL, false));
            vendorMenu.setAdapter(adapter);
            refreshVendorSelection();
            bindVendorListeners(adapter);

            registerScrollListener();
        }

        private void bindVendorListeners(SkuVendorAdapter adapter) {
            adapter.setOnItemTriggerListener(SkuVendorAdapter.Edit.ViewType.PERFECT.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    onVendorTriggered(adapter, event);
                    return true;
                }
            });
            adapter.setOnItemTriggerListener(SkuVendorAdapter.Edit.ViewType.LUXURY.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    onVendorTriggered(adapter, event);
                    return true;
                }
            });
            adapter.setOnItemTriggerListener(SkuVendorAdapter.Edit.ViewType.VENDOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    onVendorTriggered(adapter, event);
                    return true;
                }
            });
        }

        /**
         * Differs from the photo-edit panel for the perfect vendor: PERFECT_SKU is applied and the
         * panel hides at once. Other vendors are applied immediately only when there is no series
         * grid, and then without hiding.
         */
        private void onVendorTriggered(SkuVendorAdapter adapter, ActionTriggers.TriggerEvent event) {
            adapter.select(event.getPosition());
            final VendorEntry vendor = adapter.getSelectedItem().getVendor();
            countSku(vendor);

            final Collection<SkuMetadata> items;
            if (vendor == VendorEntry.PERFECT)
                items = Collections.singletonList(SkuManager2.PERFECT_SKU);
            else
                items = skuModel.getSkus();

            SkuMetadata activatedSku = null;
            for (SkuMetadata skuItem: items) {
                if (skuItem.getVendorName().equals(vendor.getVendorName())) {
                    activatedSku = skuItem;
                    break;
                }
            }

            if (null == activatedSku) {
                Log.e("SkuPanel", "activatedSku == null, vendor is " + vendor.getVendorName() + ", skus.size(): " + items.size(), new Throwable());
                activatedSku = SkuManager2.PERFECT_SKU;
            }

            if (seriesGrid != null)
                showSeries(activatedSku);

            if (vendor == VendorEntry.PERFECT) {
                selectSku(SkuManager2.PERFECT_SKU);
                hide();
            } else if (seriesGrid == null) {
                selectSku(activatedSku);
            }

            skuModel.onVendorSkuSelected(activatedSku);
        }

        void trackBrandClick() {
            if (CameraCtrl.isHairCam(getHostActivity().getIntent())) {
                new HairCamBrandClickEvent(skuModel.getSelectedSku().getGuid()).send();
            } else {
                new LiveMakeupEvent(skuModel.getSelectedSku().getGuid(), getEventFeature()).send();
            }
        }

        private void flushCounters() {
            // Hair cam sends counts without a feature, other cameras with one; all three tap maps
            // are emptied either way.
            if (!longKeyCounts.isEmpty() || !stringCounts.isEmpty() || !stringValues.isEmpty()) {
                if (CameraCtrl.isHairCam(getHostActivity().getIntent())) {
                    new SkuCountEvent(stringCounts, stringValues).send();
                } else {
                    new SkuCountEventWithSource(stringCounts, stringValues, getEventFeature()).send();
                }
            }
            longKeyCounts.clear(); stringCounts.clear(); stringValues.clear();
        }

        private void flushFeatureCounters() {
            // The if/else on the camera type sits under the emptiness check, so events go out only
            // when a counter has entries, while the clears always run.
            if (!longCounts.isEmpty() || !featureCounts.isEmpty() || !featureValues.isEmpty())
                if (CameraCtrl.isHairCam(getHostActivity().getIntent())) {
                    new HairCamBrandListImpression(featureCounts, featureValues).send();
                } else {
                    new LiveCamBrandListImpression(featureCounts, featureValues, getEventFeature()).send();
                }
            longCounts.clear(); featureCounts.clear(); featureValues.clear();
        }

        private void applyCameraSettings() {
            // Stores the global and per-mode live brand-clicked flags; hasClickedBefore reads the
            // per-mode one.
            PreferenceHelper.setLiveBrandIconClicked(true);
            PreferenceHelper.setLiveBrandIconClicked(getBeautyMode(), true);
        }

        @Override
        boolean hasClickedBefore() {
            return PreferenceHelper.isLiveBrandIconClicked(getBeautyMode());
        }

        void hideSeriesIfSharedCamera() {
            // Shared camera sessions never show the brand tool; runs at the end of each bind.
            if (isSharedCamera)
                brandViews.setToolVisibility(View.GONE);
        }
    }

    /**
     * Multi-brand live panel: the vendor menu is a horizontal paged grid with a dot indicator,
     * vendors are ordered by the consultation's customer list, and the panel opens as soon as it
     * is set up. While it is open the camera bars are hidden from accessibility.
     */
    static class LiveSkuPanel extends LiveMakeupSkuPanel {

        private final ViewGroupFinder cameraBarController;
        private final MultiBrandBasePanel consultationPanel;

        LiveSkuPanel(MultiBrandBasePanel consultationPanel) {
            super(consultationPanel);
            this.consultationPanel = consultationPanel;

            // The tool is drawn activated but takes no taps.
            brandViews.toolFlipper.setActivated(true);
            brandViews.toolFlipper.setEnabled(false);

            // Finds the four camera bar containers whose accessibility show and hide switch.
            cameraBarController = ViewGroupFinder.fromActivity(
                    getHostActivity(),
                    R.id.liveCameraCategoryContainer,
                    R.id.cameraMediaButtonContainer,
                    R.id.cameraBottomBarContainer,
                    R.id.consultationCameraButtonContainer
            );
        }

        @Override
        void onPanelClicked(View view) {
            trackBrandClick();
            show();
        }

        @Override
        ItemSubType getItemSubType() {
            return (livePanel instanceof MultiBrandBasePanel) ?
                    ((MultiBrandBasePanel) livePanel).getItemSubType() : null;
        }

        @Override
        void onShowPanel() {
            updateVisibility(View.VISIBLE);

            // updateVisibility shows everything first; the vendor menu is then hidden again with
            // at most one vendor unless the brand wall must always show.
            setVendorVisibility(skuModel.getVendors().size() <= 1 && !ConsultationModeUnit.isAlwaysShowBrandWall() ?
                    View.GONE : View.VISIBLE);
            // Close and mask stay disabled while the model is locked; the menu then pages to the
            // highlighted vendor.
            setEnabledState(!skuModel.isLocked());

            scrollToVendor(SkuVendorAdapter.Live.toPage(((ActionTriggers) vendorMenu.getAdapter()).getSelectedPosition()));
        }

        @Override
        void onHidePanel() {
            updateVisibility(View.INVISIBLE);
            // Tracks only when the selection changed since the last sync. A pending back press
            // moves accessibility focus to the back button and skips the camera restore; otherwise
            // the camera UI is restored when a camera exists.
            if (!selectedSkuId.equalsIgnoreCase(skuModel.getSelectedSku().getGuid()))
                trackView();

            syncSelectedSku();

            if (backPressed.getAndSet(false)) {
                AccessibilityText.requestFocus(getHostActivity(), R.id.onebrand_back_button);
            } else {
                final CameraUiInterface camera = livePanel.getCamera();
                if (camera != null)
                    camera.restoreUi();
            }
        }

        @Override
        protected void onSetup() {
            bindListeners();
            initVendorMenu();
            showSeries(skuModel.getSelectedSku());
            bindBrand();
            updateExclusiveState();
            // Unlike the photo-edit and live-makeup setups, this one ends by opening the panel.
            show();
        }

        @Override
        public void show() {
            super.show();

            // super.show has already started the slide-in, so the camera bars are hidden from
            // accessibility while it runs.
            cameraBarController.forEach(new ViewGroupFinder.ViewAction[]{view -> hideVendorFromAccessibility(view)});

            MultiBrandBasePanel.configureOverlayViews(getHostActivity());
        }

        private static void hideVendorFromAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        @Override
        public void hide() {
            super.hide();

            // The bars become reachable again as the slide-out starts, before onHidePanel runs at
            // its end.
            cameraBarController.forEach(new ViewGroupFinder.ViewAction[]{view -> showVendorForAccessibility(view)});
            consultationPanel.onPanelActivityCreated(getHostActivity());
        }

        private static void showVendorForAccessibility(View view) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        List<SeriesItem> buildSeriesItems(SkuMetadata metadata) {
            final List<SeriesItem> seriesItems = new ArrayList<>();

            final String vendorName;
            // Matches SKUs by customer key: the given SKU's own key, or for the perfect vendor the
            // key of the first vendor in the menu. If nothing matches and that key is empty, SKUs
            // are matched by customer id instead, and an id of 0 matches nothing. Customer ids
            // must parse as long, or parseLong throws NumberFormatException. Example: empty key
            // and id 42 list every SKU whose id parses to 42.
            if (!VendorEntry.PERFECT.getVendorName().equals(metadata.getVendorName())) {
                vendorName = metadata.getCustomerKey();
            } else {
                vendorName = ((SkuVendorAdapter) vendorMenu.getAdapter()).getItemAt(0).getVendor().getCustomerKey();
            }

            final long vendorId;
            if (!VendorEntry.PERFECT.getVendorName().equals(metadata.getVendorName())) {
                vendorId = Long.parseLong(metadata.getCustomerId());
            } else {
                vendorId = ((SkuVendorAdapter) vendorMenu.getAdapter()).getItemAt(0).getVendor().getCustomerId();
            }

            for (SkuMetadata skuItem: skuModel.getSkus()) {
                if (!TextUtils.isEmpty(vendorName) && skuItem.getCustomerKey().equals(vendorName)) {
                    seriesItems.add(new SeriesItem(skuItem, skuModel.getSkuName(skuItem),
                            skuModel.getSkuImageUrl(skuItem), SkuUnit.hasThumbnail(skuItem)));
                }
            }

            if (CollectionUtils.isEmpty(seriesItems)) {
                for (SkuMetadata skuItem: skuModel.getSkus()) {
                    // With a non-empty key this second pass adds nothing, since its first check
                    // fails.
                    if (TextUtils.isEmpty(vendorName) && vendorId != 0 && Long.parseLong(skuItem.getCustomerId()) == vendorId) {
                        seriesItems.add(new SeriesItem(skuItem, skuModel.getSkuName(skuItem),
                                skuModel.getSkuImageUrl(skuItem), SkuUnit.hasThumbnail(skuItem)));
                    }
                }
            }

            return seriesItems;
        }

        @Override
        protected AnimatorSet createShowAnimator() {
            // Slides the menu container up from its own height to 0 over 200 ms; the height is
            // read when the animator is built, so a container of height 0 does not move. At the
            // end accessibility focus goes to the first vendor view.
            final AnimatorSet set = new AnimatorSet().setDuration(200L);
            set.playTogether(
                    ObjectAnimator.ofPropertyValuesHolder(
                            menuContainer,
                            PropertyValuesHolder.ofFloat("TranslationY", menuContainer.getHeight(), 0.0f)
                    )
            );
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // 64: accessibility focus action
                    AccessibilityText.performAction(vendorMenu.getChildAt(0),
                            64,
                            null);
                }
            });
            return set;
        }

        @Override
        protected AnimatorSet createHideAnimator() {
            // Slides the container down by its height over 200 ms; hide runs onHidePanel only
            // after this ends.
            final AnimatorSet set = new AnimatorSet().setDuration(200L);
            set.playTogether(
                    ObjectAnimator.ofPropertyValuesHolder(
                            menuContainer,
                            PropertyValuesHolder.ofFloat("TranslationY", 0.0f, menuContainer.getHeight())
                    )
            );
            return set;
        }

        @Override
        protected int getResourceId(boolean showSeriesName) {
            // Live panels ignore showSeriesName and use the live layout, picked by accessibility
            // mode.
            return SkuResources.of(getBeautyMode()).getResourceSet().getLiveResource(ConsultationModeUnit.isAccessibilityMode());
        }

        @Override
        void bindBrand() {
            // The selected SKU's name is shown when there is no vendor display name and the mode
            // is not eye shadow; otherwise the vendor display name, which may be empty and then
            // hides the text.
            final String brandName = TextUtils.isEmpty(skuModel.getVendorDisplayName()) &&
                    skuModel.beautyMode != BeautyMode.EYE_SHADOW ?
                    skuModel.getSkuName(skuModel.getSelectedSku()) :
                    skuModel.getVendorDisplayName();
            brandViews.bindBrand(skuModel.getBrandUi(), skuModel.getVendorIconUrl(), brandName, false);
            brandViews.setBrandNumberVisibility(View.GONE);
            brandViews.setBrandIndicatorVisibility(View.GONE);
            brandViews.playShimmer();

            // Accessibility styling wins over luxury styling; luxury applies only in consultation
            // launch mode for a luxury SKU, and every other case restores the defaults.
            if (ConsultationModeUnit.isAccessibilityMode()) {
                brandViews.applyAccessibilityStyle();
            } else if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && SkuUnit.isLuxurySku(skuModel.getSelectedSku())) {
                brandViews.highlightText();
                brandViews.applyLuxuryStyle();
            } else {
                brandViews.resetTextColor();
                brandViews.restoreDefaultStyle();
            }
        }

        @Override
        protected void registerScrollListener() {
            // Keeps the base impression counting and adds paging: a fling moves one page, and a
            // scroll that stops between pages is carried on to a page start.
            super.registerScrollListener();

            vendorMenu.setOnTouchListener(new View.OnTouchListener() {
                GestureDetector gesture = new GestureDetector(getHostActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // Expects a page-start item among the attached children, since the view is
                        // used unchecked. Example: width 1000 with the page start at -300: a
                        // leftward fling gives 700 and moves on a page, a rightward one gives
                        // -1300, corrected to -300, back to the current page start.
                        final View view = findSelectedView();
                        int nextLeft;
                        if (velocityX < 0) {
                            nextLeft = view.getLeft() + vendorMenu.getWidth();
                        } else {
                            nextLeft = view.getLeft() - vendorMenu.getWidth();
                        }

                        if (nextLeft > vendorMenu.getWidth()) nextLeft -= vendorMenu.getWidth();
                        if (nextLeft < -vendorMenu.getWidth()) nextLeft += vendorMenu.getWidth();
                        vendorMenu.smoothScrollBy(nextLeft, 0);

                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns only what the detector returns, so touches the fling handler does
                    // not consume still reach the RecyclerView's own scrolling.
                    return gesture.onTouchEvent(event);
                }
            });

            vendorMenu.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        final View view = findSelectedView();
                        // Snap back to the page start when the scroll stopped in between
                        if (view.getLeft() == 0 || view.getLeft() == 2) {
                            vendorIndicator.setIndex(selectedVendorPosition());
                        } else {
                            vendorMenu.smoothScrollBy(view.getLeft(), 0);
                        }
                    }
                }
            });
        }

        @Override
        void initVendorMenu() {
            // Has no null check on the vendor menu, so this panel needs one in its layout. The
            // grid scrolls horizontally with the adapter's span count.
            visibleTracker = new VisibleItemTracker(vendorMenu);
            final SkuVendorAdapter.Live vendorAdapter = new SkuVendorAdapter.Live(getHostActivity(), sortVendors());

            final GridLayoutManager layoutManager = new GridLayoutManager(
                    getHostActivity(),
                    vendorAdapter.getSpanCount(),
                    GridLayoutManager.HORIZONTAL,
                    false
            );

            vendorMenu.setLayoutManager(layoutManager);
            vendorMenu.setAdapter(vendorAdapter);
            registerScrollListener();
            refreshVendorSelection();

            final Resources res = vendorIndicator.getResources();
            // Dots are 5 dp square with 10 dp spacing; at density 2 that is 10 px dots 20 px
            // apart. The indicator keeps at least one dot and hides with one page or none.
            final float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
            vendorIndicator.setNormalDot(res.getDrawable(R.drawable.shape_indicator_dot_n_vendor_menu), size, size, 0);
            vendorIndicator.setSelectedDot(res.getDrawable(R.drawable.shape_indicator_dot_p_vendor_menu), size, size, 0);
            vendorIndicator.setDotSpacing(size * 2, 0);
            vendorIndicator.setCount(Math.max(vendorAdapter.getPageCount(), 1));
            vendorIndicator.setVisibility(vendorAdapter.getPageCount() <= 1 ? View.GONE : View.VISIBLE);
            // A vendor tap re-enables close and mask, then applies the vendor's first SKU through
            // selectSku, which also rebuilds the grid. At least one SKU must carry the tapped
            // vendor's name, since selectSku reads the found item's guid.
            vendorAdapter.setOnItemTriggerListener(SkuVendorAdapter.Live.ViewType.VENDOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
                @Override
                public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                    vendorAdapter.select(event.getPosition());
                    final VendorEntry vendor = vendorAdapter.getItem(vendorAdapter.getSelectedPosition()).getVendor();
                    countSku(vendor);
                    setEnabledState(true);

                    SkuMetadata selectedItem = null;
                    for (SkuMetadata metadata: skuModel.getSkus()) {
                        if (metadata.getVendorName().equals(vendor.getVendorName())) {
                            selectedItem = metadata;
                            break;
                        }
                    }

                    if (seriesGrid != null) {
                        showSeries(selectedItem);
                    }
                    selectSku(selectedItem);
                    skuModel.onVendorSkuSelected(selectedItem);
                    return true;
                }
            });
        }

        /**
         * Orders the vendors by the position of their customer id in the consultation's customer list.
         */
        List<VendorEntry> sortVendors() {
            // Uses the consultation's recent customer ids when present, else the ids of all
            // configured customer entries, else an empty list. Lists.transform returns a lazy
            // view, so customerId runs on every get inside priorityOf.
            final List<Long> recentTags = ConsultationModeUnit.getInstance().getCustomerIds();
            final List<CustomerEntry> fullEntries = ConsultationModeUnit.getBrandSetting().getCustomerEntries();
            final List<Long> customerIds = !CollectionUtils.isEmpty(recentTags) ? recentTags :
                    !CollectionUtils.isEmpty(fullEntries) ?
                            Lists.transform(fullEntries, entry -> customerId(entry)) :
                            Collections.emptyList();
            final List<VendorEntry> vendorList = skuModel.getVendors();
            // Sorts the list object that getVendors returns and returns that same object. A vendor
            // missing from the id list gets -1 and moves ahead of listed ones, and the stable sort
            // keeps their relative order. Example: ids [7, 3] and vendors with ids 3, 9, 7 end as
            // 9, 7, 3.
            Collections.sort(
                    vendorList,
                    new Comparator<VendorEntry>() {
                        @Override
                        public int compare(VendorEntry l1, VendorEntry l2) {
                            return priorityOf(l1) - priorityOf(l2);
                        }

                        int priorityOf(VendorEntry vendor) {
                            for (int i = 0; i < customerIds.size(); ++i) {
                                if (vendor.getCustomerId() == customerIds.get(i))
                                    return i;
                            }
                            return -1;
                        }
                    }
            );
            return vendorList;
        }

        private static Long customerId(CustomerEntry entry) {
            return ActivityIntentSource.requireNonNull(entry).id;
        }

        /**
         * Returns the first attached child whose adapter position starts a page, or null when none
         * does; the cast holds because GridLayoutManager extends LinearLayoutManager.
         */
        View findSelectedView() {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int i = 0; i < layoutManager.getChildCount(); ++i) {
                final View target = layoutManager.getChildAt(i);
                if (SkuVendorAdapter.Live.isFirstInPage(layoutManager.getPosition(target)))
                    return target;
            }
            return null;
        }

        /**
         * Same search, returning the child's index instead, or -1.
         */
        int findSelectedIndex() {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) vendorMenu.getLayoutManager();
            for (int index = 0; index < layoutManager.getChildCount(); ++index) {
                if (SkuVendorAdapter.Live.isFirstInPage(layoutManager.getPosition(layoutManager.getChildAt(index))))
                    return index;
            }
            return -1;
        }

        int selectedVendorPosition() {
            // Page of the first page-start child; -1 goes to toPage when no child is attached.
            return SkuVendorAdapter.Live.toPage(vendorMenu.getChildCount() > 0 ? vendorMenu.getChildAdapterPosition(vendorMenu.getChildAt(findSelectedIndex())) : -1);
        }

        /**
         * Reads the current page before moving the indicator, then scrolls one menu width per page
         * on a later turn of the message loop. Example: current page 0, target 2 and width 1080 px
         * scroll 2160 px.
         */
        void scrollToVendor(final int position) {
            final int select = selectedVendorPosition();
            vendorIndicator.setIndex(position);
            vendorMenu.post(new Runnable() {
                @Override
                public void run() {
                    vendorMenu.smoothScrollBy((position - select) * vendorMenu.getWidth(), 0);
                }
            });
        }
    }

    /**
     * Consultation panel: shows only the series grid, lists every SKU of the unit, sends no
     * analytics and opens as soon as it is set up.
     */
    static class ConsultationSkuPanel extends LiveMakeupSkuPanel {

        ConsultationSkuPanel(ConsultationBasePanel consultationPanel) {
            super(consultationPanel);
            // As in LiveSkuPanel, the tool is drawn activated and takes no taps.
            brandViews.toolFlipper.setActivated(true);
            brandViews.toolFlipper.setEnabled(false);
        }

        @Override
        ItemSubType getItemSubType() {
            return livePanel instanceof ConsultationBasePanel ?
                    ((ConsultationBasePanel) livePanel).getItemSubType() : null;
        }

        @Override
        void onPanelClicked(View view) {
            show();
        }

        @Override
        void onShowPanel() {
            updateVisibility(View.VISIBLE);
            // Accessibility focus goes to the first series tile, so the grid must exist.
            AccessibilityText.requestFocus(seriesGrid.getChildAt(0));
        }

        @Override
        void onHidePanel() {
            updateVisibility(View.INVISIBLE);
            // A pending back press moves focus to the back button once; otherwise focus is left
            // where it is.
            if (backPressed.getAndSet(false)) {
                AccessibilityText.requestFocus(getHostActivity(), R.id.onebrand_back_button);
            }
        }

        @Override
        protected void onSetup() {
            // No vendor menu is built here; the grid comes before the brand bind, and setup ends
            // by opening the panel.
            bindListeners();
            showSeries(skuModel.getSelectedSku());
            bindBrand();
            updateExclusiveState();
            show();
        }

        @Override
        public void show() {
            super.show();
            // The host's top bar views are hidden after the panel opens; hide hides the menu
            // overlays in turn.
            ConsultationBasePanel.hideTopBarViews(getHostActivity());
        }

        @Override
        public void hide() {
            super.hide();
            ConsultationBasePanel.hideMenuOverlays(getHostActivity());
        }

        @Override
        protected int getResourceId(boolean showSeriesName) {
            return SkuResources.of(getBeautyMode()).getResourceSet().getConsultationResource(ConsultationModeUnit.isAccessibilityMode());
        }

        @Override
        protected void updateVisibility(int value) {
            // Only the series grid is toggled, so the vendor menu, close button and mask keep
            // their state.
            setSeriesVisibility(value);
        }

        @Override
        List<SkuPanel.SeriesItem> buildSeriesItems(SkuMetadata metadata) {
            final List<SkuPanel.SeriesItem> seriesItems = new ArrayList<>();
            // Every SKU of the unit gets a tile whatever its vendor; names and thumbnail flags
            // come from the download completable, looked up by guid with the SKU's whitelist
            // state.
            for (SkuMetadata skuItem: skuModel.getSkus())
                seriesItems.add(new SkuPanel.SeriesItem(skuItem,
                        SkuManager2.getSkuDownloadCompletable().getSkuName(skuItem.getGuid(), SkuUnit.isSkuWhiteListed(skuItem.getGuid())),
                        skuModel.getSkuImageUrl(skuItem),
                        SkuManager2.getSkuDownloadCompletable().hasThumbnail(skuItem.getGuid(), SkuUnit.isSkuWhiteListed(skuItem.getGuid()))));
            return seriesItems;
        }

        @Override
        void onAfterBind() {}

        @Override
        void trackView() {}

        @Override
        void bindBrand() {
            // Shows the selected SKU's name rather than a vendor name, and hides the tool for eye
            // shadow and eyelashes; styling follows the same precedence as LiveSkuPanel's bind.
            brandViews.bindBrand(skuModel.getBrandUi(), skuModel.getVendorIconUrl(), skuModel.getSkuName(skuModel.getSelectedSku()), false);
            brandViews.setBrandIndicatorVisibility(View.GONE);
            brandViews.setToolVisibility(skuModel.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_SHADOW
                    && skuModel.getFeatureMode() != SkuBeautyMode.FeatureMode.EYE_LASHES ?
                    View.VISIBLE : View.GONE);
            brandViews.playShimmer();

            if (ConsultationModeUnit.isAccessibilityMode()) {
                brandViews.applyAccessibilityStyle();
            } else if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && SkuUnit.isLuxurySku(skuModel.getSelectedSku())) {
                brandViews.highlightText();
                brandViews.applyLuxuryStyle();
            } else {
                brandViews.resetTextColor();
                brandViews.restoreDefaultStyle();
            }
        }
    }
}
