package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's ad set-up: the ad unit of each placement key (filled by ADUtilsConfig from the ad
 * network's settings) and the load options of the slots. The app's own class, not a stand-in; the
 * ad network is outside code that can't be had (ads are a stand-in that shows nothing), so no
 * placement has a unit.
 */
public final class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();

    final Map<String, AdInfo> units = new ConcurrentHashMap<>();
    public String leaveAdId = "ymk_android_leaveapp_ad5";

    /** One placement's unit: network ids, type, and how often it may show. */
    public static final class AdInfo {
        public String facebookId;
        public String googleId;
        public String intowowId;
        /** The banner mediation's unit id and its network's name. */
        public String bannerMediationId;
        public String adType;
        public String unitId;
        public String nativeUnitId;
        public int type;
        /** Launches before the first show. */
        public int h;
        /** Shows allowed in all. */
        public int g;
    }

    /** A slot's host: hears of its ad. */
    public interface Callback extends AdCallback {
    }

    /** Hears of a load request's end. */
    public static class AdLoadListener {
        public void onLoaded() {
        }

        public void onFailed() {
        }
    }

    /** How a slot loads its ad. */
    public static final class LoadOptions {
        public boolean preferNative = true;
    }

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public static AdConfig getDefaultConfig() {
        return INSTANCE;
    }

    public static LoadOptions getLoadOptions() {
        return new LoadOptions();
    }
}
