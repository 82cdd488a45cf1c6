package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import org.json.JSONObject;

import java.net.URI;

/** A beauty-tip film as the content server lists it; its JSON is what the database stores. */
public class FilmEntity {
    private final JSONObject json;

    public FilmEntity(JSONObject json) {
        this.json = json;
    }

    public long getId() {
        return json.optLong("filmId");
    }

    /** Where the film plays: "Youtube" plays in the app, others open their action URI. */
    public String getType() {
        return json.optString("type");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public URI getThumbnailUri() {
        return FilmCategory.toUri(json.optString("thumbnailURL"));
    }

    public URI getActionUri() {
        return FilmCategory.toUri(json.optString("actionURL"));
    }

    public JSONObject toJson() {
        return json;
    }
}
