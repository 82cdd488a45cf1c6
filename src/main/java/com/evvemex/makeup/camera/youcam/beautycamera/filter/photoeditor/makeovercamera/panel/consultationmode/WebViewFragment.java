/*
 * Hosts a WebView whose behaviour is configured from fragment arguments: a start URL, a URL
 * source, a browser-mode flag and a JSON-encoded Setting. onCreate reads the arguments.
 * onActivityCreated then configures the WebView (settings, user agent, storage, cache and
 * cookies), loads the URL, sets up the swipe layout and finally creates the JsBridge. loadUrl adds
 * tracking parameters and a missing scheme, then either navigates directly or, for later loads,
 * sends an openUrl event through the bridge. onDestroyView stops and destroys the WebView.
 * Subclasses can replace the JavaScript interface and the WebViewClient.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.utility.js.JsBridge;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.perfectcorp.analytics.InitialSource;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlParser;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Base WebView fragment that applies common WebView settings.
 */
public class WebViewFragment extends Fragment {
    private static final String TAG = "WebViewFragment";

    // Fragment argument keys
    private static final String PARAM_WEB_URL = "WebViewFragment_PARAM_WEB_URL";
    /**
     * Holds the Setting as a JSON string. It is parsed only when non-empty; otherwise the Setting
     * defaults are used.
     */
    private static final String WEB_SETTING = "WebViewFragment_WEB_SETTING";
    private static final String PARAM_WEB_URL_SOURCE = "WebViewFragment_WEB_URL_SOURCE";
    private static final String BROWSER_MODE = "WebViewFragment_WEB_BROWSER_MODE";

    protected BiDirectionSwipeRefreshLayout swipeRefreshLayout;
    protected WebView webView;
    protected boolean resumed;
    protected String url = "";
    private WebSettings webSettings;
    private boolean loaded = false;
    protected JsBridge jsBridge;
    private Setting setting;
    /**
     * Static, so the resolved cache directory is shared by every instance and also by callers of
     * getWebCacheDir.
     */
    private static File sCacheDir;
    private String urlSource;
    private boolean browserMode;
    private final WebViewClient webViewClient = new WebViewClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View frameLayout = inflater.inflate(R.layout.webview_fragment_layout, container, false);

        return frameLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before the arguments are read so that setting is never null, even when there
        // are no arguments.
        setting = new Setting();
        if (getArguments() != null) {
            // If the argument is absent this may overwrite the empty default. loadUrl then treats
            // the value as empty and shows a toast instead of loading.
            url = getArguments().getString(PARAM_WEB_URL);
            String string = getArguments().getString(WEB_SETTING);
            urlSource = getArguments().getString(PARAM_WEB_URL_SOURCE);
            browserMode = getArguments().getBoolean(BROWSER_MODE);
            if (!TextUtils.isEmpty(string)) {
                setting = Model.fromJson(Setting.class, string);
            }
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUpWebView();
        setUpRefresh();
        // Created after setUpWebView has already loaded the first URL. That first load therefore
        // goes through webView.loadUrl, and so does any load made before this point.
        jsBridge = new JsBridge(webView);
    }

    private void setUpWebView() {
        // Destroys a WebView left over from an earlier setup before a new one is looked up.
        if (webView != null) {
            webView.destroy();
        }

        if (getView() == null) {
            return;
        }

        webView = (WebView) getView().findViewById(R.id.web_view);
        if (webView == null) {
            return;
        }
        webSettings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppContext.isDebuggable()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        attachWebViewClient(webView);

        // The JavaScript interface is registered only when JavaScript is enabled, so pages without
        // it never see the control object.
        if (setting.javaScriptEnabled) {
            webSettings.setJavaScriptEnabled(true);
            addJsInterface(webView);
        }
        if (setting.useWideViewPort) {
            webSettings.setUseWideViewPort(true);
        }
        webSettings.setLoadWithOverviewMode(true);
        if (setting.zoomControls) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        String userAgentString = webSettings.getUserAgentString();
        StringBuilder sb = new StringBuilder();
        // Produces the platform agent followed by a bracketed group holding the package name, the
        // BcLib version and the UMA unique id, separated by spaces.
        sb.append(userAgentString)
                .append(" ").append("(").append(AppContext.getContext().getPackageName()).append(" ")
                .append(BcLib.getVersion())
                .append(" ").append(UMAUniqueID.getId(AppContext.getContext())).append(")");
        String userAgent = sb.toString();
        webSettings.setUserAgentString(userAgent);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Enable Web STORAGE API
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Uses an app-private directory named database for the WebView database storage.
        String databasePath = AppContext.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);
        sCacheDir = getWebCacheDir(AppContext.getContext());
        if (sCacheDir != null) {
            webSettings.setAppCachePath(sCacheDir.getPath());
        }
        updateCacheMode(setting.cacheMode);

        // createInstance must run before CookieSyncManager.getInstance is used below; otherwise
        // getInstance throws IllegalStateException.
        CookieSyncManager.createInstance(getActivity());

