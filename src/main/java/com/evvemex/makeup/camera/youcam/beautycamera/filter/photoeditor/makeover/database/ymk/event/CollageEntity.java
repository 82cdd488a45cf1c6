package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A collage or live-frame template as the content server lists it, kept with its JSON, which the
 * filter cache stores under the template's GUID.
 */
public class CollageEntity {
    private final JSONObject json;
    private final String guid;

    /** Throws when the template has no GUID. */
    public CollageEntity(JSONObject json) throws JSONException {
        this.json = json;
        this.guid = json.getString("guid");
    }

    /** The cache key: the template's GUID. */
    public String getKey() {
        return guid;
    }

    /** The JSON the cache stores. */
    public JSONObject getValue() {
        return json;
    }

    public String getType() {
        return json.optString("type");
    }

    /** The template zip's link, or null when it has none or it is malformed. */
    public URI getDownloadUri() {
        String url = json.optString("downloadURL");
        try {
            return url.isEmpty() ? null : new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
