/*
 * Parses makeup item metadata from itemList of an OK reply and records the totalCount that the
 * reply reports. The new items can be appended to items from earlier pages that are passed in.
 * Items that fail to parse are kept as null slots, so positions line up with the reply array. A
 * non-OK reply sets the list to null and the count to 0.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MakeupIdResponse extends BaseResponse {
    private List<MakeupItemMetadata> items;
    private int totalCount;

    /**
     * Leaves items null and totalCount at 0.
     */
    public MakeupIdResponse() {
    }

    public MakeupIdResponse(final String responseString) throws IOException,
            JSONException {
        this(responseString, null);
    }

    public MakeupIdResponse(final String responseString,
                            final List<MakeupItemMetadata> itemsIn) throws IOException, JSONException {
        super(responseString);

        // The previous count is taken from the size of the passed list; a null list counts as 0
        // and nothing is copied.
        loadItems(itemsIn, (itemsIn != null ? itemsIn.size() : 0));
    }

    private void loadItems(final List<MakeupItemMetadata> itemsIn,
                           final int prevTotalItemCount) throws JSONException {
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            items = null;
            totalCount = 0;
            return;
        }

        final JSONObject json = this.json;
        final JSONArray jsonArray = json.getJSONArray("itemList");
        // Sizes the list up front for both old and new items; for example, 20 earlier items and 10
        // in this reply give a capacity of 30.
        final int totalItemCount = jsonArray.length() + prevTotalItemCount;
        items = new ArrayList<>(totalItemCount);

        if (prevTotalItemCount != 0) {
            items.addAll(itemsIn);
        }
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                final MakeupItemMetadata item = new MakeupItemMetadata((JSONObject) jsonArray.get(i));
                this.items.add(item);
            } catch (ParseException e) {
                this.items.add(null);
                e.printStackTrace();
            }
        }

        // Without totalCount in the reply, the count stays at its default of 0.
        if (json.has("totalCount")) {
            totalCount = json.getInt("totalCount");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////

    public List<MakeupItemMetadata> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
