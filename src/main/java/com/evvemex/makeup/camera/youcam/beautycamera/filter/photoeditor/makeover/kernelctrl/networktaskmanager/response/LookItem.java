/*
 * Reads one look match from a JSON object body into final fields. Every field uses an opt getter,
 * so a missing key yields 0, NaN or an empty string rather than an exception. Only a body that is
 * not a JSON object throws.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LookItem {

    private final JSONObject json;

    public final int classId;
    public final double conf;
    public final String lookGuid;
    public final String patternId;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;

    public LookItem(String body) throws IOException, JSONException {
        json = new JSONObject(body);
        this.classId = json.optInt("class_id");
        this.conf = json.optDouble("conf");
        this.lookGuid = json.optString("look_guid");
        this.patternId = parsePatternId(json);
        this.skuType = json.optString("sku_type");
        this.skuGuid = json.optString("sku_guid");
        this.skuItemGuid = json.optString("sku_item_guid");
    }

    private static String parsePatternId(JSONObject json) {
        // optString returns the text "null" for a JSON null value, and the check below clears that
        // text in any letter case.
        String patternId = json.optString("pattern_id");
        // A literal "null" text means there is no pattern.
        if ("null".equalsIgnoreCase(patternId)) {
            patternId = "";
        }

        return patternId;
    }
}
