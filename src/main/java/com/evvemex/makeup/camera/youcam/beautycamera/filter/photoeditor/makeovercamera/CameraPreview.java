/*
 * Keeps the front camera open exactly while the screen is resumed and its surface is ready. Each
 * synchronized setter records one of these conditions, and update opens or closes the camera to
 * match. Opening attaches the camera to the live makeup controller and feeds it every preview
 * frame; closing detaches it first and then releases the camera. The result of an open is reported
 * through onOpened or onFailed, posted to the UI thread. The static helpers check the camera
 * permissions and report a view's first layout.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.pf.common.permission.PermissionBuilder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.utility.CameraUtils;

import io.reactivex.Observer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The front camera of a camera screen: open (and handed to the live makeup) while the screen is
 * resumed and its GL surface exists, released otherwise.
 */
final class CameraPreview {
    /** What a camera screen cannot run without. */
    static final Collection<String> REQUIRED_PERMISSIONS = Collections.unmodifiableList(
            Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    private final Activity activity;
    private final MakeupCamKernel kernel;
    private final Runnable onOpened;
    private final Runnable onFailed;
    /**
     * Non-null only between a successful open and the next close; the methods that use it return
     * early when it is null.
     */
    private Camera camera;
    /**
     * Stays -1 until the first open looks up the front camera, and is kept after close for the
     * detach call.
     */
    private int cameraId = -1;
    private boolean resumed;
    private boolean surfaceReady;

    /** onOpened runs on the main thread once the preview runs; onFailed when no camera opens. */
    CameraPreview(Activity activity, MakeupCamKernel kernel, Runnable onOpened, Runnable onFailed) {
        this.activity = activity;
        this.kernel = kernel;
        this.onOpened = onOpened;
        this.onFailed = onFailed;
    }

    static boolean hasPermissions(Context context) {
        return PermissionBuilder.hasPermissions(context, REQUIRED_PERMISSIONS);
    }

    /** Hands the view to laidOut at its first layout. */
    static void notifyFirstLayout(View view, final Observer<Object> laidOut) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Removed before reporting, so only the first layout reaches laidOut.
                v.removeOnLayoutChangeListener(this);
                laidOut.onNext(v);
            }
        });
    }

    /**
     * The lock makes recording a flag and the open or close that follows one step with respect to
     * the other setter, restart and close.
     */
    synchronized void setResumed(boolean resumed) {
        this.resumed = resumed;
        update();
    }

    synchronized void setSurfaceReady(boolean ready) {
        surfaceReady = ready;
        update();
    }

    synchronized Camera getCamera() {
        return camera;
    }

    synchronized boolean isOpen() {
        return camera != null;
    }

    synchronized boolean isResumed() {
        return resumed;
    }

    synchronized boolean isSurfaceReady() {
        return surfaceReady;
    }

    /**
     * Called only from the synchronized setters, so it always runs under the lock. For example,
     * setResumed(true) before setSurfaceReady(true) opens nothing, and the second call opens the
     * camera.
     */
    private void update() {
        if (resumed && surfaceReady) {
            open();
        } else {
            close();
        }
    }

    private void open() {
        // A repeated call with true leaves a running camera alone.
        if (camera != null) {
            return;
        }
        try {
            cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera = Camera.open(cameraId);
            // The orientation comes from the display rotation at open time and the chosen camera.
            camera.setDisplayOrientation(CameraUtils.getDisplayOrientation(activity.getWindowManager().getDefaultDisplay().getRotation(), cameraId));
            kernel.getLiveMakeupCtrl().setCamera(camera, cameraId);
            // Each preview frame goes to the live controller, which analyses it (the shade finder's readings).
            final Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback((data, cam) -> {
                LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
                frame.data = data;
                frame.width = size.width;
                frame.height = size.height;
                kernel.getLiveMakeupCtrl().processFrame(frame);
            });
            camera.startPreview();
        } catch (Exception e) {
            Log.e("CameraPreview", "open", e);
            // Non-null here only if Camera.open succeeded and a later step threw, so the live
            // controller is detached before the camera is released.
            if (camera != null) {
                kernel.getLiveMakeupCtrl().setCamera(null, cameraId);
                camera.release();
                camera = null;
            }
            // open runs on whichever thread called the setter, so both callbacks are posted to the
            // UI thread.
            activity.runOnUiThread(onFailed);
            return;
        }
        // Reached only when startPreview returned without throwing.
        activity.runOnUiThread(onOpened);
    }

    /** Starts the running preview afresh. */
    synchronized void restart() {
        // Does nothing when no camera is open, for example after close.
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.startPreview();
    }

    /** Stops the preview and lets the camera go. */
    synchronized void close() {
        if (camera == null) {
            return;
        }
        // Detached first so the live controller does not keep a camera that is about to be
        // released.
        kernel.getLiveMakeupCtrl().setCamera(null, cameraId);
        camera.setPreviewCallback(null);
        // A failing stopPreview is only logged, so the release below still happens.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e("CameraPreview", "close", e);
        }
        camera.release();
        camera = null;
    }

    /** Continuous-picture focus while running, auto focus otherwise, when the camera offers the mode. */
    synchronized void setContinuousFocus(boolean continuous) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = continuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
        // The supported list may be null; a mode that is not listed leaves the focus setting as it
        // was.
        if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(mode)) {
            parameters.setFocusMode(mode);
            camera.setParameters(parameters);
        }
    }
}
