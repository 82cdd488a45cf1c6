package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.DeepLinkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.perfectcorp.billing.IabConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.LocalServer;

/**
 * The store link opens the store page from the server's init answer; the page's "Buy" link
 * goes to billing, which answers unpaid: the page hears the failed purchase and premium stays
 * locked. Its restore and item status stay locked until the test's own purchase, which a restore
 * then finds and unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPInfoTest {
    public static WebView webView(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void storePagePurchaseUnpaidRestoreUnlocksOnlyOwned() throws Exception {
        String server = LocalServer.start();
        Activity home = CameraActivityTest.home();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://iap_page"), home, DeepLinkActivity.class);
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        Intent storeIntent = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(IAPWebViewActivity.class.getName(), storeIntent.getComponent().getClassName());

        IAPWebViewActivity store = CameraActivityTest.start(IAPWebViewActivity.class, storeIntent);
        WebView web = webView(store.getWindow().getDecorView());
        String page = LivePanelTest.await(() -> web.getUrl() != null && web.getUrl().startsWith(server) ? web.getUrl() : null);
        String html;
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher buy = Pattern.compile("id=\"buy_premium_monthly\" href=\"([^\"]+)\"").matcher(html);
        assertTrue("the page offers premium", buy.find());

        // The user taps "Buy": the web view hands the page's link to its client.
        String answer = tap(web, buy.group(1).replace("&amp;", "&"), "premium_monthly");
        assertTrue("billing answers unpaid: " + answer, answer.contains("fail"));
        assertFalse("premium stays locked", IAPInfo.getInstance().isPremium());

        // "Restore purchases" with nothing bought restores nothing; the page's item status (its
        // script asks on load) says the premium collection is not bought.
        Matcher restore = Pattern.compile("id=\"restore\" href=\"([^\"]+)\"").matcher(html);
        Matcher status = Pattern.compile("'(ymk://item_info[^']+)'").matcher(html);
        assertTrue(restore.find() && status.find());
        String restoreLink = restore.group(1).replace("&amp;", "&");
        assertTrue(tap(web, restoreLink, "\"eid\":\"restore\"").contains("\"pids\":[]"));
        assertFalse("still locked", IAPInfo.getInstance().isPremium());
        assertTrue(tap(web, status.group(1), "\"eid\":\"item_status\"").contains("\"purchase\":false"));

        // The test's own purchase (billing's hook): a restore finds it and unlocks premium.
        IabConfig.setTestPurchase("premium_monthly");
        tap(web, restoreLink, "{\"pid\":\"premium_monthly\"}");
        assertTrue("unlocked", IAPInfo.getInstance().isPremium());
        assertTrue(tap(web, status.group(1), "\"purchase\":true").contains("col_gala"));
    }

    /** Hands the page's link to the web view's client, as a tap does; the app's answer to the page that holds the text. */
    private static String tap(WebView web, String link, String text) throws Exception {
        assertTrue("the app handles the store's link", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        return LivePanelTest.await(() -> shadowOf(web).getLastLoadedUrl().contains(text) ? shadowOf(web).getLastLoadedUrl() : null);
    }
}
