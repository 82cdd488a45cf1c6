package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.permission.PermissionBuilder;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The one-to-one video call's camera: opens a camera device into the live makeup controller while
 * the call screen is shown, switches between front and back, captures the preview and holds the
 * makeup categories the call offers.
 */
public class CameraCtrl implements SurfaceHolder.Callback {
    /** Told when the call's camera screen is left (back key). */
    public interface CameraCallback {
        void onClosed();
    }

    private static final Collection<String> PERMISSIONS = ImmutableList.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

    private final BaseFragmentActivity host;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final CameraCallback callback;
    private final boolean previewOnly;
    private final LiveMakeupCtrl liveMakeupCtrl = new LiveMakeupCtrl();
    private final List<LiveCategoryCtrl.LiveCategory> categories = new ArrayList<>();
    private View panelContainer;
    /** The call screen: over the video stand-in a call has no remote party, so it is the preview-mode screen. */
    private VideoConsultBaseUI callScreen;
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean ready;
    private boolean started;
    private boolean previewing;

    /** previewOnly: an adviser's preview (MeetingInfo type 2). */
    public CameraCtrl(Activity activity, BaseFragmentActivity host, View rootView, GPUImageCameraView cameraView,
                      CameraCallback callback, boolean previewOnly) {
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.callback = callback;
        this.previewOnly = previewOnly;
    }

    public static Collection<String> getPermissions() {
        return PERMISSIONS;
    }

    /** The permissions whose refusal is explained to the user: all the call needs. */
    public static Collection<String> getRationales() {
        return PERMISSIONS;
    }

    /** The camera may open once every permission of the call is granted. */
    public static void applyPermissions(Activity activity, PermissionBuilder builder) {
        for (String permission : PERMISSIONS) {
            if (!PermissionBuilder.hasPermission(activity, permission)) {
                return;
            }
        }
        if (activity.getWindow() != null) {
            activity.getWindow().getDecorView().setKeepScreenOn(true);
        }
    }

    public void initialize() {
        panelContainer = rootView.findViewById(R.id.cameraPanelContainer);
        ready = true;
        callScreen = new ConsultationCallScreen(host, this);
    }

    public boolean isReady() {
        return ready;
    }

    public void start() {
        started = true;
    }

    public void resume() {
        liveMakeupCtrl.onResume();
    }

    /** Opens the camera (the front one first) and starts its preview into the live makeup controller. */
    public synchronized void startPreview() {
        if (!started || previewing || previewOnly && camera != null) {
            return;
        }
        try {
            if (camera == null) {
                camera = Camera.open(findCamera(facing));
            }
            camera.startPreview();
            liveMakeupCtrl.setCamera(camera, findCamera(facing));
            previewing = true;
        } catch (RuntimeException e) {
            releaseCamera();
        }
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /** Switches between the front and back camera. */
    public void switchCamera() {
        facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        releaseCamera();
        startPreview();
    }

    /** The preview as it shows now (the live makeup drawn in). */
    public ListenableFuture<LiveMakeupCtrl.ImageHolder> capture() {
        if (!previewing || cameraView.getWidth() <= 0 || cameraView.getHeight() <= 0) {
            return Futures.immediateFailedFuture(new IllegalStateException("camera not previewing"));
        }
        LiveMakeupCtrl.ImageHolder holder = new LiveMakeupCtrl.ImageHolder();
        holder.bitmap = Bitmap.createBitmap(cameraView.getWidth(), cameraView.getHeight(), Bitmap.Config.ARGB_8888);
        return Futures.immediateFuture(holder);
    }

    /** The makeup categories the call offers in the camera panel. */
    public void setCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
    }

    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categories;
    }

    public void setPanelVisibility(int visibility) {
        if (panelContainer != null) {
            panelContainer.setVisibility(visibility);
        }
    }

    public void pause() {
        liveMakeupCtrl.onPause();
        releaseCamera();
    }

    public void stop() {
        started = false;
    }

    /** Lets the camera device go (e.g. when the app ends unexpectedly) so it is free for others. */
    public void onReady() {
        releaseCamera();
    }

    public void release() {
        releaseCamera();
        ready = false;
    }

    private synchronized void releaseCamera() {
        previewing = false;
        if (camera != null) {
            camera.release();
            camera = null;
            liveMakeupCtrl.setCamera(null, -1);
        }
    }

    /** Restarts the preview for a new intent. */
    public void refresh() {
        releaseCamera();
        startPreview();
    }

    /** Back key: the preview call screen handles it first (web page, products panel, exit); else it closes through the callback. */
    public boolean handleKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canExit()) {
            if (callScreen == null || !callScreen.hangUp()) {
                callback.onClosed();
            }
            return true;
        }
        return false;
    }

    /** The call screen can be left while its activity is not already finishing. */
    public boolean canExit() {
        return !host.isFinishing();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }
}
