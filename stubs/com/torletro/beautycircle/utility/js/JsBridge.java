package com.torletro.beautycircle.utility.js;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * Stands in for outside code: the community SDK's link between the app and a web page's script.
 * It runs script calls in the page, on the main thread.
 */
public class JsBridge {
    private WebView webView;

    /** One call into the page's script. */
    public interface Script {
        String toScriptString();
    }

    public JsBridge() {
    }

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    /** Runs the call in the page; nothing happens once released. */
    public void sendEvent(final Script script) {
        final WebView view = webView;
        if (view == null || script == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> view.loadUrl(script.toScriptString()));
    }

    /** Tells the page that the app side is ready. */
    public void notifyReady() {
        sendEvent(() -> "javascript:window.dispatchEvent(new Event('appReady'))");
    }

    /** Drops the page; later calls do nothing. */
    public void release() {
        webView = null;
    }
}
