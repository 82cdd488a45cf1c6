package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A stored SKU set: the server's set item (its JSON is the Data of the SkuSet table), with its
 * items and the hair patterns it supports.
 */
@GsonModel
public final class SkuSet {
    private static final Gson GSON = new Gson();

    /** No set selected. */
    public static final SkuSet EMPTY = new SkuSet();

    @SerializedName("skuset_id")
    private String skuSetId = "";
    private String type = "";
    private String name = "";
    private long lastModified;
    private String thumbnail = "";
    @SerializedName("shopping_url")
    private String shoppingUrl = "";
    @SerializedName("sku_guid")
    private String skuGuid = "";
    private String vendor = "";
    private String version = "";
    private String info = "";
    @SerializedName("customer_id")
    private String customerId = "";
    @SerializedName("makeup_version")
    private int makeupVersion;
    @SerializedName("start_date")
    private long startDate;
    @SerializedName("end_date")
    private long endDate = Long.MAX_VALUE;
    private List<SkuSetDetail> items = Collections.emptyList();
    @SerializedName("supported_patterns")
    private List<Pattern> supportedPatterns = Collections.emptyList();

    @GsonModel
    private static final class Pattern {
        @SerializedName("pattern_guid")
        String patternGuid = "";
        String thumbnail = "";
        @SerializedName("ombre_range")
        float ombreRange = 0.4f;
        @SerializedName("ombre_line_offset")
        float ombreLineOffset;
        @SerializedName("color_references")
        List<SkuSetSupportedPattern.SkuColorReference> colorReferences = Collections.emptyList();
    }

    public static SkuSet fromJson(String json) {
        return GSON.fromJson(json, SkuSet.class);
    }

    public String getGuid() {
        return skuSetId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The series of a vendor's sets, its name: SkuSetUnit groups the sets by it, the SKU panel lists a vendor's sets under it. */
    public String getSeriesId() {
        return vendor;
    }

    public long getLastModified() {
        return lastModified;
    }

    public List<SkuSetDetail> getItems() {
        return items == null ? Collections.<SkuSetDetail>emptyList() : items;
    }

    /** The supported patterns as the panels keep them (ombre and colour references in the metadata). */
    public List<SkuSetSupportedPattern> getSupportedPatterns() {
        List<SkuSetSupportedPattern> patterns = new ArrayList<>();
        if (supportedPatterns == null) {
            return patterns;
        }
        for (Pattern pattern : supportedPatterns) {
            Map<SkuSetSupportedPattern.MetadataKeys, String> metadata = new EnumMap<>(SkuSetSupportedPattern.MetadataKeys.class);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.THUMBNAIL, pattern.thumbnail);
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE, String.valueOf(pattern.ombreRange));
            metadata.put(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET, String.valueOf(pattern.ombreLineOffset));
            metadata.put(SkuSetSupportedPattern.MetadataKeys.COLOR_REFERENCES, GSON.toJson(pattern.colorReferences));
            patterns.add(new SkuSetSupportedPattern.Builder(skuSetId).setGuid(pattern.patternGuid).setMetadata(metadata).build());
        }
        return patterns;
    }

    /** The set's SKU guids, each once, in item order. */
    public List<String> getSkuIds() {
        List<String> ids = new ArrayList<>();
        for (SkuSetDetail item : getItems()) {
            if (!ids.contains(item.getSkuGuid())) {
                ids.add(item.getSkuGuid());
            }
        }
        return ids;
    }
    /** The set's shown name, thumbnail and shop link (the console uploads them back with the set). */
    public static final class Details {
        public final String NAME;
        public final String THUMBNAIL;
        public final String SHOPPING_URL;

        Details(String name, String thumbnail, String shoppingUrl) {
            NAME = name;
            THUMBNAIL = thumbnail;
            SHOPPING_URL = shoppingUrl;
        }
    }

    public Details getDetails() {
        return new Details(name, thumbnail, shoppingUrl);
    }

    /** The SKU the set is listed under. */
    public String getSkuGuid() {
        return skuGuid;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    public String getInfo() {
        return info;
    }

    public String getCustomerId() {
        return customerId;
    }

    public int getMakeupVersion() {
        return makeupVersion;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
}
