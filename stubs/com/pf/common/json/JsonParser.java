package com.pf.common.json;

import com.google.gson.Gson;

/** Stands in for the maker's JSON parser holder: the shared Gson instance under two names. */
public final class JsonParser {
    public static final Gson INSTANCE = JsonFactory.INSTANCE;
    public static final Gson DEFAULT = JsonFactory.INSTANCE;

    private JsonParser() {
    }
}
