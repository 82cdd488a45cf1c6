/*
 * Enumerates nine look kinds, from ORIGINAL and BUILT_IN through SHOP to DIVIDER.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging;

public enum LookType {
    ORIGINAL,
    BUILT_IN,
    DOWNLOADED,
    SHOP,
    VIDEO_CONSULTATION,
    PLACEHOLDER,
    PREMIUM,
    MAKEUP_COLLECTION,
    DIVIDER
}
