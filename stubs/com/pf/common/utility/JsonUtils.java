package com.pf.common.utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** Stands in for the maker's JSON helpers: Gson instances and object-to-map conversion. */
public final class JsonUtils {
    public static final Gson GSON = new Gson();
    public static final Gson SERIALIZER = GSON;

    private JsonUtils() {
    }

    /** The object's JSON fields (flat: numbers and booleans as text) as a map of names to values. */
    public static Map<String, String> toMap(Object o) {
        return GSON.fromJson(GSON.toJson(o), new TypeToken<Map<String, String>>() { }.getType());
    }
}
