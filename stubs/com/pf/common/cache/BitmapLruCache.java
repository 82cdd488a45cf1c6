package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** Stands in for the maker's bitmap cache: an LruCache of bitmaps holding up to the given count. */
public class BitmapLruCache<K> extends LruCache<K, Bitmap> {
    public BitmapLruCache(int maxEntries) {
        super(maxEntries);
    }
}
