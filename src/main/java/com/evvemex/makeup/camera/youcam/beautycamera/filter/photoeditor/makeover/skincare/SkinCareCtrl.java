package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.makeupcam.camera.GPUImageCameraView;

/**
 * Drives the skin care camera screen of SkinCareFragment: the camera view follows the screen's
 * life cycle and its surface, the back key leaves the screen through the listener, and no key is
 * taken while the screen is not ready.
 */
public class SkinCareCtrl implements SurfaceHolder.Callback {

    /** Told when the user leaves the skin care camera. */
    public interface Listener {
        void onExit();
    }

    private final Activity activity;
    private final GPUImageCameraView cameraView;
    private Listener listener;
    private boolean initialized;
    private boolean resumed;
    private boolean surfaceReady;

    public SkinCareCtrl(Activity activity, BaseSupport support, View rootView, GPUImageCameraView cameraView, Listener listener) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.listener = listener;
    }

    /** The longest bottom-bar label goes into the sample view, whose text size both labels take. */
    public static void setupBottomBarText(TextView view) {
        String detect = view.getContext().getString(R.string.skin_care_detect_acne);
        String analyze = view.getContext().getString(R.string.skin_care_analyze_skin);
        view.setText(detect.length() >= analyze.length() ? detect : analyze);
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isReady() {
        return initialized && !activity.isFinishing();
    }

    /** True while the camera preview is shown but its surface is not ready yet. */
    public boolean isBusy() {
        return resumed && !surfaceReady;
    }

    public void onStart() {
        cameraView.setVisibility(View.VISIBLE);
    }

    public void onResume() {
        resumed = true;
        cameraView.onResume();
    }

    public void onPause() {
        resumed = false;
        cameraView.onPause();
    }

    public void onStop() {
        cameraView.setVisibility(View.INVISIBLE);
    }

    public void onDestroy() {
        initialized = false;
        listener = null;
    }

    /** The activity died unexpectedly: the camera view is paused so the device is let go. */
    public void onUnexpectedTermination() {
        onPause();
    }

    public boolean onKeyDown(int keyCode) {
        if (!isReady() || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (listener != null) {
            listener.onExit();
        }
        return true;
    }

    public boolean onKeyUp(int keyCode) {
        return isReady() && keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
