/*
 * Builds the YMK_Heartbeat event through a Builder that holds an operation and a free-form source
 * string. Builder.send constructs the event and calls sendImmediately rather than send. The source
 * goes in exactly as given, and stays null if setSource was never called. The operation is
 * lower-cased, so FLUSH becomes "flush".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The brand (consultation) mode heartbeat, sent while the device runs in a store, with its source. */
public class YMKHeartbeatEvent extends CLFlurryEvent {
    YMKHeartbeatEvent(Builder builder) {
        super("YMK_Heartbeat", "1");
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        params.put("source", builder.source);
        attachParams(params);
    }

    public enum Operation {
        FLUSH
    }

    public static class Builder {
        final Operation operation;
        String source;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public void send() {
            new YMKHeartbeatEvent(this).sendImmediately();
        }
    }
}
