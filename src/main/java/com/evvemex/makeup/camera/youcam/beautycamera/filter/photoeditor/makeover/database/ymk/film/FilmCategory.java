package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import android.graphics.Rect;

import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A beauty-tip category as the content server lists it (e.g. {"categoryId":20003,"name":"Hot
 * Makeups","longName":...,"coverImgURL":...,"x":37,"y":37,"w":1006,"h":540,"textX":...}): its
 * cover picture and where the picture and its title sit on the category page. Stored as its JSON.
 */
public class FilmCategory {
    private final JSONObject json;

    public FilmCategory(JSONObject json) {
        this.json = json;
    }

    public long getCategoryId() {
        return json.optLong("categoryId");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getLongName() {
        return json.optString("longName");
    }

    public URI getCoverImageUri() {
        return toUri(json.optString("coverImgURL"));
    }

    /** Where the cover picture sits. */
    public Rect getImageRect() {
        return rect("x", "y", "w", "h");
    }

    /** Where the title sits. */
    public Rect getTextRect() {
        return rect("textX", "textY", "textW", "textH");
    }

    public JSONObject toJson() {
        return json;
    }

    private Rect rect(String x, String y, String w, String h) {
        int left = json.optInt(x);
        int top = json.optInt(y);
        return new Rect(left, top, left + json.optInt(w), top + json.optInt(h));
    }

    /** A link as a URI, or null when it is missing or malformed. */
    static URI toUri(String url) {
        try {
            return url.isEmpty() ? null : new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
