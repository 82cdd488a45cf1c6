package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Stands in for the maker's graphics helpers: bitmap creation, decoding, encoding and saving. */
public final class GraphicsUtils {
    private GraphicsUtils() {
    }

    public static boolean isValid(Bitmap bitmap) {
        return Bitmaps.isValid(bitmap);
    }

    public static Paint createPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /** A bitmap from RGBA bytes, row by row. */
    public static Bitmap createBitmap(byte[] rgba, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        return b;
    }

    public static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }

    /** JPEG bytes of the bitmap; recycles it when asked. */
    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Decodes a file scaled down (by powers of two) to about the requested size and to at most
     * maxPixels pixels.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, int maxPixels, boolean mutable) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        while ((o.outWidth / (sample * 2) >= reqWidth && o.outHeight / (sample * 2) >= reqHeight)
                || (long) (o.outWidth / sample) * (o.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        o.inJustDecodeBounds = false;
        o.inSampleSize = sample;
        o.inMutable = mutable;
        return BitmapFactory.decodeFile(path, o);
    }

    /**
     * Saves the bitmap to the path (into a new time-named file when the path is a folder); returns
     * the file's path, or null (logged) when it can't be written.
     */
    public static String saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            file = new File(file, System.currentTimeMillis() + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 95, out);
            return file.getPath();
        } catch (IOException e) {
            Log.e("GraphicsUtils", "cannot write " + file, e);
            return null;
        }
    }
}
