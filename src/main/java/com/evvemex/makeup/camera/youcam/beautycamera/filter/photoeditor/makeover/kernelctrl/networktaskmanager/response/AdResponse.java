/*
 * Holds a list of ad units, each with an ID and an on flag; the constructor gives an empty-string
 * ID and a false flag, and getAdUnits returns the list as held.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.Keep;

import java.util.Collections;
import java.util.List;

@Keep
public class AdResponse extends BaseResult {

    @Keep
    public static final class AdUnit {
        private final String adUnitID;
        private final boolean on;

        // Assigned here rather than inline so the defaults are not compile-time constants.
        public AdUnit() {
            adUnitID = "";
            on = false;
        }

        public boolean isOn() {
            return this.on;
        }
    }
    /**
     * The getter does not wrap this list, so callers get this exact list object.
     */
    private final List<AdUnit> result = Collections.emptyList();

    public List<AdUnit> getAdUnits() {
        return result;
    }
}
