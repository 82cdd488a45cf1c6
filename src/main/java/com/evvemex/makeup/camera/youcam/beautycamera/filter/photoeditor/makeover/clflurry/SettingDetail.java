/*
 * Records the photo quality setting and the GPS switch as the Setting_Detail event, which the
 * builder hands to sendDeferred instead of send.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;

import java.util.HashMap;
import java.util.Map;

public class SettingDetail extends CLFlurryEvent {

    public static final class SettingDetailBuilder {
        Map<String,String> params;

        public SettingDetailBuilder(PhotoQuality quality, boolean gpsON) {
            params = new HashMap<>();

            params.put("photoQuality", quality.name());
            // quality.name() gives the enum constant's name and the boolean becomes "true" or
            // "false"; a null quality throws NullPointerException.
            params.put("gpsOnOff", String.valueOf(gpsON));

        }

        Map<String,String> getParams() {
            return params;
        }

        public void send() {
            (new SettingDetail(this)).sendDeferred();
        }
    }

    public SettingDetail(SettingDetailBuilder builder) {
        super("Setting_Detail");
        attachParams(builder.getParams());
    }



}
