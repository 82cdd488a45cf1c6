/*
 * Reads customer entries (ID, image URL and last-modified time) from customerList of an OK reply
 * into a set of CustomerEntry values built with a builder. parseCustomers is public and static, so
 * it can also be used on JSON obtained elsewhere.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerResponseParser extends BaseResponse {
    private final Collection<CustomerEntry> customers = new HashSet<>();

    public CustomerResponseParser(final String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        customers.addAll((parseCustomers(json)));
    }

    public static Collection<CustomerEntry> parseCustomers(JSONObject json) {
        Collection<CustomerEntry> customers = new HashSet<>();
        try {
            // A missing customerList, or a missing or mistyped field in any entry, throws a
            // JSONException, which is logged. Entries added before that point stay in the returned
            // set.
            JSONArray array = json.getJSONArray("customerList");
            for (int i = 0; i < array.length(); i++) {
                JSONObject customerJSON = (JSONObject) array.get(i);
                long customerId = customerJSON.getLong("customerId");
                String iconURL = customerJSON.getString("imageURL");
                long lastModified = customerJSON.getLong("lastModified");
                // Each entry goes into a HashSet, so duplicates under CustomerEntry's equality
                // collapse to one.
                customers.add(new CustomerEntry.Builder()
                        .setCustomerId(customerId)
                        .setImageUrl(iconURL)
                        .setLastModified(lastModified)
                        .build());
            }
        } catch (JSONException e) {
            Log.e("GetCustomerInfoByAppResponse", "parse exception", e);
        }
        return customers;
    }

    /**
     * Returns the live set, which is empty for a non-OK status.
     */
    public Collection<CustomerEntry> getCustomers() {
        return customers;
    }
}
