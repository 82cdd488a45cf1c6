package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/**
 * The YMK Saving Page event's source: the feature that the page was reached from, kept for the
 * events that the page sends.
 */
public class YMKSavingPageEvent extends CLFlurryEvent {
    private static Source source = Source.values()[0];

    YMKSavingPageEvent(String operation) {
        super("YMK_Saving_Page", "1");
        java.util.Map<String, String> params = createParamsForOperation(operation);
        params.put("source", source.name().toLowerCase(java.util.Locale.US));
        params.put("page_type", pageType == null ? null : pageType.name().toLowerCase(java.util.Locale.US));
        attachParams(params);
    }

    private static long startTime;
    private static PageType pageType;
    private static boolean applying;
    private static boolean clickFromPanel;
    private static String howToId;
    private static String templateLookGuid;

    public YMKSavingPageEvent(Operation operation) {
        this(operation.name().toLowerCase(java.util.Locale.US));
        params.put("click_from_panel", yesNo(clickFromPanel));
        params.put("howto_id", howToId);
        params.put("template_look_guid", templateLookGuid);
        if (startTime > 0) {
            params.put("stay_time", String.valueOf((System.currentTimeMillis() - startTime) / 1000L));
        }
    }

    public static void startTiming() {
        startTime = System.currentTimeMillis();
    }

    public static void stopTiming() {
        startTime = 0;
    }

    public static void setClickFromPanel(boolean fromPanel) {
        clickFromPanel = fromPanel;
    }

    public static void setHowToId(String id) {
        howToId = id;
    }

    public static void setTemplateLookGuid(String guid) {
        templateLookGuid = guid;
    }

    public enum Operation {
        ACCESSORIES, DELETE_MY_LOOK, DELETE_PF_LOOK, EYE, FACE, FINE_TUNE, HAIR, HELP, HOT_SALE, HOW_TO, LONG_PRESS_TO_FAVORITE,
        LOOKS_CLICK, MORE, MOUTH, REMOVE_FROM_FAVORITE, SHOP_LOOK_PRODUCT_BUTTON, TAB_COSTUME, TAB_MY_FAVORITE, TAB_NATURAL,
        TAB_PAGE_SHOW, TAB_PREMIUM
    }

    public static void setSource(Source from) {
        source = from;
    }

    public static Source getSource() {
        return source;
    }

    public enum Source {
        HAIR_CAM, LIVE_CAM, NATURAL
    }

    public YMKSavingPageEvent setFavoriteCounts(int favoriteTotal, int pfLookTotal, int myLookTotal) {
        params.put("favorite_total", String.valueOf(favoriteTotal));
        params.put("pf_look_total", String.valueOf(pfLookTotal));
        params.put("my_look_total", String.valueOf(myLookTotal));
        return this;
    }
    /** The page's enter event, sent when a panel of the page shows. */
    public static void logEvent() {
        new YMKSavingPageEvent("enter").send();
    }

    public enum PageType {
        MAKEUP
    }

    public static void setPageType(PageType type) {
        pageType = type;
    }

    /** Look clicks are logged while the looks room is open (timed from startTiming to stopTiming). */
    public static boolean isLookClickTracked() {
        return startTime > 0;
    }

    /** Whether a look is being applied; sent with the next events as "look_apply". */
    public static void setApplying(boolean on) {
        applying = on;
    }

    public YMKSavingPageEvent setUrl(String url) {
        params.put("url", url);
        return this;
    }

    public YMKSavingPageEvent setButtonRoute(YMKLiveCamEvent.ButtonRoute route) {
        params.put("button_route", route.name().toLowerCase(java.util.Locale.US));
        return this;
    }

    public YMKSavingPageEvent setLookGuid(String lookGuid) {
        params.put("look_guid", lookGuid);
        return this;
    }

    /** The look the operation is on, and whether it is premium (a purchased or locked collection look). */
    public YMKSavingPageEvent setLook(com.pf.ymk.model.YMKPrimitiveData.LookData look, boolean premium) {
        params.put("look_guid", look.getGuid());
        params.put("premium", yesNo(premium));
        params.put("look_apply", yesNo(applying));
        return this;
    }

    /** The looks tab, whether the look is a favourite, its guid and whether the user made it. */
    public YMKSavingPageEvent setLookInfo(Enum<?> tab, boolean favorite, String lookGuid, boolean custom) {
        params.put("tab", tab.name().toLowerCase(java.util.Locale.US));
        params.put("favorite", yesNo(favorite));
        params.put("look_guid", lookGuid);
        params.put("my_look", yesNo(custom));
        return this;
    }
}
