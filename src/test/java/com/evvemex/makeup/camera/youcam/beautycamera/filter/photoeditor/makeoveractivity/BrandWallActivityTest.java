/*
 * Checks that BrandWallActivity shows a WebView that loads the URL passed as its "RedirectUrl"
 * extra. The test then gives the page's WebViewClient a fake request for a look link built from
 * the app's scheme and host strings, and inspects the intent that the activity starts.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;

/** The brand wall opens on its URL, and a look link tapped on the page opens DeepLinkActivity, told to finish on back. */
@RunWith(RobolectricTestRunner.class)
public class BrandWallActivityTest {
    @Test
    public void wallLoadsItsPageAndLookLinkOpensDeepLinkActivity() {
        // Set before the activity is built, so its create and resume already see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The .invalid top-level name never resolves; the check compares only the string the
        // WebView shadow records.
        String wallUrl = "https://brand.invalid/wall";
        BrandWallActivity wall = Robolectric.buildActivity(BrandWallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrandWallActivity.class).putExtra("RedirectUrl", wallUrl)).setup().get();
        // Takes the first child of the content frame as the page, so this only works while the
        // WebView is the root of the activity's content.
        WebView page = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the last loadUrl argument, so equality shows the extra reached the
        // WebView unchanged.
        assertEquals(wallUrl, shadowOf(page).getLastLoadedUrl());

        // With the app's strings this reads as "<appscheme>://<host_makeupcam>/look-1", so the
        // test follows whatever those resources hold.
        Uri look = Uri.parse(wall.getString(R.string.appscheme) + "://" + wall.getString(R.string.host_makeupcam) + "/look-1");
        // WebResourceRequest is an interface: the proxy answers getUrl with the look Uri and
        // returns null for every other call, so a client call to a method with a primitive result
        // would fail.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> "getUrl".equals(method.getName()) ? look : null);
        // A true result means the client handles the link itself rather than letting the WebView
        // load it.
        assertTrue("the wall takes the link", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap));

        Intent next = shadowOf(wall).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(look, next.getData());
        // The default is false, so this fails if the extra is missing as well as if it is false.
        assertTrue(next.getBooleanExtra(wall.getString(R.string.BACK_TARGET_FINISH), false));
    }
}
