package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Stands in for the maker's named bitmap cache: an LruCache sized in kilobytes that decodes a
 * missing entry with {@link #decodeBitmap}.
 */
public abstract class NamedLruCache<K> extends LruCache<K, Bitmap> {
    public final String name;

    public NamedLruCache(int maxKilobytes, String name) {
        super(maxKilobytes);
        this.name = name;
    }

    /** Loads the bitmap for a key that is not cached; null when there is none. */
    protected abstract Bitmap decodeBitmap(K key);

    @Override
    protected Bitmap create(K key) {
        return decodeBitmap(key);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        return Math.max(1, value.getByteCount() / 1024);
    }
}
