package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task.DownloadItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A makeup item (look or feature item) as the content server lists it: ids, names, images, the
 * download link, lock and support state, and the items a look is made of. Kept with its JSON, which
 * the database stores.
 */
public class MakeupItemMetadata {
    /** Stands for "no item". */
    public static final MakeupItemMetadata EMPTY = new MakeupItemMetadata();

    private final JSONObject json;
    private final long id;
    private final String guid;
    private final String name;
    private final String displayName;
    private final URI thumbnailUri;
    private final URI imageUri;
    private final String inplaceUrl;
    private final URI downloadUri;
    private final int status;
    private final int supportStatus;
    private final boolean locked;
    private final String trackingInfo;
    private final List<URI> itemUris = new ArrayList<>();
    private final List<String> itemNames = new ArrayList<>();

    private MakeupItemMetadata() {
        json = new JSONObject();
        id = -1;
        guid = "";
        name = displayName = inplaceUrl = trackingInfo = "";
        thumbnailUri = imageUri = downloadUri = null;
        status = supportStatus = 0;
        locked = false;
    }

    /** Reads an item; throws ParseException when it has no GUID or a link is malformed. */
    public MakeupItemMetadata(JSONObject json) throws ParseException {
        this.json = json;
        guid = json.optString("guid");
        if (guid.isEmpty()) {
            throw new ParseException("makeup item without guid: " + json, 0);
        }
        id = json.optLong("mkId", -1);
        name = json.optString("name");
        displayName = json.optString("displayName");
        thumbnailUri = toUri(json.optString("thumbnail"));
        imageUri = toUri(json.optString("image"));
        inplaceUrl = json.optString("inplaceURL");
        downloadUri = toUri(json.optString("downloadURL"));
        status = json.optInt("status");
        supportStatus = json.optInt("supportStatus");
        locked = json.optBoolean("locked");
        trackingInfo = json.optString("trackingInfo");
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                itemUris.add(toUri(item.optString("thumbnail")));
                itemNames.add(item.optString("name"));
            }
        }
    }

    private static URI toUri(String text) throws ParseException {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new URI(text);
        } catch (Exception e) {
            throw new ParseException("bad link: " + text, 0);
        }
    }

    /** The item as a download kept under its guid in the "looks" or "items" folder (where DownloadMakeupHelper.Downloader unpacks it). */
    public DownloadItem asDownloadItem(boolean look) {
        return new DownloadItem() {
            @Override
            public long getTaskId() {
                return id;
            }

            @Override
            public String getName() {
                return guid;
            }

            @Override
            public String getCategory() {
                return look ? "looks" : "items";
            }

            @Override
            public URI getUri() {
                return downloadUri;
            }
        };
    }

    public long getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /** The name to show, in the user's language. */
    public String getDisplayName() {
        return displayName;
    }

    public URI getThumbnailUri() {
        return thumbnailUri;
    }

    public URI getImageUri() {
        return imageUri;
    }

    public String getInplaceUrl() {
        return inplaceUrl;
    }

    public URI getDownloadUri() {
        return downloadUri;
    }

    /** 0 when the item is available. */
    public int getStatus() {
        return status;
    }

    /** 2 when the item needs a newer template version than the app's. */
    public int getSupportStatus() {
        return supportStatus;
    }

    /** Locked items need a purchase or subscription. */
    public boolean isLocked() {
        return locked;
    }

    public String getTrackingInfo() {
        return trackingInfo;
    }

    /** The images of the items a look is made of, index by index with getItemNames. */
    public List<URI> getItemUris() {
        return Collections.unmodifiableList(itemUris);
    }

    public List<String> getItemNames() {
        return Collections.unmodifiableList(itemNames);
    }

    public JSONObject toJson() {
        return json;
    }
}
