package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;

import java.io.IOException;

/**
 * One page of a brand's makeup items for the edit or live screens: its makeup item tree.
 */
public class DisplayMakeupResponse extends BaseResponse {

    public DisplayMakeupResponse(String body) throws IOException, JSONException {
        super(body);
    }

    /** The reply's makeup item tree (its categories and their items), or null when it has none. */
    public GetTreeResponse.MakeupItemTree getTree() throws JSONException {
        return json.has("tree") ? new GetTreeResponse.MakeupItemTree(json.getJSONObject("tree")) : null;
    }
}
