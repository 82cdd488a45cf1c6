package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The base of the try-out events: the feature and its edit (SKU, pattern, palette, intensity),
 * where the camera was opened from, the look in use, and whether the user applied or slid since
 * the last event.
 */
public abstract class YMKApplyBaseEvent extends CLFlurryEvent {
    static Source source = Source.LIVE_CAM;
    private static String eventId = UUID.randomUUID().toString();
    private static String lookGuid = "";
    private static FavoriteUse favoriteUse = FavoriteUse.NO;
    private static boolean applied;
    private YMKFeatures.EventFeature feature;

    YMKApplyBaseEvent(String eventName, YMKFeatures.EventFeature feature) {
        super(eventName);
        this.feature = feature;
        this.params = new HashMap<>();
    }

    void setFeature(YMKFeatures.EventFeature feature) {
        this.feature = feature;
    }

    /** The look and edit-session values every try-out event carries. */
    void putCommonParams() {
        params.put("event_id", eventId);
        params.put("look_guid", lookGuid);
        params.put("favorite_use", favoriteUse.name().toLowerCase(Locale.US));
    }

    void fillBaseParams() {
        if (feature != null) {
            params.put("FeatureName", feature.getFeatureName());
        }
        params.put("apply", yesNo(applied));
    }

    /** Fills the event's own values; subclasses add their version. */
    void fillParams() {
        fillBaseParams();
    }

    /** Completes the parameters before sending; the apply mark is used up. */
    public YMKApplyBaseEvent prepare() {
        fillParams();
        attachParams(params);
        applied = false;
        return this;
    }

    /** Puts the feature's edit (SKU, pattern, palette, intensity) into the event. */
    public static void fillEventInfo(YMKFeatures.EventFeature feature, DataEditCenter.DataEditRecord record, YMKApplyBaseEvent event) {
        event.setFeature(feature);
        if (record == null) {
            return;
        }
        if (record.getSku() != null) {
            event.params.put("sku_guid", record.getSku().getGuid());
        }
        event.params.put("pattern_guid", record.getPatternGuid());
        event.params.put("palette_guid", record.getPaletteGuid());
        event.params.put("intensity", String.valueOf(record.getIntensity()));
    }

    /** Puts several edits of the feature into the event: each value lists the records' values, comma-separated, in order. */
    public static void fillEditRecords(YMKFeatures.EventFeature feature, List<DataEditCenter.DataEditRecord> records, YMKApplyBaseEvent event) {
        event.setFeature(feature);
        Map<String, String> eventParams = event.params;
        Map<String, List<String>> values = new java.util.LinkedHashMap<>();
        int index = 0;
        for (DataEditCenter.DataEditRecord record : records) {
            event.params = new HashMap<>();
            fillEventInfo(feature, record, event);
            for (Map.Entry<String, String> entry : event.params.entrySet()) {
                List<String> list = values.computeIfAbsent(entry.getKey(), k -> new java.util.ArrayList<>());
                while (list.size() < index) {
                    list.add("");
                }
                list.add(entry.getValue());
            }
            index++;
        }
        event.params = eventParams;
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            while (entry.getValue().size() < index) {
                entry.getValue().add("");
            }
            event.params.put(entry.getKey(), android.text.TextUtils.join(",", entry.getValue()));
        }
    }

    static void sendEvent(YMKFeatures.EventFeature feature, DataEditCenter.DataEditRecord record, YMKApplyBaseEvent event) {
        fillEventInfo(feature, record, event);
        event.prepare().send();
    }

    /** The user applied or changed an effect since the last try-out event. */
    public static void markApplied() {
        applied = true;
    }

    /** Starts a new edit session: new event id, no look, nothing applied. */
    public static void reset() {
        newEventId();
        lookGuid = "";
        favoriteUse = FavoriteUse.NO;
        applied = false;
    }

    public static void newEventId() {
        eventId = UUID.randomUUID().toString();
    }

    public static void setSource(Source from) {
        source = from;
    }

    public static void resetSource() {
        source = Source.LIVE_CAM;
    }

    public static String getLookGuid() {
        return lookGuid;
    }

    public static void setLookGuid(String guid) {
        lookGuid = guid == null ? "" : guid;
    }

    public static void setFavoriteUse(FavoriteUse use) {
        favoriteUse = use;
    }

    public enum FavoriteUse {
        NO, MY_LOOK, PF_LOOK
    }

    /** Where the camera was opened from. */
    public enum Source {
        LIVE_CAM("livecam"), SHADE_FINDER_CAM("shadefinder"), AI_TRANSFER("ai_transfer"), BARCODE_SCAN("barcode_scan"), CM_GENERIC("cm_generic");

        private final String value;

        Source(String value) {
            this.value = value;
        }

        void putSourceParam(Map<String, String> params) {
            params.put("source", value);
        }

        /** The camera source as its own value, for events whose "source" names something else. */
        void putExtraParams(Map<String, String> params) {
            params.put("cam_source", value);
        }
    }
}
