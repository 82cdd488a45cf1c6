/*
 * Builds the makeup category list from a reply. The base constructor supplies status and json. A
 * non-OK status gives an empty list, and an OK status reads categoryList entry by entry. An entry
 * that fails to parse is logged with its raw JSON and skipped, so the list can end up shorter than
 * the array.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryResponse extends BaseResponse {

    private final String tag = "GetCategoryResponse";
    List<MakeupCategory> categories;

    /**
     * Leaves categories unset, so getCategories returns null for an instance built this way.
     */
    public CategoryResponse() {
    }

    public CategoryResponse(final String responseString) throws IOException, JSONException {
        super(responseString);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            categories = new ArrayList<>();
            return;
        }

        // getJSONArray throws JSONException out of the constructor when categoryList is absent.
        final JSONArray jsonArray = this.json.getJSONArray("categoryList");
        final int arrayCount = jsonArray.length();
        categories = new ArrayList<>(arrayCount);
        for (int i = 0; i < arrayCount; ++i) {
            try {
                categories.add(new MakeupCategory(jsonArray.getJSONObject(i)));
            } catch (Exception e) {
                final Object categoryJson = jsonArray.opt(i);
                Log.logException(tag, "makeup category json parsing failed: " + categoryJson, e);
            }
        }
    }

    public List<MakeupCategory> getCategories() {
        return categories;
    }
}
