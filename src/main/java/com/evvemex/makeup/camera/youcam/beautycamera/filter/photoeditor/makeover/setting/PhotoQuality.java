package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DeviceInfo;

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

    /** The quality's name in the settings. */
    public int getTitleResId() {
        switch (this) {
            case NORMAL:
                return R.string.photo_quality_normal;
            case HIGH:
                return R.string.photo_quality_high;
            default:
                return R.string.photo_quality_smart_hd;
        }
    }

    /** The longest side an output may have: the largest quality's, within the GPU's texture side. */
    public static int getMaxTextureSize() {
        return Math.min(SMART_HD.size, DeviceInfo.getTextureSize());
    }

    /** The device's memory class (the app's heap, ActivityManager.getMemoryClass): under 128 MB, under 256 MB, more. */
    public enum MemoryCriteria {
        LOW, NORMAL, HIGH;

        public static MemoryCriteria getCurrent() {
            android.app.ActivityManager manager = (android.app.ActivityManager) com.pf.common.AppContext.get().getSystemService(android.content.Context.ACTIVITY_SERVICE);
            int megabytes = manager == null ? 0 : manager.getMemoryClass();
            return megabytes < 128 ? LOW : megabytes < 256 ? NORMAL : HIGH;
        }
    }

    /**
     * The result page's ad waits while a Smart HD photo was just saved on a low-memory device (the
     * big image is still held); imageId is the saved image.
     */
    public static boolean shouldDelayAd(long imageId) {
        return imageId != -1L && PreferenceHelper.getPhotoQuality() == SMART_HD
                && MemoryCriteria.getCurrent() == MemoryCriteria.LOW;
    }
}
