package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A pattern that a SKU set (hair dye) supports: its guid and its metadata (thumbnail, ombre range
 * and line offset, and the colour references as JSON: which palette colours it takes, at which
 * intensities).
 */
public final class SkuSetSupportedPattern {
    private static final Gson GSON = new Gson();

    /** The metadata entries; their values are strings. */
    public enum MetadataKeys {
        THUMBNAIL, OMBRE_RANGE, OMBRE_LINE_OFFSET, COLOR_REFERENCES
    }

    /** The JSON keys of one colour reference (see {@link SkuColorReference}). */
    public enum ColorReferenceKeys {
        palette_guid, palette_color_index, color_intensity, shine_intensity
    }

    /** One palette colour the pattern takes, with its colour and shine intensities. */
    @GsonModel
    public static final class SkuColorReference {
        @SerializedName("palette_guid")
        public final String paletteGuid;
        @SerializedName("palette_color_index")
        public final int paletteColorIndex;
        @SerializedName("color_intensity")
        public final int colorIntensity;
        @SerializedName("shine_intensity")
        public final int shineIntensity;

        public SkuColorReference(String paletteGuid, int paletteColorIndex, int colorIntensity, int shineIntensity) {
            this.paletteGuid = paletteGuid;
            this.paletteColorIndex = paletteColorIndex;
            this.colorIntensity = colorIntensity;
            this.shineIntensity = shineIntensity;
        }
    }

    private final String skuSetGuid;
    private final String guid;
    private final Map<MetadataKeys, String> metadata;

    private SkuSetSupportedPattern(Builder builder) {
        this.skuSetGuid = builder.skuSetGuid;
        this.guid = builder.guid;
        this.metadata = Collections.unmodifiableMap(new EnumMap<>(builder.metadata));
    }

    /** The pattern's guid. */
    public String getGuid() {
        return guid;
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    public Map<MetadataKeys, String> getMetadata() {
        return metadata;
    }

    /** The colour references of the metadata (empty when there are none). */
    public List<SkuColorReference> getColorReferences() {
        List<SkuColorReference> references = GSON.fromJson(metadata.get(MetadataKeys.COLOR_REFERENCES),
                new TypeToken<List<SkuColorReference>>() {
                }.getType());
        return references == null ? Collections.<SkuColorReference>emptyList() : references;
    }

    public static final class Builder {
        private final String skuSetGuid;
        private String guid = "";
        private final Map<MetadataKeys, String> metadata = new EnumMap<>(MetadataKeys.class);

        public Builder(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        /** A copy of the pattern to change. */
        public Builder(SkuSetSupportedPattern pattern) {
            this.skuSetGuid = pattern.skuSetGuid;
            this.guid = pattern.guid;
            this.metadata.putAll(pattern.metadata);
        }

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setMetadata(Map<MetadataKeys, String> metadata) {
            this.metadata.clear();
            this.metadata.putAll(metadata);
            return this;
        }

        public SkuSetSupportedPattern build() {
            return new SkuSetSupportedPattern(this);
        }
    }
}
