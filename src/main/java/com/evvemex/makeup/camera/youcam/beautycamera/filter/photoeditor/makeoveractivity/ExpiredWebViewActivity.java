/*
 * Web viewer that treats a page as expired when its URL equals the stored expired brand page URL,
 * or when the parent says so. On resume, a matching page also turns off ActivityStateHelper for
 * this activity. Opened URLs are loaded in the web view and also passed to the deep-link handler.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.WebPageDownloader;
import com.pf.common.utility.ActivityStateHelper;

public class ExpiredWebViewActivity extends WebViewerExActivity {
    @Override
    protected boolean isExpiredMode() {
        return isStoredUrlMatch() || super.isExpiredMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStoredUrlMatch()) {
            // Runs on every resume while the URL matches; nothing here sets it back to true.
            ActivityStateHelper.setEnabled(this, false);
        }
    }

    @Override
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                url = "http://" + url;
            }
            final String target = url;
            if (webView != null) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the view may be gone by the time the post runs;
                        // the deep link still opens then.
                        if (webView != null) {
                            webView.loadUrl(target);
                        }
                        DeepLinkActivity.openDeepLink(target);
                    }
                });
            }
        }
    }

    // True when the current page is the stored expired page URL.
    private boolean isStoredUrlMatch() {
        String storedUrl = WebPageDownloader.getExpiredBrandPageUrl();
        // An empty stored URL never matches.
        return !TextUtils.isEmpty(storedUrl) && pageUrl.equals(storedUrl);
    }
}
