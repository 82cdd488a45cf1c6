package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

/** Hears of a native ad slot's ad: loaded or failed. Both do nothing unless a slot overrides them. */
public interface NativeAdListener {
    default void onAdLoaded() {
    }

    default void onAdFailed() {
    }
}
