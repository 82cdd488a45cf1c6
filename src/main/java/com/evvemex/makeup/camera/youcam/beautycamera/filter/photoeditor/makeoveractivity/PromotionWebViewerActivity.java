package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.text.TextUtils;

/**
 * The brand's promotion page in consultation mode. When the brand keeps the counter on this page,
 * an idle return goes back to the promotion's first page instead of the launcher.
 */
public class PromotionWebViewerActivity extends WebViewerExActivity {
    public void onIdleReturnBlocked() {
        if (webView != null && !TextUtils.isEmpty(url)) {
            webView.clearHistory();
            webView.loadUrl(url);
        }
    }

    @Override
    protected String getPageName() {
        return "promotionWebViewerActivity";
    }
}
