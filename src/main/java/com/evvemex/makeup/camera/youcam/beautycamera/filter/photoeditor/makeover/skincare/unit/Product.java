package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A skin-care product shown under a skin or acne result: its links, its routine step, the ages it
 * suits and, per skin score type, the score range it is recommended for. A copy made with a type
 * is the product as recommended for that type.
 */
public final class Product {
    /** The skin score types a product can be recommended for. */
    public enum Type {
        SPOT, WRINKLE, TEXTURE, DARK_CIRCLE
    }

    /** A closed range of scores (0..100). */
    public static final class ScoreRange {
        private final int min;
        private final int max;

        public ScoreRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public boolean contains(int score) {
            return min <= score && score <= max;
        }
    }

    private final String id;
    private final String name;
    private final String imageUrl;
    private final String routine;
    private final String url;
    private final String storeUrl;
    private final boolean purchasable;
    private final boolean soldOut;
    private final int minAge;
    private final int maxAge;
    private final Map<Type, ScoreRange> entries;
    private final Type type;
    /** The brand of an acne care product, and its icon (from the acne detection's product list). */
    private String brandId = "";
    private String brandIconUrl = "";

    public Product(SkinCareDaily.Product product) {
        this(product.productId, product.name, product.imageUrl, product.routine, product.url, product.storeUrl,
                product.purchasable, product.soldOut, 0, Integer.MAX_VALUE, ImmutableMap.<Type, ScoreRange>of(), null);
        brandId = product.brandId;
        brandIconUrl = product.brandIconUrl;
    }

    public Product(Product product, Type type) {
        this(product.id, product.name, product.imageUrl, product.routine, product.url, product.storeUrl,
                product.purchasable, product.soldOut, product.minAge, product.maxAge, product.entries, type);
        brandId = product.brandId;
        brandIconUrl = product.brandIconUrl;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandIconUrl() {
        return brandIconUrl;
    }

    public Product(String id, String name, String imageUrl, String routine, String url, String storeUrl,
                   boolean purchasable, boolean soldOut, int minAge, int maxAge, Map<Type, ScoreRange> entries, Type type) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.routine = routine;
        this.url = url;
        this.storeUrl = storeUrl;
        this.purchasable = purchasable;
        this.soldOut = soldOut;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.entries = ImmutableMap.copyOf(entries);
        this.type = type;
    }

    public String getId() {
        return id;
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

    /** The type this copy is recommended for, or null for a product not yet matched to a score. */
    public Type getType() {
        return type;
    }

    public Map<Type, ScoreRange> getEntries() {
        return entries;
    }

    public boolean matchesAge(int age) {
        return minAge <= age && age <= maxAge;
    }

    public Optional<ScoreRange> scoreRange(Type type) {
        return Optional.fromNullable(entries.get(type));
    }

    /** A catalog product: its details, ages and the score range of each skin score type it is recommended for. */
    public static Product fromItem(SkincareProductList.Product item) {
        ImmutableMap.Builder<Type, ScoreRange> entries = ImmutableMap.builder();
        for (Map.Entry<String, int[]> score : item.getScores().entrySet()) {
            entries.put(Type.valueOf(score.getKey()), new ScoreRange(score.getValue()[0], score.getValue()[1]));
        }
        return new Product(item.getId(), item.getName(), item.getImageUrl(), item.getRoutine(), item.getUrl(), item.getStoreUrl(),
                item.isPurchasable(), item.isSoldOut(), item.getMinAge(), item.getMaxAge(), entries.build(), null);
    }
}
