package com.pf.makeupcam.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

/** Stands in for the maker's makeup camera library: decodes images safely and tells usable bitmaps. */
public final class BitmapValidator {
    public static final BitmapFactory.Options DEFAULT_OPTIONS = new BitmapFactory.Options();

    private BitmapValidator() {
    }

    /** A bitmap that exists, is not recycled and has pixels. */
    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /** Decodes a file path or content URI; null when it can't be read or runs out of memory. */
    public static Bitmap decode(Context context, String uriOrPath, BitmapFactory.Options options) {
        try {
            Uri uri = Uri.parse(uriOrPath);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                return BitmapFactory.decodeFile(uri.getScheme() == null ? uriOrPath : uri.getPath(), options);
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.w("BitmapValidator", "decode " + uriOrPath, e);
            return null;
        }
    }
}
