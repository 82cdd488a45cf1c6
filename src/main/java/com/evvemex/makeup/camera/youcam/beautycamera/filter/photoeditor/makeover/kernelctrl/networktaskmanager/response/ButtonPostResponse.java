/*
 * Parses a button-post reply: the base class reads the status, and only for an OK reply is its
 * resultList turned into a map from button id to post id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonPostResponse extends BaseResponse
{
    /**
     * Stays null when the status is not OK.
     */
    private Map<String, Long> buttonPostIds;

    public ButtonPostResponse(String responseString) throws IOException, JSONException
    {
        super(responseString);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        buttonPostIds = parseButtonPostIds(json);
    }

    public Map<String, Long> getButtonPostIds()
    {
        return buttonPostIds;
    }

    /**
     * A missing resultList is printed and yields an empty map. Within an entry, a missing buttonId
     * becomes the key "" and a missing postId the value 0. A repeated buttonId keeps the last
     * postId, since put overwrites.
     */
    public static Map<String, Long> parseButtonPostIds(JSONObject jsonObj)
    {
        Map<String, Long> ret = new HashMap<String, Long>();
        try {
            JSONArray ids = jsonObj.getJSONArray("resultList");
            for (int i = 0; i < ids.length(); i++) {
                ret.put(((JSONObject) ids.get(i)).optString("buttonId"), ((JSONObject) ids.get(i)).optLong("postId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

}
