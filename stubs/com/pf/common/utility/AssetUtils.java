package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the maker's asset helpers. Asset paths are written "assets://folder/file"; they
 * are read from the APK's assets, other paths from the file system.
 */
public final class AssetUtils {
    private static final String PREFIX = "assets://";

    private AssetUtils() {
    }

    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(PREFIX);
    }

    public static boolean isAssetsPath(String path) {
        return isAssetPath(path);
    }

    /** The path as a URI that Glide and the platform read assets from (file:///android_asset/...). */
    public static String toAssetUri(String path) {
        return isAssetPath(path) ? "file:///android_asset/" + path.substring(PREFIX.length()) : path;
    }

    public static String assetsToFileScheme(String path) {
        return toAssetUri(path);
    }

    /** Opens an asset path ("assets://..." or a plain asset name) or a file. */
    public static InputStream openStream(String path) throws IOException {
        if (isAssetPath(path)) {
            return AppContext.get().getAssets().open(path.substring(PREFIX.length()));
        }
        File f = new File(path);
        return f.isAbsolute() ? new java.io.FileInputStream(f) : AppContext.get().getAssets().open(path);
    }

    /** Decodes the image at the path, or null when it can't be read. */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = openStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("AssetUtils", "cannot read " + path, e);
            return null;
        }
    }

    public static Bitmap decodeBitmap(String path) {
        return loadBitmap(path);
    }

    /** Copies an asset to a file. */
    public static void copyAsset(android.content.Context context, String assetPath, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
        }
        String name = isAssetPath(assetPath) ? assetPath.substring(PREFIX.length()) : assetPath;
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
