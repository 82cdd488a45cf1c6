/*
 * Shows a web page for virtual try-on and links it to the app through a JavaScript bridge named
 * control. The type string read from the arguments in onCreate goes both to the bridge and to a
 * script run after activity creation, and the bridge is told it is ready once the page finishes
 * loading. Page calls to action either store the chosen SKU item GUIDs under that type in
 * SkuManager2 or ask to go back, and each case then calls the optional listener on the main
 * thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.utility.js.JsBridge;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationJsCalls;

import java.util.Collections;
import java.util.List;

public class VirtualTryOnFragment extends WebViewFragment {
    /**
     * Null when there are no arguments or the key is absent.
     */
    private String virtualTryOnType;
    private final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Fires for every finished page load, so the bridge is told it is ready again after
            // each navigation.
            jsBridge.notifyReady();
        }
    };
    /**
     * Optional; with no listener set, the notify methods do nothing.
     */
    private VirtualTryOnListener listener;

    public interface VirtualTryOnListener {
        void onBackToApp();

        void onTryOnResult();
    }

    static class VirtualTryOnJsBridge implements JsInterface {
        protected final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        private final WebView webView;
        private final VirtualTryOnFragment panel;
        private final String virtualType;

        VirtualTryOnJsBridge(WebView webView, VirtualTryOnFragment virtualTryOnFragment, String virtualType) {
            this.webView = webView;
            this.panel = virtualTryOnFragment;
            this.virtualType = virtualType;
        }

        @Override
        public String getInterfaceName() {
            return "control";
        }

        @Override
        @JavascriptInterface
        public void action(String actionName, String payload) {
            if ("virtualTryOnResult".equalsIgnoreCase(actionName)) {
                // Gson builds the object through its no-argument constructor, so a payload without
                // skuItemGUIDs leaves the empty list.
                TryOnResult tryOnResult = this.gson.fromJson(payload, TryOnResult.class);
                SkuManager2.getInstance().setVirtualTryOnItems(this.virtualType, tryOnResult.skuItemGUIDs);
                Globals.runOnMainThread(() -> panel.notifyTryOnResult());
            } else if ("backToAPP".equalsIgnoreCase(actionName)) {
                Globals.runOnMainThread(() -> panel.notifyBackToApp());
            }
        }
    }

    @com.pf.common.annotation.GsonModel
    private static final class TryOnResult {
        @com.google.gson.annotations.SerializedName("skuItemGUIDs")
        private final List<String> skuItemGUIDs = Collections.emptyList();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // onCreate runs before onActivityCreated, so the type has already been read when this
        // script is built.
        executeJsEvent(() -> loadVirtualTryOnData());
    }

    private JsBridge.Script loadVirtualTryOnData() throws Exception {
        return ConsultationJsCalls.createSetVirtualTryOnTypeCall(virtualTryOnType);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            this.virtualTryOnType = getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }

    @Override
    protected JsInterface createJsInterface(WebView webView) {
        // The type is captured here, so a later change to the field does not reach an existing
        // bridge.
        return new VirtualTryOnJsBridge(webView, this, this.virtualTryOnType);
    }

    @Override
    protected void attachWebViewClient(WebView webView) {
        // Replaces any client set earlier, so loads report through pageClient.
        webView.setWebViewClient(this.pageClient);
    }

    public void setListener(VirtualTryOnListener virtualTryOnListener) {
        this.listener = virtualTryOnListener;
    }

    public void notifyBackToApp() {
        if (this.listener != null) {
            this.listener.onBackToApp();
        }
    }

    public void notifyTryOnResult() {
        if (this.listener != null) {
            this.listener.onTryOnResult();
        }
    }
}
