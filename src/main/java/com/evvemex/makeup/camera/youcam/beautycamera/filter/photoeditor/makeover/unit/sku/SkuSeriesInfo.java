/*
 * An immutable pair of strings with value equality, both of which may be null.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

/** One SKU series of a customer (brand): its guid and the URL of its logo. */
public final class SkuSeriesInfo {
    private final String seriesGuid;
    private final String imageUrl;

    public SkuSeriesInfo(String seriesGuid, String imageUrl) {
        this.seriesGuid = seriesGuid;
        this.imageUrl = imageUrl;
    }

    public String getSeriesGuid() {
        return seriesGuid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SkuSeriesInfo)) {
            return false;
        }
        SkuSeriesInfo that = (SkuSeriesInfo) o;
        // TextUtils.equals treats two nulls as equal, like Objects.hash below, so equal series
        // always give the same hash.
        return android.text.TextUtils.equals(seriesGuid, that.seriesGuid) && android.text.TextUtils.equals(imageUrl, that.imageUrl);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(seriesGuid, imageUrl);
    }
}
