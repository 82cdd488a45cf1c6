package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The Gson-mapped reply of the config service: the products that the perfect-colour feature
 * offers. It is also read from and written to the JSON file cache.
 */
public class ConfigResponse {

    private static final Gson GSON = new Gson();

    private List<String> products;

    public ConfigResponse() {
    }

    public ConfigResponse(String json) {
        ConfigResponse parsed = GSON.fromJson(json, ConfigResponse.class);
        products = parsed == null ? null : parsed.products;
    }

    public List<String> getProducts() {
        return products == null ? Collections.<String>emptyList() : products;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(GSON.toJson(this));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
