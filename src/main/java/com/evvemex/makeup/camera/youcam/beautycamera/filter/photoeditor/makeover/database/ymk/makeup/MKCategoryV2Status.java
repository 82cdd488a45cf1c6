package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup;

import org.json.JSONObject;

/** The content status's entry for the makeup category tree: when the tree last changed. */
public class MKCategoryV2Status {
    private final long updateTime;

    public MKCategoryV2Status(JSONObject json) {
        updateTime = json.optLong("updateTime");
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
