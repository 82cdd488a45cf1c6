package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LivePreviewCameraCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J16: the IAP store's "try it live" opens LivePreviewActivity, which runs the live-preview controller. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewActivityTest {
    @Test
    public void storeTryLiveOpensLivePreviewCamera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = CameraActivityTest.home();

        IAPWebStoreHelper.openLivePreview(home, "https://store.example/collection/c1", "c1", false, "store");

        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("the store starts an activity", next);
        assertEquals(1205, next.requestCode);
        assertEquals(LivePreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("c1", next.intent.getStringExtra("LIVE_PREVIEW_COLLECTION_GUID"));

        Activity preview = CameraActivityTest.start(LivePreviewActivity.class, next.intent);
        assertFalse(preview.isFinishing());
        assertNotNull("camera view inflated", preview.findViewById(R.id.cameraGLSurfaceView));
        assertTrue("live preview controller", ReflectionHelpers.getField(preview, "cameraCtrl") instanceof LivePreviewCameraCtrl);
    }
}
