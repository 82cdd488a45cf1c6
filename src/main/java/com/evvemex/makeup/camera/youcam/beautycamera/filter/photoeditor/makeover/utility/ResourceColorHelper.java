/*
 * Resolves a color resource id through the app's Resources, using the two-argument getColor with a
 * null theme on API 23 and above and the one-argument form below that.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.annotation.TargetApi;
import android.os.Build;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;

public class ResourceColorHelper {
    @TargetApi(Build.VERSION_CODES.M)
    public static int getColorCompat(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Globals.getInstance().getResources().getColor(id, null);
        } else {
            return Globals.getInstance().getResources().getColor(id);
        }
    }
}
