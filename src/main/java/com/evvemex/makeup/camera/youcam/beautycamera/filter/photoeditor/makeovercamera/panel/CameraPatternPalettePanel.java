/*
 * Runs a two-level SKU picker in the live camera: a row of palettes (colours) and, above it, a row
 * of patterns, each with its own adapter. refreshPanel builds both rows. setupRecyclerView creates
 * the adapters, doEnter fills the palettes at once, and initPatternRecyclerView loads the patterns
 * on a background scheduler and binds them on the main thread. A palette or pattern pick is
 * written to skuUnit, updates the session colours, applies the effect and sends a SKU message. In
 * intent-camera or shop mode a pick also fetches product prices over the network, cached per SKU
 * id in productCache, and wires an add-to-cart button.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMK1To1TryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.RecyclerViewScroller;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.FlingGestureListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureBinder;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxActions;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import w.dialogs.AlertDialog;

/**
 * 用于处理有二级菜单的 SKU Panel
 *
 * @see CameraPaletteAdapter
 * @see CameraPatternAdapter
 * @see SkuUnit.Pattern2
 * @see SkuUnit.Palette
 */
public abstract class CameraPatternPalettePanel extends CameraBasePanel {
    // colors of active palette
    public RecyclerView paletteRecycler; // 颜色列表

    /**
     * Created in setupRecyclerView. Most methods below use it without a null check, so they must
     * only run after setup.
     */
    protected CameraPaletteAdapter paletteAdapter;
    /**
     * Created in setupRecyclerView. initPatternRecyclerView clears it and refills it each time the
     * palette choice changes.
     */
    protected CameraPatternAdapter patternAdapter;

    // UI
    private RecyclerView subMenuRecycler;

    // Add-to-cart
    private View skuCloseContainer;
    /**
     * bindPriceViews picks which views these fields hold. In shop mode purchaseBottomBar,
     * soldOutView and addToCartText are never assigned and stay null, which is why every use of
     * them is null-checked.
     */
    private View purchaseBottomBar;
    private View soldOutView;
    private View addToCartButton;
    private TextView addToCartText;
    private TextView sellingPriceView;
    private TextView originalPriceView;

    /**
     * Product info keyed by SKU GUID. Only updatePurchaseBottomBar's network callback adds to it,
     * and only when the selection still matches the answer. The add-to-cart trigger in
     * setupPaletteItems only reads it, so a SKU whose info has not been fetched yet counts as not
     * available there.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();

    /**
     * One instance is shared by both adapters. It takes over touches only in one state: the panel
     * buttons are selected but not showing. Then the touch never reaches the item and a confirmed
     * single tap shows a hint instead.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                camera.showHint(getString(R.string.ask_your_beauty_advisor_for_help));
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the item handle the touch normally. Returning true swallows it
            // after the gesture detector sees it.
            if (panelButtons.isSelected() && !panelButtons.isShowing()) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("CameraPatternPalettePanel", "onActivityCreated");

        // Styles the panel backgrounds and close buttons once the activity exists.
        onLocalSkuComplete();
    }

    void onLocalSkuComplete() {
        Log.d("CameraPatternPalettePanel", "setupPanelTransparent. isHairCategory " + isHairCategory);

        // Without the required permissions nothing is recoloured, and the views keep their layout
        // colours.
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }

        // transparentColor is fully transparent for consultation, meeting, shop or hair panels,
        // and half transparent otherwise. Hair only changes which transparent colour is used, not
        // whether panelBackgroundColor below is transparent.
        boolean shouldTransparent = isVideoConsultation || hasMeetingInfo || isShopMode || isHairCategory;
        int transparentColor = shouldTransparent
                ? ColorUtils.getColor(R.color.camera_panel_background_full_transparent)
                : ColorUtils.getColor(R.color.camera_panel_background_half_transparent);
        int transparentColorForVideoVip = ColorUtils.getColor(R.color.camera_panel_background_transparent_video);
        int nonTransparentColor = ColorUtils.getColor(R.color.camera_panel_background);

        int panelBackgroundColor;
        // Example: a non-wide preview with none of the consultation, meeting or shop flags set
        // gets the opaque panel colour, even for hair. A wide preview always gets
        // transparentColor.
        if (camera.isWideAspect() || isVideoConsultation || hasMeetingInfo || isShopMode) {
            panelBackgroundColor = transparentColor;
        } else {
            panelBackgroundColor = nonTransparentColor;
        }
        // Hair panel before local SKUs are ready: isHairCategory forces the fully transparent
        // colour on the three colour containers. The series container stays opaque unless in video
        // mode.
        if (isHairCategory && !SkuManager2.getInstance().isLocalSkuReady()) {
            findView(R.id.liveColorContainerView).setBackgroundColor(transparentColor);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(transparentColor);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(transparentColor);
            findView(R.id.skuSeriesContainer).setBackgroundColor(!camera.isVideoMode() ? nonTransparentColor : transparentColorForVideoVip);
        } else {
            // In video mode every container uses the video colour, whatever panelBackgroundColor
            // was chosen.
            findView(R.id.liveColorContainerView).setBackgroundColor(camera.isVideoMode() ? transparentColorForVideoVip : panelBackgroundColor);
            findView(R.id.liveColorContainerViewTopSpace).setBackgroundColor(camera.isVideoMode() ? transparentColorForVideoVip : panelBackgroundColor);
            findView(R.id.camera_pattern_menu_container).setBackgroundColor(camera.isVideoMode() ? transparentColorForVideoVip : panelBackgroundColor);
            findView(R.id.skuSeriesContainer).setBackgroundColor(!camera.isVideoMode() ? panelBackgroundColor : transparentColorForVideoVip);
        }
        //没有全透明，Hair Cam 和Video lite 使用这个颜色，其他不透明
        int closeButtonColor = camera.isVideoMode() ? ColorUtils.getColor(R.color.camera_panel_background_transparent_video)
                : ColorUtils.getColor(R.color.camera_panel_close_button_haf_transparent);

        int closeButtonNonTransparentColor = ColorUtils.getColor(R.color.camera_panel_close_button);
        // The opaque close-button colour wins over both the video and the half-transparent colour
        // whenever the preview is neither wide nor hair.
        if (!camera.isWideAspect() && !isHairCategory) {
            closeButtonColor = closeButtonNonTransparentColor;
        }
        closeButtonContainer.setBackgroundColor(closeButtonColor);
        skuCloseContainer.setBackgroundColor(closeButtonColor);

        if (camera.isVideoMode()) {
            ((ImageView) closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_feature_icon);
            ((ImageView) skuCloseContainer.findViewById(R.id.sku_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_feature_icon);
        }
        // Must stay last. With meeting info it overwrites the close-button colours and icons set
        // above.
        applyVideoConsultationCloseButtons();
    }

    @Override
    public String getLiveTag() {
        return getBeautyMode().getDeepLinkType();
    }

    private void applyVideoConsultationCloseButtons() {
        // Only panels with meeting info get the consultation close-button style.
        if (!hasMeetingInfo) {
            return;
        }
        int videoConsultationCloseButtonColor = ColorUtils.getColor(R.color.camera_panel_close_button_haf_transparent_video_consultation);
        closeButtonContainer.setBackgroundColor(videoConsultationCloseButtonColor);
        ((ImageView) closeButtonContainer.findViewById(R.id.live_cam_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_consultation_close_button);
        skuCloseContainer.setBackgroundColor(videoConsultationCloseButtonColor);
        ((ImageView) skuCloseContainer.findViewById(R.id.sku_close_button_icon_image)).setImageResource(R.drawable.image_selector_video_consultation_close_button);
    }

    @Override
    protected float getPanelAnimationOffset() {
        // This depends on the pattern row's visibility, which setPatternRowVisible sets. A null
        // recycler, before setup, counts as collapsed.
        return subMenuRecycler != null && subMenuRecycler.getVisibility() == View.VISIBLE ? getExpandedHeight() : getCollapsedHeight();
    }

    /**
     * Expanded and collapsed heights share the first two dimensions and the extra 1f. They differ
     * only by the t45dp versus t13dp term, and that difference is the height the pattern row adds.
     */
    static float getExpandedHeight() {
        return ColorUtils.sumDimensions(R.dimen.t32dp, R.dimen.t77dp, R.dimen.t45dp) + 1f;
    }

