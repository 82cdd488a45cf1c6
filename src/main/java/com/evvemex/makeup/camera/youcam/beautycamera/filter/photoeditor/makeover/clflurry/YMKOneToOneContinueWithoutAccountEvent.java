/*
 * Builds the YMK_1to1_Continue_Without_Account event, which carries only the lower-cased
 * operation, so CONTINUE becomes "continue". The constructor is package-private, so callers
 * outside the package use Builder.send to create and send it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** The one-to-one prompt to continue without an account: shown, and the user's answer. */
public class YMKOneToOneContinueWithoutAccountEvent extends CLFlurryEvent {
    YMKOneToOneContinueWithoutAccountEvent(Operation operation) {
        super("YMK_1to1_Continue_Without_Account", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SHOW, CONTINUE, REGISTER
    }

    public static class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(operation).send();
        }
    }
}
