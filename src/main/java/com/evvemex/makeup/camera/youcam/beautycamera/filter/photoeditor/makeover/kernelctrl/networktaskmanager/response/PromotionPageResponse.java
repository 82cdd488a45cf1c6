package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The promotion pages of the asked ids: each page's JSON with the address of its content. */
public final class PromotionPageResponse extends BaseResponse {
    private final Map<String, Page> pages = new HashMap<>();

    public PromotionPageResponse(String body) throws IOException, JSONException {
        super(body);
        JSONObject results = json.optJSONObject("pages");
        if (results != null) {
            for (Iterator<String> ids = results.keys(); ids.hasNext(); ) {
                String id = ids.next();
                pages.put(id, new Page(results.getJSONObject(id)));
            }
        }
    }

    /** The page of the id, or null when the reply has none. */
    public Page getPage(String id) {
        return pages.get(id);
    }

    public static final class Page {
        public final JSONObject json;
        /** The address of the page's content. */
        public final String value;

        public Page(JSONObject json) {
            this.json = json;
            this.value = json.optString("url");
        }
    }

    /** Pages by id, from the cache or a reply. */
    public static final class Pages {
        private final Map<String, Page> pages;

        private Pages(Map<String, Page> pages) {
            this.pages = pages;
        }

        public static Pages fromPages(Map<String, Page> pages) {
            return new Pages(new HashMap<>(pages));
        }

        public static Pages fromResponse(PromotionPageResponse response) {
            return fromPages(response.pages);
        }

        public Page getItem(String id) {
            return pages.get(id);
        }
    }
}
