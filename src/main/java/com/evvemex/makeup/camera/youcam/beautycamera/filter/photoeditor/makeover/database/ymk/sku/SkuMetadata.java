package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku;

import android.graphics.Color;
import android.text.TextUtils;

import com.pf.ymk.model.YMKPrimitiveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SKU (a product line of a brand, e.g. a lipstick with its shades) as the SKU server sends it
 * and the SKU table keeps it: ids, names, vendor, customer, dates and status, the download zips
 * (images, content, face-detection data) and the items (shades) with their links.
 */
public class SkuMetadata {
    private final JSONObject json;
    private final String locale;
    private final String guid;
    private final String type;
    private final String subType;
    private final String name;
    private final String longName;
    private final String seriesGuid;
    private final long lastModified;
    private final long startDate;
    private final long endDate;
    private final boolean deleted;
    private final String status;
    private final boolean autoDownload;
    private final String customerId;
    private final String customerKey;
    private final JSONObject vendor;
    private final List<Item> items;
    private final List<Attribute> attributes;
    private boolean autoDownloaded;

    /** Reads the server's JSON of one SKU, whose texts are in the given locale. */
    public SkuMetadata(JSONObject json, String locale) {
        this.json = json;
        this.locale = locale;
        guid = json.optString("skuGUID");
        type = json.optString("type");
        subType = json.optString("subType");
        name = json.optString("name");
        longName = json.optString("longName");
        seriesGuid = json.optString("seriesGUID");
        lastModified = json.optLong("lastModified");
        startDate = json.optLong("startDate", 0L);
        endDate = json.optLong("endDate", Long.MAX_VALUE);
        deleted = json.optBoolean("isDeleted");
        status = json.optString("status");
        autoDownload = json.optBoolean("autoDownload");
        customerId = json.optString("customerId");
        customerKey = json.optString("customerKey");
        JSONObject v = json.optJSONObject("vendor");
        vendor = v != null ? v : new JSONObject();
        items = new ArrayList<>();
        JSONArray a = json.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                items.add(new Item(o));
            }
        }
        attributes = new ArrayList<>();
        JSONArray b = json.optJSONArray("attributes");
        for (int i = 0; b != null && i < b.length(); i++) {
            JSONObject o = b.optJSONObject(i);
            if (o != null) {
                attributes.add(new Attribute(o));
            }
        }
    }

    /** A copy of another SKU (its own item lists and flags). */
    public SkuMetadata(SkuMetadata other) {
        this(copy(other.json), other.locale);
        autoDownloaded = other.autoDownloaded;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    public String getName() {
        return name;
    }

    public String getLongName() {
        return TextUtils.isEmpty(longName) ? name : longName;
    }

    public String getSeriesGuid() {
        return seriesGuid;
    }

    public long getLastModified() {
        return lastModified;
    }

    /** Not deleted, and now within its start and end dates. */
    public boolean isAvailable() {
        long now = System.currentTimeMillis();
        return !deleted && startDate <= now && now < endDate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** The server's status of the SKU ("DOWNLOAD": its files are to be downloaded). */
    public String getStatus() {
        return status;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownloaded(boolean autoDownloaded) {
        this.autoDownloaded = autoDownloaded;
    }

    public String getCustomerId() {
        return customerId;
    }

    /** The SKU's numeric id as vendor-keyed content (collage templates, VendorEntry ids) takes it: its customer id; -1 when not numeric. */
    public long getSkuId() {
        try {
            return Long.parseLong(customerId);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public String getCustomerKey() {
        return customerKey;
    }

    public String getVendorId() {
        return vendor.optString("vendorId");
    }

    public String getVendorName() {
        return vendor.optString("vendorName");
    }

    public String getVendorCode() {
        return vendor.optString("vendorCode");
    }

    public String getVendorAlternateName() {
        return vendor.optString("alternateName");
    }

    public String getVendorGroup() {
        return vendor.optString("vendorGroup");
    }

    public String getImageZipUrl() {
        return json.optString("imageZipURL");
    }

    public String getImageZipMd5() {
        return json.optString("imageZipMD5");
    }

    public String getContentZipUrl() {
        return json.optString("contentZipURL");
    }

    public String getContentZipMd5() {
        return json.optString("contentZipMD5");
    }

    public String getDfpZipUrl() {
        return json.optString("dfpZipURL");
    }

    public String getDfpZipMd5() {
        return json.optString("dfpZipMD5");
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<Attribute> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    /** The colour set that recolours the SKU's pattern (PanelDataCenter.getColorSet); empty: none. */
    public String getColorSetId() {
        return json.optString("colorSetId");
    }

    /** The items' colours (each item's "colors": hex values, comma-separated), in item order; unreadable values are skipped. */
    public List<YMKPrimitiveData.DetectedColor> getColors() {
        List<YMKPrimitiveData.DetectedColor> colors = new ArrayList<>();
        for (Item item : items) {
            for (String hex : TextUtils.split(item.getColors(), ",")) {
                try {
                    colors.add(new YMKPrimitiveData.DetectedColor(Color.parseColor(hex.trim().startsWith("#") ? hex.trim() : "#" + hex.trim())));
                } catch (IllegalArgumentException e) {
                    // not a colour value
                }
            }
        }
        return colors;
    }

    /** Each item's colour (hex) by item guid: the shade finder's palettes are the SKU's items. */
    public Map<String, String> getPaletteColorMap() {
        Map<String, String> map = new HashMap<>();
        for (Item item : items) {
            map.put(item.getGuid(), item.getColors());
        }
        return map;
    }

    /** Whether two entries name the same SKU (both null counts as the same). */
    public static boolean isSameSku(SkuMetadata a, SkuMetadata b) {
        return a == b || a != null && b != null && TextUtils.equals(a.guid, b.guid);
    }

    /** One item (shade) of the SKU, with its shop, sample and info links. */
    public static class Item {
        private final JSONObject json;

        Item(JSONObject json) {
            this.json = json;
        }

        public String getGuid() {
            return json.optString("itemGUID");
        }

        /** The item's key, by which its palette or pattern names it (SkuManager.getSkuEntry): its guid. */
        public String getKey() {
            return getGuid();
        }

        public String getShopUri() {
            return json.optString("shopURL");
        }

        public String getSampleUri() {
            return json.optString("sampleURL");
        }

        public String getInfoUri() {
            return json.optString("infoURL");
        }

        public boolean isFlagged() {
            return json.optBoolean("flagged");
        }

        /** The shade's name; its keys follow the SKU's own ("name", "longName"). */
        public String getShortName() {
            return json.optString("name");
        }

        public String getLongName() {
            return json.optString("longName");
        }

        public String getColors() {
            return json.optString("colors");
        }

        public String getAccessibilityLabel() {
            return json.optString("accessibilityLabel");
        }
    }

    /** A named attribute of the SKU (e.g. its finish). */
    public static class Attribute {
        private final JSONObject json;

        Attribute(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.optString("name");
        }
    }

    /** Builds a SKU entry made on the device (e.g. one for a SKU set's series). */
    public static class Builder {
        private final JSONObject json = new JSONObject();

        public Builder(String guid) {
            put("skuGUID", guid);
        }

        private Builder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder setName(String name) {
            return put("name", name);
        }

        public Builder setType(String type) {
            return put("type", type);
        }

        public Builder setSeriesId(String seriesId) {
            return put("seriesGUID", seriesId);
        }

        public SkuMetadata build() {
            return new SkuMetadata(json, null);
        }
    }

    /** Where the SKU may be used (ALL, EDIT or LIVE; empty when the server names none). */
    public String getSupportMode() {
        return json.optString("supportMode");
    }

    /** The server's JSON of this SKU. */
    public JSONObject toJson() {
        return json;
    }

    /** The locale of the SKU's texts. */
    public String getLocale() {
        return locale;
    }
}
