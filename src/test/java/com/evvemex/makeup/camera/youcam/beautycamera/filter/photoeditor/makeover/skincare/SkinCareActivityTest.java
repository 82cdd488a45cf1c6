package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: the home page's skin-care tile opens SkinCareActivity, whose fragment shows the camera; back leaves to home. */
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
}
