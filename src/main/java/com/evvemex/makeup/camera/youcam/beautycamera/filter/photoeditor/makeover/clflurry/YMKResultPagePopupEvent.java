/*
 * Builds the result page's popup analytics event in two steps. A Builder collects an operation and
 * two optional ids. Its send creates the event, which turns them into parameters.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The result page's share popup: shown, shared or cancelled, with the edit's event and page ids. */
public class YMKResultPagePopupEvent extends CLFlurryEvent {
    YMKResultPagePopupEvent(Builder builder) {
        super("YMK_Result_Page_Popup", "1");
        // The operation name is lowercased with Locale.US so the value does not follow the device
        // language: CANCEL is sent as "cancel".
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        // An id that was never set on the builder is put in as null.
        params.put("event_id", builder.eventId);
        params.put("page_id", builder.pageId);
        attachParams(params);
    }

    public enum Operation {
        SHOW, SHARE, CANCEL
    }

    public static class Builder {
        final Operation operation;
        String eventId;
        String pageId;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setEventId(String id) {
            eventId = id;
            return this;
        }

        public Builder setPageId(String id) {
            pageId = id;
            return this;
        }

        /**
         * Each call creates a new event from the builder's current fields, so the same builder can
         * be sent again.
         */
        public void send() {
            new YMKResultPagePopupEvent(this).send();
        }
    }
}
