package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.beautytip;

import org.json.JSONObject;

/** A beauty tip sub-category of the content status. */
public class SubCategory {
    private final long id;

    public SubCategory(JSONObject json) {
        id = json.optLong("id");
    }

    public long getId() {
        return id;
    }
}
