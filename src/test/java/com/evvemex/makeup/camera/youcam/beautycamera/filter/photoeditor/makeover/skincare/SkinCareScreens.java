package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;

import org.robolectric.shadows.ShadowEnvironment;

/** Start-up shared by the skin-care tests: a camera device with permissions, splash then home. */
final class SkinCareScreens {
    private SkinCareScreens() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return CameraActivityTest.start(type, intent);
    }

    static Activity home() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return CameraActivityTest.home();
    }
}
