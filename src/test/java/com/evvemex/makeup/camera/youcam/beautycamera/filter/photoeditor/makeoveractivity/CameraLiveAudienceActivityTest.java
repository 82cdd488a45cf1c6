package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** J46: the live audience screen with the camera shows its back button, which leaves the live. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveAudienceActivityTest {
    @Test
    public void backButtonShownOverCameraLeavesLive() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The app's start work (the splash) runs first; a cold open hands over to the splash instead.
        CameraActivityTest.home();
        assertTrue("app started", Globals.isInitialized);

        CameraLiveAudienceActivity live = Robolectric.buildActivity(CameraLiveAudienceActivity.class,
                new Intent(app, CameraLiveAudienceActivity.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View back = live.findViewById(R.id.backButton);
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back leaves the live", live.isFinishing());
    }
}
