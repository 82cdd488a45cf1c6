/*
 * Parses the replaced-link reply into EC links. Each link is an id plus items that hold a GUID, a
 * link Uri and an item GUID. The body is mapped into Response only when the status is OK.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetReplacedECLinkResponse extends BaseResponse {

    public static class Response extends Model {
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    public static class ECLink extends Model {
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class ECLinkItem extends Model {
        public String guid;
        public Uri link;
        public String itemGuid;
    }

    public GetReplacedECLinkResponse(String body) throws IOException, JSONException {
        super(body);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.response = Model.fromJson(Response.class, json);
    }

    private Response response;

    public ArrayList<ECLink> getEcLinks() {
        // A non-OK status, or a response that was never mapped, yields a new empty list instead of
        // null. Otherwise the mapped list is returned as is.
        if (status == YMKNetworkAPI.ResponseStatus.OK && response != null) {
            return response.eclinks;
        }

        return new ArrayList<>();
    }
}
