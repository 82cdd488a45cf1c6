/*
 * Parses a launcher feed reply into a list of card ids. BaseResponse parses the body first, and
 * resultList is read only when the status is OK.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class GetLauncherFeedResponse extends BaseResponse {

    public static class ResultListItem extends Model {
        public String cardId;
    }

    public GetLauncherFeedResponse(String body) throws IOException, JSONException {
        super(body);

        // On any other status resultList stays null, so callers of getResultList must handle null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        // getJSONArray throws JSONException if an OK reply has no resultList array.
        resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    private List<ResultListItem> resultList;

    public List<ResultListItem> getResultList() {
        return resultList;
    }
}
