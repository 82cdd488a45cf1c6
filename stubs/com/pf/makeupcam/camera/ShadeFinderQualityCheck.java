package com.pf.makeupcam.camera;

/** Stands in for the maker's makeup camera library: whether a frame is fit for the shade finder. */
public class ShadeFinderQualityCheck {
    public final SkinCare.SkinCareCheckResult check;
    public final boolean enabled;

    public ShadeFinderQualityCheck(SkinCare.SkinCareCheckResult check, boolean enabled) {
        this.check = check;
        this.enabled = enabled;
    }
}
