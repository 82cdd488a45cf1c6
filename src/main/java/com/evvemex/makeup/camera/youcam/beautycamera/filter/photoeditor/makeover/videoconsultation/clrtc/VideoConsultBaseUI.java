/*
 * Runs the shared screen of a video call. The constructor looks up every view from the host
 * activity, wires the capture and camera-switch buttons, builds the shopping cart widget with its
 * checkout callback, and then hands control to the subclass through onCallReady. Subclasses supply
 * call state and messaging through the abstract methods; this class handles the product query, the
 * call timer, the category and products panels, and an embedded WebView for shop, sample, info and
 * checkout pages. The WebView and its JavaScript bridge are rebuilt by every loadWebView and
 * dropped by closeWebView, and the cookies of every URL recorded in visitedUrls are handed to the
 * cart widget on close. A capture goes from CameraCtrl.capture to a two-second preview, then a
 * bitmap export, and then, when makeup is applied, a saved look recorded under getBaId.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;
import com.torletro.beautycircle.controller.fragment.YcsShopFragment;
import com.torletro.beautycircle.utility.CartSummaryHolder;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.js.JsUrlHandler;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.torletro.clgpuimage.GpuImageEvents;
import com.torletro.clgpuimage.GpuImageRenderer;
import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMK1To1TryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneDuringTheCallEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.LoadingHandle;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.WebViewHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuActionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.MessageHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.msg.model.BaseMessage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit.LookSaver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.ProductListDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlUtils;
import com.pf.common.utility.UriUtils;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.UrlParser;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import w.AutoResizeTextView;
import widget.PfWebView;
import w.dialogs.AlertDialog;

public abstract class VideoConsultBaseUI implements SkuActionListener {
   final ImageView cameraOffOthersAvatar;
   /**
    * Bridge bound to the current webView. It is created together with the view in loadWebView and
    * set to null in closeWebView, which is why the lifecycle event methods check it for null.
    */
   private com.torletro.beautycircle.utility.js.JsBridge webJsHandler;
   /**
    * Not assigned anywhere in this class, unlike the other ViewGroupFinder fields, which are all
    * built in the constructor.
    */
   ViewGroupFinder bottomGroup;
   private final TextView cameraOffCallDuration;
   final TextView othersName;
   /**
    * Set only by showProductsPanel; the slide-out listener in hideProductsPanel calls
    * onPanelHiding on whichever instance was set last.
    */
   private ProductListDialog productsFragment;
   private final CookieManager cookieManager;
   final TextView cameraOffOthersName;
   final View productsContainer;
   final ShoppingCartWidget shoppingCartWidget;
   /**
    * Look IDs saved during this call, appended by onLookStored on an io thread.
    */
   final ArrayList<String> savedLookIds;
   final AutoResizeTextView teachingModeMessageText;
   final View backButton;
   final View bottomContainer;
   final View noCamButton;
   final View tryOnMakeupButton;
   private final View backgroundMask;
   /**
    * Held weakly. Every use reads get() and then either skips its work or reports a failure when
    * the controller has been collected.
    */
   final WeakReference<CameraCtrl> cameraCtrlRef;
   /**
    * Holds the System.nanoTime() value taken by the latest startCallTimer call, and 0 before the
    * first call.
    */
   private final AtomicLong startNanos;
   final View preselectedInfo;
   final ViewGroup mainPreviewContainer;
   final View muteButton;
   final TextView mainPreviewMaskText;
   final View subPreviewArea;
   final View previewModeText;
   final ImageView switchCamButton;
   final ImageView brandLogo;
   final View subPreviewOffMask;
   final View hangupCenterButton;
   final View bothCameraOffView;
   final ViewGroup mainBackPreviewOffMaskContainer;
   final ViewGroup mainForePreviewOffMaskContainer;
   final View hangupButtonWhenPanelOpen;
   final ViewGroupFinder cameraZoomFocusGroup;
   final View tryOnMakeupIndicator;
   final View checkoutCartButton;
   final View mainPreviewClickArea;
   final TextView callDuration;
   final BaseFragmentActivity activity;
   final View mainPreviewOffMask;
   final View hangupButton;
   final View webViewComponent;
   /**
    * Replaced by a new view on every loadWebView and set to null by closeWebView.
    */
   WebView webView;
   private final ImageView captureImage;
   final ViewGroupFinder cameraButtonGroup;
   private final View captureImageArea;
   final ViewGroupFinder bottomPanelGroup;
   final TextView checkoutCartIndicatorText;
   final ViewGroup remoteViewPanel1;
   /**
    * URLs of pages that finished loading in any WebView this screen has created. Being a set, a
    * repeated URL is stored once; nothing in this class removes entries.
    */
   private final Collection<String> visitedUrls;
   private final WebViewHelper webViewHelper;
   private final TextView customToast;
   final View cameraPanelContainer;
   final ViewGroup remoteViewPanel0;
   private final ViewGroup webViewContainer;
   final View captureButton;
   /**
    * Built by PermissionChecker.of from the host activity; its pass() gates the products panel and
    * the custom URL handling in the WebView client.
    */
   final ActivityChecker.HangUpFilter productPanelTypeHelper;
   /**
    * Read from the MEETING_INFO parcelable extra. The constructor dereferences it while building
    * the cart widget, so the launching intent must carry it.
    */
   final MeetingInfo meetingInfo;
   final TextView messageNote;
   final View subPreviewMuteOnlyIcon;
   final View subPreviewMuteIcon;

   /**
    * Must run with a fully inflated activity layout, since every findView call below reads the
    * activity's views immediately.
    */
   VideoConsultBaseUI(BaseFragmentActivity hostActivity, CameraCtrl cameraCtrl) {
      // The activity field is assigned inside this first statement, so it is set before any
      // findView call, which reads it.
      this.productPanelTypeHelper = PermissionChecker.of(this.activity = hostActivity);
      this.savedLookIds = new ArrayList<>();
      this.visitedUrls = new HashSet<>();
      this.cookieManager = CookieManager.getInstance();
      this.startNanos = new AtomicLong(0L);
      this.meetingInfo = (MeetingInfo)this.activity.getIntent().getParcelableExtra("MEETING_INFO");
      this.cameraCtrlRef = new WeakReference<>(cameraCtrl);
      this.webViewComponent = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.web_view_component);
      this.webViewHelper = new WebViewHelper(this.activity);
      this.webViewContainer = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.web_view_container);
      // When the helper reports a close, the page is torn down through closeWebView, the same path
      // the back action host uses.
      this.webViewHelper.setOnCloseListener(this::closeWebView);
      this.customToast = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.customToast);
      this.bottomContainer = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.bottomContainer);
      this.cameraPanelContainer = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.cameraPanelContainer);
      // The bottom container and the camera panel container move together as one group; both stay
      // hidden until updateOnlyPanelContainer shows them.
      this.bottomPanelGroup = ViewGroupFinder.of(new View[]{this.bottomContainer, this.cameraPanelContainer});
      this.bottomPanelGroup.hide();
      this.teachingModeMessageText = (AutoResizeTextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.teaching_mode_message_text);
      this.messageNote = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.message_note);
      this.othersName = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.others_name);
      this.switchCamButton = (ImageView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.switch_cam_button);
      this.callDuration = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.call_duration);
      this.brandLogo = (ImageView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.brand_logo);
      this.captureButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.capture_button);
      this.captureButton.setOnClickListener(this.activity.getDialogLock().wrap(new VideoConsultBaseUI.CaptureClickListener()));
      // Only a device with exactly one camera hides the switch button and leaves it
      // without a listener.
      if (Camera.getNumberOfCameras() == 1) {
         this.switchCamButton.setVisibility(View.GONE);
      } else {
         this.switchCamButton.setOnClickListener(this.activity.getDialogLock().wrap(new VideoConsultBaseUI.SwitchCameraListener()));
      }

      this.checkoutCartButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.checkout_cart_button);
      this.checkoutCartIndicatorText = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.checkout_cart_indicator_text);
      this.hangupButtonWhenPanelOpen = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.hangup_button_when_panel_open);
      this.backButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.back_button);
      this.previewModeText = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.preview_mode_text);
      this.tryOnMakeupIndicator = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.try_on_makeup_indicator);
      this.tryOnMakeupButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.try_on_makeup);
      this.muteButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.mute_button);
      this.hangupCenterButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.hangup_center_button);
      this.noCamButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.no_cam_button);
      this.hangupButton = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.hangup_button);
      // The four call buttons are grouped so they can be shown or hidden together.
      this.cameraButtonGroup = ViewGroupFinder.of(new View[]{this.tryOnMakeupButton, this.muteButton, this.hangupCenterButton, this.hangupButton});
      this.mainPreviewContainer = (ViewGroup)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.main_preview_container);
      this.mainForePreviewOffMaskContainer = (ViewGroup)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.main_fore_preview_off_mask_container);
      this.mainBackPreviewOffMaskContainer = (ViewGroup)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.main_back_preview_off_mask_container);
      this.mainPreviewOffMask = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.main_preview_off_mask);
      this.mainPreviewMaskText = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.main_preview_mask_text);
      this.mainPreviewClickArea = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.main_preview_click_area);
      this.remoteViewPanel0 = (ViewGroup)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.remoteViewPanel0);
      this.remoteViewPanel1 = (ViewGroup)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.remoteViewPanel1);
      this.subPreviewOffMask = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.sub_preview_off_mask);
      this.subPreviewMuteIcon = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.sub_preview_mute_icon);
      this.subPreviewMuteOnlyIcon = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.sub_preview_mute_only_icon);
      this.subPreviewArea = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.sub_preview_area);
      this.backgroundMask = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.video_consultation_background_mask);
      this.productsContainer = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.video_consultation_products_container);
      this.productsContainer.setOnClickListener((view) -> {
         this.onProductsContainerClick(view);
      });
      this.captureImage = (ImageView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.imgCapture);
      this.captureImageArea = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.imgCaptureArea);
      // The zoom and focus views are looked up through the activity rather than through findView.
      this.cameraZoomFocusGroup = ViewGroupFinder.fromActivity(this.activity, Integer.valueOf(R.id.cameraZoomView), Integer.valueOf(R.id.focusAreaView));
      this.bothCameraOffView = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.bothCameraOffView);
      this.cameraOffOthersAvatar = (ImageView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.cameraOffOthersAvatar);
      this.cameraOffOthersName = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.cameraOffOthersName);
      this.cameraOffCallDuration = (TextView)this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.cameraOffCallDuration);
      this.preselectedInfo = this.findView(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.preselectedInfo);
      // The widget counts items into the indicator text, reports checkout through the callback
      // below, and is tagged with the meeting ID as its campaign.
      this.shoppingCartWidget = (new ShoppingCartWidget.Builder(this.activity, this.checkoutCartButton)).setCountView(this.checkoutCartIndicatorText).setCheckoutCallback(new FutureCallback<String>() {
         @Override
         public void onSuccess(String checkoutUrl) {
            this.handleCheckout(checkoutUrl);
         }

         public void handleCheckout(String checkoutUrl) {
            // The call UI is torn down and the helper hidden before the checkout page is loaded
            // into a fresh WebView.
            VideoConsultBaseUI.this.onCallDisconnected();
            VideoConsultBaseUI.this.webViewHelper.hide();
            UrlParser parser = new UrlParser(checkoutUrl);
            // Example: with meetingId as "m", userId as 12, peerId as 34 and the ba flag set, the campaign is
            // "m@12@34". With the flag clear, the last two swap, giving "m@34@12".
            StringBuilder campaign = (new StringBuilder()).append(VideoConsultBaseUI.this.meetingInfo.meetingId).append("@");
            StringBuilder participants;
            long lastId;
            if (VideoConsultBaseUI.this.meetingInfo.ba) {
               participants = (new StringBuilder()).append(VideoConsultBaseUI.this.meetingInfo.userId);
               participants.append("@");
               lastId = VideoConsultBaseUI.this.meetingInfo.peerId;
            } else {
               participants = (new StringBuilder()).append(VideoConsultBaseUI.this.meetingInfo.peerId);
               participants.append("@");
               lastId = VideoConsultBaseUI.this.meetingInfo.userId;
            }

            // participants already holds the middle ID and "@", so appending lastId completes the
            // three-part campaign value.
            parser.addParameter("utm_campaign", campaign.append(participants.append(lastId).toString()).toString());
            String url = parser.build();
            Log.d("VideoConsultBaseUI", "OnCheckoutCartCallback: " + url);
            VideoConsultBaseUI.this.loadWebView(url);
         }

         @Override
         public void onFailure(Throwable error) {
            Log.e("VideoConsultBaseUI", "shoppingCartWidget checkout cart server response error.", error);
         }
      }).setSourceType(ShoppingCartWidget.SourceType.UNDEFINE).setAffiliateType(ShoppingCartWidget.AffiliateType.ONE_ON_ONE_DURING_CALL).setCampaign(this.meetingInfo.meetingId).build();
      // getBaId is abstract and runs here during base construction, so its subclass implementation
      // must not depend on the subclass's own field initializers.
      this.shoppingCartWidget.setBaId(this.getBaId());
      // Called last, once every base field exists. By Java rules the subclass's field initializers
      // have not run yet at this point.
      this.onCallReady();
   }

   private void onProductsContainerClick(View view) {
      // The boolean result is dropped: a tap while the panel is hidden, or while pass() fails,
      // does nothing.
      this.hideProductsPanel();
   }

   private void saveCapturedLook(LiveMakeupCtrl.ImageHolder capture) {
      // A look is saved only when all four hold: an active camera session, at least one applied
      // mode, makeup on the captured frame, and a non-empty SKU list. Otherwise only the
      // photo-saved toast appears, since the image export has already succeeded.
      if (CameraSessionManager.getInstance().isSessionActive() && !CameraSessionManager.getInstance().getAppliedModes().isEmpty() && capture.hasMakeup && !CollectionUtils2.isEmpty((Collection)capture.skuGuids)) {
         // The captured SKU GUIDs are put in StatusManager before
         // MakeupDataFactory.createMakeupData runs; onComplete and onSaveLookError reset them to
         // an empty list.
         StatusManager.getInstance().setSelectedSkuGuids((Collection)capture.skuGuids);
         DataEditCenter makeupData = MakeupDataFactory.createMakeupData();
         // The name is generated off the main thread; a failure goes to onSaveLookError, which
         // also resets the selected SKU GUIDs.
         TemplateUtils.generateOneOnOneLookName().observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe((Consumer<String>)(lookName) -> {
            this.saveLookWithName(makeupData, capture, lookName);
         }, (Consumer<Throwable>)VideoConsultBaseUI::onSaveLookError);
      } else {
         this.showToast(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.photo_saved);
      }
   }

   private void saveLookWithName(DataEditCenter makeupData, LiveMakeupCtrl.ImageHolder capture, String lookName) throws Exception {
      // The final true is passed straight to LookSaver.saveLook along with the captured bitmap and
      // the generated name.
      FutureBinder.bind(LookSaver.saveLook(makeupData, capture.bitmap, lookName, true), new FutureResultListener() {
         @Override
         public void onComplete() {
            StatusManager.getInstance().setSelectedSkuGuids((Collection)Collections.emptyList());
         }

         @Override
         public void onFailure(Throwable error) {
            ToastUtils.show((CharSequence)("error:" + error));
            Log.e("VideoConsultBaseUI", "[saveLook] failed", error);
         }

         // The save callback may arrive on any thread (CallingThread.ANY), so the follow-up work
         // is run through a Completable on Schedulers.io().
         public void storeLook(String lookId) {
            Completable.fromAction((Action)(() -> {
               this.onLookStored(lookId);
            })).subscribeOn(Schedulers.io()).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_LOGGER);
         }

         private void onLookStored(String lookId) throws Exception {
            VideoConsultationUtility.Logger.info("VideoConsultBaseUI", "[saveLook] look saved.");
            long baId = VideoConsultBaseUI.this.getBaId();
            // A zero getBaId or an empty look ID leaves the session look, the saved-looks
            // preference and savedLookIds untouched; only the info line is logged.
            if (baId != 0L && !TextUtils.isEmpty(lookId)) {
               CameraSessionManager.getInstance().setLookGuid(lookId);
               CameraSessionManager.getInstance().setLook(PanelDataCenter.getLookData(lookId));
               CameraSessionManager.getInstance().setLookModified(false);
               // The look is recorded in preferences under the getBaId value whether or not
               // meetingInfo.ba is set.
               PreferenceHelper.SavedLooks.add(baId, lookId);
               // savedLookIds grows only when meetingInfo.ba is set; duplicates are not filtered.
               if (VideoConsultBaseUI.this.meetingInfo.ba) {
                  VideoConsultBaseUI.this.savedLookIds.add(lookId);
               }

               // This code runs on an io thread, so the toast that touches the customToast view is
               // posted through AppContext.post.
               AppContext.post((Runnable)(() -> {
                  this.notifyLookSaved();
               }));
            } else {
               VideoConsultationUtility.Logger.info("VideoConsultBaseUI", "[saveLook] invalid BA ID, saved look map not updated.");
            }

         }

         private void notifyLookSaved() {
            VideoConsultBaseUI.this.showToast(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.look_saved);
         }

         @Override
         public void onSuccess(Object lookId) {
            // The future's result is cast to String, so saveLook must produce the look ID as a
            // string.
            this.storeLook((String)lookId);
         }
      }, CallingThread.ANY);
   }

   private static void onSaveLookError(Throwable error) throws Exception {
      // Clears the SKU selection set before name generation, matching the reset done by onComplete
      // on the save path.
      StatusManager.getInstance().setSelectedSkuGuids((Collection)Collections.emptyList());
      ToastUtils.show((CharSequence)("error:" + error));
      VideoConsultationUtility.Logger.error("VideoConsultBaseUI", "[saveLook] generateOneOnOneLookName failed. " + error);
   }

   /**
    * The query source depends on VideoConsultationUtility.getInstance().isProductsPerMeeting(). The subscription is registered
    * through the activity's addDisposable.
    */
   final void queryProducts(final LoadingHandle progress) {
      // Raw Single, so the chain below relies on the explicit casts of its lambdas.
      Single productsQuery;
      if (VideoConsultationUtility.getInstance().isProductsPerMeeting()) {
         productsQuery = VideoConsultationUtility.getInstance().queryMeetingProducts(this.meetingInfo);
      } else {
         productsQuery = VideoConsultationUtility.getInstance().queryBrandProducts(this.meetingInfo.brandId, this.meetingInfo.ba);
      }

      // Registering through addDisposable ties the subscription to the activity. Work runs on io,
      // results arrive on the main thread, and doFinally closes the loading handle on success,
      // error or disposal alike.
      this.activity.addDisposable(productsQuery
              .flatMapObservable((Function<DoNetworkBrand.ProductObjects, ObservableSource>)(VideoConsultBaseUI::productObservable))
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeOn(Schedulers.io())
              .doFinally(progress::close)
              .subscribe((Consumer<Boolean>)(this::onQueryFlowNext), (Consumer<Throwable>)this::onQueryFailed));
   }

   /**
    * The product objects themselves are ignored. The utility's productPanelReady stream is used when
    * productPanelTypeHelper.isWaitingForPanel() holds; otherwise a single true is emitted.
    */
   private static ObservableSource productObservable(DoNetworkBrand.ProductObjects products) throws Exception {
      // When the panel stream is used, onQueryFlowNext runs once for each value that stream emits,
      // not once per query.
      return (ObservableSource)(VideoConsultationUtility.getInstance().productPanelTypeHelper.isWaitingForPanel() ? VideoConsultationUtility.getInstance().productPanelReady : Observable.just(Boolean.valueOf(true)));
   }

   /**
    * The emitted Boolean is not read; every emission triggers the finish hook.
    */
   private void onQueryFlowNext(Boolean result) throws Exception {
      CameraCtrl cameraCtrl = this.cameraCtrlRef.get();
      if (cameraCtrl != null) {
         this.onQueryFinished(cameraCtrl);
      } else {
         // A collected controller is reported through onQueryFailed. Its cause is not a
         // NoConnectionException, so this only shows the generic dialog in debug builds.
         this.onQueryFailed(new IllegalStateException("mCameraCtrl.get() is null"));
      }

   }

   /**
    * Subclass hook for a finished query; the base version only passes the message to
    * DoNetworkManager and Log.
    */
   void onQueryFinished(CameraCtrl cameraCtrl) {
      DoNetworkManager.getInstance().d("VideoConsultBaseUI", "doQueryFlow finish");
      Log.d("VideoConsultBaseUI", "doQueryFlow finish");
   }

   void onQueryFailed(Throwable error) {
      DoNetworkManager.getInstance().e("VideoConsultBaseUI", "doQueryFlow error: " + error);
      Log.e("VideoConsultBaseUI", "doQueryFlow error: ", error);
      // Only the cause is checked, so a NoConnectionException that arrives unwrapped takes the
      // generic branch.
      if (error.getCause() instanceof YMKNetworkAPI.NoConnectionException) {
         // The dialog's button ends the call through hangUp; no query is issued again.
         VideoConsultationUtility.showErrorDialog(this.activity, (dialog, which) -> {
            this.retryAfterNoConnection(dialog, which);
         });
      } else if (AppContext.isDebug()) {
         // The generic dialog appears only when AppContext.isDebug() holds; otherwise the error is only
         // logged.
         VideoConsultationUtility.showErrorDialog(this.activity, AppContext.get().getResources().getString(R.string.more_error) + "\n" + error, (dialog, which) -> {
            this.retryAfterError(dialog, which);
         });
      }

   }

   private void retryAfterNoConnection(DialogInterface dialog, int which) {
      // Both dialog paths end in hangUp, so after a failed query the only way out of the dialog
      // ends the call.
      this.hangUp();
   }

   private void retryAfterError(DialogInterface dialog, int which) {
      this.hangUp();
   }

   /**
    * bottomGroup is not assigned in this class, so a subclass must set it before this is called.
    * The cart indicator stays hidden while its text is empty, even when the group is
    * shown.
    */
   void setBottomGroupVisible(boolean visible) {
      this.bottomGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
      // Here the indicator is only ever hidden. Making it visible again is left to other code.
      if (TextUtils.isEmpty(this.checkoutCartIndicatorText.getText())) {
         this.checkoutCartIndicatorText.setVisibility(View.GONE);
      }

   }

   final Intent getBackTargetIntent() {
      // The extra key is a string resource. The result is null when the launching intent has no
      // such extra.
      return (Intent)this.activity.getIntent().getParcelableExtra(AppContext.get().getResources().getString(R.string.BACK_TARGET_INTENT));
   }

   Disposable startCallTimer() {
      // Resetting startNanos makes the shown duration count from this call; each restart starts
      // again from zero.
      this.startNanos.set(System.nanoTime());
      // Ticks start one second after subscription and are handled on the main thread. takeWhile
      // completes the stream at the first tick where isCallOver holds, and that tick does not
      // update the text. The caller owns the returned Disposable.
      return Observable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).takeWhile((Predicate<Long>)((tick) -> {
         return this.shouldContinueTimer(tick);
      })).subscribe((Consumer<Long>)((tick) -> {
         this.updateCallDuration(tick);
      }), (Consumer<Throwable>)VideoConsultBaseUI::showTimerError);
   }

   private boolean shouldContinueTimer(Long tick) throws Exception {
      return !this.isCallOver();
   }

   private void updateCallDuration(Long tick) throws Exception {
      // Elapsed time comes from nanoTime rather than the tick count, so a delayed or dropped tick
      // does not make the shown duration drift.
      long elapsedNanos = System.nanoTime() - this.startNanos.get();
      // Example: 125,000,000,000 ns elapsed becomes 125,000 ms before VideoConsultationUtility.formatCallDuration
      // formats it. Both the main duration text and the camera-off duration text get the same
      // string.
      String durationText = VideoConsultationUtility.formatCallDuration(TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
      this.callDuration.setText(durationText);
      this.cameraOffCallDuration.setText(durationText);
   }

   private static void showTimerError(Throwable error) throws Exception {
      // A timer error is only toasted; the stream has ended at that point and nothing restarts it.
      ToastUtils.show(error.toString());
   }

   /**
    * An empty category list changes nothing. With a single category, an ONLY_ONE_MAKEUP type and
    * utility.isSingleCategoryPanelEnabled() false, this returns before any panel is shown. The panel is then hidden while a
    * web page is open.
    */
   void checkCategoriesAndShowMakeupPanel() {
      VideoConsultationUtility.Logger.debug("VideoConsultBaseUI", "[checkProvidedCategoriesAndShowMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productPanelTypeHelper.getTypes());
      VideoConsultationUtility utility = VideoConsultationUtility.getInstance();
      VideoConsultationUtility.ProductPanelTypeHelper typeHelper = utility.productPanelTypeHelper;
      List<LiveCategoryCtrl.LiveCategory> categories = VideoConsultationUtility.getInstance().getProvidedCategories();
      if (!categories.isEmpty()) {
         // With one category, setCategories is never called; that is done only when there are two
         // or more.
         if (categories.size() == 1) {
            if (typeHelper.hasType(VideoConsultationUtility.ProductType.ONLY_ONE_MAKEUP) && !utility.isSingleCategoryPanelEnabled()) {
               return;
            }

            this.updateOnlyPanelContainer();
         } else {
            // Example: two categories show the containers through updateOnlyPanelContainer, pass
            // both to setCategories, and then make the panel visible, or hide it while a web page
            // is open.
            this.updateOnlyPanelContainer();
            CameraCtrl categoryCtrl = this.cameraCtrlRef.get();
            if (categoryCtrl != null) {
               categoryCtrl.setCategories(categories);
            }
         }

         CameraCtrl panelCtrl = this.cameraCtrlRef.get();
         if (panelCtrl != null) {
            // Panel visibility follows the web page state at the moment of the call; closing the
            // page later does not change it here.
            panelCtrl.setPanelVisibility(this.isWebViewOpened() ? View.GONE : View.VISIBLE);
         }
      }

   }

   /**
    * While a web page is open only bottomPanelGroup.hide() runs. Otherwise the camera panel is always
    * shown, and the bottom container is hidden only when the intent extra WITHOUT_BOTTOM_CONTAINER
    * is true; missing extras count as false.
    */
   void updateOnlyPanelContainer() {
      VideoConsultationUtility.Logger.debug("VideoConsultBaseUI", "[isOnlyPanelContainer] isWebViewOpened=" + this.isWebViewOpened());
      if (this.isWebViewOpened()) {
         // hide() covers both the bottom container and the camera panel container.
         this.bottomPanelGroup.hide();
      } else {
         Bundle extras = this.activity.getIntent().getExtras();
         boolean withoutBottomContainer;
         if (extras != null && extras.getBoolean("WITHOUT_BOTTOM_CONTAINER", false)) {
            withoutBottomContainer = true;
         } else {
            withoutBottomContainer = false;
         }

         this.bottomContainer.setVisibility(withoutBottomContainer ? View.GONE : View.VISIBLE);
         this.cameraPanelContainer.setVisibility(View.VISIBLE);
      }

   }

   public ShoppingCartWidget getShoppingCartWidget() {
      return this.shoppingCartWidget;
   }

   <V extends View> V findView(int id) {
      // The generic return type is inferred at each call site, so asking for the wrong view type
      // throws ClassCastException where the result is assigned.
      return this.activity.findViewById(id);
   }

   boolean hideProductsPanel() {
      // Returns true only when the hide animations have started; the container stays VISIBLE until
      // the slide-out ends.
      if (this.productsContainer != null && this.productsContainer.getVisibility() == View.VISIBLE && this.productPanelTypeHelper.pass()) {
         Animation slideOut = AnimationUtils.loadAnimation(AppContext.get(), R.anim.slide_out_bottom);
         Animation fadeOut = AnimationUtils.loadAnimation(AppContext.get(), R.anim.bc_fade_out);
         slideOut.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
               VideoConsultBaseUI.this.productsContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
               // Runs when the slide starts, so the fragment learns about the hide before the
               // container is set to GONE.
               VideoConsultBaseUI.this.productsFragment.onPanelHiding();
            }
         });
         fadeOut.setAnimationListener(new ViewAnimationUtils.SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
               VideoConsultBaseUI.this.backgroundMask.setVisibility(View.GONE);
            }
         });
         // The two animations run together, and each listener hides only its own view when that
         // animation ends.
         this.productsContainer.startAnimation(slideOut);
         this.backgroundMask.startAnimation(fadeOut);
         return true;
      } else {
         return false;
      }
   }

   void showHangUpConfirmDialog(Runnable onConfirmed) {
      (new AlertDialog.Builder(this.activity)).setDefaultStyle().setPositiveButton(R.string.yes_hang_up, (dialog, which) -> {
         onHangUpConfirmed(onConfirmed, dialog, which);
      }).setNegativeButton(R.string.camera_live_preview_disable, (dialog, which) -> {
         onHangUpCancelled(dialog, which);
      }).setMessage(R.string.end_this_call).create().show();
   }

   private static void onHangUpConfirmed(Runnable onConfirmed, DialogInterface dialog, int which) {
      VideoConsultationUtility.Logger.debug("VideoConsultBaseUI", "hangUpWithConfirmDialog clicked");
      dialog.dismiss();
      onConfirmed.run();
   }

   private static void onHangUpCancelled(DialogInterface dialog, int which) {
      dialog.dismiss();
   }

   private void setupWebView() {
      // loadWebView assigns the new view before calling this, so the client and settings are in
      // place before the first loadUrl.
      if (this.webView == null) {
         Log.e("VideoConsultBaseUI", "setupWebView, mWebView is null!");
      } else {
         this.webView.setWebViewClient(new WebViewClient() {
            // Created lazily on the first host that no earlier check matched, then reused for
            // every later URL in this WebView.
            private JsUrlHandler shopHandler;

            @Override
            public void onPageFinished(WebView view, String url) {
               super.onPageFinished(view, url);
               // Every finished URL is kept for cookie collection in closeWebView; the set stops
               // repeated loads of one page from being stored twice.
               VideoConsultBaseUI.this.visitedUrls.add(url);
            }

            // This runs only when productPanelTypeHelper.pass() holds; otherwise the WebView loads
            // every URL itself. The checks go in order: app-action hosts, then custom schemes,
            // then any non-http(s) scheme, which goes to Intents.openUri. Plain http and https pages
            // stay in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               if (!VideoConsultBaseUI.this.productPanelTypeHelper.pass()) {
                  return false;
               } else {
                  boolean handled = true;

                  Uri uri;
                  try {
                     String message;
                     if (url != null) {
                        message = (new StringBuilder()).append("WebView shouldOverrideUrlLoading:").append(url).toString();
                     } else {
                        message = (new StringBuilder()).append("WebView shouldOverrideUrlLoading:").append("null").toString();
                     }

                     Log.d("VideoConsultBaseUI", message);
                     // For a null url, Uri.parse throws NullPointerException, and the catch below
                     // turns it into true, so the load is swallowed. A NullPointerException from
                     // either handler is treated the same way.
                     uri = Uri.parse(url);
                     if (uri == null) {
                        return false;
                     }

                     if (this.handleAppAction(uri)) {
                        return true;
                     }

                     if (this.handleCustomScheme(uri)) {
                        return true;
                     }
                  } catch (NullPointerException e) {
                     return true;
                  }

                  String scheme = uri.getScheme();
                  // An empty scheme, or anything other than http or https, goes to Intents.openUri. It
                  // returns true only when Intents.openUri handles the uri; otherwise it returns false
                  // and the WebView attempts the load itself.
                  if (TextUtils.isEmpty(scheme) || !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                     // Example: a "tel:" link goes to Intents.openUri and returns true when
                     // opened; a "ymk:" link returns true from handleCustomScheme before this
                     // point.
                     if (!Intents.openUri(VideoConsultBaseUI.this.activity, uri)) {
                        handled = false;
                     }

                     return handled;
                  } else {
                     return false;
                  }
               }
            }

            private boolean handleAppAction(Uri uri) {
               Log.i("VideoConsultBaseUI", "askShouldOverrideUrlLoading uri=" + uri);
               String host = uri.getHost();
               if (host != null) {
                  // Host checks go in a fixed order: back closes the page, layout toggles the top
                  // bar, redirect starts DeepLinkActivity with the whole uri, and web-ready
                  // notifies the bridge. Any other host is offered to the shop handler.
                  if (host.equals(ColorUtils.getString(R.string.bc_host_action_back))) {
                     VideoConsultBaseUI.this.closeWebView();
                     return true;
                  }

                  if (host.equals(ColorUtils.getString(R.string.bc_host_layout))) {
                     // A missing discovertopbar counts as false, which hides the top bar;
                     // discovertopbar=true shows it.
                     boolean discoverTopBar = uri.getBooleanQueryParameter("discovertopbar", false);
                     VideoConsultBaseUI.this.webViewHelper.setTopBarHidden(!discoverTopBar);
                     return true;
                  }

                  if (host.equals(ColorUtils.getString(R.string.bc_host_action_redirect))) {
                     Intent intent = (new Intent()).setClass(VideoConsultBaseUI.this.activity, DeepLinkActivity.class).setData(uri);
                     VideoConsultBaseUI.this.activity.startActivity(intent);
                     return true;
                  }

                  if (host.equals(ColorUtils.getString(R.string.host_web_ready))) {
                     // Uses the bridge of the view currently held in the field.
                     VideoConsultBaseUI.this.webJsHandler.notifyReady();
                     return true;
                  }

                  // shoppingCartWidget is final and built in the constructor, so the handler is
                  // created on the first unmatched host.
                  if (this.shopHandler == null && VideoConsultBaseUI.this.shoppingCartWidget != null) {
                     this.shopHandler = new YcsShopFragment.ShopUrlHandler("ymk", VideoConsultBaseUI.this.shoppingCartWidget.getSummaryHolder());
                  }

                  JsUrlHandler handler = this.shopHandler;
                  if (handler != null && handler.handle(uri)) {
                     return true;
                  }
               }

               return false;
            }

            private boolean handleCustomScheme(Uri uri) {
               String scheme = uri.getScheme();
               if (scheme != null) {
                  // Four schemes are recognised. Only "ymk" is opened here; the other three return
                  // false and so reach the non-http branch of shouldOverrideUrlLoading, which
                  // hands them to Intents.openUri.
                  if (!StringUtils.isEqual("ymk", scheme) && !StringUtils.isEqual("ycsbc", scheme) && !StringUtils.isEqual(ColorUtils.getString(R.string.bc_scheme), scheme) && !StringUtils.isEqual(ColorUtils.getString(R.string.bc_scheme_ybc), scheme)) {
                     return false;
                  } else {
                     // Parsed for all four schemes, but the result is read only on the "ymk" path.
                     DeepLinkParser.DeepLinkParseResult parseResult = DeepLinkParser.parse(uri);
                     if (StringUtils.isEqual("ymk", scheme)) {
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        if (!TextUtils.isEmpty(parseResult.host)) {
                           // The BACK_TARGET_FINISH extra is added only when the parsed deep link
                           // has a non-empty host.
                           intent.putExtra(ColorUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        }

                        VideoConsultBaseUI.this.activity.startActivity(intent);
                        return true;
                     } else {
                        return false;
                     }
                  }
               } else {
                  return false;
               }
            }
         });
         WebSettings settings = this.webView.getSettings();
         settings.setJavaScriptEnabled(true);
         // The platform exposes only methods marked @JavascriptInterface, so page script can call
         // notifyVideoEnd on "_WebView" and nothing else.
         this.webView.addJavascriptInterface(new JsBridge(), "_WebView");
         settings.setUseWideViewPort(true);
         settings.setLoadWithOverviewMode(true);
         settings.setBuiltInZoomControls(false);
         settings.setDisplayZoomControls(false);
         settings.setSupportZoom(true);
         // setMixedContentMode exists only from API 21.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         }

         // File URLs may not reach other origins or other files, and file access is off below,
         // while content URIs stay allowed.
         settings.setAllowUniversalAccessFromFileURLs(false);
         settings.setAllowFileAccessFromFileURLs(false);
         // The default user agent gets the package name, version name and UMA ID appended in
         // parentheses, separated by spaces.
         settings.setUserAgentString(settings.getUserAgentString() + " (" + Globals.getInstance().getPackageName() + " " + AppVersionInfo.getVersionName() + " " + UMAUniqueID.getId(AppContext.get()) + ")");
         settings.setDefaultTextEncodingName("utf-8");
         settings.setAppCacheEnabled(true);
         settings.setAllowFileAccess(false);
         settings.setAllowContentAccess(true);
         settings.setDomStorageEnabled(true);
         settings.setDatabaseEnabled(true);
         // The database path is the app's private "database" directory.
         settings.setDatabasePath(AppContext.get().getDir("database", Context.MODE_PRIVATE).getPath());
         File cacheDir = WebViewerActivity.getWebCacheDir(Globals.getInstance());
         // The app cache path is set only when WebViewerActivity supplies a directory; otherwise
         // the platform default stays.
         if (cacheDir != null) {
            settings.setAppCachePath(cacheDir.getPath());
         }

         // The mode set here is LOAD_CACHE_ELSE_NETWORK. The helper call below replaces it
         // with LOAD_DEFAULT whenever ConnectionUtils.isNetworkAvailable() holds, so the value that ends up in
         // effect comes from the helper.
         settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
         setWebViewCacheMode(settings, WebSettings.LOAD_CACHE_ELSE_NETWORK);
      }
   }

   /**
    * Only LOAD_CACHE_ELSE_NETWORK can be rewritten, and only to LOAD_DEFAULT when
    * ConnectionUtils.isNetworkAvailable() holds; any other mode is applied as given. Null settings are ignored.
    */
   private static void setWebViewCacheMode(WebSettings settings, int mode) {
      if (settings != null) {
         int cacheMode = mode;
         if (mode == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
            cacheMode = mode;
            if (ConnectionUtils.isNetworkAvailable()) {
               cacheMode = WebSettings.LOAD_DEFAULT;
            }
         }

         // Logs the mode that is actually applied, after any rewrite.
         Log.d("WebView updateCacheMode:" + cacheMode);
         settings.setCacheMode(cacheMode);
      }
   }

   /**
    * A uri with a query is opened at its RedirectUrl parameter, or at the fallback derived from
    * the whole uri when that parameter is absent. A uri without a query opens as is, unless
    * ActionUrlHelper.isActionUrl rejects it. A null or empty uri is never opened.
    */
   private void openWebViewForAction(URI uri, SkuUnit.SkuItem<?> item, YMK1To1TryoutEvent.Operation operation) {
      boolean valid = isValidUri(uri);
      String targetUrl = null;
      if (valid) {
         boolean showTitle = true;
         // Only the query case reads RedirectUrl, HideTopBar and ShowYMKTitle; a uri without a
         // query opens as itself.
         if (!TextUtils.isEmpty(uri.getQuery())) {
            UrlParser parser = new UrlParser(uri.toString());
            String redirectUrl = parser.getParameter("RedirectUrl");
            String hideTopBar = parser.getParameter("HideTopBar");
            String showYmkTitle = parser.getParameter("ShowYMKTitle");
            if (TextUtils.isEmpty(redirectUrl)) {
               // Reached when RedirectUrl is absent or empty; if UriUtils also yields nothing,
               // targetUrl stays null and the failure message is shown.
               redirectUrl = UriUtils.getRedirectUrl(uri.toString());
            }

            if (!TextUtils.isEmpty(redirectUrl)) {
               this.webViewHelper.showSearchWithText(redirectUrl);
               // The top bar is shown only when HideTopBar parses as false. Example: absent hides
               // it, "false" shows it, and "yes" parses as false and shows it.
               this.webViewHelper.setTopBarHidden(TextUtils.isEmpty(hideTopBar) || Boolean.valueOf(hideTopBar).booleanValue());
               // The title is shown only when ShowYMKTitle parses as true; absent or any other
               // text hides it.
               this.webViewHelper.setTitleVisible(TextUtils.isEmpty(showYmkTitle) || !Boolean.valueOf(showYmkTitle).booleanValue() ? false : showTitle);
               targetUrl = redirectUrl;
            }
         } else if (!ActionUrlHelper.isActionUrl(uri.toString())) {
            this.webViewHelper.showSearchWithText(uri.toString());
            this.webViewHelper.setTopBarHidden(true);
            targetUrl = uri.toString();
         }
      }

      // Any URL that is opened gets "hideTryItBtn=true" appended through ActionUrlHelper.appendQuery. When
      // nothing is opened, the message is logged and toasted, and item.getId() is read, so item must
      // not be null.
      if (targetUrl != null) {
         this.loadWebView(ActionUrlHelper.appendQuery(targetUrl, "hideTryItBtn=true"));
      } else {
         String message = "[openWebView] item action: open url failed, SKU ID:" + item.getId() + ", action: " + operation.name() + ", url: " + uri;
         Log.d("VideoConsultBaseUI", message);
         ToastUtils.show(message);
      }

   }

   void loadWebView(String url) {
      // Each call builds a fresh WebView and bridge instead of reusing the old ones.
      WebView previousView = this.webView;
      if (previousView != null) {
         // Destroy is posted, so it runs after this call has already removed the old view from the
         // container.
         AppContext.post((Runnable)previousView::destroy);
      }
      this.webView = new PfWebView(this.activity);
      this.webJsHandler = new com.torletro.beautycircle.utility.js.JsBridge(this.webView);
      // The new bridge gets a resume event, and the current cart ID and item count when a summary
      // exists, before its page starts loading.
      YouCamEvent.dispatchResume(this.webJsHandler);
      ShoppingCartWidget widget = this.shoppingCartWidget;
      if (widget != null) {
         CartSummaryHolder.CartSummary cartSummary = widget.getSummaryHolder().getSummary();
         if (cartSummary != null) {
            YouCamEvent.dispatchCartChanged(this.webJsHandler, cartSummary.getCartId(), cartSummary.getItemCount());
         }
      }

      this.webViewContainer.removeAllViews();
      this.webViewContainer.addView(this.webView);
      // Must follow addView and precede loadUrl so the first load goes through the custom client
      // and settings.
      this.setupWebView();
      this.webView.loadUrl(url);
      // The subclass switches the page UI on last, after the URL has been requested.
      this.setWebViewShown(true);
   }

   boolean isWebViewOpened() {
      // Reads only the component's visibility, which can differ from whether webView is non-null.
      return this.webViewComponent.getVisibility() == View.VISIBLE;
   }

   void closeWebView() {
      // Needs both an open component and a live view; otherwise it only logs and
      // setWebViewShown(false) is not called.
      if (!this.isWebViewOpened() || this.webView == null) {
         Log.e("VideoConsultBaseUI", "closeWebView error, isWebViewOpened=" + this.isWebViewOpened() + " mWebView=" + this.webView);
      } else {
         // Order: pause the page, clear its history, drop both fields, detach the view, and post
         // its destroy before reading cookies.
         YouCamEvent.dispatchPause(this.webJsHandler);
         this.webView.clearHistory();
         WebView closedView = this.webView;
         this.webView = null;
         this.webJsHandler = null;
         this.webViewContainer.removeAllViews();
         AppContext.post((Runnable)closedView::destroy);
         StringBuilder cookies = new StringBuilder();

         // Cookies of every URL in visitedUrls are joined into one string with no separator, in
         // the set's iteration order, and handed to the cart widget.
         for (String visitedUrl : this.visitedUrls) {
            String cookie = this.cookieManager.getCookie(visitedUrl);
            if (!TextUtils.isEmpty(cookie)) {
               cookies.append(cookie);
            }
         }

         this.shoppingCartWidget.setCookies(cookies.toString());
         this.setWebViewShown(false);
      }
   }

   /**
    * Each product action opens its own URI of the item, and the matching operation names the
    * action in the failure message when nothing opens.
    */
   @Override
   public void purchase(Activity hostActivity, SkuUnit.SkuItem<?> item) {
      this.openWebViewForAction(item.getShopUri(), item, YMK1To1TryoutEvent.Operation.SHOP_NOW);
   }

   @Override
   public void requestFreeSample(Activity hostActivity, SkuUnit.SkuItem<?> item) {
      this.openWebViewForAction(item.getSampleUri(), item, YMK1To1TryoutEvent.Operation.FREE_GIFT);
   }

   @Override
   public void requestMoreInfo(Activity hostActivity, SkuUnit.SkuItem<?> item) {
      this.openWebViewForAction(item.getInfoUri(), item, YMK1To1TryoutEvent.Operation.MORE_INFO);
   }

   /**
    * Opening the community from the product list does nothing during a call.
    */
   @Override
   public void openCommunity(Activity hostActivity, SkuUnit.SkuItem<?> item) {
   }

   private static boolean isValidUri(URI uri) {
      boolean valid;
      if (uri != null && !uri.toString().isEmpty()) {
         valid = true;
      } else {
         valid = false;
      }

      return valid;
   }

   static boolean isNotEmpty(CharSequence text) {
      boolean notEmpty;
      if (!TextUtils.isEmpty(text)) {
         notEmpty = true;
      } else {
         notEmpty = false;
      }

      return notEmpty;
   }

   public void onCreateEvent() {
      Log.d("VideoConsultBaseUI", "onCreate");
   }

   public void onStartEvent() {
      Log.d("VideoConsultBaseUI", "onStart");
   }

   /**
    * Pairs with onPauseEvent through YouCamEvent.dispatchResume and dispatchPause, the same pair loadWebView and
    * closeWebView use; it is skipped while no page is open.
    */
   public void onResumeEvent() {
      Log.d("VideoConsultBaseUI", "onResume");
      if (this.webJsHandler != null) {
         YouCamEvent.dispatchResume(this.webJsHandler);
      }

   }

   public void onPauseEvent() {
      Log.d("VideoConsultBaseUI", "onPause");
      if (this.webJsHandler != null) {
         YouCamEvent.dispatchPause(this.webJsHandler);
      }

   }

   /**
    * Releases only the helper; an open WebView is not closed here.
    */
   public void onDestroyEvent() {
      Log.d("VideoConsultBaseUI", "onDestroy");
      this.webViewHelper.release();
   }

   public void showProductsPanel(String lookId, boolean isBa) {
      // Nothing happens while pass() fails. Each call builds a new ProductListDialog that replaces
      // the container's current fragment.
      if (this.productsContainer != null && this.productPanelTypeHelper.pass()) {
         this.productsFragment = new ProductListDialog();
         this.productsFragment.setConsultUI(this);
         QueryProductByLookResponse response = VideoConsultationUtility.getInstance().getLookProducts(lookId);
         Bundle arguments = new Bundle();
         String lookInfo;
         // A look with no cached product response is passed as an empty KEY_LOOK_INFO string.
         if (response == null) {
            lookInfo = "";
         } else {
            lookInfo = response.toString();
         }

         arguments.putString("KEY_LOOK_INFO", lookInfo);
         arguments.putBoolean("KEY_IS_BA", isBa);
         arguments.putBoolean("KEY_SHOW_LOOK_SECTION", false);
         this.productsFragment.setArguments(arguments);
         // commitAllowingStateLoss lets the replace go through even after the activity has saved
         // its state.
         this.activity.getSupportFragmentManager().beginTransaction().replace(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.id.video_consultation_products_container, this.productsFragment).commitAllowingStateLoss();
         Animation slideIn = AnimationUtils.loadAnimation(AppContext.get(), R.anim.slide_in_bottom);
         Animation fadeIn = AnimationUtils.loadAnimation(AppContext.get(), R.anim.bc_fade_in);
         // The mask and the panel are made visible before their animations start;
         // hideProductsPanel reverses both.
         this.backgroundMask.setVisibility(View.VISIBLE);
         this.backgroundMask.startAnimation(fadeIn);
         this.productsContainer.setVisibility(View.VISIBLE);
         this.productsContainer.startAnimation(slideIn);
      }
   }

   public void showToast(int messageId) {
      // One shared toast view is reused, so a new message replaces the text of one still on
      // screen.
      this.customToast.setText(messageId);
      DialogUtils.showToast(this.customToast);
   }

   /**
    * No-op hook for subclasses.
    */
   void onPanelSizeChanged(int width, int height) {
   }

   void loadBrandLogo(String brandId) {
      if (!TextUtils.isEmpty(brandId)) {
         // Long.parseLong throws NumberFormatException for a non-numeric brand ID; an empty one
         // skips the request.
         DoNetworkBrand.getBrand(Long.parseLong(brandId)).done(new PromisedTask.SimpleCallback() {
            @Override
            protected void onDone(Object result) {
               this.applyBrandResult((DoNetworkBrand.Result)result);
            }

            protected void applyBrandResult(DoNetworkBrand.Result<DoNetworkBrand.BrandResult> result) {
               // The logo changes only when every link from result to logo URL is non-null and the
               // URL is non-empty; otherwise the current image stays.
               if (result != null && result.getResult() != null && result.getResult().getInfo() != null && !TextUtils.isEmpty(result.getResult().getInfo().getLogoUrl())) {
                  VideoConsultBaseUI.this.brandLogo.setImageURI(Uri.parse(result.getResult().getInfo().getLogoUrl()));
               }

            }
         });
      }

   }

   /**
    * Subclasses supply the call state this class reads: isCallOver stops the timer, getBaId tags
    * the cart and saved looks, setWebViewShown ends loadWebView and closeWebView, onCallReady ends
    * the constructor, onCallDisconnected starts checkout, hangUp answers the query error dialogs,
    * and onCallOperation records a camera switch.
    */
   abstract ListenableFuture<Void> onMessageError(MessageHelper.Error error);

   abstract ListenableFuture<Void> onMessageReceived(BaseMessage message);

   abstract void onCallOperation(YMKOneToOneDuringTheCallEvent.Operation operation);

   abstract void onSkuAction(SkuUnit skuUnit, int index);

   /** The adviser hosts the call; the customer joins it. */
   boolean isHost() {
      // False when no meeting info was read, as well as when the ba flag is clear.
      return this.meetingInfo != null && this.meetingInfo.ba;
   }

   abstract boolean isCameraActive();

   abstract boolean isCallEnding();

   abstract boolean isCallOver();

   public abstract boolean isRemoteMuted();

   public abstract boolean hangUp();

   abstract void onCallReady();

   abstract void refreshCallState();

   abstract void registerMessageHandler(Class<? extends BaseMessage> messageType, MessageHelper.MessageListener<? extends BaseMessage> listener);

   abstract void resetCallUi();

   abstract void setWebViewShown(boolean shown);

   abstract void unregisterMessageHandler(Class<? extends BaseMessage> messageType, MessageHelper.MessageListener<? extends BaseMessage> listener);

   abstract boolean hasLocalVideo();

   abstract void onPreviewReady();

   public abstract void onCallConnected();

   public abstract void onCallDisconnected();

   public abstract void onLookLoaded(String lookId);

   public abstract void onLookSelected(String lookId);

   abstract GpuImageRenderer getGpuRenderer();

   /** Whether the other party's video is shown; the base screen shows none. */
   boolean isRemoteVideoEnabled() {
      return false;
   }

   abstract GpuImageEvents.Listener<? super GpuImageEvents.Frame> getPreviewCallback();

   abstract long getBaId();

   private class CaptureClickListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         // A click after the controller is collected does nothing, with no log or toast.
         final CameraCtrl cameraCtrl = VideoConsultBaseUI.this.cameraCtrlRef.get();
         if (cameraCtrl != null) {
            FutureBinder.bind(cameraCtrl.capture(), new FutureCallback<LiveMakeupCtrl.ImageHolder>() {
               @Override
               public void onSuccess(LiveMakeupCtrl.ImageHolder capture) {
                  this.showCapturedImage(capture);
               }

               public void showCapturedImage(final LiveMakeupCtrl.ImageHolder capture) {
                  VideoConsultBaseUI.this.captureImage.setImageBitmap(capture.bitmap);
                  VideoConsultBaseUI.this.captureImageArea.setVisibility(View.VISIBLE);
                  // The preview disappears after two seconds, 2,000 ms, whether or not the export
                  // below has finished.
                  AppContext.postDelayed((Runnable)(() -> {
                     this.hidePreviewPanel();
                  }), TimeUnit.SECONDS.toMillis(2L));
                  // The export format stored under key -7 is reset to DEFAULT and then read back
                  // from that same key.
                  ViewEngine.getInstance().setExportFormat(-7L, Exporter.ExportFormat.DEFAULT);
                  Exporter.ExportFormat exportFormat = ViewEngine.getInstance().getExportFormat(-7L);
                  FutureBinder.bind(Exporter.exportBitmap(capture.bitmap, exportFormat), new FutureResultListener() {
                     @Override
                     public void onSuccess(Object result) {
                        this.onSaveSuccess((Exporter.ExportResult)result);
                     }

                     public void onSaveSuccess(Exporter.ExportResult result) {
                        DoNetworkManager.getInstance().d("VideoConsultBaseUI", "Save image success");
                        Log.d("VideoConsultBaseUI", "Save image success");
                        // The look is saved only after the bitmap export succeeds; a failed export
                        // shows the failure toast and saves no look.
                        VideoConsultBaseUI.this.saveCapturedLook(capture);
                     }

                     @Override
                     public void onFailure(Throwable error) {
                        VideoConsultBaseUI.this.showToast(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R.string.camera_save_picture_faild);
                        DoNetworkManager.getInstance().d("VideoConsultBaseUI", "Save image fail, Throwable: " + error);
                        Log.d("VideoConsultBaseUI", "Save image fail", error);
                     }
                  });
               }

               private void hidePreviewPanel() {
                  VideoConsultBaseUI.this.captureImageArea.setVisibility(View.GONE);
               }

               @Override
               public void onFailure(Throwable error) {
                  // A failed capture is only logged; no toast or preview appears.
                  DoNetworkManager.getInstance().d("VideoConsultBaseUI", "capture fail, Throwable: " + error);
                  Log.d("VideoConsultBaseUI", "capture fail", error);
               }
            });
         }

      }
   }

   /**
    * Does nothing once the CameraCtrl has been collected. The SWITCH_CAM operation is reported
    * only after cameraCtrl.switchCamera() returns.
    */
   private class SwitchCameraListener implements View.OnClickListener {
      @Override
      public void onClick(View view) {
         CameraCtrl cameraCtrl = VideoConsultBaseUI.this.cameraCtrlRef.get();
         if (cameraCtrl == null) {
            return;
         }

         cameraCtrl.switchCamera();
         VideoConsultBaseUI.this.onCallOperation(YMKOneToOneDuringTheCallEvent.Operation.SWITCH_CAM);
      }
   }

   /**
    * An instance is registered under "_WebView" in setupWebView, so every new WebView gets its
    * own.
    */
   private class JsBridge {
      @JavascriptInterface
      public void notifyVideoEnd() {
         (new Handler(Looper.getMainLooper())).post(() -> {
            onVideoEndPosted();
         });
      }

      // The end of playback needs no handling here.
      private static void onVideoEndPosted() {
      }
   }
}
