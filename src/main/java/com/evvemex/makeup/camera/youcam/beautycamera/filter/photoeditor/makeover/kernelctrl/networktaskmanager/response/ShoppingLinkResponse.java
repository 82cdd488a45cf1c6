/*
 * Maps SKU GUIDs to shopping links using the resultList array of an OK reply. The static parser
 * works on any JSON object and returns the entries read before any JSONException.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingLinkResponse extends BaseResponse {
    private Map<String, String> shoppingLinks;

    public ShoppingLinkResponse(final String response) throws IOException, JSONException {
        super(response);

        // A non-OK reply leaves shoppingLinks null, so getShoppingLinks returns null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        shoppingLinks = parseShoppingLinks(json);
    }

    public Map<String, String> getShoppingLinks() {
        return shoppingLinks;
    }

    public static Map<String, String> parseShoppingLinks(final JSONObject json) {
        final Map<String, String> skuShoppingLink = new HashMap<>();
        try {
            final JSONArray results = json.getJSONArray("resultList");
            for (int i = 0; i < results.length(); ++i) {
                // A missing guid or shoppingLink becomes an empty string, and a repeated guid
                // keeps the last link.
                final String guid = ((JSONObject) results.get(i)).optString("guid");
                final String shoppingLink = ((JSONObject) results.get(i)).optString("shoppingLink");
                skuShoppingLink.put(guid, shoppingLink);
            }
        } catch (JSONException e) {
            // The exception is printed, and the partial map is still returned.
            e.printStackTrace();
        }
        return skuShoppingLink;
    }
}
