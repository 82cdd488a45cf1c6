package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

/** Stands in for the maker's model library: the store's shopping cart: its id and item count. */
public class QueryShoppingCartResponse extends Model {
    public String cartId;
    public Integer totalQuantity;
}
