package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.BaseActivity;

import java.io.File;

/**
 * Stands in for outside code: the community SDK's in-app web page viewer. It shows the intent's
 * "RedirectUrl" extra, or its data.
 */
public class WebViewerActivity extends BaseActivity {
    public static final String EXTRA_URL = "RedirectUrl";
    public static final String EXTRA_TITLE = "Title";

    protected WebView webView;

    /** The object the page's script talks to; subclasses add their calls. */
    public static class BaseJavascriptBridge {
    }

    /** The web cache folder of the viewers. */
    public static File getWebCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "webviewer");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        String url = getUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    protected String getUrl() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        Uri data = getIntent().getData();
        return url != null ? url : data != null ? data.toString() : null;
    }

    @Override
    protected boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
