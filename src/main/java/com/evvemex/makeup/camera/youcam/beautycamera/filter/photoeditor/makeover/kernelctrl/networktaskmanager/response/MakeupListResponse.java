package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The looks shown with a tutorial: one entry per look, with the address of its how-to page. */
public final class MakeupListResponse extends BaseResponse {
    private final List<Entry> entries = new ArrayList<>();

    public MakeupListResponse(String body) throws IOException, JSONException {
        super(body);
        JSONArray results = json.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject entry = results.getJSONObject(i);
            entries.add(new Entry(entry.optString("lookGuid"), entry.optString("url")));
        }
    }

    /** The entries by look guid in lower case; empty for no response. */
    public static Map<String, Entry> toMap(MakeupListResponse response) {
        Map<String, Entry> map = new HashMap<>();
        if (response != null) {
            for (Entry entry : response.entries) {
                map.put(entry.lookGuid.toLowerCase(Locale.US), entry);
            }
        }
        return map;
    }

    public static final class Entry {
        public final String lookGuid;
        /** The how-to page of the look. */
        public final String url;

        Entry(String lookGuid, String url) {
            this.lookGuid = lookGuid;
            this.url = url;
        }
    }
}
