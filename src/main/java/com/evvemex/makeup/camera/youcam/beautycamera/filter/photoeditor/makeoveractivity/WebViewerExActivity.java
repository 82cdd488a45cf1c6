/*
 * Hosts a web page in a pull-to-refresh layout under an optional top bar, and forwards each
 * lifecycle call both to the parent viewer and to the app's shared activity support. onCreate
 * builds the views and moves the inherited web view into the refresh layout. It then wraps the
 * view in a script bridge, installs the page client, runs the subclass hook and only then loads
 * getUrl(). The client keeps pageUrl, loadingFinished and the progress bar in step with each page
 * load, and sends links of other schemes to the deep-link router. Back walks the page history
 * before leaving, and is held while the expired flag is set.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.utility.Log;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;
import com.torletro.beautycircle.utility.js.JsBridge;

import java.util.concurrent.Callable;

/**
 * The app's web page viewer: a top bar with title and back, a progress bar, pull to refresh, and
 * the page; app links (ymk://) in the page go to the deep-link router. Extras: "RedirectUrl",
 * "Title", "HideTopBar", "PULL_TO_REFRESH". It runs the app's activity support (expiry check...).
 */
public class WebViewerExActivity extends WebViewerActivity {
    private static final String TAG = "WebViewerExActivity";

    /**
     * Receives the screen's lifecycle calls: onCreate, onStart and onResume call it after super,
     * while onPause, onStop and onDestroy call it before super.
     */
    protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /** The page the intent asks for. */
    protected String url;
    /** The page shown now. */
    protected String pageUrl = "";
    protected JsBridge bridgeView;
    protected View overlay;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Set by the first finished page and never cleared in this class, unlike loadingFinished,
     * which drops at each page start.
     */
    protected boolean urlLoaded;
    protected boolean loadingFinished;
    /**
     * While false, every navigation inside the page is cancelled, web links included.
     */
    protected boolean navigationEnabled = true;
    protected boolean actionHandled;
    private View toolbar;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        support.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer_ex);
        toolbar = findViewById(R.id.web_viewer_ex_toolbar);
        progress = findViewById(R.id.web_viewer_ex_progress);
        overlay = findViewById(R.id.web_viewer_ex_overlay);
        refreshLayout = findViewById(R.id.web_viewer_ex_refresh);
        ((TextView) findViewById(R.id.web_viewer_ex_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.web_viewer_ex_back).setOnClickListener(v -> onBackPressed());
        // The top bar shows unless the intent sets HideTopBar, and pull to refresh stays on unless
        // PULL_TO_REFRESH is false.
        setToolbarVisible(!getIntent().getBooleanExtra("HideTopBar", false));
        refreshLayout.setEnabled(getIntent().getBooleanExtra("PULL_TO_REFRESH", true));
        // A pull reloads the current page, and the spinner is stopped in onPageFinished.
        refreshLayout.setOnRefreshListener(() -> webView.reload());
        // The viewer's own web view moves into this layout.
        if (webView.getParent() instanceof ViewGroup) ((ViewGroup) webView.getParent()).removeView(webView);
        refreshLayout.addView(webView);
        // The bridge must exist before the subclass hook and the load, because evaluateJs and
        // onDestroy use it.
        bridgeView = new JsBridge(webView);
        configureWebView(webView);
        onWebViewCreated(webView);
        // Subclasses supply the address; the film player, for example, returns its film link. A
        // null or empty address leaves the view blank.
        url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            // Loaded again now that the page's script interfaces are in place.
            webView.loadUrl(url);
        }
    }

    protected void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewerExActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each start records the address and clears loadingFinished until the matching
                // finish.
                pageUrl = url;
                loadingFinished = false;
                setProgressVisible(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                urlLoaded = true;
                loadingFinished = true;
                setProgressVisible(false);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    protected void onWebViewCreated(WebView webView) {
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True cancels the load in the view. With navigation on, an https address returns false
        // and stays in the page, while a ymk: link returns true and goes to the router.
        return !navigationEnabled || shouldOverrideUrl(Uri.parse(url));
    }

    /** Links of the web schemes stay in the page; app links go to the deep-link router. */
    protected boolean shouldOverrideUrl(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Any other scheme, or a missing one, goes to the router, and the view does not load it.
        DeepLinkActivity.openDeepLink(uri.toString());
        return true;
    }

    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url) && webView != null) {
            webView.loadUrl(url);
        }
    }

    /** Runs a script call built off the main thread in the page. */
    protected void evaluateJs(Callable<JsBridge.Script> call) {
        try {
            // The script is built on the calling thread. If building or sending throws, the error
            // is logged and nothing reaches the page.
            bridgeView.sendEvent(call.call());
        } catch (Exception e) {
            Log.e(TAG, "evaluateJs", e);
        }
    }

    /**
     * Hook for subclasses; here it evaluates at once.
     */
    protected void runJsCall(Callable<JsBridge.Script> call) {
        evaluateJs(call);
    }

    protected void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The brand's expired page is up: the app stays blocked. */
    protected boolean isExpiredMode() {
        return BaseFragmentActivity.Support.isConsultationFlagSet();
    }

    protected String getPageName() {
        return "webViewerExPage";
    }

    @Override
    protected boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // While expired, back leads nowhere else.
        return isExpiredMode() || super.handleBackPress();
    }

    @Override
    protected void onStart() {
        super.onStart();
        support.onActivityStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on resume and set to getPageName() on pause, so the tag names this page only
        // while it is in the background.
        Globals.getInstance().setPendingTag(null);
        support.onActivityResume();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag(getPageName());
        support.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        support.onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The bridge is released before the support and the parent tear down.
        bridgeView.release();
        support.onActivityDestroy();
        super.onDestroy();
    }
}
