package com.pf.common.cache;

/** Stands in for the maker's keyed bitmap cache: a {@link BitmapLruCache} under this name. */
public class KeyedCache<K> extends BitmapLruCache<K> {
    public KeyedCache(int maxEntries) {
        super(maxEntries);
    }
}
