package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.AcneCamTutorialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J29: the acne camera opens with its camera view and first-use tutorial; back (started from the diary) finishes it. */
@RunWith(RobolectricTestRunner.class)
public class AcneCamActivityTest {
    @Test
    public void acneCameraShowsTutorialOnceAndBackFinishes() {
        Activity home = SkinCareScreens.home();
        Intent intent = new Intent(home, AcneCamActivity.class)
                .putExtra(home.getString(R.string.BACK_TARGET_FINISH), true);
        Activity acne = SkinCareScreens.start(AcneCamActivity.class, intent);
        View camera = acne.findViewById(R.id.cameraGLSurfaceView);
        assertTrue("camera view shown", camera != null && camera.isShown());

        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue("tutorial shown", tutorial instanceof AcneCamTutorialDialog && tutorial.isShowing());
        assertTrue(tutorial.findViewById(R.id.acneGetStartBtn).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tutorial.isShowing());
        assertTrue("tutorial shown flag stored", PreferenceHelper.isAcneTutorialShown());

        assertTrue(acne.findViewById(R.id.cameraBackButton).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("back from the diary's acne camera finishes it", acne.isFinishing());
    }
}
