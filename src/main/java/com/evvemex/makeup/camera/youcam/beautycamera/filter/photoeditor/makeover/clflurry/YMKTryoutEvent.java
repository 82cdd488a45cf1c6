/*
 * Builds try-out analytics on top of YMKApplyBaseEvent, whose static source it reads and can
 * overwrite. The page a try-out came from decides whether the source's extra parameters are added.
 * Static flags set through setFlags decide is_user_selected, and sendTryout attaches a feature
 * only for the duration of one send.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter.DataEditRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

public class YMKTryoutEvent extends YMKApplyBaseEvent {
    private static boolean kissEnabled = false;
    private static boolean userSelected = false;

    /**
     * Live camera adds the source's extra parameters only for the AI transfer and shade finder
     * camera sources; the feature room adds them for every source except barcode scan.
     */
    public enum Page {
        LIVE_CAM("livecam") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                if (YMKApplyBaseEvent.source == Source.AI_TRANSFER || YMKApplyBaseEvent.source == Source.SHADE_FINDER_CAM) {
                    YMKApplyBaseEvent.source.putExtraParams(params);
                }
            }
        },
        FEATURE_ROOM("featureroom") {
            @Override
            void putPage(Map<String, String> params) {
                super.putPage(params);
                if (YMKApplyBaseEvent.source != Source.BARCODE_SCAN) {
                    YMKApplyBaseEvent.source.putExtraParams(params);
                }
            }
        },
        HAIR_CAM("haircam"),
        NONE("") {
            @Override
            void putPage(Map<String, String> params) {
                // No page parameter is reported.
            }
        };
        
        private final String name;

        void putPage(Map<String, String> params) {
            params.put("page", this.name);
        }

        private Page(String name) {
            this.name = name;
        }
    }

    /**
     * In consultation mode with kiss enabled the value is "kiss"; otherwise it is the yes/no form
     * of userSelected, so it is never "kiss" outside consultation mode.
     */
    private static String resolveUserSelected() {
        if (LaunchFlags.isConsultationMode()) {
            return kissEnabled ? "kiss" : yesNo(userSelected);
        } else {
            return yesNo(userSelected);
        }
    }

    public static void sendTryout(YMKFeatures.EventFeature feature, DataEditRecord dataEditRecord, YMKTryoutEvent tryoutEvent) {
        // Setting the feature before the send and clearing it after keeps it on this event only
        // while the base class sends it.
        tryoutEvent.setFeature(feature);
        YMKApplyBaseEvent.sendEvent(feature, dataEditRecord, tryoutEvent);
        tryoutEvent.setFeature(null);
    }

    public YMKTryoutEvent(YMKFeatures.EventFeature feature, Page from) {
        this("YMK_Tryout", feature, from);
        putCommonParams();
        this.params.put("is_user_selected", YMKTryoutEvent.resolveUserSelected());
        if (!TextUtils.isEmpty(ExclusiveModeUnit.getBarcode())) {
            this.params.put("barcode_id", ExclusiveModeUnit.getBarcode());
        }
        // Outside the AI transfer, barcode scan and shade finder camera sources, consultation mode
        // overwrites the shared source with CM_GENERIC, and that value persists for later events.
        // The source parameter was already written by the chained constructor before this step.
        if (LaunchFlags.isConsultationMode()) {
            if (!(source == Source.AI_TRANSFER || source == Source.BARCODE_SCAN || source == Source.SHADE_FINDER_CAM)) {
                source = Source.CM_GENERIC;
            }
            source.putExtraParams(this.params);
        }
    }

    YMKTryoutEvent(String eventName, YMKFeatures.EventFeature feature, Page from) {
        super(eventName, feature);
        if (source != Source.BARCODE_SCAN) {
            source.putSourceParam(this.params);
        }
        from.putPage(this.params);
    }

    @Override
    void fillParams() {
        fillBaseParams();
        this.params.put("ver", "19");
    }

    public static void setFlags(boolean userSelect, boolean kissMode) {
        userSelected = userSelect;
        kissEnabled = kissMode;
    }
}
