package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.torletro.youcammakeup.jniproxy.ShadeFinderMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** J34: the shade finder camera opens the front camera and switches live makeup to shade finding. */
@RunWith(RobolectricTestRunner.class)
public class ShadeFinderCameraActivityTest {
    @Test
    public void shadeFinderCameraStartsShadeFinding() throws Exception {
        Activity home = CameraActivityTest.home();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());  // back
        ShadowCamera.addCameraInfo(1, front);
        QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();

        Activity camera = CameraActivityTest.start(ShadeFinderCameraActivity.class, new Intent(home, ShadeFinderCameraActivity.class));
        SurfaceView view = camera.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != view) {  // the GL view's own callback needs a GL thread
                callback.surfaceCreated(view.getHolder());
            }
        }
        for (int i = 0; i < 3; i++) {  // the setup runs on the camera thread, then posts to the main one
            MakeupCamKernel.CAMERA_EXECUTOR.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
        assertEquals("front camera opened", 1, ShadowCamera.getLastOpenedCameraId());

        Field field = ShadeFinderCameraActivity.class.getDeclaredField("cameraCtrl");
        field.setAccessible(true);
        Object ctrl = field.get(camera);
        Method makeupCtrl = ctrl.getClass().getDeclaredMethod("getMakeupCtrl");
        makeupCtrl.setAccessible(true);
        LiveMakeupCtrl.Settings settings = ((LiveMakeupCtrl) makeupCtrl.invoke(ctrl)).settings();
        assertEquals(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4, settings.getMode());
        assertTrue(settings.isEnabled());
    }

    /** The GPU benchmark left unfinished closes the shade finder and leaves shade-finder mode. */
    @Test
    public void unfinishedBenchmarkClosesShadeFinder() {
        Activity home = CameraActivityTest.home();
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.SHADE_FINDER);
        Activity camera = CameraActivityTest.start(ShadeFinderCameraActivity.class, new Intent(home, ShadeFinderCameraActivity.class));
        Intent benchmark = shadowOf(camera).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());

        shadowOf(camera).receiveResult(benchmark, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertFalse(ConsultationModeUnit.isShadeFinderMode());
    }
}
