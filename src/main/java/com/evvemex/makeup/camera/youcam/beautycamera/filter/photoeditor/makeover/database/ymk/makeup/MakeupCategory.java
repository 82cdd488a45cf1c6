package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of the "more makeup" page as the content server lists it (a row of MoreMakeupAdapter);
 * its JSON is what the database stores, and "changed" marks a category whose version moved since it
 * was last seen.
 */
public class MakeupCategory {
    private final JSONObject json;
    private final long id;
    private final long version;
    private final String name;
    private final boolean visible;
    private boolean changed;

    public MakeupCategory(JSONObject json) throws JSONException {
        this.json = json;
        id = Long.parseLong(json.getString("categoryId"));
        version = json.optLong("lastModified");
        name = json.optString("name");
        visible = json.optBoolean("visible", true);
        changed = json.optBoolean("changed");
    }

    public long getId() {
        return id;
    }

    /** The category's last-modified time, which serves as its version. */
    public long getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    /** The row's icon: the store's look placeholder, as the server sends no icon. */
    public int getIcon() {
        return R.drawable.store_natural_default;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Shows the "new" badge on a category that changed. */
    public boolean isNew() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** The JSON to store, with the changed flag. */
    public JSONObject toJson() {
        try {
            return new JSONObject(json.toString()).put("changed", changed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
