/*
 * Parses a collage template list: the base class reads the status, and only for OK does each
 * element of the templates array become a CollageEntity.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CollageListResponse extends BaseResponse
{
    /**
     * Stays an empty immutable list when the status is not OK.
     */
    private List<CollageEntity> collages = Collections.emptyList();

    public CollageListResponse(String responseString) throws IOException, JSONException
    {
        super(responseString);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        collages = parseCollages(json);
    }

    /**
     * A missing templates array throws out of the constructor, while a single element that fails
     * to convert is dropped, so three templates with one bad entry give a list of two.
     */
    private static List<CollageEntity> parseCollages(JSONObject jsonObj) throws JSONException
    {
        JSONArray collages = jsonObj.getJSONArray("templates");

        final int length = collages.length();
        final List<CollageEntity> collageList = new ArrayList<>(length);
        for (int i = 0; i < length; ++i) {
            try {
                collageList.add(new CollageEntity(collages.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
        return collageList;
    }

    public List<CollageEntity> getCollages()
    {
        return collages;
    }
}
