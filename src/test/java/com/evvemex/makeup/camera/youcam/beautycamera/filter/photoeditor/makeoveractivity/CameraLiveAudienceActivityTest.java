package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J46 (narrowed): opened before the app's start work ran, the live audience screen with the camera
 * hands over to the splash instead of starting its camera page. With the app started, the camera page
 * needs the live camera's tab block (liveCameraMenuBottomTabs...) in its layout: not driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveAudienceActivityTest {
    @Test
    public void coldOpenHandsOverToSplash() {
        boolean initialized = Globals.isInitialized;
        Globals.isInitialized = false; // other tests leave the app started
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            CameraLiveAudienceActivity live = Robolectric.buildActivity(CameraLiveAudienceActivity.class).setup().get();
            Intent next = shadowOf(live).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(live.isFinishing());
        } finally {
            Globals.isInitialized = initialized;
        }
    }
}
