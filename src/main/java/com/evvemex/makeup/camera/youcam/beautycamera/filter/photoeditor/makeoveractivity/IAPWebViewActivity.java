/*
 * Hosts the in-app purchase web store in a WebView and connects it to native purchase, download
 * and navigation code. On creation it registers a JavaScript bridge, a network receiver and a
 * pending finish task. Each resume re-checks the current page through loadPageUrl, which either
 * fetches the store address through an init task or rewrites the page's lang parameter. Navigation
 * to "ymk" links goes through shouldOverrideUrlLoading, and actions reported by IAPWebStoreHelper
 * go through onActionResult. State changes (network, purchase state, item download status) are
 * pushed back to the page as events through JsMessenger, and onPause cancels a pending init load
 * and unregisters the receiver that onResume registers again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;
import com.torletro.beautycircle.utility.js.JsMessenger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.WebViewBroadcastReceiver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.WaitingCursorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPStruct;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BCRegistrationUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PolicyLinkOpener;
import com.pf.common.AppContext;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.rx.RxSchedulers;
import com.perfectcorp.model.Model;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;

import w.dialogs.AlertDialog;

/**
 * Receives network changes from WebViewBroadcastReceiver and store actions from
 * IAPWebStoreHelper.ActionListener, and forwards both to the page where a bridge view exists.
 */
public class IAPWebViewActivity extends WebViewerExActivity implements WebViewBroadcastReceiver.Listener, IAPWebStoreHelper.ActionListener {
    /**
     * loadPageUrl treats this address the same as an empty one by starting the init fetch, and
     * isBlankPage counts it as nothing loaded.
     */
    public static String BLANK_URL = "about:blank";
    /**
     * Binding for the running init task, kept so onPause can cancel it before its callbacks fire
     * on a paused screen.
     */
    protected FutureBinder.Binding pendingLoad;
    protected PolicyLinkOpener webHelper;
    /**
     * Set once the page reports "web_ready"; while it is still false, the retry button in the
     * network dialog reloads the page.
     */
    protected boolean webReady;
    /**
     * True between onPause and onResume; while it is set, a back press skips the WebView history
     * and leaves the screen.
     */
    protected boolean paused;
    private WebViewBroadcastReceiver webViewReceiver;
    private IAPUtils iapHandler;
    /**
     * Kept so onDestroy removes the same instance it added to Globals.
     */
    private Runnable finishCallback;
    /**
     * Volatile so that a value set on another thread is seen by requestItemInfo and sendItemInfo.
     */
    volatile IAPWebStoreHelper.ItemMetaData itemMetaData;
    private Runnable pendingDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pending task lets other code close this screen through Globals; finishActivity does
        // nothing if the screen is already finishing.
        Globals.addPendingTask(this.finishCallback = () -> {
            this.finishActivity();
        });
        StatusManager.getInstance().setCurrentTag("IAPProWebViewActivity");
        if (this.webView != null) {
            // The page reaches the JavascriptBridge methods through a global object named "ymk".
            this.webView.addJavascriptInterface(new JavascriptBridge(), "ymk");
        }

