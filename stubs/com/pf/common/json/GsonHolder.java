package com.pf.common.json;

import com.google.gson.Gson;

/** Stands in for the maker's Gson holder: the shared Gson instance. */
public final class GsonHolder {
    public static final Gson GSON = JsonFactory.INSTANCE;

    private GsonHolder() {
    }
}
