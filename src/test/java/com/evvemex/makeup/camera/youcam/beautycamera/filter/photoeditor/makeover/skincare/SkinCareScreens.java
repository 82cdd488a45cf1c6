package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

import server.LocalServer;

/** Start-up shared by the skin-care tests: the local server, a front and a back camera with permissions, splash then home. */
final class SkinCareScreens {
    private SkinCareScreens() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return CameraActivityTest.start(type, intent);
    }

    static Activity home() {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        return CameraActivityTest.home();
    }

    /** Creates the camera view's surface, as the window does, and returns the camera that its controller opened. */
    static Camera openCamera(Activity activity) throws Exception {
        SurfaceView view = activity.findViewById(R.id.cameraGLSurfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback == view) {
                continue;  // the GL view's own callback needs a GL thread
            }
            callback.surfaceCreated(view.getHolder());
            Field field = callback.getClass().getDeclaredField("camera");
            field.setAccessible(true);
            for (int i = 0; i < 100 && (field.get(callback) == null || !shadowOf((Camera) field.get(callback)).isPreviewing()); i++) {
                Thread.sleep(20);  // opened on the camera thread
                shadowOf(Looper.getMainLooper()).idle();
            }
            return (Camera) field.get(callback);
        }
        throw new AssertionError("no camera controller on the surface");
    }

    /**
     * A preview frame (NV21) of the camera's preview size: a dark background and a lit face (luma 200)
     * in the box, with dark square spots (luma 40, side {@code spot}) at the given top-left corners.
     */
    static byte[] face(Camera camera, int left, int top, int right, int bottom, int spot, int... corners) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = top; y < bottom; y++) {
            Arrays.fill(frame, y * size.width + left, y * size.width + right, (byte) 200);
        }
        for (int i = 0; i + 1 < corners.length; i += 2) {
            for (int y = corners[i + 1]; y < corners[i + 1] + spot; y++) {
                Arrays.fill(frame, y * size.width + corners[i], y * size.width + corners[i] + spot, (byte) 40);
            }
        }
        return frame;
    }

    /** The skin-care tile, a scan of a plain face, and the diary it opens. */
    static Activity diaryFromScan(Activity home) throws Exception {
        home.findViewById(R.id.launcherSkinCareTile).performClick();
        Activity skin = start(SkinCareActivity.class, shadowOf(home).getNextStartedActivity());
        CameraActivityTest.benchmark(skin, false);
        Camera camera = openCamera(skin);
        for (int i = 0; i < 50; i++) { // the user takes a moment to face the camera
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(camera).invokePreviewCallback(face(camera, 220, 140, 420, 340, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return start(SkinCareDailyActivity.class, shadowOf(skin).getNextStartedActivity());
    }

    /** The diary's store outlives a test: the records of the day are deleted again. */
    static void deleteTodaysRecords() {
        for (SkinCareDaily.SkinRecord record : SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).values()) {
            record.isDeleted = true;
            SkinCareDaily.saveRecord(record);
        }
        for (AcneDaily.AcneRecord record : AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D).values()) {
            record.isDeleted = true;
            AcneDaily.saveRecord(record);
        }
    }
}
