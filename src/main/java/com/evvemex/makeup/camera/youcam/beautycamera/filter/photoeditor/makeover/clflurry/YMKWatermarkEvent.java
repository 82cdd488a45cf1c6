/*
 * Reports watermark removal or reappearance. A WatermarkRequest holds the operation, and its send
 * method is the only path to the private event constructor. That constructor builds the event by
 * passing version "2" and the operation's name to createParams.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

public class YMKWatermarkEvent extends CLFlurryEvent {
    private YMKWatermarkEvent(WatermarkRequest request) {
        super("YMK_watermark");
        attachParams(createParams("2", request.operation.getName()));
    }

    public static final class WatermarkRequest {
        private final Operation operation;

        public WatermarkRequest(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKWatermarkEvent(this).send();
        }
    }

    public enum Operation {
        REMOVE("remove"),
        REAPPEAR("reappear");
        
        private final String name;

        public String getName() {
            return this.name;
        }

        private Operation(String name) {
            this.name = name;
        }
    }
}
