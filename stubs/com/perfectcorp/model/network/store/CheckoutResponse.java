package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

/** Stands in for the maker's model library: the store's answer to a checkout, the page to open. */
public class CheckoutResponse extends Model {
    public String targetUrl;
}
