/*
 * Holds two filter GUID lists, one normal and one high-resolution, and a list of hidden SKUs with
 * their items. The data is read from JSON through GSON and written back to JSON the same way. The
 * no-argument constructor builds empty nested holders. The string constructor parses a whole
 * instance and copies its two holders over.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.Keep;
import com.pf.common.utility.ExceptionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

@Keep
public class BrandStoreResponse extends BaseResult {

    @Keep
    private static final class FilterResult {
        private final List<String> filterGuids = Collections.emptyList();
        private final List<String> filterHighResolutionGuids = Collections.emptyList();
    }

    @Keep
    private static final class StoreSetting {
        private final List<HiddenSku> hideSkus = Collections.emptyList();
    }

    @Keep
    public static final class HiddenSku {
        public final String skuGUID;
        public final List<String> items;

        // Assigned here rather than inline so the defaults are not compile-time constants.
        private HiddenSku() {
            skuGUID = "";
            items = Collections.emptyList();
        }
    }

    private final FilterResult result;
    private final StoreSetting storeSetting;

    public BrandStoreResponse() {
        result = new FilterResult();
        storeSetting = new StoreSetting();
    }

    /** Parses a reply (or its cached JSON). */
    public BrandStoreResponse(String json) {
        // Parses into a separate instance and then copies its two holders across, because final
        // fields can only be assigned inside a constructor.
        BrandStoreResponse parsed = GSON.fromJson(json, BrandStoreResponse.class);
        result = parsed.result;
        storeSetting = parsed.storeSetting;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(GSON.toJson(this));
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers of toJson need no
            // throws clause.
            throw ExceptionUtils.unchecked(e);
        }
    }

    public List<String> getFilterGuids() {
        return result.filterGuids;
    }

    /** The high-resolution filters, for tablets. */
    public List<String> getTabletFilterGuids() {
        return result.filterHighResolutionGuids;
    }

    public List<HiddenSku> getHideSkus() {
        return storeSetting.hideSkus;
    }
}
