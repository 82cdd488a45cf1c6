package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;

import java.util.Locale;
import java.util.Map;

/**
 * The live camera's event: an operation in a mode and tab, with where the camera was entered
 * from and what the user did in this camera session.
 */
public class YMKLiveCamEvent extends CLFlurryEvent {
    private static final String EXTRA_SOURCE = "YMKLiveCamEvent.Source";
    private static Source source = Source.LAUNCHER;
    private static boolean enabled = true;
    private static boolean applied;
    private static boolean lookApplied;
    private static boolean featureClicked;
    private static boolean tabClicked;
    private static String featureName;

    public YMKLiveCamEvent(Operation operation, Mode mode, String tabCategory) {
        super("YMK_LiveCam", "6");
        Map<String, String> params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("source", source.name().toLowerCase(Locale.US));
        params.put("mode", mode == null ? null : mode.name().toLowerCase(Locale.US));
        params.put("tab", tabCategory);
        params.put("feature", featureName);
        params.put("apply", yesNo(applied));
        params.put("look_apply", yesNo(lookApplied));
        params.put("feature_click", yesNo(featureClicked));
        params.put("tab_click", yesNo(tabClicked));
        attachParams(params);
    }

    /** Where the next camera session comes from. */
    public static void setSource(Source from) {
        source = from;
    }

    /** Events of a camera hosted elsewhere (a video call) are not sent. */
    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void setApplied(boolean on) {
        applied = on;
    }

    public static void setLookApplied(boolean on) {
        lookApplied = on;
    }

    public static void setFeatureClicked(boolean on) {
        featureClicked = on;
    }

    public static void setTabClicked(boolean on) {
        tabClicked = on;
    }

    public static void setFeatureName(String name) {
        featureName = name;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public enum Source {
        LAUNCHER, AI_CAM, ALBUM_CAM, BARCODE_SCAN, ONE_TO_ONE_HISTORY, PREVIEW_PAGE;

        /** Makes the camera opened by the intent record this source. */
        public void attachTo(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /** Takes the source that attachTo put on the intent, if any. */
        public static void setFromIntent(Intent intent) {
            String name = intent == null ? null : intent.getStringExtra(EXTRA_SOURCE);
            if (name != null) {
                source = valueOf(name);
            }
        }
    }

    public enum Mode {
        CAMERA
    }

    /** Which of the page's routes to a button the user took. */
    public enum ButtonRoute {
        C
    }

    public enum Operation {
        ADD_TO_CART, ADD_TO_CART_ON_BALL, BUY_NOW, COLOR_INTENSITY, EFFECT, FEATURE_CLICK, FEATURE_SLIP,
        LOOKS, MAKEUP, MORE_PREMIUM, ONE_TO_ONE_ICON, ONE_TO_ONE_LINK, SCAN_PRODUCT, SHINE_INTENSITY, TAB_PAGE_SHOW
    }

    public YMKLiveCamEvent(Operation operation, Mode mode, LiveCategoryCtrl.TabCategory tab) {
        this(operation, mode, tab == null ? null : tab.getEventName());
    }

    public YMKLiveCamEvent setSku(com.pf.ymk.model.YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        params.put("FeatureName", feature.getFeatureName());
        params.put("sku_guid", skuGuid);
        params.put("item_guid", skuItemGuid);
        return this;
    }

    public YMKLiveCamEvent setFavoriteCounts(int favoriteTotal, int pfLookTotal, int myLookTotal) {
        params.put("favorite_total", String.valueOf(favoriteTotal));
        params.put("pf_look_total", String.valueOf(pfLookTotal));
        params.put("my_look_total", String.valueOf(myLookTotal));
        return this;
    }
}
