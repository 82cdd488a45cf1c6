/*
 * Tracking event whose name is the status constant's name, with the device locale's country
 * attached as a parameter.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.common.utility.LocaleUtility;

import java.util.HashMap;
import java.util.Map;

public class UInstallTrackEvent extends CLFlurryEvent
{
    public enum STATUS
    {
        UInstallTrack_Tile_Clicked,
        UInstallTrack_Installed,
        UInstallTrack_Uninstalled,
    }

    public UInstallTrackEvent(STATUS status)
    {
        // toString of an enum constant is its name here, for example "UInstallTrack_Installed".
        super(status.toString());
        Map<String, String> params = new HashMap<>();
        // The country comes from the current locale when the event is built.
        params.put("Country", LocaleUtility.getLocale().getCountry());
        attachParams(params);
    }
}
