/*
 * Shows a post page whose live panel can switch into a camera mode, with the same camera
 * controller and shopping-cart checkout as the live audience screen. A gesture detector on the
 * live panel handles single taps in this order: close an open purchase panel; otherwise, in
 * floating-window mode, expand the panel and leave camera mode; otherwise show the controls. The
 * lifecycle callbacks forward to the camera controller. onLiveModeEnter disables controls, and
 * applyLiveIntent chooses cart, floating window or hidden panel. onLiveModeExit enables the
 * controls again, restores the content and expands the panel directly. Unlike the audience screen
 * it keeps no sticky sponsored flag and ignores checkout failures.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torletro.beautycircle.controller.activity.PostActivity;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShoppingCartHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraPage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.StateRestorable;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.CartDialog;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.ColorUtils;

import ycl.livecore.pages.live.LiveCameraCallback;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements StateRestorable, LiveCameraCallback {

    /**
     * Returning true from onDown marks the gesture as handled, so its remaining events reach the
     * detector and a single tap can be confirmed.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!ShoppingCartHelper.hideWithAnimation(purchaseContainer)) {
                // Leaving the floating window expands the panel, restores the default UI mode,
                // then runs the full exit path. In the brad live mode onLiveModeExit calls
                // expandLivePanel a second time.
                if (audienceFragment.isFloatingWindowMode()) {
                    expandLivePanel();
                    audienceFragment.setUIMode(audienceFragment.getDefaultUIMode());
                    onLiveModeExit();
                } else {
                    showControls(true);
                }
            }
            return true;
        }
    });


    private LiveCameraPage cameraController;
    private View purchaseContainer;
    private View checkoutButton;
    private View cameraPanelContainer;
    private ShoppingCartWidget cartWidget;
    private CartDialog purchaseDialog;
    private TextView cartIndicator;
    private View backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed on; restoreState reopens a pending purchase instead.
        super.onCreate(null);

        // Built first because the lifecycle callbacks use the controller without null checks.
        initCameraController();

        findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.CameraArea)
                .setOnClickListener(this::onCameraAreaClick);
        purchaseContainer = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.product_purchase_container);
        cartIndicator = (TextView) findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.live_cam_checkout_cart_indicator);
        checkoutButton = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.live_cam_checkout_btn);
        cameraPanelContainer = findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.cameraPanelContainer);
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
    private void initCameraController() {
        //init camera page
        cameraController = new LiveCameraPage(this,
                findViewById(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.camera_layout));
        cameraController.start();
    }

    @Override
    protected void setupLivePanel() {
        // The base class creates the panel, so the detector can only be attached after it returns.
        super.setupLivePanel();
        livePanel.setGestureDetector(gestureDetector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Camera resume happens at onStart, and onEnter follows in onResume.
        cameraController.onResume();
    }

    @Override
    public void onResume() {
        super.onResume();

        cameraController.onEnter();

        // Clears the pending tag and marks "cameraView" current; onPause restores it as pending.
        Globals.getInstance().setPendingTag(null);
        StatusManager.getInstance().setCurrentTag("cameraView");
    }

    @Override
    protected void onPause() {
        // As in onStop and onDestroy, the camera is released before the base class.
        cameraController.onPause();

        Globals.getInstance().setPendingTag("cameraView");

        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraController.onStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cameraController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean handleBackPress() {
        // An open purchase panel is closed and the press consumed; otherwise the cart count is
        // hidden and the base class handles the press.
        if (ShoppingCartHelper.hideWithAnimation(purchaseContainer)) {
            return true;
        }
        ShoppingCartHelper.updateCartCount(false, cartWidget, cartIndicator, checkoutButton);

        return super.handleBackPress();
    }

    @Override
    public void onLiveModeEnter(Intent intent) {
        // Controls stay disabled until onLiveModeExit enables them again.
        audienceFragment.setControlsEnabled(false);
        audienceFragment.setCameraMode(true);
        cameraController.onNewIntent(intent);
        applyLiveIntent(intent);

        // Either the fragment or its view can be absent, so both are checked.
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void applyLiveIntent(Intent intent) {
        sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        bradLiveMode = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
        boolean supportShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean enablePip = intent.getBooleanExtra("extra_enable_pip", false);

        if (sponsoredMode) {
            setupCartWidget();
            ShoppingCartHelper.setLivePanelVisible(livePanel, enablePip);
        } else {
            // Only the brad live mode floats the panel here, so every non-sponsored, non-brad
            // intent hides it.
            if (bradLiveMode) {
                audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);

                // Dock the floating window near the bottom-right corner, above the back button's height
                int parentWidth = livePanel.getWidth();
                int parentHeight = livePanel.getHeight();
                int windowWidth = (int) (livePanel.getWidth() * livePanel.getXScaleRatio());
                int windowHeight = (int) (livePanel.getHeight() * livePanel.getYScaleRatio());
                // Example: a 1080-wide panel with ratio 0.25 gives a 270 px window; with a 36 px
                // margin x = 1080-270-36 = 774, and y subtracts the back button's height as well
                // as the margin.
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

        // True only when the intent is sponsored and also carries the shopping cart.
        ShoppingCartHelper.updateCartCount(!sponsoredMode || !supportShoppingCart ? false : true, cartWidget, cartIndicator, checkoutButton);
    }

    /**
     * Builds the widget once and shares it with the camera; later calls refresh it. If a view is
     * missing, the widget stays null.
     */
    private void setupCartWidget() {
        if (checkoutButton == null || cartIndicator == null) {
            return;
        }
        if (cartWidget == null) {
            cartWidget = ShoppingCartHelper.createShoppingCartWidget(this, checkoutButton, cartIndicator,
                    view -> onCheckoutClick(view));
            cameraController.attachShoppingCartWidget(cartWidget);
        } else {
            cartWidget.refresh();
        }
    }
    private void onCheckoutClick(View v) {
        // Checks out the widget's items with the account token and opens the returned targetUrl.
        // Failures do nothing.
        FutureBinder.bind(checkout(cartWidget.getCartItems(), null, AccountManager.getAccountToken(), "", ""),
                new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse result) {
                webHelper.openUrl(result.targetUrl);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }
    @Override
    public void onLiveModeExit() {
        audienceFragment.setControlsEnabled(true);
        if (cartWidget != null) {
            cartWidget.reset();
        }

        cameraController.hideCameraView();

        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.VISIBLE);
        }

        ShoppingCartHelper.updateCartCount(false, cartWidget, cartIndicator, checkoutButton);
        // In the brad live mode the panel was floating and is expanded; otherwise it was hidden
        // and is simply shown.
        if (bradLiveMode) {
            expandLivePanel();
        } else {
            livePanel.setVisibility(View.VISIBLE);
        }
        cameraPanelContainer.setVisibility(View.VISIBLE);

        // Drops the dialog so the next purchase builds one with the current widget.
        if (purchaseDialog != null) {
            purchaseDialog.setCartWidget((ShoppingCartWidget) null);
            purchaseDialog = null;
        }
    }

    /** The bundle a live page saved holds the product being bought, so the purchase panel reopens. */
    @Override
    public void restoreState(Bundle bundle) {
        onProductPurchase(bundle);
    }

    @Override
    public void onProductPurchase(Bundle bundle) {
        // Reuses an existing dialog and animates the container in on every call.
        if (purchaseDialog == null) {
            purchaseDialog = ShoppingCartHelper.showCartDialog(this,
                    com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.product_purchase_container,
                    cartWidget, bundle);
        }
        ShoppingCartHelper.showWithAnimation(this, purchaseContainer);
    }

    @Override
    protected int getContentLayoutId() {
        return com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.layout.activity_camera_post;
    }
}
