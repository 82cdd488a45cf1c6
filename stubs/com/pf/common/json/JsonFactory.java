package com.pf.common.json;

import com.google.gson.Gson;

/** Stands in for the maker's JSON factory: the shared Gson instance. */
public final class JsonFactory {
    public static final Gson INSTANCE = new Gson();

    private JsonFactory() {
    }
}
