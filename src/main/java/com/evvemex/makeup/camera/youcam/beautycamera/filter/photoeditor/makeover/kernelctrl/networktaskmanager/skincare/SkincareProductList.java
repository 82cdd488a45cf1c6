/*
 * Holds the products of a skincare reply, each with its id and version, display and store details,
 * purchase flags, an age range and a score range per score type; the list is copied on
 * construction and handed out as is.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Skincare products (Gson), each kept in the product cache under its id: its details, ages and score ranges. */
public final class SkincareProductList {
    private final List<Product> products;

    public SkincareProductList(List<Product> products) {
        // A shallow copy: the Product objects are shared with the caller's list, and a null list
        // throws NullPointerException.
        this.products = new ArrayList<>(products);
    }

    public List<Product> getProducts() {
        return products;
    }

    public static final class Product {
        private String id;
        private long version;
        private String name;
        private String imageUrl;
        private String routine;
        private String url;
        private String storeUrl;
        private boolean purchasable;
        private boolean soldOut;
        private int minAge;
        /**
         * Left unset, the age range runs from 0 to Integer.MAX_VALUE and so has no upper bound.
         */
        private int maxAge = Integer.MAX_VALUE;
        /** Per skin score type (SPOT, WRINKLE, TEXTURE, DARK_CIRCLE), the score range [min, max] it is recommended for. */
        private Map<String, int[]> scores = new HashMap<>();

        public String getId() {
            return id;
        }

        public long getVersion() {
            return version;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getRoutine() {
            return routine;
        }

        public String getUrl() {
            return url;
        }

        public String getStoreUrl() {
            return storeUrl;
        }

        public boolean isPurchasable() {
            return purchasable;
        }

        public boolean isSoldOut() {
            return soldOut;
        }

        public int getMinAge() {
            return minAge;
        }

        public int getMaxAge() {
            return maxAge;
        }

        public Map<String, int[]> getScores() {
            // Returns the map itself, so changes to it or to its int arrays reach this product;
            // when the field is null a fresh empty map is returned and writes to it are lost.
            return scores != null ? scores : new HashMap<String, int[]>();
        }
    }
}
