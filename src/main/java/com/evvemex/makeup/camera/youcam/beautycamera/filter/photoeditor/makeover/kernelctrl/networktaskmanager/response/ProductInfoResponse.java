/*
 * Reads a collage list and an HTML pack URL from the result object of an OK reply. It also gives
 * access to the reply's version and to the raw result text. A non-OK reply leaves both fields
 * null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfoResponse extends BaseResponse {
    private List<String> collages;
    private String htmlPackUrl = null;

    public ProductInfoResponse(String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            htmlPackUrl = null;
            return;
        }

        parseSettings();
    }

    private void parseSettings() throws IOException, JSONException {
        // result, collages and htmlPackURL are all required; a missing one throws JSONException
        // out of the constructor.
        JSONObject result = json.getJSONObject("result");
        JSONArray collagesJson = result.getJSONArray("collages");
        try {
            // A failure here is logged and parsing goes on, which leaves collages null while
            // htmlPackUrl is still read.
            collages = Model.parseList(String.class, collagesJson);
        } catch (Exception e) {
            Log.logException("GetIbonSettingResponse", "parse ibon setting exception", e);
        }
        htmlPackUrl = result.getString("htmlPackURL");
    }

    public String getHtmlPackUrl() {
        return htmlPackUrl;
    }

    public List<String> getCollages() {
        return collages;
    }

    public String getVersion() {
        return json.optString("version");
    }

    /** The product info itself (the "result" object) as JSON text. */
    public String getContent() {
        JSONObject result = json.optJSONObject("result");
        // Gives an empty string when result is missing or is not an object.
        return result == null ? "" : result.toString();
    }
}
