/*
 * Drives VirtualTryOnFragment in Robolectric and calls its JavaScript bridge, registered under
 * "control", as the page would. The fragment gets a page URL and a try-on type through its
 * arguments and is attached to an activity. The test checks that the type is pushed into the page
 * as a javascript: URL. It also checks that the result's SKU GUIDs are stored in SkuManager2 under
 * that type and that the listener hears exactly one result event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The brand's virtual try-on page reports its picked SKUs through the "control" bridge; they are kept for the panel. */
@RunWith(RobolectricTestRunner.class)
public class VirtualTryOnFragmentTest {
    @Test
    public void tryOnResultFromPageStoresSkusAndNotifies() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VirtualTryOnFragment fragment = new VirtualTryOnFragment();
        Bundle args = new Bundle();
        // The fragment reads these argument keys; "lipstick" is also the key later used to look up
        // the stored SKUs.
        args.putString("WebViewFragment_PARAM_WEB_URL", "https://brand.example/vto");
        args.putString("WebViewFragmentWEB_VIRTUAL_TYPE", "lipstick");
        fragment.setArguments(args);
        List<String> events = new ArrayList<>();
        fragment.setListener(new VirtualTryOnFragment.VirtualTryOnListener() {
            @Override public void onBackToApp() { events.add("back"); }
            @Override public void onTryOnResult() { events.add("result"); }
        });
        // commitNow attaches the fragment synchronously, so its web view exists once the looper is
        // idled.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = host.findViewById(R.id.web_view);
        assertEquals("the page is told the try-on type", "javascript:setVirtualTryOnType('lipstick')", shadowOf(web).getLastLoadedUrl());
        WebViewFragment.JsInterface bridge = (WebViewFragment.JsInterface) shadowOf(web).getJavascriptInterface("control");
        // The payload is a JSON string with a skuItemGUIDs array holding one GUID, so the stored
        // list must equal a one-element list.
        bridge.action("virtualTryOnResult", "{\"skuItemGUIDs\":[\"sku-item-1\"]}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("sku-item-1"), SkuManager2.getInstance().getVirtualTryOnItems("lipstick"));
        // Only "result" is expected; a "back" entry would mean onBackToApp fired as well.
        assertEquals(Collections.singletonList("result"), events);
    }
}
