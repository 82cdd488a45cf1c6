package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/**
 * The one-to-one consultation event's entry record: where the user came from (and from which
 * brand) when opening the consultation pages.
 */
public class YMKOneToOneConsultationEvent extends CLFlurryEvent {
    private static String source;
    private static String sourceBrandId;

    private YMKOneToOneConsultationEvent(Builder builder) {
        super("YMK_1to1_Consultation", "1");
        java.util.Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(java.util.Locale.US));
        params.put("source", source);
        params.put("source_brand_id", sourceBrandId);
        params.put("brand_id", builder.brandId);
        params.put("tab", builder.tab);
        params.put("ba_online", builder.baOnline == null ? null : yesNo(builder.baOnline));
        attachParams(params);
    }

    public enum Operation {
        BACK, BALANCE, BRAND_SHOW, CALL_NOW, CANCEL_REMINDER, EL_WEB_MESSAGE, INTRO_VIDEO, NO_ONLINE_SHOW, RATING, RECENT_SHOW,
        REMIND_ME, SHOP_CART, SHOW
    }

    public static class Builder {
        final Operation operation;
        String brandId;
        String tab;
        Boolean baOnline;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBrandId(String id) {
            brandId = id;
            return this;
        }

        public Builder setTab(String tab) {
            this.tab = tab;
            return this;
        }

        public Builder setBaOnline(boolean online) {
            baOnline = online;
            return this;
        }

        public void send() {
            new YMKOneToOneConsultationEvent(this).send();
        }
    }

    /** Records the entry point (and brand, or null) for the events of the coming pages. */
    public static void recordSource(String from, String brandId) {
        source = from;
        sourceBrandId = brandId;
    }

    /** The consultation page's tabs, by the tab value the events carry (the name in lower case). */
    public enum Tab {
        CALL, RECENT_SHOW;

        public String getValue() {
            return name().toLowerCase(java.util.Locale.US);
        }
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
