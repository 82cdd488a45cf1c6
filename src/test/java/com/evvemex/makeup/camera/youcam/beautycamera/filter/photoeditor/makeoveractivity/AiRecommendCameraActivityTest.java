package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.AiRecommendCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.AiRecommendPreviewDialog;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** J33: the AI recommendation camera runs the front camera's preview once its surface is ready; a tap sends the shot to the local server's recommendation. */
@RunWith(RobolectricTestRunner.class)
public class AiRecommendCameraActivityTest {
    @Test
    public void recommendCameraStartsFrontPreview() {
        openCamera();
        assertEquals("front camera opened", 1, ShadowCamera.getLastOpenedCameraId());
    }

    /** A preview frame handed on and a tap: the shot is uploaded to the local server, whose recommendation (per type, the store's item nearest the shot's colour) is stored and the preview dialog shows. */
    @Test
    public void tapSendsShotToRecommendAndStoresTheServersProducts() throws Exception {
        Activity camera = openCamera();
        Field field = AiRecommendCameraActivity.class.getDeclaredField("cameraCtrl");
        field.setAccessible(true);
        LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
        frame.width = 8;
        frame.height = 8;
        frame.data = new byte[8 * 8 * 3 / 2];
        ((AiRecommendCameraCtrl) field.get(camera)).getCameraSettings().getLiveMakeupCtrl().processFrame(frame);

        camera.findViewById(R.id.cameraGLSurfaceView).performClick();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AiRecommendPreviewDialog); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("the tap took the shot", LiveMakeupCtrl.getCurrentImage());
        assertTrue("the preview dialog shows", ShadowDialog.getLatestDialog() instanceof AiRecommendPreviewDialog);
        JSONArray products = new JSONObject(QuickLaunchPreferenceHelper.LaunchFlags.getRecommendation()).getJSONArray("products");
        assertEquals("one product per recommended type", 3, products.length());
        assertEquals("the darkest lipstick, nearest the dark shot", "lipstick_rose_1", products.getJSONObject(0).getString("skuItemGuid"));
    }

    /** Home, then the recommendation camera with its surface created (the front camera opens). */
    private static Activity openCamera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        return camera;
    }
}