        // Failures while enabling cookies are logged as warnings and do not stop the rest of the
        // setup or the page load.
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
        } catch (Exception e) {
            Log.warn(TAG, e.toString());
        }

        CookieSyncManager.getInstance().startSync();
        loadUrl(url);
    }

    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    /**
     * When load is true and a page has already been loaded, the URL is sent to the page as an
     * openUrl event through the JsBridge instead of navigating the WebView. In every other case
     * the WebView loads the URL directly.
     */
    public void loadUrl(String url, boolean load) {
        // Both null and empty URLs stop here with a toast, and nothing is loaded or stored.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showMessage("[DiscoverFragment] Url is empty");
            return;
        }

        url = appendUtmSource(url);
        Uri parsed = Uri.parse(url);
        if (parsed.getScheme() == null) {
            url = "http://" + url;
        }

        // In browser mode the initial source and id are added as query parameters on top of
        // utm_source.
        if (browserMode) {
            UrlParser urlParser = new UrlParser(url);
            urlParser.addParameter("initial_source", InitialSource.getSource());
            urlParser.addParameter("initial_id", InitialSource.getId());
            url = urlParser.build();
        }

        if (webView != null) {
            Log.debug("WebView Load Url:" + url);
            webView.stopLoading();
            if (loaded && load) {
                if (jsBridge != null) {
                    YouCamEvent.openUrl(jsBridge, url);
                }
            } else {
                webView.loadUrl(url);
            }
            // Set after both branches, so once a URL has reached a live WebView, later calls with
            // load true go through the bridge.
            loaded = true;
        } else {
            // Kept until the WebView is set up
            this.url = url;
        }
    }

    private String appendUtmSource(String url) {
        UrlParser urlParser = new UrlParser(url);
        urlParser.addParameter("utm_source", urlSource);

        return urlParser.build();
    }

    /**
     * Lazily points sCacheDir at the org.chromium.android_webview folder under the app cache. If
     * the folder is missing and cannot be created, it resets sCacheDir to null so that the next
     * call tries again. A null context returns null and leaves the field unchanged.
     */
    public static File getWebCacheDir(Context context) {
        if (context == null) {
            return null;
        }

        if (sCacheDir == null) {
            // WebView Default Cache Directory
            sCacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
        }

        if (!sCacheDir.exists() && !sCacheDir.mkdirs()) {
            sCacheDir = null;
        }

        return sCacheDir;
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    private void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    private void updateCacheMode(int cacheMode) {
        if (webSettings != null) {
            // A cache-first mode is downgraded to LOAD_DEFAULT while a network is available, so
            // cached content is preferred only when offline.
            if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && ConnectionUtils.isNetworkAvailable()) {
                cacheMode = WebSettings.LOAD_DEFAULT;
            }

            Log.debug("WebView updateCacheMode:" + cacheMode);
            webSettings.setCacheMode(cacheMode);
        }
    }

    protected void addJsInterface(WebView view) {
        JsInterface interf = createJsInterface(view);
        view.addJavascriptInterface(interf, interf.getInterfaceName());
    }

    protected JsInterface createJsInterface(WebView view) {
        return new DefaultJsInterface();
    }

    protected void attachWebViewClient(WebView view) {
        view.setWebViewClient(webViewClient);
    }

    /**
     * Exceptions from building the script or from sending it are logged rather than thrown. This
     * includes calls made before onActivityCreated has set jsBridge.
     */
    protected void executeJsEvent(Callable<JsBridge.Script> callable) {
        try {
            jsBridge.sendEvent(callable.call());
        } catch (Exception e) {
            Log.e(TAG, "executeJSEvent exception", e);
        }
    }

    /**
     * Default setting values: JavaScript and wide viewport are on, the cache mode is LOAD_DEFAULT,
     * and zoom and pull-to-refresh are off. A parsed JSON setting replaces the whole object.
     */
    public static class Setting extends Model {
        boolean javaScriptEnabled = true;
        boolean useWideViewPort = true;
        int cacheMode = WebSettings.LOAD_DEFAULT;
        boolean zoomControls;
        boolean pullToRefresh;
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull to refresh for Web Page is not supported now. (Bi-directional)
            if (swipeRefreshLayout != null) {
                // Clears the spinner at once, so a pull never leaves the refresh indicator
                // showing.
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private void setUpRefresh() {
        if (getView() == null) {
            return;
        }
        swipeRefreshLayout = (BiDirectionSwipeRefreshLayout) getView().findViewById(R.id.pull_to_refresh_layout);
        if (swipeRefreshLayout == null) {
            return;
        }
        if (setting.pullToRefresh) {
            swipeRefreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        } else {
            // Disabling the layout stops the pull gesture from starting at all when
            // pull-to-refresh is not requested.
            swipeRefreshLayout.setEnabled(false);
        }
    }

    public static class DefaultJsInterface implements JsInterface {
        @Override
        public String getInterfaceName() {
            // The page's JavaScript reaches this object through the global name control.
            return "control";
        }

        @JavascriptInterface
        @Override
        public void action(String json, String callbackId) {
        }
    }

    /**
     * Contract for the object exposed to page JavaScript. Subclasses supply their own version by
     * overriding createJsInterface.
     */
    public interface JsInterface {
        String getInterfaceName();

        @JavascriptInterface
        void action(String json, String callbackId);
    }
}
