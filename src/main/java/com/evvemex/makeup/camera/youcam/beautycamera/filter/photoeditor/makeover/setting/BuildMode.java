/*
 * Enumerates build modes and lets each mode check whether it matches the mode named in a string
 * resource.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting;

import com.pf.common.annotation.KeepName;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

@KeepName
public enum BuildMode {
    NORMAL,
    SECRET,
    BRAND;

    /**
     * The comparison ignores case, so a resource value of "secret" makes SECRET current; a value
     * naming no constant leaves every mode not current.
     */
    public boolean isCurrent() {
        return name().equalsIgnoreCase(Globals.getInstance().getString(R.string.FN_ENABLE_INPUT_SKU_SECRET_IDS));
    }
}
