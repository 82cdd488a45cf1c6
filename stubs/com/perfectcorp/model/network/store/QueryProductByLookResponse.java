package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

import java.util.List;

/** Stands in for the maker's model library: a store product of a look or SKU, with the products it refers to. */
public class QueryProductByLookResponse extends Model {
    public String lookGuid;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String sourceType;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public List<QueryProductBySkuResponse> productRefs;
}
