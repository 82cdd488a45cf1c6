/*
 * Maps page IDs to page records (ID, page URI, zip URL and source JSON) taken from the pages array
 * of an OK reply. Lookups by ID can go directly through this class or through a PageLookup. A
 * PageLookup either shares this response's map or wraps a given one. Unknown IDs return a shared
 * empty record instead of null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageResponse extends BaseResponse {

    public static class PageInfo {
        static final PageInfo EMPTY = new PageInfo(new JSONObject());
        public final JSONObject json;

        public final String id;
        public final URI pageUri;
        public final String pageZipUrl;

        public PageInfo(final JSONObject json) {
            this.json = json;
            this.id = json.optString("id", "0");
            // A pageURL that is not a valid URI makes URI.create throw IllegalArgumentException.
            this.pageUri = URI.create(json.optString("pageURL", "http://none"));
            this.pageZipUrl = json.optString("pageZipURL");
        }
    }

    public static final class PageLookup {
        private final Map<String, PageInfo> pages;

        private PageLookup(final Map<String, PageInfo> pages) {
            // Rejects a null map at construction, so later lookups need no null check.
            this.pages = Objects.requireNonNull(pages);
        }

        public PageInfo getPage(final String id) {
            if (!pages.containsKey(id)) {
                return PageInfo.EMPTY;
            }

            return pages.get(id);
        }

        public static PageLookup from(final PageResponse response) {
            // Shares the response's map rather than copying it.
            return new PageLookup(response.pages);
        }

        public static PageLookup of(final Map<String, PageInfo> pages) {
            return new PageLookup(pages);
        }
    }

    private Map<String, PageInfo> pages;

    public PageResponse(final String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            this.pages = Collections.emptyMap();
            return;
        }

        final JSONArray pagesJsonArray = this.json.optJSONArray("pages");
        // Falls back to an empty immutable map when pages is missing; it is replaced by a mutable
        // map only when the array exists.
        this.pages = Collections.emptyMap();
        if (pagesJsonArray != null) {
            this.pages = new HashMap<>(pagesJsonArray.length());
            for (int i = 0; i < pagesJsonArray.length(); ++i) {
                final JSONObject pageJson = pagesJsonArray.optJSONObject(i);
                if (pageJson == null) {
                    continue;
                }

                final PageInfo pageInfo = new PageInfo(pageJson);
                // Pages that share an id overwrite earlier ones in the map.
                pages.put(pageJson.optString("id"), pageInfo);
            }
        }
    }

    public PageInfo getPage(final String id) {
        if (!pages.containsKey(id)) {
            return PageInfo.EMPTY;
        }

        return pages.get(id);
    }
}
