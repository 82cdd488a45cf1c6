package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;

/**
 * Stands in for outside code: the community's web shop page. It shows the intent's
 * "RedirectUrl"; links that are not web pages go to handleDeepLink. Over the web page lie the
 * page's camera views that its subclasses look up (layout bc_activity_web_shop).
 */
public class BaseWebShopActivity extends WebViewerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addContentView(getLayoutInflater().inflate(com.torletro.beautycircle.R.layout.bc_activity_web_shop, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initViews();
        initControls();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                return handleDeepLink(uri);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                closeBusyIndicator(view.getTitle());
            }
        });
        handleIntent(getIntent());
    }

    @Override
    protected String getUrl() {
        return null;
    }

    protected void initViews() {
    }

    protected void initControls() {
    }

    /** Opens the page that the intent names. */
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            openRedirectUrl(intent.getStringExtra(EXTRA_URL), intent.getStringExtra("SourceType"));
        }
    }

    /** Loads a shop page, tagged with its source. */
    protected void openRedirectUrl(String url, String sourceType) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (sourceType != null && uri.getQueryParameter("SourceType") == null) {
            uri = uri.buildUpon().appendQueryParameter("SourceType", sourceType).build();
        }
        webView.loadUrl(uri.toString());
    }

    /** Opens a community post from the page. */
    protected void openPost(String postId, String source) {
        Intents.openUri(this, Uri.parse("ybc://post/" + postId), source, null);
    }

    /** Shows or hides the page's no-network notice (the page's title bar here). */
    protected void showNoNetwork(boolean show) {
        setTitle(show ? "No network" : "");
    }

    /** Refreshes the page's live show button; the base page has none. */
    protected void updateLiveButton() {
    }

    /** Refreshes the page's bottom bar; the base page has none. */
    protected void updateBottomBar() {
    }

    /** Opens a non-web link from the page; returns true when it was handled. */
    public boolean handleDeepLink(Uri uri) {
        return Intents.openUri(this, uri, "web_shop", BcLib.getVersion());
    }

    /** The page has loaded; the title is the page's. */
    public void closeBusyIndicator(String title) {
        dismissBusyIndicator();
    }

    /** Whether a link of the page is taken by this screen itself; the base page takes none. */
    public boolean canHandleUri(Uri uri) {
        return false;
    }

    /** The page's floating entry; this stand-in page shows none, so hiding it changes nothing. */
    public FloatingController getFloatingController() {
        return () -> { };
    }

    /** Hides the page's floating entry while another view covers the page. */
    public interface FloatingController {
        void hide();
    }
}
