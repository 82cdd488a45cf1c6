package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraLipstickPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import server.LocalServer;

/** The barcode camera scans the back camera's preview; a product's code, looked up on the server, opens its SKU in barcode mode and tries it on. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeCamActivityTest {
    /**
     * A product's barcode in the preview is looked up on the server: barcode mode starts and the camera opens on its SKU,
     * tried on; its "scan new product" button leads back to the barcode scanner.
     */
    @Test
    public void scannedBarcodeOpensItsSku() throws Exception {
        CameraFragment scanner = openScanner();
        FragmentActivity barcode = scanner.getActivity();
        scanner.onPreviewFrame(frame("4710000000011", 640, 480), camera(scanner)); // the first lipstick's code
        Intent open = null;
        for (int i = 0; i < 200 && open == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            open = shadowOf(barcode).getNextStartedActivity();
        }
        assertNotNull("the camera opens", open);
        assertEquals("lipstick_rose", open.getStringExtra("SkuGuid"));
        assertEquals("lipstick", open.getStringExtra("SkuType"));
        assertTrue(ExclusiveModeUnit.isBarcodeMode());

        // The camera from that intent opens the lipstick panel on the SKU's first colour, which the engine tries on.
        FragmentActivity camera = CameraActivityTest.start(CameraActivity.class, open);
        Fragment lipstick = LivePanelTest.await(() -> LivePanelTest.panel(camera) instanceof CameraLipstickPanel
                && LivePanelTest.panel(camera).isVisible() ? LivePanelTest.panel(camera) : null);
        RecyclerView colours = lipstick.getView().findViewById(R.id.liveColorGridView);
        ColorAdapter<?, ?> palettes = LivePanelTest.await(() -> colours.getAdapter() instanceof ColorAdapter
                && ((ColorAdapter<?, ?>) colours.getAdapter()).hasSelection() ? (ColorAdapter<?, ?>) colours.getAdapter() : null);
        assertEquals("lipstick_rose_1", palettes.getSelectedItem().getPalette().getId());
        LivePanelTest.await(() -> "lipstick_rose_1".equals(CameraSessionManager.getInstance().getPaletteGuid(BeautyMode.LIP_STICK)) ? true : null);

        // Its action row offers to scan a new product: the tap opens the barcode scanner's address.
        RecyclerView actions = lipstick.getView().findViewById(R.id.exclusive_mode_action_button_container);
        View scan = LivePanelTest.await(() -> actions.getChildCount() > 0 ? actions.getChildAt(0).findViewById(R.id.item_scan_new_product_button) : null);
        assertTrue("the scan button is on screen", scan.isShown() && scan.getWidth() > 0);
        scan.performClick();
        Intent barcodeScanner = shadowOf(camera).getNextStartedActivity();
        assertEquals(ExclusiveModeUnit.getBarcodeUri(), barcodeScanner.getData());
        ExclusiveModeUnit.reset();
    }

    /** An unknown code: the lookup finds nothing, the scanner says the item does not exist and no camera opens. */
    @Test
    public void unknownBarcodeShowsItsMessage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraFragment scanner = openScanner();
        FragmentActivity barcode = scanner.getActivity();
        scanner.onPreviewFrame(frame("4719999999993", 640, 480), camera(scanner));  // no product has this code
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the scanner shows a message", message);
        assertEquals(barcode.getString(R.string.common_error_item_does_not_exist), shadowOf(message).getMessage().toString());
        assertNull("no camera opens", shadowOf(barcode).getNextStartedActivity());
    }

    /** Home (with the local server), then the barcode camera, whose back camera's preview runs at 640x480. */
    private static CameraFragment openScanner() throws ReflectiveOperationException {
        LocalServer.start();
        Activity home = CameraActivityTest.home();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());  // back
        FragmentActivity barcode = (FragmentActivity) CameraActivityTest.start(BarcodeCamActivity.class, new Intent(home, BarcodeCamActivity.class));
        CameraFragment scanner = (CameraFragment) barcode.getSupportFragmentManager().findFragmentById(R.id.cameraLayout);
        SurfaceView surface = scanner.getView().findViewById(R.id.barcodeCameraSurface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper();
        Camera camera = camera(scanner);
        assertTrue("the back camera's preview runs", shadowOf(camera).isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        return scanner;
    }

    private static Camera camera(CameraFragment scanner) throws ReflectiveOperationException {
        Field field = CameraFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(scanner);
    }

    /** An NV21 preview frame (grey plane, then colour) showing the EAN-13 code. */
    private static byte[] frame(String code, int width, int height) throws Exception {
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, width - 40, height / 3);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    frame[(y + height / 3) * width + x + 20] = 0;
                }
            }
        }
        return frame;
    }
}
