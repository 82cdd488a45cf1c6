package com.pf.makeupcam.camera.capture;

import com.pf.makeupcam.camera.SkinCare;

/** Stands in for the maker's makeup camera library: told how fit each frame is for skin analysis. */
public interface SkinCareCheckListener {
    void onSkinCareChecked(SkinCare.SkinCareCheckResult result, float facePitchAngle);
}
