package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store links of the looks ("purchase all" in the detail dialog): look guid to shopping link,
 * as ShoppingLinkResponse maps them.
 */
public final class MakeupStoreShoppingHelper {
    private static final Map<String, String> LINKS = new ConcurrentHashMap<>();

    private MakeupStoreShoppingHelper() {
    }

    /**
     * No request of the app fetches the shopping links (only their response is parsed): the
     * links held stay as they are, as after a failed fetch.
     */
    public static void init() {
    }

    public static boolean hasShoppingLink(String lookGuid) {
        return lookGuid != null && LINKS.containsKey(lookGuid);
    }

    public static String getShoppingLink(String lookGuid) {
        return lookGuid == null ? null : LINKS.get(lookGuid);
    }

    public static void clearMap() {
        LINKS.clear();
    }
}
