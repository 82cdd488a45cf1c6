/*
 * Parses contest entries from contestList in an OK reply, or takes a ready-made list. Each entry
 * can turn itself into ContentValues for a database row. Each entry keeps its source JSON, so the
 * full record is stored next to the extracted ID, GUID and end date.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import android.content.ContentValues;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestResponse extends BaseResponse {
    public static class ContestItem {
        private final JSONObject json;

        public final String guid;
        public final int contestId;
        public final String imageUrl;
        public final long endDate;

        public ContestItem(final JSONObject json) {
            this.json = json;
            this.guid = json.optString("guid");
            // optInt and optLong give 0 and optString gives an empty string when a key is missing,
            // so a partial entry still builds.
            this.contestId = json.optInt("contestId");
            this.imageUrl = json.optString("imageURL");
            this.endDate = json.optLong("endDate");
        }

        public ContentValues toContentValues() {
            final ContentValues cv = new ContentValues();
            cv.put("ContestId", contestId);
            cv.put("ContestGUID", guid);
            cv.put("ContestEndDate", endDate);

            cv.put("JsonString", json.toString());

            // Both extra columns get empty strings rather than being left out.
            cv.put("Ext_1", "");
            cv.put("Ext_2", "");

            return cv;
        }
    }

    private final List<ContestItem> contests = new ArrayList<>();

    public ContestResponse(final String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        final JSONArray jsonArray = json.optJSONArray("contestList");
        // A missing contestList counts as zero entries. An element that is not an object makes
        // getJSONObject throw out of the constructor.
        final int cnt = (jsonArray != null ? jsonArray.length() : 0);
        for (int i = 0; i < cnt; ++i) {
            contests.add(new ContestItem(jsonArray.getJSONObject(i)));
        }
    }

    /**
     * Copies the given entries into this object's own list; no reply string is parsed.
     */
    public ContestResponse(final List<ContestItem> contests) {
        this.contests.addAll(contests);
    }

    public List<ContestItem> getContests() {
        return contests;
    }
}
