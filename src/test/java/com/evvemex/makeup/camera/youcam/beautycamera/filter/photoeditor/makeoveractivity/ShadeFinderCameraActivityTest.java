package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** The shade finder (a brand counter's landing page, or its link) reads a face's colour and matches it to the nearest of the server's foundations, which it shows and applies. */
@RunWith(RobolectricTestRunner.class)
public class ShadeFinderCameraActivityTest {
    /** The camera mode is kept in memory only: a new process starts in the default mode. */
    @After
    public void newProcess() {
        ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT);
    }

    /** A brand counter whose landing page is the shade finder: once activated, its consultation home opens it, and a face's reading shows and applies the nearest of the brand's foundations. */
    @Test
    public void activatedShadeCounterMatchesTheFaceToAFoundation() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivityTest.home();
        ConsultationModeTest.activateByLink("brand-shade");  // its SKUs are downloaded as it is activated
        Intent landing = ConsultationModeTest.nextStarted(ShadeFinderCameraActivity.class);
        assertNotNull("the brand's landing page", landing);
        assertTrue(ConsultationModeUnit.isShadeFinderMode());
        assertMatchShownAndApplied(landing);
    }

    /** The shade finder's link from the home (the foundations are the home's SKUs). */
    @Test
    public void faceReadingShowsAndAppliesTheNearestFoundation() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = CameraActivityTest.home();
        SkuManager2.getInstance().clearAll();  // the database outlives a test: a brand's SKUs stored before would be matched
        home.onWindowFocusChanged(true);  // the home shown, it downloads the server's SKUs
        assertMatchShownAndApplied(DeepLinkRouteTest.follow("ymk://action/shadefinder"));
    }

    /** Opens the shade finder of the intent once the foundations are stored, hands its front camera a face and checks that the nearest foundation is shown and applied. */
    private static void assertMatchShownAndApplied(Intent intent) throws Exception {
        String foundation = BeautyMode.SKIN_TONER.getFeatureType().toString();
        for (int i = 0; i < 200 && SkuManager2.getInstance().getSkus(foundation).size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);

        Activity finder = CameraActivityTest.start(ShadeFinderCameraActivity.class, intent);
        CameraActivityTest.benchmark(finder, false);
        SurfaceView view = finder.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != view) {  // the GL view's own callback needs a GL thread
                callback.surfaceCreated(view.getHolder());
            }
        }
        Camera camera = null;
        for (int i = 0; i < 100 && camera == null; i++) {
            MakeupCamKernel.CAMERA_EXECUTOR.submit(() -> { }).get();  // opened and set up on the camera thread
            shadowOf(Looper.getMainLooper()).idle();
            camera = openedCamera(finder);
        }
        assertNotNull("the front camera opened", camera);
        MakeupCamKernel.CAMERA_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(camera).invokePreviewCallback(face(camera, 186, 102, 150));  // a face of RGB about (217, 179, 140)
        TextView match = finder.findViewById(R.id.shadeFinderMatchText);
        for (int i = 0; i < 100 && !match.isShown(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the match shows", match.isShown());
        assertTrue(match.getText().toString(), match.getText().toString().endsWith("skin_tone_beige_1"));
        for (int i = 0; i < 40 && !"skin_tone_beige_1".equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.SKIN_TONER)); i++) {
            Thread.sleep(50);  // applied on the apply thread
        }
        assertEquals("applied", "skin_tone_beige_1", CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.SKIN_TONER));
    }

    private static Camera openedCamera(Activity finder) throws Exception {
        Field ctrlField = ShadeFinderCameraActivity.class.getDeclaredField("cameraCtrl");
        ctrlField.setAccessible(true);
        Object ctrl = ctrlField.get(finder);
        Field previewField = ctrl.getClass().getDeclaredField("preview");
        previewField.setAccessible(true);
        Object preview = previewField.get(ctrl);
        Method getCamera = preview.getClass().getDeclaredMethod("getCamera");
        getCamera.setAccessible(true);
        return (Camera) getCamera.invoke(preview);
    }

    /** A preview frame (NV21): a dark background and, in its middle, a face of the luma and chroma given. */
    private static byte[] face(Camera camera, int luma, int u, int v) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = size.width / 4 & ~1;
        int right = size.width * 3 / 4 & ~1;
        for (int y = size.height / 4 & ~1; y < (size.height * 3 / 4 & ~1); y++) {
            Arrays.fill(frame, y * size.width + left, y * size.width + right, (byte) luma);
            if (y % 2 == 0) {
                for (int x = left; x < right; x += 2) {
                    frame[size.width * size.height + y / 2 * size.width + x] = (byte) v;
                    frame[size.width * size.height + y / 2 * size.width + x + 1] = (byte) u;
                }
            }
        }
        return frame;
    }
}
