package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/** The page a one-to-one call was started from, kept for the call's events. */
public final class YMKOneToOneCallingEvent {
    public static String previousPage = PreviousPage.ONE_TO_ONE.name;

    private YMKOneToOneCallingEvent() {
    }

    public enum PreviousPage {
        ONE_TO_ONE("1to1"), HISTORY("1to1_history"), BA_NO_ONLINE("ba_no_online");

        public final String name;

        PreviousPage(String name) {
            this.name = name;
        }
    }
}
