package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

/** Stands in for the maker's model library: the store's answer to adding a product to the cart. */
public class AddProductResponse extends Model {
    public String cartId;
    public Integer totalQuantity;
}