    static float getCollapsedHeight() {
        return ColorUtils.sumDimensions(R.dimen.t32dp, R.dimen.t77dp, R.dimen.t13dp) + 1f;
    }

    @Override
    protected int getLayoutResId() {
        // Video mode and camera mode inflate different layouts. Both must contain every view id
        // this class looks up.
        return camera.isVideoMode() ? R.layout.panel_unit_live_2gridview_video : R.layout.panel_unit_live_2gridview_camera;
    }

    @Override
    protected void initViews() {
        super.initViews();
        skuCloseContainer = findView(R.id.skuCloseBtnContainer);
        // Runs after super.initViews so the price and cart views can be looked up.
        bindPriceViews();
    }

    void bindPriceViews() {
        // Shop mode uses product_* ids and has no bottom bar or sold-out view. Other modes use the
        // shopping_* views inside the purchase bottom bar.
        if (isShopMode) {
            sellingPriceView = (TextView) findView(R.id.product_selling_price);
            originalPriceView = (TextView) findView(R.id.product_original_price);
            if (originalPriceView != null) {
                // Strikes through the original price so it reads as the price before the discount.
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            addToCartButton = findView(R.id.add_to_cart_button);
        } else {
            purchaseBottomBar = findView(R.id.camera_purchase_bottom_bar);
            soldOutView = findView(R.id.shopping_sold_out);
            addToCartButton = findView(R.id.shopping_add_to_cart);
            addToCartText = (TextView) findView(R.id.shopping_add_to_cart_text);
            sellingPriceView = (TextView) findView(R.id.shopping_price);
            originalPriceView = (TextView) findView(R.id.shopping_price_strikethrough);
        }
    }

    /**
     * The order matters. setupRecyclerView creates both adapters, doEnter fills the palettes at
     * once, and the returned Completable does the pattern loading only when it is subscribed.
     * openExclusiveModeLink and the pattern clear are the exceptions: they run at once.
     */
    Completable initRecyclerViewsAsync() {
        setupRecyclerView();
        doEnter();
        return initPatternRecyclerView();
    }

    /**
     * Fills the palette row synchronously from skuUnit, then restores the selection and installs
     * the tap handlers. The trace sections only time each step.
     */
    void doEnter() {
        TraceLogger.TraceSection initPaletteRecyclerView = TraceLogger.begin("CameraPatternPalettePanel", "initPaletteRecyclerView");
        // Binds the SKU action unit to paletteAdapter before its items are replaced below.
        setupPaletteItems();

        // Cleared first, then refilled with the palettes skuUnit currently reports.
        paletteAdapter.clear();
        {
            TraceLogger.TraceSection _section = TraceLogger.begin("CameraPatternPalettePanel", "getPalettes");
            List<SkuUnit.Palette> palettes = skuUnit.getPalettes();
            _section.close();

            {
                TraceLogger.TraceSection _section2 = TraceLogger.begin("CameraPatternPalettePanel", "setPalettes");
                paletteAdapter.setItems(palettes);
                _section2.close();
            }
        }

        // The adapter is attached only once it holds the new items.
        paletteRecycler.setAdapter(paletteAdapter);

        // Selection is restored before the trigger listeners are installed, so restoring does not
        // go through the tap handlers.
        initPaletteSelection();
        initPaletteTriggers();
        initPaletteRecyclerView.close();
    }

    /**
     * Two jobs. While the panel buttons are showing and selected, it hands the consultation
     * product map to the palette adapter. If SKU actions are enabled, it also binds an action unit
     * to the palette items: in intent-camera mode a custom add-to-cart trigger, otherwise a plain
     * binding by item subtype.
     */
    final void setupPaletteItems() {
        if (panelButtons.isShowing() && panelButtons.isSelected()) {
            Map<String, QueryProductBySkuResponse> idToQueryResponse = VideoConsultationUtility.getInstance().getProductMap();
            paletteAdapter.setProductInfo(idToQueryResponse, camera);
        }

        if (!VideoConsultationUtility.getInstance().isSkuActionEnabled()) {
            return;
        }

        SkuItemActionUnit skuItemAction = new SkuItemActionUnit(skuUnit.getPanel(), msgHandler.getSkuActionListener());
        // Item actions pass only while the camera does not report patterns as disabled.
        skuItemAction.setPassCondition(this::isPatternEnabled);
        if (intentCameraMode) {
            skuItemAction.bindItemWithListener(paletteAdapter, new SkuItemActionUnit.SkuItemTrigger(getActivity(), paletteAdapter, getItemSubType()) {
                @Override
                protected void onAction(SkuUnit.SkuItem<?> item) {
                    Long cartId = camera.getShoppingCartWidget().getCartId();
                    // Pattern-type beauty modes identify the product by the selected pattern's
                    // SKU, the others by the selected palette's.
                    String skuId = SkuTemplateUtils.isPatternSku(getBeautyMode()) ? skuUnit.getSelectedPattern().getSkuGuid() : skuUnit.getSelectedPalette().getSkuGuid();
                    // Only the cache is read here, with no network query. A miss or an empty
                    // productId falls through to the not-available toast.
                    QueryProductBySkuResponse product = productCache.get(skuId);
                    String productId = null;
                    if (product != null) {
                        productId = product.productId;
                    }
                    if (TextUtils.isEmpty(productId)) {
                        // The toast is posted to the main thread, because this trigger can be
                        // called from another thread.
                        AppContext.runOnMainThread(() -> showItemNotAvailable());
                    } else {
                        addToCart(productId, cartId);
                    }
                }

                private void showItemNotAvailable() {
                    ToastUtils.show(R.string.item_not_available);
                }

                @Override
                protected void onActionWithFeature(SkuUnit.SkuItem<?> item, YMKFeatures.EventFeature feature) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL, camera.getMode(), camera.getTabCategory())
                        .setSku(getBeautyMode().getEventFeature(), item.getSkuGuid(), item.getSkuItem().getGuid())
                        .send();
                }
            });
        } else {
            skuItemAction.bindItemWithSubType(paletteAdapter, getItemSubType());
        }
    }

    private boolean isPatternEnabled() {
        return !camera.isPatternDisabled();
    }

    /**
     * Clears the pattern adapter at once, then returns a lazy chain. loadPatterns runs on the
     * background scheduler, setPatternHolders builds the adapter items, and onPatternsReady runs
     * on the main thread. The Callable's return value is discarded by Completable.fromCallable, so
     * only completion or an exception reaches the subscriber.
     */
    Completable initPatternRecyclerView() {
        TraceLogger.TraceSection timeTrack = TraceLogger.begin("CameraPatternPalettePanel", "initPatternRecyclerView");
        openExclusiveModeLink();
        patternAdapter.clear();
        // load in background - rx
        return Single.fromCallable((Callable<List>) this::loadPatterns)
            .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
            .flatMap((Function) (Function<List, SingleSource>) this::setPatternHolders)
            .observeOn(AndroidSchedulers.mainThread())
            .ignoreElement()
            .andThen(Completable.fromCallable((Callable<Object>) () -> onPatternsReady(timeTrack)));
    }

    /**
     * Runs on the background scheduler. The list comes from createLocalSkuCompletable, which reads
     * the palette adapter's selection.
     */
    private List loadPatterns() throws Exception {
        TraceLogger.TraceSection _section = TraceLogger.begin("CameraPatternPalettePanel", "getPatterns");
        List<SkuUnit.Pattern2> patterns = createLocalSkuCompletable();
        _section.close();
        return patterns;
    }

    /**
     * Called inside flatMap. The adapter builds its items as its own Single, and that Single's
     * success is what lets the chain go on to the main thread.
     */
    private SingleSource setPatternHolders(List patterns) throws Exception {
        TraceLogger.TraceSection _section5 = TraceLogger.begin("CameraPatternPalettePanel", "setHolders(List<SkuUnit.PatternHolder>)");
        Single<List<BaseFragmentListAdapter.PatternItem>> holders = patternAdapter.loadPatterns(patterns);
        _section5.close();
        return holders;
    }

    /**
     * Runs on the main thread. Visibility is set from the new item count before the adapter is
     * attached. Selection restore and the tap handler come last, so they see the final items.
     */
    private Object onPatternsReady(TraceLogger.TraceSection timeTrack) throws Exception {
        updatePatternVisibility();
        subMenuRecycler.setAdapter(patternAdapter);

        // UI
        initPatternSelection();
        initPatternPicker();
        timeTrack.close();
        return Completable.complete();
    }

    /**
     * Zero pattern items hides the pattern row and shows the top spacer. getPanelAnimationOffset
     * then reports the collapsed height.
     */
    void updatePatternVisibility() {
        boolean hasPattern = patternAdapter.getItemCount() != 0;
        setPatternRowVisible(hasPattern);
    }

    /**
     * If a palette is selected or skuUnit is on "none", skuUnit's own pattern list is used.
     * Otherwise the palette adapter derives the list from skuUnit's colours. It runs on the
     * background scheduler when called from loadPatterns.
     */
    protected List<SkuUnit.Pattern2> createLocalSkuCompletable() {
        if (paletteAdapter.hasSelection() || skuUnit.isNoneSelected()) {
            return skuUnit.getPatterns();
        } else {
            return paletteAdapter.getSkuColors(skuUnit);
        }
    }

    /**
     * 获取panel的RecyclerView
     */
    void setupRecyclerView() {
        // Creates both adapters and looks up the two recyclers. It installs no items.
        TraceLogger.TraceSection setupRecycler = TraceLogger.begin("CameraPatternPalettePanel", "setupRecyclerView");
        logPanelEvent("setupRecyclerView");

        paletteRecycler = getColorGridView();
        paletteAdapter = createPaletteAdapter(camera.isVideoMode());
        // The same touchListener goes on both adapters, so the hint-on-tap state applies to
        // palettes and patterns alike.
        paletteAdapter.setTouchListener(touchListener);

        subMenuRecycler = (RecyclerView) findView(R.id.livePanelSubMenuRecyclerView);
        // subMenuRecycler must be assigned before this call, because createPatternAdapter here
        // reads the field rather than its argument.
        patternAdapter = createPatternAdapter(subMenuRecycler, camera.isVideoMode());
        patternAdapter.setTouchListener(touchListener);
        setupRecycler.close();
    }

    /**
     * Handles taps on PATTERN-type items only. A tap on the item already selected, or any tap
     * while the panel buttons report ready, is consumed without changing anything. Every path
     * returns true, so no tap reaches later handlers.
     */
    protected void initPatternPicker() {
        patternAdapter.setOnItemTriggerListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                if (event.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }

                if (panelButtons.isReady()) {
                    return true;
                }

                LiveBaseFragment.logTryoutShown();
                selectPattern(event.getPosition());
                return true;
            }
        });
    }

    /**
     * Public entry to select a pattern by adapter position. The index must be valid, because the
     * selected item is read back right away. It updates skuUnit, makes sure a palette is selected
     * and pushes its colours, then applies the effect, sends the SKU message and, in intent-camera
     * or shop mode, refreshes the price bar.
     */
    public void selectPattern(int index) {
        // update selected pattern and item
        patternAdapter.setSelectedPosition(index);
        // Keeps the chosen pattern in view.
        RecyclerViewScroller.scrollToPositionWithRetry(subMenuRecycler, index);
        skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());

        // update UI
        restorePaletteSelection();
        if (paletteAdapter.hasSelection()) {
            SkuUnit.Palette palette = paletteAdapter.getSelectedItem().getPalette();
            updateColorInfo(palette.getColors());
            skuUnit.setPalette(palette);
        }
        // Action buttons are refreshed before the effect is applied, and the SKU message goes out
        // after it.
        initActionButtons();
        applySelectedEffect();

        applyItemSelection();
        if (intentCameraMode || isShopMode) {
            updatePurchaseBottomBar();
        }
    }

    /**
     * refreshIfVisible applies an effect only when both rows have a selection. Otherwise it resets
     * the panels.
     */
    boolean isPatternSelectionReady() {
        return paletteAdapter.hasSelection() && patternAdapter.hasSelection();
    }

    /**
     * Leaves an existing palette choice untouched and only fills an empty one.
     */
    void restorePaletteSelection() {
        if (!paletteAdapter.hasSelection()) {
            paletteAdapter.setSelectedPosition(paletteAdapter.getDefaultPosition());
        }
    }

    /**
     * Installs two handlers. COLOR items select that palette. The NONE item clears the pattern
     * selection, builds an apply request and sends empty ids. Both ignore re-taps of the current
     * position and taps while the panel buttons report ready.
     */
    void initPaletteTriggers() {
        paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                }

                if (panelButtons.isReady()) {
                    return true;
                }

                LiveBaseFragment.logTryoutShown();
                selectPalette(event.getPosition());
                return true;
            }
        });
        paletteAdapter.setOnItemTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new ActionTriggers.OnItemTriggerListener() {
            @Override
            public boolean onTrigger(ActionTriggers.TriggerEvent event) {
                if (event.getPosition() == paletteAdapter.getSelectedPosition()) {
                    return true;
                }

                if (panelButtons.isReady()) {
                    return true;
                }

                LiveBaseFragment.logTryoutShown();
                // Selects the NONE position, empties and hides the pattern row, and resets skuUnit
                // before the apply request is built.
                resetPatternSelection(event.getPosition());
                createApplyFuture();
                // Empty pattern, colour and palette ids mark that nothing is selected.
                sendSkuMessage("", "", "");
                return true;
            }
        });
    }

    /**
     * With a real SKU selected, or when hasBackTarget says so, the pattern row is rebuilt for the
     * new palette and then scrolled on the main thread. With "none" selected and no back target,
     * it scrolls at once and completes immediately.
     */
    Completable createApplyFutureAsync() {
        if (!skuUnit.isNoneSelected() || hasBackTarget()) {
            return initPatternRecyclerView().observeOn(AndroidSchedulers.mainThread()).doOnComplete(this::scrollToSelectedPattern);
        } else {
            scrollToSelectedPattern();
            return Completable.complete();
        }
    }

    /**
     * If no pattern is selected it tries indexOfPattern first. The second check is needed because
     * that lookup may still leave nothing selected, and then no scroll happens.
     */
    private void scrollToSelectedPattern() {
        if (!patternAdapter.hasSelection()) {
            patternAdapter.setSelectedPosition(indexOfPattern());
        }
        if (patternAdapter.hasSelection()) {
            RecyclerViewScroller.scrollToPositionIfHidden(subMenuRecycler, patternAdapter.getSelectedPosition(), true);
        }
    }

    /**
     * The palette, session colours and need-to-apply flag change at once. The effect, SKU message
     * and price bar wait until the pattern row is rebuilt, so they see the patterns that match the
     * new palette.
     */
    public void selectPalette(int index) {
        onPaletteSelected(index);
        markNeedToApply();

        initActionButtons();

        createApplyFutureAsync().subscribe(RxActions.onComplete(this::updateAfterSelection));
    }

    private void updateAfterSelection() throws Exception {
        applySelectedEffect();

        applyItemSelection();
        if (intentCameraMode || isShopMode) {
            updatePurchaseBottomBar();
        }
    }

    /**
     * Returns false without sending while the panel buttons are not ready. Otherwise it sends the
     * pattern id (empty if no pattern is selected), the colour id (empty if no palette is
     * selected) and the selected palette's id, and returns sendSkuMessage's result.
     */
    protected boolean applyItemSelection() {
        if (!panelButtons.isReady()) {
            return false;
        }

        String colorId = paletteAdapter.hasSelection()
                ? paletteAdapter.getSelectedItem().getPalette().getId() : "";

        return sendSkuMessage(patternAdapter.hasSelection()
                        ? patternAdapter.getSelectedItem().getPattern().getId() : "",
                        colorId,
                        paletteAdapter.getSelectedItem().getPalette().getId());
    }

    /**
     * Selects the palette at index, scrolls to it and writes it and its colours into skuUnit and
     * the session. It does not touch the pattern row; selectPalette rebuilds that afterwards.
     */
    void onPaletteSelected(int index) {
        paletteAdapter.setSelectedPosition(index);
        RecyclerViewScroller.scrollToPositionWithRetry(paletteRecycler, index);
        final SkuUnit.Palette item = paletteAdapter.getSelectedItem().getPalette();
        skuUnit.setPalette(item);
        updateColorInfo(item.getColors());
    }

    /** The selected palette's colours become the mode's session colours (the colour info the pickers start from). */
    void updateColorInfo(List<YMKPrimitiveData.DetectedColor> colors) {
        CameraSessionManager.getInstance().setColors(getBeautyMode(), colors);
    }

    /**
     * Sets the local flag and skuUnit's flag together. Callers should use one of these two methods
     * so the two never disagree.
     */
    void markNeedToApply() {
        needToApply = true;
        skuUnit.setNeedToApply(true);
    }

    /** An apply is pending: the preview is updated once the selection settles. */
    boolean needToApply;

    /**
     * Same as above but can also clear both flags.
     */
    void markNeedToApply(boolean value) {
        needToApply = value;
        skuUnit.setNeedToApply(value);
    }

    /**
     * Selects the palette at index with no pattern. It empties the pattern adapter first, so
     * updatePatternVisibility hides the row. skuUnit's selection is reset. In intent-camera mode
     * the buy button becomes a "please select a product" prompt. The SKU panel is then treated as
     * hidden.
     */
    void resetPatternSelection(int index) {
        paletteAdapter.setSelectedPosition(index);
        patternAdapter.clear();

        initActionButtons();

        updatePatternVisibility();

        skuUnit.resetSelection();

        if (intentCameraMode) {
            initSkuAfterLocal(true);
        }

        onSkuPanelHidden();

        // During a video consultation the pattern items are rebuilt in the background, but
        // visibility and recycler binding are not updated here.
        if (VideoConsultationUtility.isVideoConsultation()) {
            Single.fromCallable((Callable<List>) this::createLocalSkuCompletable)
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .flatMap((Function) (Function<List, SingleSource>) this::createPatternAdapterItems)
                    .subscribe(RxSchedulers2.get());
        }
    }

    private SingleSource createPatternAdapterItems(List skus) throws Exception {
        return patternAdapter.loadPatterns(skus);
    }

    /** Back to the default ("none") palette with no pattern. */
    public void reset() {
        // Uses the palette adapter's default position as the "none" entry.
        resetPatternSelection(paletteAdapter.getDefaultPosition());
    }

    /**
     * True only once setupRecyclerView has created both adapters and looked up both recyclers.
     */
    private boolean isPanelReady() {
        return paletteAdapter != null
                && patternAdapter != null
                && paletteRecycler != null
                && subMenuRecycler != null;
    }

    /**
     * On resume, goes back to palette 0 with no pattern, scrolls to the start, resets the panels
     * and asks skuUnit to refresh its SKUs, ignoring the outcome. It does nothing before setup or
     * without permissions.
     */
    @Override
    public void refreshOnResume() {
        if (!PermissionChecker.forFragment(this).pass()) {
            return;
        }
        if (!isPanelReady() || skuUnit == null) {
            return;
        }
        resetPatternSelection(0);
        RecyclerViewScroller.scrollToPosition(paletteRecycler, 0);

        resetPanels();

        skuUnit.refreshSkus(false, SkuUnit.SeriesCallback.NO_OP_CALLBACK);
    }

    @Override
    public void refreshAdapters() {
    }

    /**
     * If the intent carries a SKU GUID for this mode, the panel is rebuilt from a template taken
     * from the current session, and failures are only logged. Otherwise the default palette is
     * reselected, product info is set or cleared depending on the panel-button state, and the
     * pattern row visibility is recomputed.
     */
    @Override
    public final void onEffectSettingChanged() {
        if (skuUnit != null && !TextUtils.isEmpty(CameraUiInterface.getIntentSkuGuid(getBeautyMode()))) {
            initPanel(false, EditTemplate.from(CameraSessionManager.getInstance(), getBeautyMode(), getItemSubType()))
                    .subscribe(Functions.emptyConsumer(), (Consumer<Throwable>) CameraPatternPalettePanel::afterSkuFailed);
        } else {
            if (paletteAdapter != null) {
                // The default item is found by its palette id. If the id is not found, the result
                // is whatever indexOf returns for a miss.
                paletteAdapter.setSelectedPosition(paletteAdapter.indexOf(paletteAdapter.DEFAULT_ITEM.getPalette().getId()));
                if (panelButtons.isShowing() && panelButtons.isSelected()) {
                    Map<String, QueryProductBySkuResponse> idToQueryResponse = VideoConsultationUtility.getInstance().getProductMap();
                    paletteAdapter.setProductInfo(idToQueryResponse, camera);
                } else {
                    paletteAdapter.resetProductInfo();
                }
            }
            updatePatternVisibility();
        }
    }

    private static void afterSkuFailed(Throwable e) throws Exception {
        Log.e("CameraPatternPalettePanel", "onEffectSettingChanged", e);
    }

    /**
     * Only left and right flings change the palette. Flings are ignored when the adapter is empty
     * or a live makeup job is still processing. currentIndex is fixed at 1, so getNextIndex never
     * lands on position 0. With nothing selected, position 0 stands in as the current selection.
     */
    @Override
    public void onFling(FlingGestureListener.Direction dir) {
        switch (dir) {
            case LEFT:
            case RIGHT:
                break;
            default:
                return;
        }

        final CameraPaletteAdapter colorAdapter = getPaletteAdapter();
        if (colorAdapter == null || colorAdapter.getItemCount() == 0) {
            return;
        }
        if (LiveMakeupCtrl.isProcessing()) {
            return;
        }
        int currentIndex = 1;
        int itemCount = colorAdapter.getItemCount();
        final int nextIndex = getNextIndex(dir, currentIndex, itemCount,
                colorAdapter.hasSelectedPositions() ? colorAdapter.getSelectedPositions() : Collections.singleton(0));
        // A result of -1 means no valid target, so nothing is scrolled or selected.
        if (nextIndex != -1) {
            RecyclerViewScroller.scrollToPosition(getColorGridView(), nextIndex);
            selectPalette(nextIndex);
        }
    }

    /**
     * LEFT moves up from the highest selected position, RIGHT moves down. With selected positions
     * that are not adjacent, RIGHT also starts from the highest. Below currentIndex it wraps to
     * the last item, and past the end it goes back to currentIndex or -1. Example with 5 items and
     * currentIndex 1: {2} LEFT gives 3, {2} RIGHT gives 1, {1} RIGHT wraps to 4, {4} LEFT gives 1,
     * {1,3} RIGHT gives 2. An empty range throws inside min/max and currentIndex is returned.
     */
    public static int getNextIndex(FlingGestureListener.Direction dir, int currentIndex, int itemCount, Collection<Integer> selectedRange) {
        try {
            boolean noGap = Collections.max(selectedRange) - Collections.min(selectedRange) <= 1;
            int currentLower = Collections.min(selectedRange);
            int currentUpper = Collections.max(selectedRange);
            int target;
            if (!noGap || dir == FlingGestureListener.Direction.LEFT) {
                target = currentUpper + (dir == FlingGestureListener.Direction.LEFT ? 1 : -1);
            } else {
                target = currentLower + (dir == FlingGestureListener.Direction.LEFT ? 1 : -1);
            }
            if (target < currentIndex) {
                target = itemCount - 1;
            }
            // Example: 1 item with currentIndex 1 and {0} LEFT gives target 1, which is not below
            // the count, so -1.
            return target >= itemCount ? (currentIndex < itemCount ? currentIndex : -1) : target;
        } catch (Throwable e) {
            return currentIndex;
        }
    }

    @Override
    protected CameraPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected final RecyclerView getPatternRecyclerView() {
        return subMenuRecycler;
    }

    /**
     * Exactly one of the pattern row and the top spacer is visible at a time: the spacer fills the
     * gap when there are no patterns.
     */
    void setPatternRowVisible(boolean hasPatterns) {
        getPatternRecyclerView().setVisibility(hasPatterns ? View.VISIBLE : View.GONE);
        View shadow = findView(R.id.liveColorContainerViewTopSpace);
        shadow.setVisibility(hasPatterns ? View.GONE : View.VISIBLE);
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    /**
     * Logs with a NotAnError, so the debug log carries the caller's stack. It rebuilds both rows
     * and finishes on the main thread, once the pattern row has completed.
     */
    @Override
    protected void refreshPanel(final boolean needToApply) {
        Log.d("CameraPatternPalettePanel", "updateMenu needToApply: " + needToApply, new NotAnError());
        TraceLogger.TraceSection updateMenu = TraceLogger.begin("CameraPatternPalettePanel", "updateMenu");
        TraceLogger.TraceSection initRecyclerViewSection = TraceLogger.begin("CameraPatternPalettePanel", "initRecyclerView");
        initRecyclerViewsAsync().observeOn(AndroidSchedulers.mainThread()).subscribe(RxActions.onComplete(() -> finishUpdateMenu(initRecyclerViewSection, needToApply, updateMenu)));
    }

    /**
     * Closes the inner trace section before the outer one, so the timings nest.
     */
    private void finishUpdateMenu(TraceLogger.TraceSection initRecyclerViewSection, boolean needToApply, TraceLogger.TraceSection updateMenu) throws Exception {
        initRecyclerViewSection.close();
        refreshIfVisible(needToApply);
        Log.d("CameraPatternPalettePanel", "end of updateMenu");
        updateMenu.close();
    }

    /**
     * With both rows selected it either applies the effect (needToApply), or applies once for a
     * ready intent handler and refreshes product name and price. Without a full selection it
     * resets the panels and, when asked, builds an apply request. It then refreshes the purchase
     * bar in intent or shop mode and runs hideAnimated.
     */
    protected void refreshIfVisible(boolean needToApply) {
        TraceLogger.TraceSection _section = TraceLogger.begin("CameraPatternPalettePanel", "updateExclusiveActionBtn");
        initActionButtons();
        _section.close();

        _section = TraceLogger.begin("CameraPatternPalettePanel", "areItemsReady");
        boolean itemsReady = isPatternSelectionReady();
        _section.close();
        if (itemsReady) {
            if (needToApply) {
                _section = TraceLogger.begin("CameraPatternPalettePanel", "updatePreview");
                applySelectedEffect();
                _section.close();
            } else {
                // The intent handler is used once: after its apply it is replaced by
                // emptyIntentHandler.
                if (intentHandler.isReady()) {
                    applySelectedEffect();
                    intentHandler = emptyIntentHandler;
                }

                _section = TraceLogger.begin("CameraPatternPalettePanel", "showProductNameAndColorNumber");
                onSkuUnitUpdated(skuUnit);
                updatePurchaseBottomBar();
                _section.close();
            }
        } else {
            _section = TraceLogger.begin("CameraPatternPalettePanel", "resetUiForNoEffect");
            resetPanels();
            _section.close();
            if (needToApply) {
                _section = TraceLogger.begin("CameraPatternPalettePanel", "needToApply");
                // When the panel buttons are ready, the request is kept as the message handler's
                // pending effect. Otherwise it is built and not kept.
                if (panelButtons.isReady()) {
                    ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future = createApplyFuture();
                    msgHandler.setPendingEffect(future);
                } else {
                    createApplyFuture();
                }
                _section.close();
            }
        }

        if (intentCameraMode || isShopMode) {
            _section = TraceLogger.begin("CameraPatternPalettePanel", "updatePurchaseBottomBar");
            updatePurchaseBottomBar();
            _section.close();
        }

        _section = TraceLogger.begin("CameraPatternPalettePanel", "triggerLayoutHeightChanged");
        // Runs last, after the pattern row visibility has been set, because
        // getPanelAnimationOffset reads that visibility.
        hideAnimated();
        _section.close();
    }

    /**
     * The recyclerView argument is not used. The subMenuRecycler field is passed instead, so it
     * must already be assigned.
     */
    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isLive) {
        return new CameraPatternAdapter.LivePatternAdapter(this, subMenuRecycler, isLive);
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuPanelCallback;
    }

    /**
     * One listener per panel instance, returned every time by getDefaultSkuMode.
     */
    SkuPanel.SkuPanelListener skuPanelCallback = new TryoutListener();

    /**
     * The NotAnError attaches a stack trace and the current beauty mode to the debug line.
     */
    void logPanelEvent(String log) {
        Log.d("CameraPatternPalettePanel", log, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }

    @Override
    public void onDestroyView() {
        logPanelEvent("onDestroyView");
        super.onDestroyView();
    }

    /**
     * Position of the palette with this id. Requires setupRecyclerView to have run.
     */
    public int getPaletteIndex(String itemId) {
        return paletteAdapter.indexOf(itemId);
    }

    /**
     * Position of the pattern with this id. Requires setupRecyclerView to have run.
     */
    public int getPatternIndex(String itemId) {
        return patternAdapter.indexOf(itemId);
    }

    /**
     * With "none" selected the bar is hidden. Otherwise prices are cleared and the button disabled
     * first, then filled from the cache, or from a network query on a miss. An empty SKU id shows
     * a not-available toast instead.
     */
    protected void updatePurchaseBottomBar() {
        if (skuUnit.isNoneSelected()) {
            if (purchaseBottomBar != null) {
                purchaseBottomBar.setVisibility(View.GONE);
            }
        } else {
            initSkuAfterLocal(false);
            String skuId = SkuTemplateUtils.isPatternSku(getBeautyMode()) ? skuUnit.getSelectedPattern().getSkuGuid() : skuUnit.getSelectedPalette().getSkuGuid();

            if (!TextUtils.isEmpty(skuId)) {
                if (productCache.containsKey(skuId)) {
                    showProductInfo(productCache.get(skuId));
                } else {
                    List<String> keys = Collections.singletonList(skuId);
                    FutureBinder.addCallback(
                            NetworkStore.INSTANCE.queryProductBySku(keys),
                            new FutureCallback<List<QueryProductBySkuResponse>>() {
                                @Override
                                public void onSuccess(List<QueryProductBySkuResponse> response) {
                                    // Only the first response entry is used.
                                    if (!CollectionUtils2.isEmpty(response)) {
                                        final QueryProductBySkuResponse productItem = response.get(0);
                                        if (SkuTemplateUtils.isPatternSku(getBeautyMode())) {
                                            // A missing adapter or selection is routed to
                                            // onFailure, which leaves the bar with no prices and a
                                            // disabled button.
                                            if (patternAdapter == null
                                                    || patternAdapter.getSelectedItem() == null) {
                                                onFailure(new IllegalStateException(
                                                        "Pattern adapter: "
                                                        + patternAdapter
                                                        + (patternAdapter != null
                                                        ? " , active pattern: "
                                                        + patternAdapter.getSelectedItem() : "")));
                                                return;
                                            }
                                            // A placeholder selection turns the button into the
                                            // "please select a product" prompt. An answer for a
                                            // selection that has changed since the query is
                                            // dropped and not cached.
                                            if (patternAdapter.isPlaceholderItem(patternAdapter.getSelectedItem())) {
                                                initSkuAfterLocal(true);
                                            } else if (patternAdapter.getSelectedItem().getPattern().getId().equals(skuId)) {
                                                showProductInfo(productItem);
                                                productCache.put(skuId, productItem);
                                            }
                                        } else {
                                            // A missing adapter or selection is routed to
                                            // onFailure, which leaves the bar with no prices and a
                                            // disabled button.
                                            if (paletteAdapter == null
                                                    || paletteAdapter.getSelectedItem() == null) {
                                                onFailure(new IllegalStateException(
                                                        "Palette adapter: "
                                                        + paletteAdapter
                                                        + (paletteAdapter != null
                                                        ? " , active palette: "
                                                        + paletteAdapter.getSelectedItem() : "")));
                                                return;
                                            }
                                            // Same rule for palette-type modes: placeholder gives
                                            // the prompt, a changed selection drops the answer.
                                            if (paletteAdapter.isPlaceholderItem(paletteAdapter.getSelectedItem())) {
                                                initSkuAfterLocal(true);
                                            } else if (paletteAdapter.getSelectedItem().getPalette().getId().equals(skuId)) {
                                                showProductInfo(productItem);
                                                productCache.put(skuId, productItem);
                                            }
                                        }
                                    } else {
                                        // An empty or null list is handled like a failed query.
                                        onFailure(new Throwable("QueryProductBySku returns null"));
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    Log.d("CameraPatternPalettePanel", "", t);
                                    // Leaves prices hidden and the button visible but disabled,
                                    // with no click handler.
                                    initSkuAfterLocal(false);
                                }
                            });
                }
            } else {
                ToastUtils.show(R.string.item_not_available);
            }
        }
    }

    /**
     * Skipped once the activity is no longer alive, because the network answer can arrive after it
     * is gone. Sold-out products show the sold-out view and hide the buy button. Otherwise the
     * button adds the product to the cart and sends a hair-cam or live-cam event, depending on the
     * launching intent.
     */
    private void showProductInfo(QueryProductBySkuResponse response) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }
        showPrices(response);

        if (soldOutView != null) {
            soldOutView.setVisibility(response.isSoldOut ? View.VISIBLE : View.GONE);
        }
        if (addToCartButton != null) {
            addToCartButton.setVisibility(response.isSoldOut ? View.GONE : View.VISIBLE);
            addToCartButton.setEnabled(!response.isSoldOut);
            // Sold out removes the click handler as well as disabling the button.
            addToCartButton.setOnClickListener(response.isSoldOut ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (camera != null && camera.getShoppingCartWidget() != null) {
                        final Long originCartId = camera.getShoppingCartWidget().getCartId();
                        // Nothing is added when the camera or its cart widget is missing. The
                        // analytics event below is still sent.
                        addToCart(response.productId, originCartId);
                    }
                    if (getActivity() != null) {
                        if (CameraCtrl.isHairCam(getActivity().getIntent())) {
                            new YMKHairCamEvent(YMKHairCamEvent.Operation.ADD_TO_CART)
                                    .setSku(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid)
                                    .send();
                        } else {
                            new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, camera.getMode(), camera.getTabCategory())
                                    .setSku(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid)
                                    .send();
                        }
                    }
                }
            });
            if (addToCartText != null) {
                addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                addToCartText.setSingleLine(true);
                // A repeat limit of -1 scrolls the label without end. setSelected(true) is what
                // starts a marquee on a TextView.
                addToCartText.setMarqueeRepeatLimit(-1);
                addToCartText.setSelected(true);
            }
        }
        if (purchaseBottomBar != null) {
            purchaseBottomBar.setEnabled(true);
            purchaseBottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One fade-in animation object, 0.1 to 1.0 over 300 ms, is shared by both price views. The
     * Runnable wrappers run at once on the calling thread.
     */
    private void showPrices(QueryProductBySkuResponse response) {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        if (sellingPriceView != null) {
            sellingPriceView.setText(response.formattedSellingPrice);
            sellingPriceView.setVisibility(View.VISIBLE);
            ((Runnable) () -> startSellingPriceAnimation(alphaAnimation)).run();
        }
        if (originalPriceView != null) {
            originalPriceView.setText(response.formattedOriginalPrice);
            try {
                // The original price is shown only when both prices parse as floats and the
                // original is higher. Example: "20" against "15" shows it, "15" against "15"
                // leaves it hidden. Text that does not parse leaves it hidden without an error.
                if (response.originalPrice != null && response.sellingPrice != null &&
                        Float.valueOf(response.originalPrice) > Float.valueOf(response.sellingPrice)) {
                    originalPriceView.setVisibility(View.VISIBLE);
                    ((Runnable) () -> startOriginalPriceAnimation(alphaAnimation)).run();
                }
            } catch (NumberFormatException ex) {
            }
        }
    }

    private void startSellingPriceAnimation(AlphaAnimation animation) {
        sellingPriceView.startAnimation(animation);
    }

    private void startOriginalPriceAnimation(AlphaAnimation animation) {
        originalPriceView.startAnimation(animation);
    }

    /**
     * Clears and hides both prices and the sold-out view, and always leaves the buy button
     * visible. With true the button stays enabled but opens a dialog asking the user to pick a
     * product. With false it is disabled and has no click handler.
     */
    void initSkuAfterLocal(boolean enabled) {
        if (sellingPriceView != null) {
            sellingPriceView.setText("");
            sellingPriceView.setVisibility(View.GONE);
        }
        if (originalPriceView != null) {
            originalPriceView.setText("");
            originalPriceView.setVisibility(View.GONE);
        }
        if (addToCartButton != null) {
            if (enabled) {
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ActivityChecker.isAlive(getActivity())) {
                            new AlertDialog.Builder(getActivity()).setDefaultStyle().setMessage(R.string.ycs_please_select_a_product).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                });
                addToCartButton.setEnabled(true);
            } else {
                addToCartButton.setOnClickListener(null);
                addToCartButton.setEnabled(false);
            }
            addToCartButton.setVisibility(View.VISIBLE);
        }
        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the product to the cart over the network. On a non-null answer, and while permissions
     * pass, the cart widget takes the returned cart id and total quantity and a confirmation
     * layout toast is shown. Failures are only logged.
     */
    private void addToCart(final String productId, Long cartId) {
        FutureBinder.addCallback(
                NetworkStore.INSTANCE.addProduct(productId, cartId),
                new FutureCallback<AddProductResponse>() {
                    @Override
                    public void onSuccess(AddProductResponse addProductResponse) {
                        if (addProductResponse != null && PermissionChecker.forActivity(getActivity()).pass()) {
                            camera.getShoppingCartWidget().updateCart(addProductResponse.cartId, addProductResponse.totalQuantity);
                            ToastUtils.showLayout(getActivity(), R.layout.add_to_cart);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("CameraPatternPalettePanel", "", t);
                    }
                });
    }

    /**
     * Add-to-cart for the consultation panel button. It looks the product up in the consultation
     * product map rather than productCache, and uses the selected pattern or palette depending on
     * the beauty mode. Missing cart widget or product id only logs. A sold-out product shows a
     * toast, anything else sends a tryout event and goes to the widget's own add-to-cart.
     */
    private class ConsultationButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ShoppingCartWidget shoppingCartWidget = camera.getShoppingCartWidget();
            String skuId = SkuTemplateUtils.isPatternSku(getBeautyMode()) ?
                    patternAdapter.getSelectedItem().getPattern().getSkuGuid()
                    : paletteAdapter.getSelectedItem().getPalette().getSkuGuid();
            QueryProductBySkuResponse product = VideoConsultationUtility.getInstance().getProduct(skuId);
            if (shoppingCartWidget == null) {
                Log.e("CameraPatternPalettePanel", "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
                return;
            }
            if (product == null || TextUtils.isEmpty(product.productId)) {
                Log.e("CameraPatternPalettePanel", "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + product);
                return;
            }
            if (product.isSoldOut) {
                ToastUtils.showLayout(getActivity(), R.layout.sold_out);
            } else {
                sendTryoutEvent(YMK1To1TryoutEvent.Operation.ADD_CART);
                if (product.productId != null) {
                    shoppingCartWidget.setProductId(product.productId);
                    shoppingCartWidget.addToCart(product.productId);
                }
            }
        }
    }

    @Override
    protected void bindPanelClicks() {
        // Shows the consultation panel buttons wired to the add-to-cart listener above.
        panelButtons.show(new ConsultationButtonClickListener());
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getPanelButtonType() {
        // Only panels with meeting info get an add-to-cart panel button.
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART
                : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * Called at the start of initPatternRecyclerView and does nothing in this class.
     */
    void openExclusiveModeLink() {
        // NO-OP
    }

    /**
     * Returning false means createApplyFutureAsync rebuilds the pattern row only when a real SKU
     * is selected.
     */
    boolean hasBackTarget() {
        return false;
    }
}
