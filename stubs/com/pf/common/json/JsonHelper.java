package com.pf.common.json;

import com.google.gson.Gson;

/** Stands in for the maker's JSON helper: the shared Gson parser. */
public final class JsonHelper {
    public static final Gson PARSER = JsonFactory.INSTANCE;

    private JsonHelper() {
    }
}
