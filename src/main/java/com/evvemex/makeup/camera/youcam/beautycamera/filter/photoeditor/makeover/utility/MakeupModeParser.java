/*
 * Maps a deep-link type to a makeup mode: "Look" in any letter case gives LOOKS, anything else
 * goes through BeautyMode's deep-link lookup.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class MakeupModeParser {
    public static MakeupMode parseMakeupMode(String deepLinkType) {
        return deepLinkType.equalsIgnoreCase("Look")? MakeupMode.LOOKS:BeautyMode.valueOfDeepLinkType(deepLinkType).getMakeupMode();
    }
}
