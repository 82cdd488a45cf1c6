package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Stands in for the maker's widget library: a web view with JavaScript and DOM storage on that keeps links inside. */
public class PfWebView extends WebView {
    public PfWebView(Context context) {
        this(context, null);
    }

    public PfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
