package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/** J33: the AI recommendation camera runs the front camera's preview once its surface is ready. */
@RunWith(RobolectricTestRunner.class)
public class AiRecommendCameraActivityTest {
    @Test
    public void recommendCameraStartsFrontPreview() {
        Activity home = CameraActivityTest.home();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());  // back
        ShadowCamera.addCameraInfo(1, front);
        QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();

        Activity camera = CameraActivityTest.start(AiRecommendCameraActivity.class, new Intent(home, AiRecommendCameraActivity.class));
        assertFalse(camera.isFinishing());
        SurfaceView view = camera.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != view) {  // the GL view's own callback needs a GL thread
                callback.surfaceCreated(view.getHolder());
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals("front camera opened", 1, ShadowCamera.getLastOpenedCameraId());
    }
}
