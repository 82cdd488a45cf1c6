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

/** A brand counter whose landing page is the AI recommendation camera opens it once activated; a tap sends the shot to the local server's recommendation. */
@RunWith(RobolectricTestRunner.class)
public class AiRecommendCameraActivityTest {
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

    /** Home, the brand's activation, then its landing page, the recommendation camera, with its surface created (the front camera opens). */
    private static Activity openCamera() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivityTest.home();
        ConsultationModeTest.newProcess();
        ConsultationModeTest.activateByLink("brand-ai");
        Intent landing = ConsultationModeTest.nextStarted(AiRecommendCameraActivity.class);
        assertNotNull("the consultation home opens the brand's landing page", landing);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());  // back
        ShadowCamera.addCameraInfo(1, front);

        Activity camera = CameraActivityTest.start(AiRecommendCameraActivity.class, landing);
        CameraActivityTest.benchmark(camera, false);
        assertFalse(camera.isFinishing());
        SurfaceView view = camera.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != view) {  // the GL view's own callback needs a GL thread
                callback.surfaceCreated(view.getHolder());
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals("front camera opened", 1, ShadowCamera.getLastOpenedCameraId());
        return camera;
    }
}
