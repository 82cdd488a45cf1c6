/*
 * Contract for a live camera screen. It offers queries for capture, preview and camera-ready
 * state, for the camera settings, and for the current tab and mode. Its setters control the SKU,
 * result Uri, title, progress, loading state, visibility and look shown.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.net.Uri;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.makeupcam.camera.MakeupCamKernel;

public interface LiveCameraViewer {
    boolean isStarted();

    boolean isPreviewing();

    /** Whether the camera is in its video mode rather than taking photos: its panels then take their video layouts. */
    default boolean isVideoMode() {
        // Implementations without a video mode can keep this default of false.
        return false;
    }

    boolean isCameraReady();

    boolean isLiveCamEnabled();

    MakeupCamKernel getCameraSettings();

    ShoppingCartWidget getShoppingCartWidget();

    LiveCategoryCtrl.TabCategory getTabCategory();

    YMKLiveCamEvent.Mode getMode();

    void startCapture();

    void stopCapture();

    void openUri(Uri uri);

    void setLiveMode(boolean mode);

    void setSku(SkuUnit sku, int pos);

    void setResultUri(Uri uri);

    void setTitle(CharSequence text);

    void setProgress(int pos);

    void setLoading(boolean loading);

    void setShowing(boolean showing);

    void setLookGuid(String guid);

    void selectTab(int pos);
}
