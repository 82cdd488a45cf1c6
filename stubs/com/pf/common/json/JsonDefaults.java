package com.pf.common.json;

import com.google.gson.Gson;

/** Stands in for the maker's JSON defaults: the shared Gson instance. */
public final class JsonDefaults {
    public static final Gson GSON = JsonFactory.INSTANCE;

    private JsonDefaults() {
    }
}
