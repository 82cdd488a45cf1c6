/*
 * Web viewer whose openLink loads a link in its web view and also passes the same link to
 * DeepLinkActivity.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.controller.activity.DeepLinkActivity;

public class LookHowToWebViewActivity extends WebViewerExActivity {

    public void openLink(String link) {
        // Null or empty links are ignored.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        final Uri uri = Uri.parse(link);
        if (uri.getScheme() == null) {
            link = "http://" + link;
        }

        final String tempLink = link;
        // If webView is null at call time, neither the load nor the deep link happens; inside the
        // posted runnable it is checked again before loading.
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        webView.loadUrl(tempLink);
                    }
                    DeepLinkActivity.openDeepLink(tempLink);
                }
            });
        }
    }
}
