package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LivePreviewCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePreviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J16: the IAP store page's "free try" opens LivePreviewActivity, whose live-preview controller shows the tried item's store page over the preview. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewActivityTest {
    @Test
    public void storeFreeTryOpensLivePreviewCamera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = CameraActivityTest.home();
        Activity store = CameraActivityTest.start(IAPWebViewActivity.class,
                ActivityNavigator.createWebStoreIntent(home, "https://store.example/collection"));
        WebView web = ReflectionHelpers.getField(store, "webView");
        IAPWebViewActivity.JavascriptBridge page = (IAPWebViewActivity.JavascriptBridge) shadowOf(web).getJavascriptInterface("ymk");

        page.freeTry("{\"itemGUID\":\"look-2\",\"eid\":\"e1\",\"item\":{\"guid\":\"c1\",\"type\":\"MakeupCollection\",\"actionType\":\"MakeupCollection\","
                + "\"payload\":{\"title\":\"Gala\",\"subItems\":[{\"guid\":\"look-1\",\"type\":\"Look\",\"apiType\":\"makeupitem\"},"
                + "{\"guid\":\"look-2\",\"type\":\"Look\",\"apiType\":\"makeupitem\"}]}}}");

        ShadowActivity.IntentForResult next = shadowOf(store).getNextStartedActivityForResult();
        assertNotNull("the store starts an activity", next);
        assertEquals(1205, next.requestCode);
        assertEquals(LivePreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("look-2", next.intent.getStringExtra("LIVE_PREVIEW_ITEM_GUID"));

        Activity preview = CameraActivityTest.start(LivePreviewActivity.class, next.intent);
        assertFalse(preview.isFinishing());
        assertNotNull("camera view inflated", preview.findViewById(R.id.cameraGLSurfaceView));
        assertTrue("live preview controller", ReflectionHelpers.getField(preview, "cameraCtrl") instanceof LivePreviewCameraCtrl);
        Fragment tried = ((FragmentActivity) preview).getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
        assertTrue("the tried item's store page is over the preview", tried instanceof LivePreviewFragment && tried.isVisible());
        String shown = ((TextView) tried.getView().findViewById(R.id.collectionText)).getText().toString();
        assertTrue(shown, shown.contains("Gala")); // the tried look's collection, from the store's item
    }
}