        this.iapHandler = new IAPUtils();
        this.setupWebView();
        this.webHelper = new PolicyLinkOpener();
        this.initReceiver();
    }

    /**
     * The store page's address comes from the init response (loadPageUrl); a web address in the
     * intent is loaded as given, while the app link that opened this screen (ymk://iap_page) is
     * no page.
     */
    @Override
    protected String getUrl() {
        String url = super.getUrl();
        return url != null && url.startsWith("http") ? url : null;
    }

    private void finishActivity() {
        if (!this.isFinishing()) {
            this.finish();
        }

    }

    private void setupWebView() {
        this.setToolbarVisible(true);
        this.setOverlayVisible(true);
        this.refreshLayout.setEnabled(false);
        this.setProgressVisible(false);
        this.loadingFinished = false;
        this.navigationEnabled = true;
        if (this.webView != null) {
            // Text zoom is fixed at 100% so the system font scale does not change the store page's
            // layout.
            this.webView.getSettings().setTextZoom(100);
            this.webView.getSettings().setDisplayZoomControls(false);
            this.webView.getSettings().setBuiltInZoomControls(false);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent does not reload the page; it only sends the item info and purchase state to
        // it again.
        this.refreshAll();
    }

    @Override
    protected boolean handleBackPress() {
        // If the permission check fails, nothing happens, but true is still returned, so the back
        // press counts as handled either way.
        if (PermissionChecker.check(this).pass()) {
            if (!this.paused && this.webView != null && this.webView.canGoBack()) {
                this.webView.goBack();
            } else if (Globals.isLastActiveActivity(this)) {
                this.startActivity(new Intent(this.getApplicationContext(), LauncherActivity.class));
                this.finish();
            } else {
                this.finish();
            }
        }

        return true;
    }

    public void showNetworkErrorDialog() {
        // Only shown when offline, or when nothing has been loaded yet.
        if (ConnectionUtils.isNetworkAvailable(this)) {
            if (!this.isBlankPage()) {
                return;
            }
        }

        (new AlertDialog.Builder(this)).setDefaultStyle().setMessage(R.string.network_not_available).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IAPWebViewActivity.this.finish();
            }
        }).setNegativeButton(R.string.more_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ConnectionUtils.isNetworkAvailable(IAPWebViewActivity.this.getApplicationContext())) {
                    // loadPageUrl only reloads when pageUrl is empty or blank, or when its lang
                    // differs from the app language, so the next check loads the page anyway if it
                    // never became ready or is still blank.
                    IAPWebViewActivity.this.loadPageUrl(IAPWebViewActivity.this.pageUrl);
                    if (!IAPWebViewActivity.this.webReady || IAPWebViewActivity.this.isBlankPage()) {
                        IAPWebViewActivity.this.loadCurrentPage();
                    }
                } else {
                    // Still offline, so the dialog is shown again until the user picks OK or the
                    // network returns.
                    IAPWebViewActivity.this.showNetworkErrorDialog();
                }

            }
        }).show();
    }

    /**
     * With a real address, the page is reloaded only when its lang parameter is present and
     * differs from Value.getLanguage(); an address without lang, or with a matching lang, is left
     * alone. With an empty or blank address, the store address is fetched through the init task
     * first.
     */
    public void loadPageUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.equals(BLANK_URL)) {
            Uri uri = Uri.parse(url);
            String lang = uri.getQueryParameter("lang");
            if (!TextUtils.isEmpty(lang) && !Value.getLanguage().equalsIgnoreCase(lang)) {
                this.pageUrl = replaceLangParam(url, Value.getLanguage());
                this.loadCurrentPage();
            }
        } else {
            WaitingCursorHelper.showWaitingCursor(Globals.ActivityType.WebViewer, R.id.dialogExContainer);
            // The binding is stored so that onPause can cancel the task, and the next onResume
            // starts it again because the WebView is still blank.
            this.pendingLoad = FutureBinder.bind(NetworkTaskManagerProvider.getTaskManager().runInitTask(), new FutureResultListener<String>() {
                @Override
                public void onSuccess(String path) {
                    this.onUrlReady(path);
                }

                @Override
                public void onFailure(Throwable error) {
                    WaitingCursorHelper.hideWaitingCursor(Globals.ActivityType.WebViewer);
                    AppContext.runOnMainThread(this::showServerErrorDialog);
                }

                public void onUrlReady(String path) {
                    WaitingCursorHelper.hideWaitingCursor(Globals.ActivityType.WebViewer);
                    // The store address is read from IAPWebStoreHelper once the init task
                    // succeeds; an empty address is handled like a server failure.
                    IAPWebViewActivity.this.pageUrl = IAPWebStoreHelper.getWebStoreBaseUrl(false);
                    if (TextUtils.isEmpty(IAPWebViewActivity.this.pageUrl)) {
                        AppContext.runOnMainThread(() -> {
                            this.showServerErrorDialog();
                        });
                    } else {
                        IAPWebViewActivity.this.loadCurrentPage();
                    }

                }

                private void showServerErrorDialog() {
                    (new AlertDialog.Builder(IAPWebViewActivity.this)).setDefaultStyle().setNegativeButton(R.string.dialog_Ok, (dialog, which) -> {
                        this.onServerErrorOk(dialog, which);
                    }).setPositiveButton(R.string.more_retry, (dialog, which) -> {
                        this.onServerErrorRetry(dialog, which);
                    }).setMessage(R.string.network_server_not_available).show();
                }

                private void onServerErrorOk(DialogInterface dialog, int which) {
                    // OK goes through handleBackPress, which goes back in the WebView history if
                    // it can and otherwise leaves the screen.
                    IAPWebViewActivity.this.handleBackPress();
                }

                private void onServerErrorRetry(DialogInterface dialog, int which) {
                    // A null address sends the retry back through the init-task branch.
                    IAPWebViewActivity.this.loadPageUrl((String)null);
                }
            });
        }

    }

    private static String replaceLangParam(String url, String lang) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        Iterator iterator = uri.getQueryParameterNames().iterator();

        while(iterator.hasNext()) {
            String param = (String)iterator.next();
            if ("lang".equalsIgnoreCase(param)) {
                builder.appendQueryParameter(param, lang);
            } else {
                builder.appendQueryParameter(param, uri.getQueryParameter(param));
            }
        }

        return builder.build().toString();
    }

    private void loadCurrentPage() {
        if (this.webView != null) {
            this.webView.loadUrl(this.pageUrl);
            // Marks that a page load has been issued; nothing happens while the WebView is absent.
            this.urlLoaded = true;
        }
    }

    private boolean isBlankPage() {
        // With no WebView this is false, so showNetworkErrorDialog then only reacts to the network
        // being down.
        return this.webView != null && (this.webView.getUrl() == null || this.webView.getUrl().equals(BLANK_URL));
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Runs before the link is routed, so every navigation while offline, or while nothing is
        // loaded yet, brings up the network dialog.
        this.showNetworkErrorDialog();

        Uri uri;
        try {
            // Uri.parse throws on a null string; such a navigation is reported as handled so that
            // the WebView loads nothing.
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return true;
        }

        String scheme = uri.getScheme();
        String path = uri.getHost();
        if (!TextUtils.isEmpty(scheme) && "ymk".equals(scheme)) {
            if (path != null) {
                // For "ymk" links the host names the store action, and the whole URI carries its
                // parameters.
                IAPWebStoreHelper.handleWebAction(this, path, uri, this.iapHandler, this.webHelper);
            } else {
                try {
                    // A "ymk" link without a host goes to the system as a view intent; if that
                    // fails, false lets the WebView handle the link itself.
                    Intent it = new Intent("android.intent.action.VIEW", uri);
                    this.startActivity(it);
                } catch (Exception e) {
                    Log.e("IAPWebViewActivity", "Not support deeplink : " + uri.toString());
                    return false;
                }
            }
        }

        // Only http(s) pages are left to the WebView itself.
        return TextUtils.isEmpty(scheme) || !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onResume() {
        // The listener is added and paused is cleared before super.onResume, so actions and back
        // presses during the resume already see the active state.
        IAPWebStoreHelper.addListener(this);
        this.paused = false;
        super.onResume();
        if (this.webView != null) {
            // On the first resume the WebView holds no page, so this starts the init fetch; later
            // resumes only re-check the page's language.
            this.loadPageUrl(this.webView.getUrl());
        }
        ConnectionUtils.registerReceiver(this, this.webViewReceiver);
        this.webHelper.resumePending();
    }

    @Override
    protected void onPause() {
        this.paused = true;
        super.onPause();
        Globals.getInstance().setPendingTag("editView");

        try {
            // Errors while unregistering are ignored so that pausing always goes on to cancel the
            // pending load.
            if (this.webViewReceiver != null) {
                ConnectionUtils.unregisterReceiver(this, this.webViewReceiver);
            }
        } catch (Exception e) {
        }

        if (this.pendingLoad != null && !this.pendingLoad.isCancelled()) {
            this.pendingLoad.cancel();
        }

    }

    @Override
    public void onDestroy() {
        // Removes the task added in onCreate, so Globals no longer refers to a destroyed activity.
        if (this.finishCallback != null) {
            Globals.removePendingTask(this.finishCallback);
        }

        super.onDestroy();
        IAPWebStoreHelper.removeListener(this);
        // Clearing the listener stops the receiver from calling back into this activity after
        // destruction.
        this.webViewReceiver.setListener(null);
        this.iapHandler.dispose();
    }

    @Override
    public void onActionResult(String jsonStr, String action, Model payload) {

        // The action must not be null, because a switch on a null string throws.
        switch (action) {
            case "action_back":
                this.handleBackPress();
                break;
            case "layout":
                // The page sends "true" to go full screen, which hides the toolbar and overlay;
                // any other text, null included, shows them.
                this.setToolbarVisible(!Boolean.valueOf(jsonStr).booleanValue());
                this.setOverlayVisible(!Boolean.valueOf(jsonStr).booleanValue());
                break;
            case "web_ready":
                this.webReady = true;
                if (this.bridgeView != null) {
                    this.bridgeView.notifyReady();
                }
                break;
            case "iap_error":
                // An error after a purchase already exists is shown as a restore success. In both
                // cases the screen then goes back.
                if (IAPInfo.getInstance().isPurchased()) {
                    ToastUtils.show(R.string.restored_successfully);
                } else {
                    Log.debug("IAPWebViewActivity", jsonStr);
                    ToastUtils.show(R.string.more_error);
                }

                this.handleBackPress();
                break;
            default:
                // Actions not handled here are marked as handled and their payload is passed on to
                // the page.
                this.actionHandled = true;
                if (this.bridgeView != null) {
                    JsMessenger.send(this.bridgeView, payload);
                }
        }

    }

    public void setOverlayVisible(boolean v) {
        if (this.overlay != null) {
            // INVISIBLE keeps the overlay's space in the layout, so the content does not shift
            // when it is hidden.
            this.overlay.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A successful result for this request re-sends item info and purchase state instead
            // of reloading the page.
            case 1205:
                if (resultCode == RESULT_OK) {
                    this.refreshAll();
                }
                break;
            case RegistrationActivity.REQUEST_SIGN_IN:
                this.webHelper.onLoginResult(resultCode);
        }

        // Results go through the switch above and then to iapHandler; only those iapHandler does
        // not consume reach the superclass.
        if (!this.iapHandler.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onNetworkConnected() {
        IAPStruct.BCEventAppRequest eventRequest = new IAPStruct.BCEventAppRequest();
        eventRequest.eid = "nf.gb.net.connect";
        if (this.webView != null) {
            // Back online, the WebView returns to its default cache use, which reverses the
            // cache-first mode set on disconnect.
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        if (this.bridgeView != null) {
            JsMessenger.send(this.bridgeView, eventRequest);
        }

    }

    @Override
    public void onNetworkDisconnected() {
        IAPStruct.BCEventAppRequest eventRequest = new IAPStruct.BCEventAppRequest();
        eventRequest.eid = "nf.gb.net.disconnect";
        if (this.webView != null) {
            // Cached content is used while offline.
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        if (this.bridgeView != null) {
            JsMessenger.send(this.bridgeView, eventRequest);
        }

        // May show the network dialog, since the check inside sees no network at this point.
        this.showNetworkErrorDialog();
    }

    public void setItemMetaData(IAPWebStoreHelper.ItemMetaData data) {
        this.itemMetaData = data;
    }

    /**
     * Used after a new intent and after a successful result for request 1205, so the page's item
     * and purchase display catch up without a reload.
     */
    public void refreshAll() {
        this.requestItemInfo();
        this.sendIapState();
    }

    public void sendIapState() {
        if (this.bridgeView != null) {
            IAPStruct.BCEventAppRequest eventRequest = new IAPStruct.BCEventAppRequest();
            eventRequest.eid = "nf.iap.state.update";
            // The payload carries two flags from IAPInfo: the overall purchase and the SKU item
            // purchase.
            eventRequest.payload = new IAPStruct.PayloadIapState(IAPInfo.getInstance().isPurchased(), IAPInfo.getInstance().isSkuItemPurchased());
            JsMessenger.send(this.bridgeView, eventRequest);
        }

    }

    public void requestItemInfo() {
        if (this.bridgeView != null && this.itemMetaData != null) {
            // Does nothing until both the bridge view and item metadata exist. The download status
            // arrives asynchronously, is delivered on the main thread before it is sent, and its
            // subscription is tracked through addDisposable.
            this.addDisposable(IAPWebStoreHelper.getDownloadStatus(this.itemMetaData).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer<String>) url -> {
                this.sendItemInfo(url);
            }, RxSchedulers.ERROR_CONSUMER));
        }

    }

    private void sendItemInfo(String status) throws Exception {
        IAPStruct.BCEventItemInfoRequest eventRequest = new IAPStruct.BCEventItemInfoRequest();
        // The event's payload is a one-item list holding the current item's guid, its download
        // status and a fixed true flag.
        IAPStruct.PayloadItemInfo item = new IAPStruct.PayloadItemInfo(this.itemMetaData.guid, status, true);
        eventRequest.eid = "nf.ts.item.update";
        eventRequest.payload = new ArrayList<>();
        eventRequest.payload.add(item);
        JsMessenger.send(this.bridgeView, eventRequest);
    }

    private void initReceiver() {
        this.webViewReceiver = new WebViewBroadcastReceiver();
        this.webViewReceiver.setListener(this);
    }

    public class JavascriptBridge extends WebViewerActivity.BaseJavascriptBridge {
        public JavascriptBridge() {
        }

        @JavascriptInterface
        public void downloadItem(String request) {
            // A request that does not parse into a response is ignored.
            IAPStruct.DownloadItemResponse response = Model.fromJson(IAPStruct.DownloadItemResponse.class, request);
            if (response != null) {
                // Every fifth look download asks a guest to sign up first; the download waits for
                // it (held here, as BCRegistrationUtils keeps the pending action weakly).
                pendingDownload = () -> IAPWebStoreHelper.downloadItem(response.item, response.eid, response.type);
                BCRegistrationUtils.runOrRegister(IAPWebViewActivity.this, pendingDownload, BCRegistrationUtils.Condition.DOWNLOAD_LOOK);
            }

        }

        @JavascriptInterface
        public void useItem(String request) {
            IAPStruct.UseItemResponse response = Model.fromJson(IAPStruct.UseItemResponse.class, request);
            if (response != null) {
                // Parsed use requests are passed to IAPWebStoreHelper together with this activity
                // as the context.
                IAPWebStoreHelper.useItem(IAPWebViewActivity.this, response);
            }

        }

        @JavascriptInterface
        public void freeTry(String request) {
            IAPStruct.FreeTryResponse response = Model.fromJson(IAPStruct.FreeTryResponse.class, request);
            if (response != null) {
                IAPWebStoreHelper.openFreeTry(IAPWebViewActivity.this, response);
            }

        }
    }
}
