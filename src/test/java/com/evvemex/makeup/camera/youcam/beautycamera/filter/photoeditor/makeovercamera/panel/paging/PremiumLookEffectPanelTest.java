package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LocalServer;

/**
 * J17: the camera's premium looks panel (hosted, as the camera hosts it, in a plain FragmentActivity with a
 * CameraCtrl) shows its paged looks, and its "more" button opens the collection store for a non-subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumLookEffectPanelTest {
    @Test
    public void panelShowsLooksAndMoreOpensStore() throws Exception {
        LocalServer.start();
        YMKNetworkAPI.initDomain().get(); // the init reply names the collection store
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraCtrl camera = new CameraCtrl(host, null, null, host.getWindow().getDecorView(), new GPUImageCameraView(host), null);
        camera.init();
        PremiumLookEffectPanel panel = new PremiumLookEffectPanel();
        panel.setCamera(camera);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        RecyclerView list = panel.getView().findViewById(R.id.pagingLookList);
        for (int i = 0; i < 100 && list.findViewHolderForAdapterPosition(0) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the original look is shown", list.findViewHolderForAdapterPosition(0));

        assertFalse(IAPInfo.getInstance().isSubscribed());
        panel.getView().findViewById(R.id.pagingMoreButton).performClick();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertNotNull("the store opens", store);
        assertEquals(WebViewerActivity.class.getName(), store.getComponent().getClassName());
        String url = store.getStringExtra(WebViewerActivity.EXTRA_URL);
        assertTrue(url, url.startsWith(LocalServer.baseUrl() + "/store/collection/type/MakeupCollection"));
    }
}
