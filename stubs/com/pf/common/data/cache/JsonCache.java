package com.pf.common.data.cache;

import org.json.JSONObject;

/** Stands in for the maker's JSON cache: JSON objects by key. */
public interface JsonCache {
    JSONObject get(String key);

    void put(String key, JSONObject value);
}
