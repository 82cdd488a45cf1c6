package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import org.json.JSONObject;

/** A category of beauty-tip films as the content server lists it; stored as its JSON. */
public class FilmCategory {
    private final JSONObject json;

    public FilmCategory(JSONObject json) {
        this.json = json;
    }

    public long getCategoryId() {
        return json.optLong("categoryId");
    }

    public JSONObject toJson() {
        return json;
    }
}
