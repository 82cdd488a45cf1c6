/*
 * Turns a reply string into a list of brand settings. The base constructor supplies status and
 * json from the string, and the brand list is parsed from json only when the status is OK.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class BrandSettingsResponse extends BaseResponse {

    private final List<ConsultationModeUnit.BrandSetting> brandSettings = new LinkedList<>();

    public BrandSettingsResponse(final String response) throws IOException, JSONException {
        super(response);

        // Any non-OK status returns early and leaves the list empty rather than null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        brandSettings.addAll(ConsultationModeUnit.BrandSetting.parseBrandList(json));
    }

    /**
     * Returns the live list, so changes made by callers show up here as well.
     */
    public List<ConsultationModeUnit.BrandSetting> getBrandSettings() {
        return brandSettings;
    }
}
