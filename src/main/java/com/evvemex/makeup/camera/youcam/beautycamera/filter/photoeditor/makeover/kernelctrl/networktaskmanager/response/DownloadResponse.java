/*
 * Parses downloadable items (name, URI and last-modified time) from an OK reply into two places: a
 * list in reply order and a map keyed by name, so getUrl can look a name up directly. A non-OK
 * reply, or one without items, leaves both empty rather than null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.utility.CollectionUtils2;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResponse extends BaseResponse {
    public static class DownloadItem {
        public String name;
        public URI uri;
        public long lastModified;
    }

    private List<DownloadItem> items;
    private Map<String, DownloadItem> itemsByName;

    public DownloadResponse(final String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            items = new ArrayList<>(0);
            itemsByName = new HashMap<>();
            return;
        }

        final JSONArray itemJsonArray = json.optJSONArray("items");
        items = new ArrayList<>(itemJsonArray != null ? itemJsonArray.length() : 0);
        itemsByName = new HashMap<>();
        if (itemJsonArray != null) {
            for (int i = 0; i < itemJsonArray.length(); ++i) {
                // Elements that are not JSON objects are skipped.
                final JSONObject itemJson = itemJsonArray.optJSONObject(i);
                if (itemJson == null) {
                    continue;
                }

                final DownloadItem item = new DownloadItem();
                item.name = itemJson.optString("name");
                final String uri = itemJson.optString("url");
                // A missing url gives an empty string and therefore an empty URI. Text that is not
                // a valid URI makes URI.create throw IllegalArgumentException out of the
                // constructor.
                item.uri = uri != null ? URI.create(uri) : null;
                item.lastModified = itemJson.optLong("lastModified");

                items.add(item);

                // Items with the same name overwrite each other in the map, so getUrl finds the
                // last one, while the list keeps them all.
                itemsByName.put(item.name, item);
            }
        }
    }

    public List<DownloadItem> getItems() {
        return this.items;
    }

    /**
     * Returns the matching item's URI as text, or an empty string when the map is empty or the
     * name is not found.
     */
    public String getUrl(final String name) {
        if (!CollectionUtils2.isEmpty(this.itemsByName)) {
            final DownloadItem itemFound = itemsByName.get(name);
            if (itemFound != null) {
                return itemFound.uri.toString();
            }
        }
        return "";
    }
}
