package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: the deep link ymk://action/haircam opens the hair camera, which starts in hair mode. */
@RunWith(RobolectricTestRunner.class)
public class HairCameraActivityTest {
    @Test
    public void hairCamDeepLinkStartsHairCamera() throws Exception {
        Activity home = CameraActivityTest.home();
        ActionUrlHelper.startActivityByActionUrl("ymk://action/haircam", home, new Intent());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HairCameraActivity.class.getName(), next.getComponent().getClassName());

        Activity camera = CameraActivityTest.start(HairCameraActivity.class, next);
        assertFalse(camera.isFinishing());
        assertNotNull("camera view inflated", camera.findViewById(R.id.cameraGLSurfaceView));
        assertTrue("hair-camera launch stored", PreferenceHelper.getBoolean("HAIR_CAM_LAUNCHED", false));
    }
}
