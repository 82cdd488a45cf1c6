/*
 * Runs the consultation screen as a local preview with no live call. Construction starts the
 * camera preview, shows the makeup panel and a preview-mode dialog, and starts a call timer tied
 * to the activity. A single VideoConsultationStreamingFilter serves as both the GPU renderer and
 * the frame callback. The call and message hooks of VideoConsultBaseUI return fixed values or do
 * nothing, so the screen never reports a remote party or an ending call. Back presses go through
 * hangUp, which closes the web view first, then the products panel, and only then leaves the
 * screen through exitCall.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import android.content.DialogInterface;
import android.content.Context;
import android.view.View;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.clgpuimage.GpuImageEvents;
import com.torletro.clgpuimage.ImageFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneDuringTheCallEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.BaseMessage;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.ViewGroupFinder;

import w.dialogs.AlertDialog;

@SuppressWarnings("WeakerAccess")
public class ConsultationCallScreen extends VideoConsultBaseUI {
    /**
     * Returned by both getGpuRenderer and getPreviewCallback, so rendering and frame delivery
     * reach the same filter instance.
     */
    private final VideoConsultationStreamingFilter streamingFilter = new VideoConsultationStreamingFilter();

    ConsultationCallScreen(BaseFragmentActivity activity, CameraCtrl cameraCtrl) {
        super(activity, cameraCtrl);
        setBottomGroupVisible(true);
        cameraButtonGroup.show();

        // The preview starts and the preview-mode dialog appears during construction.
        onQueryFinished(cameraCtrl);
        // The back button leaves the screen directly through exitCall, skipping the staged
        // unwinding that hangUp performs.
        backButton.setOnClickListener(this::onProductsContainerClick);
        // The timer's disposable is handed to the activity, so the timer lives as long as the
        // activity, not as long as this object.
        this.activity.addDisposable(startCallTimer());
        loadBrandLogo(meetingInfo.getBrandLogoUrl());
    }

    private void onProductsContainerClick(View view) {
        exitCall();
    }

    private void showPreviewModeDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.preview_mode)
                .setMessage(R.string.enter_preview_mode_message)
                .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).show();
    }

    @Override
    void onQueryFinished(CameraCtrl cameraCtrl) {
        super.onQueryFinished(cameraCtrl);
        cameraCtrl.startPreview();
        checkCategoriesAndShowMakeupPanel();
        // onQueryFailed shows the same dialog, so the preview-mode notice appears whether the
        // query succeeds or fails.
        showPreviewModeDialog();
    }

    @Override
    void onQueryFailed(Throwable e) {
        super.onQueryFailed(e);
        showPreviewModeDialog();
    }

    @Override
    void onPreviewReady() {
    }

    @Override
    void onCallReady() {
        subPreviewArea.setVisibility(View.GONE);
        othersName.setVisibility(View.GONE);
        hangupButtonWhenPanelOpen.setVisibility(View.GONE);
        // Replaces bottomGroup with a group of these seven views, after the sub preview, the other
        // party's name and the panel hang-up button have been hidden.
        bottomGroup = ViewGroupFinder.of(switchCamButton, backButton, previewModeText,
                checkoutCartButton, checkoutCartIndicatorText, callDuration, brandLogo);
    }

    @Override
    void setWebViewShown(boolean shown) {
        // The bottom controls and the web view take turns. Opening the web view hides the
        // controls, the camera panel and the bottom panel group. Closing it shows the controls
        // again and brings back the makeup panel.
        setBottomGroupVisible(!shown);
        if (shown) {
            webViewComponent.setVisibility(View.VISIBLE);
            cameraPanelContainer.setVisibility(View.INVISIBLE);
            bottomPanelGroup.hide();
        } else {
            webViewComponent.setVisibility(View.INVISIBLE);
            checkCategoriesAndShowMakeupPanel();
        }
    }

    @Override
    public void showProductsPanel(String brandId, boolean needRetry) {
        // The main preview click area is made visible before the base class opens the panel.
        mainPreviewClickArea.setVisibility(View.VISIBLE);
        super.showProductsPanel(brandId, needRetry);
    }

    /**
     * These fixed answers tell the base class there is no remote side. The call is never over, the
     * remote is never muted and sends no video, and local video is always reported as present.
     */
    @Override
    boolean isCallOver() {
        return false;
    }

    @Override
    public boolean isRemoteMuted() {
        return false;
    }

    @Override
    public boolean hasLocalVideo() {
        return true;
    }

    @Override
    boolean isRemoteVideoEnabled() {
        return false;
    }

    @Override
    void resetCallUi() {
    }

    @Override
    ImageFilter getGpuRenderer() {
        return streamingFilter;
    }

    @Override
    GpuImageEvents.Listener<? super GpuImageEvents.Frame> getPreviewCallback() {
        return streamingFilter;
    }

    @Override
    boolean isCallEnding() {
        // The preview has no call to end.
        return false;
    }

    @Override
    public boolean hangUp() {
        // Handles back in stages, and each stage consumes the press: web view history first, then
        // closing the web view, then hiding an open products panel, and only then leaving the
        // screen. When productPanelTypeHelper.pass() is false, nothing is handled and false is
        // returned.
        if (productPanelTypeHelper.pass()) {
            if (isWebViewOpened()) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    closeWebView();
                }
                return true;
            } else if (hideProductsPanel()) {
                return true;
            } else {
                exitCall();
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    private void exitCall() {
        // When navigateBack returns false, the home screen is opened and this activity is
        // finished, so the user still leaves the screen.
        if (!ActivityNavigator.navigateBack(activity)) {
            ActivityNavigator.navigateToHome((Context) activity);
            activity.finish();
        }
    }

    @Override
    boolean isCameraActive() {
        return false;
    }

    @Override
    ListenableFuture<Void> onMessageReceived(BaseMessage msg) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @Override
    ListenableFuture<Void> onMessageError(MessageHelper.Error error) {
        return Futures.immediateFailedFuture(new IllegalStateException("not implemented"));
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    long getBaId() {
        try {
            // Returns the signed-in user id, or -1 when it is null or reading it throws. getUserId
            // is called twice, once for the null check and once for the value.
            return AccountManager.getUserId() != null ? AccountManager.getUserId() : -1L;
        } catch (Throwable e) {
            return -1L;
        }
    }

    @Override
    void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation) {
        // do nothing.
    }

    @Override
    void onSkuAction(SkuUnit skuUnit, int index) {
        // do nothing
    }

    @Override
    void unregisterMessageHandler(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        // do nothing
    }
    @Override
    @SuppressWarnings("unchecked")
    void registerMessageHandler(Class<? extends BaseMessage> clazz, MessageHelper.MessageListener<? extends BaseMessage> listener) {
        // do nothing
    }

    @Override
    public void onCallConnected() {
        // do nothing
    }

    @Override
    public void onCallDisconnected() {
        // do nothing
    }

    @Override
    void refreshCallState() {
        // do nothing
    }

    @Override
    public void onLookSelected(String lookGuid) {
        // do nothing
    }

    @Override
    public void onLookLoaded(String lookGuid) {
        // do nothing
    }
}
