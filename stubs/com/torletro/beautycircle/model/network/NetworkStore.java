package com.torletro.beautycircle.model.network;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;

import java.io.IOException;
import java.util.List;

/**
 * Stands in for outside code: the community shop server's requests. The server can't be reached
 * here, so each request fails as a network failure does.
 */
public enum NetworkStore {
    INSTANCE;

    private static <T> ListenableFuture<T> unreachable() {
        return Futures.immediateFailedFuture(new IOException("shop server unreachable"));
    }

    public ListenableFuture<AddProductResponse> addProduct(String productId, Long cartId) {
        return unreachable();
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(Long cartId, String cookie) {
        return unreachable();
    }

    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductBySku(List<String> skuIds) {
        return unreachable();
    }
}
