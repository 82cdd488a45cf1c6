/*
 * Sends the settings page's analytics event through a Builder that carries only the operation.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** The settings page's event. */
public class YMKSettingEvent extends CLFlurryEvent {
    YMKSettingEvent(Operation operation) {
        super("YMK_Setting", "1");
        // SHOW becomes the operation "show", and no other parameter is added.
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SHOW
    }

    public static class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        /**
         * Creates a new event on each call.
         */
        public void send() {
            new YMKSettingEvent(operation).send();
        }
    }
}
