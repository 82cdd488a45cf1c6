package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

/** Stands in for the maker's model library: a store product of a SKU. Prices are decimal strings. */
public class QueryProductBySkuResponse extends Model {
    public String productId;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String ycsUrl;
    public String skuGuid;
    public String skuItemGuid;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;

    /** Whether the selling price is below the original one. */
    public boolean hasDiscount() {
        try {
            return Float.parseFloat(sellingPrice) < Float.parseFloat(originalPrice);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
