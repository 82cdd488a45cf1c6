package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** What the user did in a photo editor feature room, with the room's feature and the time spent there. */
public class YMKFeatureRoomOperationEvent extends CLFlurryEvent {
    private static String featureId = "";
    private static long enterTime;

    YMKFeatureRoomOperationEvent(String operation, String featureTab) {
        super("YMK_FeatureRoom_Operation", "1");
        Map<String, String> params = createParamsForOperation(operation);
        params.put("feature", featureId);
        params.put("feature_tab", featureTab);
        attachParams(params);
    }

    /** Entering the room of the feature with this id. */
    public static void logEnter(String id) {
        featureId = id;
        startTiming();
    }

    public static void startTiming() {
        enterTime = System.currentTimeMillis();
    }

    /** Sends the room's enter operation. */
    public static void logEvent() {
        new YMKFeatureRoomOperationEvent("enter", null).send();
    }

    public enum Operation {
        CHANGE_TAB, DOWNLOAD, FAVORITE, FINETUNE, INTENSITY, UNFOLD
    }

    public static class Builder {
        private final Operation operation;
        private String featureTab;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setFeatureTab(String tab) {
            featureTab = tab;
            return this;
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(operation.name().toLowerCase(Locale.US), featureTab).send();
        }
    }

    /** One operation without a tab. */
    public static class Event extends YMKFeatureRoomOperationEvent {
        public Event(Operation operation) {
            super(operation.name().toLowerCase(Locale.US), null);
        }
    }

    /** Leaving the room, with the seconds since it was entered. */
    public static class LeaveEvent extends YMKFeatureRoomOperationEvent {
        public LeaveEvent() {
            super("leave", null);
            getParams().put("stay_time", String.valueOf((System.currentTimeMillis() - enterTime) / 1000L));
        }
    }
}
