package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.beautytip.SubCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmVersion;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MKCategoryV2Status;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuStatusItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply of the status (notice) service that each launch fetches first: when the beauty tips,
 * extras, films, makeup tree and notices last changed, the brand SKUs' statuses, the beauty tip
 * sub-categories and the SKU sets to query or refresh.
 */
public class NoticeRequest extends BaseResponse {

    public NoticeRequest(String body) throws IOException, JSONException {
        super(body);
    }

    public long getBeautyTipUpdateTime() {
        return json.optLong("beautyTipUpdateTime");
    }

    public long getExtraUpdateTime() {
        return json.optLong("extraUpdateTime");
    }

    public long getBeautyCategoryLastModified() {
        return json.optLong("beautyCategoryLastModified");
    }

    public List<FilmVersion> getFilmVersions() {
        JSONArray array = json.optJSONArray("filmVersions");
        List<FilmVersion> versions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            versions.add(new FilmVersion(array.optJSONObject(i)));
        }
        return versions;
    }

    /** Null when the reply has no makeup category status. */
    public MKCategoryV2Status getCategoryV2Status() {
        JSONObject o = json.optJSONObject("mkCategoryV2Status");
        return o == null ? null : new MKCategoryV2Status(o);
    }

    /** Null when the reply has no makeup tree version. */
    public Version getMakeupTreeVersion() {
        JSONObject o = json.optJSONObject("makeupTreeVersion");
        return o == null ? null : new Version(o.optLong("version"));
    }

    /** Null when the reply has no notice stamp. */
    public Stamp getNoticeStamp() {
        JSONObject o = json.optJSONObject("notice");
        return o == null ? null : new Stamp(o.optLong("timestamp"));
    }

    public JSONArray getSkuStatusArray() {
        JSONArray array = json.optJSONArray("skuStatus");
        return array == null ? new JSONArray() : array;
    }

    public long getModifiedDate() {
        return json.optLong("skuStatusModifiedDate");
    }

    /** Null when an entry can't be read. */
    public List<SkuStatusItem> getSkuStatusList() {
        try {
            return parseSkuStatusList(getSkuStatusArray());
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<SkuStatusItem> parseSkuStatusList(JSONArray array) throws JSONException {
        List<SkuStatusItem> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            items.add(new SkuStatusItem(array.getJSONObject(i)));
        }
        return items;
    }

    public List<SubCategory> getSubCategories() {
        JSONArray array = json.optJSONArray("subCategories");
        List<SubCategory> categories = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            categories.add(new SubCategory(array.optJSONObject(i)));
        }
        return categories;
    }

    public long getQuerySetId() {
        return json.optLong("querySkuSetId");
    }

    public long getRefreshSetId() {
        return json.optLong("refreshSkuSetId");
    }

    /** A content version. */
    public static final class Version {
        private final long version;

        Version(long version) {
            this.version = version;
        }

        public long getVersion() {
            return version;
        }
    }

    /** When the notices last changed. */
    public static final class Stamp {
        private final long timestamp;

        Stamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
