package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

/** A slot host's listener of its ad (the launcher hands the same one to its banner pager). */
public interface AdCallback extends NativeAdListener {
}
