package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset;

/** One palette of a SKU set: the SKU and the palette (the SKU item) the set takes from it. */
public final class SkuPaletteRef {
    private final String skuGuid;
    private final String paletteGuid;

    public SkuPaletteRef(String skuGuid, String paletteGuid) {
        this.skuGuid = skuGuid;
        this.paletteGuid = paletteGuid;
    }

    /** A set item's palette (its SKU item). */
    public static SkuPaletteRef of(SkuSetDetail detail) {
        return new SkuPaletteRef(detail.getSkuGuid(), detail.getSkuItemGuid());
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    /** The palette's id as the SKU-set upload names it (its guid). */
    public String getId() {
        return paletteGuid;
    }
}
