/*
 * Hosts a live-stream audience screen that can switch into a camera mode, adding a LiveCameraPage
 * and a shopping-cart checkout over the inherited live view. Each activity lifecycle callback
 * forwards to the camera controller, so the controller must be built in onCreate before any of
 * them run. onLiveModeEnter hides the overlay and content, disables audience controls and passes
 * the intent to the camera; applyLiveIntent then reads its extras to build the cart, shrink the
 * live panel to a floating window, or hide it. onLiveModeExit reverses these steps. The purchase
 * panel, opened by onProductPurchase or restoreState, is closed first on back presses and on taps
 * in the camera area.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.LiveAudienceActivity;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShoppingCartHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraPage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.StateRestorable;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.CartDialog;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.Log;

import ycl.livecore.pages.live.LiveCameraCallback;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements StateRestorable, LiveCameraCallback {
    /**
     * Helper bound to this activity, created with the instance so it exists before onCreate runs.
     */
    protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    private LiveCameraPage cameraController;
    private View purchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private ShoppingCartWidget cartWidget;
    private CartDialog purchaseDialog;
    private TextView cartIndicator;
    private View backButton;
    /**
     * One-shot listener: once the panel's expand animation ends it tells the fragment the expand
     * finished, lays it out again, then unregisters itself so a later animation of the panel does
     * not trigger it again.
     */
    private DraggableLivePanel.AnimationCompleteCallback panelAnimationCallback = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (audienceFragment != null) {
                audienceFragment.onExpandFinished();
                audienceFragment.refreshLayout();
            }
            if (livePanel != null) livePanel.setAnimationCompleteCallback(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved state is deliberately not passed on, so the base class always sets up as if
        // new; a purchase in progress comes back through restoreState instead.
        super.onCreate(null);
        findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.CameraArea)
                .setOnClickListener(this::onCameraAreaClick);
        purchaseContainer = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.product_purchase_container);
        checkoutButton = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.live_cam_checkout_btn);
        cameraPanelContainer = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.cameraPanelContainer);
        cartIndicator = (TextView) findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.live_cam_checkout_cart_indicator);
        // Later lifecycle callbacks dereference the controller without checks, so it is created
        // and started here, before onStart can run.
        cameraController = new LiveCameraPage(this,
                findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.camera_layout));
        cameraController.start();

        backButton = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClick);
    }

    private void onCameraAreaClick(View view) {
        ShoppingCartHelper.hideWithAnimation(purchaseContainer);
    }

    private void onBackClick(View view) {
        handleBackPress();
    }

    /**
     * Creates the widget once and only refreshes it on later calls. If either view is missing it
     * returns early and leaves cartWidget null; onCheckoutClick reads the widget, but it is only
     * reachable through the widget's own click handler.
     */
    private void setupCartWidget() {
        if (checkoutButton == null || cartIndicator == null) {
            return;
        }
        if (cartWidget == null) {
            cartWidget = ShoppingCartHelper.createShoppingCartWidget(this, checkoutButton, cartIndicator,
                    view -> onCheckoutClick(view));
            // Hands the same widget to the camera controller so both share one cart.
            cameraController.attachShoppingCartWidget(cartWidget);
        } else {
            cartWidget.refresh();
        }
    }

    /**
     * Sends the current cart items with the account token. On success the returned targetUrl opens
     * in the web helper; a failure is only logged.
     */
    private void onCheckoutClick(View v) {
        FutureBinder.bind(checkout(cartWidget.getCartItems(), null, AccountManager.getAccountToken(), "", ""),
                new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse result) {
                webHelper.openUrl(result.targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.debug("CameraLiveAudienceActivity", "", t);
            }
        });
    }

    @Override
    protected void onStart() {
        Log.debug("CameraLiveAudienceActivity", "onStart");
        super.onStart();
        // The camera resumes when the activity becomes visible. onEnter follows separately in
        // onResume.
        cameraController.onResume();
    }

    @Override
    protected void onResume() {
        Log.debug("CameraLiveAudienceActivity", "onResume");
        super.onResume();

        cameraController.onEnter();

        // Pairs with onPause: while in the foreground the pending tag is cleared and the current
        // tag is "cameraView"; on pause "cameraView" becomes the pending tag again.
        Globals.getInstance().setPendingTag(null);
        StatusManager.getInstance().setCurrentTag("cameraView");
    }

    @Override
    protected void onPause() {
        Log.debug("CameraLiveAudienceActivity", "onPause");
        // The camera is paused before the base class pauses, and the same camera-first order is
        // used in onStop and onDestroy.
        cameraController.onPause();

        Globals.getInstance().setPendingTag("cameraView");

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.debug("CameraLiveAudienceActivity", "onStop");

        cameraController.onStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.debug("CameraLiveAudienceActivity", "onDestroy");

        cameraController.onDestroy();

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the closing transition so the screen leaves with no animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLiveModeEnter(Intent intent) {
        liveOverlay.setVisibility(View.GONE);
        audienceFragment.setCameraMode(true);
        audienceFragment.setControlsEnabled(false);
        cameraController.onNewIntent(intent);
        applyLiveIntent(intent);

        // The content fragment or its view may not exist yet, so both are checked before hiding.
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onLiveModeExit() {
        if (cartWidget != null) {
            // Clears the cart state built for the sponsored session so the next live mode starts
            // empty.
            cartWidget.reset();
        }

        audienceFragment.setCameraMode(false);

        cameraController.hideCameraView();

        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.VISIBLE);
        }
        ShoppingCartHelper.updateCartCount(false, cartWidget, cartIndicator, checkoutButton);
        // In the brad live mode the panel was shrunk to a floating window, so it is animated back
        // to full size; otherwise applyLiveIntent had hidden it and it only needs to be shown.
        if (bradLiveMode) {
            playPanelAnimation();
        } else {
            livePanel.setVisibility(View.VISIBLE);
        }
        cameraPanelContainer.setVisibility(View.VISIBLE);
        // Detaches the widget from the dialog and drops it, so the next onProductPurchase builds a
        // fresh dialog with the current widget.
        if (purchaseDialog != null) {
            purchaseDialog.setCartWidget((ShoppingCartWidget) null);
            purchaseDialog = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void applyLiveIntent(Intent intent) {
        // Each extra defaults to false when the intent lacks it.
        sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        bradLiveMode = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean supportShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean enablePip = intent.getBooleanExtra("extra_enable_pip", false);

        if (sponsoredMode) {
            // Sticky flag: it is never cleared in this class, so once a sponsored session has been
            // entered, later non-sponsored intents float the panel instead of hiding it.
            sponsoredModeEntered = true;
            setupCartWidget();
            ShoppingCartHelper.setLivePanelVisible(livePanel, enablePip);
        } else {
            if (bradLiveMode || sponsoredModeEntered) {
                audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);

                // Dock the floating window near the bottom-right corner, above the back button's height
                int parentWidth = livePanel.getWidth();
                int parentHeight = livePanel.getHeight();
                int windowWidth = (int) (livePanel.getWidth() * livePanel.getXScaleRatio());
                int windowHeight = (int) (livePanel.getHeight() * livePanel.getYScaleRatio());
                // Example: with a 1080x1920 panel, both scale ratios 0.3, a 36 px margin from the
                // dimension and a 120 px back button, the window is 324x576, so x = 1080-324-36 =
                // 720 and y = 1920-576-36-120 = 1188.
                int xForWindow = parentWidth - windowWidth
                        - ColorUtils.getDimensionPixelSize(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.dimen.t12dp);
                int yForWindow = parentHeight - windowHeight
                        - ColorUtils.getDimensionPixelSize(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.dimen.t12dp)
                        - backButton.getHeight();
                livePanel.moveTo(xForWindow, yForWindow);
            } else {
                livePanel.setVisibility(View.GONE);
            }
            cameraPanelContainer.setVisibility(View.GONE);
        }
        // The cart count is shown only when both sponsoredMode and supportShoppingCart are true;
        // every other combination passes false.
        ShoppingCartHelper.updateCartCount(!sponsoredMode || !supportShoppingCart ? false : true, cartWidget, cartIndicator, checkoutButton);
    }

    /** The bundle a live page saved holds the product being bought, so the purchase panel reopens. */
    @Override
    public void restoreState(Bundle bundle) {
        onProductPurchase(bundle);
    }

    @Override
    public void onProductPurchase(Bundle bundle) {
        // The dialog is created once and reused while it exists, but the container's show
        // animation runs on every call.
        if (purchaseDialog == null) {
            purchaseDialog = ShoppingCartHelper.showCartDialog(this,
                    com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.product_purchase_container,
                    cartWidget, bundle);
        }
        ShoppingCartHelper.showWithAnimation(this, purchaseContainer);
    }

    @Override
    protected boolean handleBackPress() {
        // A press that closes an open purchase panel is consumed here. Only when there is nothing
        // to hide is the cart count hidden and the press handed to the base class.
        if (ShoppingCartHelper.hideWithAnimation(purchaseContainer)) {
            return true;
        }
        ShoppingCartHelper.updateCartCount(false, cartWidget, cartIndicator, checkoutButton);

        return super.handleBackPress();
    }

    // Restores the audience layout and animates the live panel; the callback finishes the transition.
    private void playPanelAnimation() {
        // Without a panel there is nothing to animate, so the fragment is also left in its current
        // mode.
        if (livePanel == null) {
            return;
        }

        if (audienceFragment != null) {
            audienceFragment.setUIMode(audienceFragment.getDefaultUIMode());
            audienceFragment.prepareExpand();
        }

        // The callback is registered before the animation starts so that its completion is not
        // missed.
        livePanel.setAnimationCompleteCallback(panelAnimationCallback);
        livePanel.playAnimation();
    }

    @Override
    protected int getContentLayoutId() {
        return com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.layout.activity_camera_live_audience;
    }
}
