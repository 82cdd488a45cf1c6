package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/**
 * The one-to-one consultation event's entry record: where the user came from (and from which
 * brand) when opening the consultation pages.
 */
public class YMKOneToOneConsultationEvent extends CLFlurryEvent {
    private static String source;
    private static String sourceBrandId;

    private YMKOneToOneConsultationEvent() {
        super("YMK_1to1_Consultation", "1");
    }

    /** Records the entry point (and brand, or null) for the events of the coming pages. */
    public static void recordSource(String from, String brandId) {
        source = from;
        sourceBrandId = brandId;
    }

    public enum Source {
        LAUNCHER_TILE("launcher_tile"),
        LIVE_CAM("livecam"),
        ONE_ON_ONE_HISTORY("1to1_history");

        private final String value;

        Source(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
