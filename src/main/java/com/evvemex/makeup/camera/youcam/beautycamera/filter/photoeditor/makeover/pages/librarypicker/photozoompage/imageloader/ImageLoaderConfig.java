/*
 * Holds decoded drawables in an LruCache measured in kilobytes. Its capacity is a fraction of the
 * runtime's maximum heap, taken from the Builder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker.photozoompage.imageloader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * Memory cache of the images an image loader has decoded, sized as a share of the app's memory.
 */
public class ImageLoaderConfig {
    /** Settings of the cache. */
    public static class Builder {
        final Context context;
        final String diskCacheDir;
        public boolean diskCacheEnabled = true;
        /**
         * Default share of maximum heap memory: one tenth.
         */
        float memCacheSizePercent = 0.1f;

        public Builder(Context context, String diskCacheDir) {
            this.context = context;
            this.diskCacheDir = diskCacheDir;
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSizePercent = percent;
        }
    }

    private final LruCache<String, BitmapDrawable> memoryCache;

    public ImageLoaderConfig(Builder builder) {
        // Capacity is in KB. A 256 MB heap at 0.1 gives 26214 KB. The floor of 1 keeps the size
        // positive when the share is zero.
        int size = Math.max(1, (int) (Runtime.getRuntime().maxMemory() * builder.memCacheSizePercent / 1024));
        memoryCache = new LruCache<String, BitmapDrawable>(size) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Entries are weighed in KB with a floor of 1, so very small bitmaps still count
                // against the capacity.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public BitmapDrawable getDrawable(String key) {
        return memoryCache.get(key);
    }

    public void putDrawable(String key, BitmapDrawable drawable) {
        memoryCache.put(key, drawable);
    }

    /**
     * Empties the cache. Images are decoded again on their next load.
     */
    public void clear() {
        memoryCache.evictAll();
    }
}
