/*
 * Reads one category's entry of the content status into its id, list version and update time.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import org.json.JSONObject;

/** The server's version of one film category's list, from the content status. */
public class FilmVersion {
    private final long categoryId;
    private final long version;
    private final long updateTime;

    /**
     * A missing field reads 0, so an entry without a version has version 0.
     */
    public FilmVersion(JSONObject json) {
        categoryId = json.optLong("categoryId");
        version = json.optLong("version");
        updateTime = json.optLong("updateTime");
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getVersion() {
        return version;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
