package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import android.net.Uri;

import org.json.JSONObject;

/** A beauty-tip film as the content server lists it; its JSON is what the database stores. */
public class FilmEntity {
    private final JSONObject json;

    public FilmEntity(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("id");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public Uri getThumbnailUri() {
        return Uri.parse(json.optString("thumbnailURL"));
    }

    /** What opening the film does (an action URL or the video's link). */
    public Uri getActionUri() {
        return Uri.parse(json.optString("actionURL"));
    }

    public JSONObject toJson() {
        return json;
    }
}
