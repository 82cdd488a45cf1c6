package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: the home page's skin-care tile opens SkinCareActivity, whose fragment shows the camera; back leaves to home; a fit face is scanned into a diary record. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {
    @Test
    public void skinCareTileOpensCameraAndBackReturnsHome() {
        Activity home = SkinCareScreens.home();
        assertTrue(home.findViewById(R.id.launcherSkinCareTile).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("the tile starts an activity", next);
        assertEquals(SkinCareActivity.class.getName(), next.getComponent().getClassName());

        Activity skin = SkinCareScreens.start(SkinCareActivity.class, next);
        View camera = skin.findViewById(R.id.cameraGLSurfaceView);
        assertTrue("camera view shown", camera != null && camera.isShown());

        assertTrue(skin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(LauncherActivity.class.getName(), shadowOf(skin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(skin.isFinishing());
    }

    /** A centred face with four 10-pixel spots: analysed into a record (all 90, spots 90), saved, and the diary opens on it. */
    @Test
    public void skinCareScanSavesRecordThatDiaryShows() throws Exception {
        Activity home = SkinCareScreens.home();
        QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();
        assertTrue(home.findViewById(R.id.launcherSkinCareTile).performClick());
        Activity skin = SkinCareScreens.start(SkinCareActivity.class, shadowOf(home).getNextStartedActivity());
        Camera camera = SkinCareScreens.openCamera(skin);
        assertNotNull("the front camera opened", camera);

        shadowOf(camera).invokePreviewCallback(SkinCareScreens.face(camera, 220, 140, 420, 340, 10, 250, 180, 370, 180, 250, 280, 370, 280));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(skin).getNextStartedActivity();
        assertNotNull("the scan opens the diary", next);
        assertEquals(SkinCareDailyActivity.class.getName(), next.getComponent().getClassName());
        SkinCareDaily.SkinRecord saved = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).lastEntry().getValue();
        assertEquals(90, saved.totalScore);
        assertEquals(90, saved.spot);

        Activity diary = SkinCareScreens.start(SkinCareDailyActivity.class, next);
        TextView all = diary.findViewById(R.id.skin_score_all).findViewById(R.id.score_value);
        for (int i = 0; i < 50 && !"90".contentEquals(all.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("90", all.getText().toString());
    }
}
