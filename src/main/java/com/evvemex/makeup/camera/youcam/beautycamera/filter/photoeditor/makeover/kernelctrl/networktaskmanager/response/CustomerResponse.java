/*
 * Collects customer ID and icon URL pairs as SkuSeriesInfo values from the result array of an OK
 * reply into a set. empty() offers an instance with nothing in it. Parsing stops at the first
 * malformed entry: the exception is logged, and the entries read before it are kept.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSeriesInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerResponse extends BaseResponse {
    /**
     * This is a HashSet, so entries that are equal under SkuSeriesInfo's equality appear only
     * once, and iteration order does not follow the reply's order.
     */
    private final Collection<SkuSeriesInfo> customers = new HashSet<>();

    /**
     * Builds an instance with an empty set and without parsing any reply.
     */
    private CustomerResponse() {
    }

    public CustomerResponse(final String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        customers.addAll((parseSeriesInfo(json)));
    }

    private static Collection<SkuSeriesInfo> parseSeriesInfo(JSONObject json) {
        Collection<SkuSeriesInfo> customers = new HashSet<>();
        try {
            JSONArray array = json.getJSONArray("result");
            for (int i = 0; i < array.length(); i++) {
                JSONObject seriesJSON = (JSONObject) array.get(i);
                String seriesId = seriesJSON.getString("customerId");
                String seriesIconUrl = seriesJSON.getString("iconURL");
                customers.add(new SkuSeriesInfo(seriesId, seriesIconUrl));
            }
        } catch (JSONException e) {
            Log.e("GetCustomerInfoResponse", "parse exception", e);
        }
        return customers;
    }

    /**
     * Returns the live set.
     */
    public Collection<SkuSeriesInfo> getSkuSeriesInfos() {
        return customers;
    }

    public static CustomerResponse empty() {
        return new CustomerResponse();
    }
}
