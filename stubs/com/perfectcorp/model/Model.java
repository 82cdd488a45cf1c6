package com.perfectcorp.model;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Stands in for the maker's model library: the base of the JSON data models. Subclasses hold public
 * fields; these helpers read and write them with Gson. A parse that fails gives null.
 */
public class Model {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Uri.class, new TypeAdapter<Uri>() {
                @Override
                public void write(JsonWriter out, Uri value) throws IOException {
                    out.value(value == null ? null : value.toString());
                }

                @Override
                public Uri read(JsonReader in) throws IOException {
                    String s = in.nextString();
                    return s == null ? null : Uri.parse(s);
                }
            }).create();

    /** A JSON object read as a map of one value type. */
    public static class JSONMap<T> extends HashMap<String, T> {
    }

    public static <T> T fromJson(Class<T> type, String json) {
        try {
            return json == null ? null : GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> T fromJson(Class<T> type, JSONObject json) {
        return json == null ? null : fromJson(type, json.toString());
    }

    public static <T> List<T> parseList(Class<T> type, String json) {
        try {
            return json == null ? null : GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static <T> List<T> parseList(Class<T> type, JSONArray json) {
        return json == null ? null : parseList(type, json.toString());
    }

    public static <T> JSONMap<T> parseJsonMap(Class<T> type, String json) {
        try {
            return json == null ? null : GSON.fromJson(json, TypeToken.getParameterized(JSONMap.class, type).getType());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
