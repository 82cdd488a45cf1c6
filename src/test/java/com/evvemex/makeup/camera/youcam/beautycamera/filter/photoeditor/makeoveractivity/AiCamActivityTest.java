/*
 * Runs the AI camera from the aitransfer deep link through to the makeup camera. Two cameras are
 * registered so that a front one exists, the TextureViewCamera is handed a surface, and a grey
 * preview frame is fed in. The test then polls for what the shot button starts. The started intent
 * must name CameraActivity with the lipstick type and item that the scan answers with.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.cameraview.TextureViewCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The AI transfer link opens the AI camera; its shot goes to the local server's look scan (on the init reply's AI domain); its answer opens the makeup camera on the scanned product. */
@RunWith(RobolectricTestRunner.class)
public class AiCamActivityTest {
    @Test
    public void aiCameraShotIsScannedAndOpensTheCameraOnTheAnswer() throws Exception {
        CameraActivityTest.home();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Id 0 keeps CameraInfo's default facing, which is back; id 1 is front.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        Intent link = DeepLinkRouteTest.follow("ymk://action/aitransfer?c_id=c1");
        assertEquals(AiCamActivity.class.getName(), link.getComponent().getClassName());
        // The link's c_id query parameter reaches the intent as a string extra of the same name.
        assertEquals("the link's look scan id", "c1", link.getStringExtra("c_id"));
        Activity cam = CameraActivityTest.start(AiCamActivity.class, link);
        assertFalse(cam.isFinishing());
        for (int id : new int[]{R.id.ai_cam_camera_view, R.id.ai_cam_shot_button, R.id.cameraBackButton}) {
            View view = cam.findViewById(id);
            assertTrue(cam.getResources().getResourceEntryName(id) + " shown", view != null && view.isShown());
        }

        TextureViewCamera view = cam.findViewById(R.id.ai_cam_camera_view);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);  // the window gives the preview its surface
        Field field = TextureViewCamera.class.getDeclaredField("camera");
        // The opened camera is a private field of the view, read by reflection after the surface
        // exists.
        field.setAccessible(true);
        Camera camera = (Camera) field.get(view);
        assertNotNull("the camera opened", camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame takes 1.5 bytes per pixel: at 640x480 that is 640 * 480 * 3 / 2 =
        // 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Setting every byte to 128 gives mid-grey luma and neutral chroma.
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);  // the camera stand-in's picture is this frame

        assertTrue(cam.findViewById(R.id.ai_cam_shot_button).performClick());
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time so
        // the scan's posted answer can start the next activity; peek leaves that intent queued for
        // the read below.
        for (int i = 0; i < 100 && shadowOf(cam).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(cam).getNextStartedActivity();
        assertNotNull("the scan's answer opens the camera", next);
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("the scan's product type", "lipstick", next.getStringExtra("SkuType"));
        assertEquals("the store's lipstick nearest the picture's colour", "lipstick_rose_1", next.getStringExtra("SkuItemGuid"));
    }
}
