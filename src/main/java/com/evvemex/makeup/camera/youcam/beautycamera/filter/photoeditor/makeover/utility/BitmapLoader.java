/*
 * Decodes a bitmap from a URI path through BitmapValidator and turns memory exhaustion into an app
 * restart with a low-memory message. decodeBitmap uses BitmapValidator's default options, and
 * decodeBitmapSafely takes the caller's options.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.Log;
import com.pf.makeupcam.utility.BitmapValidator;

public class BitmapLoader {
    public static Bitmap decodeBitmap(Context context, String uri_path) {
        return decodeBitmapSafely(context, uri_path, BitmapValidator.DEFAULT_OPTIONS);
    }

    public static Bitmap decodeBitmapSafely(Context context, String uri_path, BitmapFactory.Options dummyOut) {
        Bitmap result = null;

        // A null path skips decoding and returns null.
        if (null != uri_path) {
            try {
                result = BitmapValidator.decode(context, uri_path, dummyOut);
            } catch (OutOfMemoryError e) {
                Log.e("BitmapUtilsWrapper", "", e);
                RestartService.restartWithMessage(
                        Globals.getInstance(),
                        R.string.memory_low_cannot_apply
                );
            }
        }

        return result;
    }
}
