/*
 * Gson fills these classes from the banner server's JSON through the SerializedName keys, so field
 * names may differ from the JSON names. A group holds its key, its AdUnitInfo and a list of
 * BannerRecord, and each banner may carry a WeekStarInfo. Nothing here writes the fields; they are
 * only read through getters. A key missing from the JSON leaves its field at the Java default:
 * null for objects and 0 for numbers.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One ad unit's banners as the banner server sends them (read with Gson). */
public class BannerGroup {
    /**
     * Parsing depends on the SerializedName values matching the server's keys. A field can be
     * renamed freely, but if a key changes, that field stays unset without any error.
     */
    @SerializedName("key")
    private String key;
    @SerializedName("adUnit")
    private AdUnitInfo adUnit;
    @SerializedName("banners")
    private List<BannerRecord> banners;

    public String getKey() {
        return key;
    }

    public AdUnitInfo getAdUnit() {
        return adUnit;
    }

    public List<BannerRecord> getBanners() {
        // A missing or null banners array gives an empty immutable list, so callers can loop
        // without a null check. A present list is returned as it is, not copied.
        return banners == null ? Collections.<BannerRecord>emptyList() : banners;
    }

    /** The ad unit's settings. */
    public static class AdUnitInfo {
        @SerializedName("adUnitID")
        private String adUnitId;
        @SerializedName("rotationPeriod")
        private long rotationPeriod;
        @SerializedName("adUnitVersion")
        private String adUnitVersion;
        /**
         * Reads as 0 when the key is absent, like every numeric field here.
         */
        @SerializedName("maxDisplayCount")
        private int maxDisplayCount;

        public String getAdUnitId() {
            return adUnitId;
        }

        public long getRotationPeriod() {
            return rotationPeriod;
        }

        public String getAdUnitVersion() {
            return adUnitVersion;
        }

        public int getMaxDisplayCount() {
            return maxDisplayCount;
        }
    }

    /** One banner; its toString is its JSON, so a list of them prints as a JSON array. */
    public static class BannerRecord {
        /**
         * The JSON key "adUnitItemID" fills this field named id.
         */
        @SerializedName("adUnitItemID")
        private String id;
        @SerializedName("type")
        private String type;
        @SerializedName("adImageURL")
        private String imageUrl;
        @SerializedName("actionURL")
        private String actionUrl;
        @SerializedName("endDate")
        private long endDate;
        @SerializedName("rotationMS")
        private long rotationMs;
        @SerializedName("lastModified")
        private long lastModified;
        @SerializedName("sortOrder")
        private int sortOrder;
        @SerializedName("minAppVersion")
        private String minAppVersion;
        @SerializedName("maxAppVersion")
        private String maxAppVersion;
        @SerializedName("requiredFeatures")
        private String requiredFeatures;
        @SerializedName("skuGuid")
        private String skuGuid;
        /**
         * Null unless the JSON carries a weekStarInfo object.
         */
        @SerializedName("weekStarInfo")
        private WeekStarInfo weekStarInfo;

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        /** When the banner stops showing, in epoch milliseconds. */
        public long getEndDate() {
            return endDate;
        }

        public long getRotationMs() {
            return rotationMs;
        }

        /** Changes whenever the banner does, so it serves as its version. */
        public long getLastModified() {
            return lastModified;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public String getMinAppVersion() {
            return minAppVersion;
        }

        public String getMaxAppVersion() {
            return maxAppVersion;
        }

        /** Features the banner needs, separated by ";" (e.g. "Camera;Video"). */
        public String getRequiredFeatures() {
            return requiredFeatures;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public WeekStarInfo getWeekStarInfo() {
            return weekStarInfo;
        }

        @Override
        public String toString() {
            // Creates a new Gson on each call. The output uses the SerializedName keys, so it
            // matches the server's names. With Gson's default settings, null fields are left out.
            return new Gson().toJson(this);
        }

        /** What a week-star banner opens: the looks and the button text. */
        public static class WeekStarInfo {
            @SerializedName("guids")
            private ArrayList<String> guids;
            @SerializedName("button")
            private String button;

            public ArrayList<String> getGuids() {
                // Returns the parsed list itself, or null when the key is absent; a caller's
                // changes reach this object.
                return guids;
            }

            public String getButton() {
                return button;
            }
        }
    }
}
