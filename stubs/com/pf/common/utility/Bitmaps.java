package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Stands in for the maker's bitmap helpers: creating, checking and writing bitmaps to files. */
public final class Bitmaps {
    private Bitmaps() {
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    private static void compress(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("cannot encode " + file);
            }
        }
    }

    /** Writes bitmaps as PNG files. */
    public enum Writer {
        DEFAULT;

        public void write(Bitmap bitmap, File file) throws IOException {
            compress(bitmap, file, Bitmap.CompressFormat.PNG, 100);
        }
    }

    /** Saves bitmaps as JPEG files. */
    public enum Saver {
        JPEG;

        public void save(Bitmap bitmap, File file) throws IOException {
            compress(bitmap, file, Bitmap.CompressFormat.JPEG, 95);
        }
    }
}
