package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

/** Hears of clicks and impressions of an ad shown in a slot. */
public interface AdListener {
    default void onAdClicked() {
    }

    default void onAdImpression() {
    }
}
