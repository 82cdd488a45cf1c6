/*
 * Builds a launcher tab event from one of three operations, passing version "3" and the
 * operation's reported name to createParams and attaching the result.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

public class YMKTabLauncherEvent extends CLFlurryEvent {
    public YMKTabLauncherEvent(Operation op) {
        super("YMK_Tab_Launcher");
        attachParams(createParams("3", op.getName()));
    }

    public enum Operation {
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        YMK_CAMERA("camera");
        
        final String name;

        public String getName() {
            return this.name;
        }

        private Operation(String name) {
            this.name = name;
        }
    }
}
