package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFragment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.observers.TestObserver;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** J35: the barcode camera hosts the scanner on the back camera's preview; a scanned product enters barcode mode (SKU lookup). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCamActivityTest {
    @Test
    public void barcodeCameraScansBackCameraPreview() throws Exception {
        Activity home = CameraActivityTest.home();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());  // back
        FragmentActivity barcode = (FragmentActivity) CameraActivityTest.start(BarcodeCamActivity.class, new Intent(home, BarcodeCamActivity.class));
        assertFalse(barcode.isFinishing());
        Fragment scanner = barcode.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        assertTrue(String.valueOf(scanner), scanner instanceof CameraFragment);

        SurfaceView surface = scanner.getView().findViewById(R.id.barcodeCameraSurface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper();
        Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        assertNotNull("back camera opened", camera);
        assertTrue("preview runs", shadowOf(camera).isPreviewing());
    }

    /** Offline, a scanned product's SKU lookup fails: barcode mode is undone and no try-on starts. */
    @Test
    public void offlineBarcodeLookupLeavesBarcodeModeOff() {
        Activity barcode = CameraActivityTest.start(BarcodeCamActivity.class, new Intent(CameraActivityTest.home(), BarcodeCamActivity.class));
        BarcodesResponse.Barcode code = new Gson().fromJson(
                "{\"barcode\":\"4710000000001\",\"skuGUID\":\"lip1\",\"skuItemGUID\":\"item1\",\"type\":\"lipstick\"}", BarcodesResponse.Barcode.class);
        TestObserver<Void> entered = ExclusiveModeUnit.enterFromBarcode(barcode, code).test();
        for (int i = 0; i < 20 && !entered.isTerminated(); i++) {
            entered.awaitTerminalEvent(50, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("the lookup fails", 1, entered.errorCount());
        assertFalse(ExclusiveModeUnit.isBarcodeMode());
        assertFalse(ExclusiveModeUnit.isActive());
        assertNull(shadowOf(barcode).getNextStartedActivity());
    }
}
