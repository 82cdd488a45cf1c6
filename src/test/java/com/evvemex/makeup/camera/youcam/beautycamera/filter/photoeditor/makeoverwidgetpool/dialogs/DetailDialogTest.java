package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LiveCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J25: the look detail's "makeup cam" button opens the live camera and closes the page under it. */
@RunWith(RobolectricTestRunner.class)
public class DetailDialogTest {
    @Test
    public void makeupCamButtonOpensLiveCamera() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        DetailDialog dialog = new DetailDialog.Builder(page, new DataEditCenter())
                .setShowMakeupCam(true).setShowBeforeAfter(false).build();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        View camButton = dialog.findViewById(R.id.details_makeup_cam_btn);
        assertEquals(View.VISIBLE, camButton.getVisibility());
        camButton.performClick();
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(LiveCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(camera.getBooleanExtra("LiveCameraMode", false));
        assertTrue(page.isFinishing());
    }
}
