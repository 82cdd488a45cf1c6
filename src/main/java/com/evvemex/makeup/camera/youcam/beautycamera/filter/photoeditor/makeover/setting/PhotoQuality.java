package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting;

/**
 * The output size setting for saved photos: the longest side in pixels of each quality. SMART_HD
 * keeps the source's size up to the HD limit.
 */
public enum PhotoQuality {
    NORMAL(1600),
    HIGH(2048),
    SMART_HD(3264);

    private final int size;

    PhotoQuality(int size) {
        this.size = size;
    }

    public static PhotoQuality[] getAll() {
        return values();
    }

    /** The longest side, in pixels, of a photo saved at this quality. */
    public static int getSize(PhotoQuality quality) {
        return quality.size;
    }
}
