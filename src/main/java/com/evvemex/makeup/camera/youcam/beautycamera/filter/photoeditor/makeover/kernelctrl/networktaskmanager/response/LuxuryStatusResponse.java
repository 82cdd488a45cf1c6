/*
 * Collects the customerIds array of the parsed reply into a list once, at construction, and hands
 * that list out.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The luxury (premium brand) status reply: the ids of the customers it covers. */
public final class LuxuryStatusResponse extends BaseResponse {
    private final List<Long> customerIds = new ArrayList<>();

    public LuxuryStatusResponse(String body) throws IOException, JSONException {
        super(body);
        // A missing or non-array customerIds leaves the list empty; getLong throws JSONException
        // for an entry that is not a number, which fails the whole constructor.
        JSONArray ids = json.optJSONArray("customerIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            customerIds.add(ids.getLong(i));
        }
    }

    public List<Long> getCustomerIds() {
        return customerIds;
    }
}
