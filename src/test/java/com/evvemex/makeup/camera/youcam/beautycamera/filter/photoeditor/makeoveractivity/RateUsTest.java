package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** After five launches, leaving the makeup camera back to home shows the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {
    @Test
    public void fifthLaunchThenBackFromCameraShowsRateDialog() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 4; i++) {
            CameraActivityTest.start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        Activity home = CameraActivityTest.home();
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity camera = CameraActivityTest.start(CameraActivity.class, shadowOf(home).getNextStartedActivity());

        while (shadowOf(camera).getNextStartedActivity() != null) {
            // passes over the pages started so far (the camera's GPU benchmark page)
        }
        camera.onBackPressed(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(camera).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        CameraActivityTest.start(LauncherActivity.class, back);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue("rate dialog shown", rate instanceof RateAppDialog && rate.isShowing());
    }
}
