/*
 * Callbacks that a camera view reports through: the camera opening and closing, a captured image's
 * Uri, view and zoom changes, and flash, grid and beauty toggles.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.net.Uri;
import android.view.View;

public interface CameraViewListener {
    void onCameraReady();

    void onCameraClosed();

    void onImageUri(Uri uri);

    void onViewChanged(View tilt, boolean reset);

    void onZoomChanged(boolean enable, float value, boolean reset);

    void setFlashState(boolean state);

    void setGridVisible(boolean visible);

    void setBeautyEnabled(boolean enable);
}
