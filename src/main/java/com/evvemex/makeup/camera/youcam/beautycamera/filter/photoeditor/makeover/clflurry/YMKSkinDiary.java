/*
 * Collects skin diary analytics through a fluent builder. setSessionSource creates a
 * SkinDiaryBuilder preloaded with ver and app_country, each chained setter adds one string
 * parameter, and send wraps the collected map in a private event. A setter called twice overwrites
 * its key, so the last call wins. formatVendorCustomers flattens a brand tally map into one
 * string, and Page maps a skin score to the reported page name.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.BrandTally;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily.Score;

import java.util.HashMap;
import java.util.Map;

public class YMKSkinDiary extends CLFlurryEvent {
    private YMKSkinDiary(Map<String, String> params) {
        super("YMK_Skin_Diary");
        attachParams(params);
    }

    public static SkinDiaryBuilder setSessionSource(String operation) {
        // A null or empty operation yields a builder with no operation key, rather than one
        // holding an empty value.
        return !TextUtils.isEmpty(operation) ? new SkinDiaryBuilder(operation) : new SkinDiaryBuilder();
    }

    /**
     * Each entry becomes name^key:count, joined by ", " in the map's own iteration order; key "7"
     * with a tally named "Foo" counting 2 gives "Foo^7:2". A null map gives "", and a null tally
     * leaves name and count blank, as "^7:".
     */
    static String formatVendorCustomers(Map<String, BrandTally> vdncs) {
        StringBuilder rlt = new StringBuilder();
        if (vdncs == null) {
            return rlt.toString();
        }
        for (String sNum : vdncs.keySet()) {
            BrandTally brandTally = vdncs.get(sNum);
            if (rlt.length() > 0) {
                rlt.append(", ");
            }
            rlt.append(brandTally != null ? brandTally.getName() : "").append("^").append(sNum).append(":").append(brandTally != null ? Integer.valueOf(brandTally.getCount()) : "");
        }
        return rlt.toString();
    }

    public static class SkinDiaryBuilder {
        private final Map<String, String> params = new HashMap();

        public SkinDiaryBuilder() {
            this.params.put("ver", "6");
            this.params.put("app_country", AccountManager.getCountry());
        }

        public SkinDiaryBuilder(String operation) {
            this();
            this.params.put("operation", operation);
        }

        public SkinDiaryBuilder setProductId(String productId) {
            this.params.put("product_id", productId);
            return this;
        }

        public SkinDiaryBuilder setNumItem(int digItem) {
            this.params.put("num_item", String.valueOf(digItem));
            return this;
        }

        public SkinDiaryBuilder setShopCartShow(boolean shopCartShow) {
            this.params.put("shop_cart_show", shopCartShow ? "yes" : "no");
            return this;
        }

        public SkinDiaryBuilder setViewPast(boolean viewPast) {
            this.params.put("view_past", viewPast ? "yes" : "no");
            return this;
        }

        public SkinDiaryBuilder setPage(Page page) {
            this.params.put("page", page.name);
            return this;
        }

        public SkinDiaryBuilder setBrandId(String brand) {
            this.params.put("brand", brand);
            return this;
        }

        public SkinDiaryBuilder setAcneRingShow(boolean acneRingShow) {
            this.params.put("acne_ring_show", CLFlurryEvent.yesNo(acneRingShow));
            return this;
        }

        public SkinDiaryBuilder setTookAcnePhotos(boolean tookAcnePhotos) {
            this.params.put("took_acne_photos", CLFlurryEvent.yesNo(tookAcnePhotos));
            return this;
        }

        /**
         * Because formatVendorCustomers returns "" for a null or empty map, vendor_customer is
         * left out entirely in those cases instead of being sent empty.
         */
        public SkinDiaryBuilder setBrandList(Map<String, BrandTally> vendorCustomers) {
            String vndcs = YMKSkinDiary.formatVendorCustomers(vendorCustomers);
            if (!TextUtils.isEmpty(vndcs)) {
                this.params.put("vendor_customer", vndcs);
            }
            return this;
        }

        public SkinDiaryBuilder setRoutineId(String routineId) {
            this.params.put("routine_id", routineId);
            return this;
        }

        /**
         * Each call builds and sends a new event from the parameters collected so far.
         */
        public void send() {
            new YMKSkinDiary(this.params).send();
        }
    }

    public enum Page {
        ALL("all", Score.ALL),
        SPOTS("spots", Score.SPOT),
        WRINKLES("wrinkles", Score.WRINKLE),
        TEXTURE("texture", Score.TEXTURE),
        DARK_CIRCLE("dark_circle", Score.DARK_CIRCLE),
        ACNE("acne", Score.ACNE);
        
        private final String name;
        private final Score score;

        /**
         * Returns the first constant whose score is identical to the argument, and falls back to
         * ALL when none matches, including for null.
         */
        public static Page fromScore(Score score) {
            for (Page p : values()) {
                if (p.score == score) {
                    return p;
                }
            }
            return ALL;
        }

        private Page(String name, Score score) {
            this.name = name;
            this.score = score;
        }
    }
}
