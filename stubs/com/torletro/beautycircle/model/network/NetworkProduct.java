package com.torletro.beautycircle.model.network;

import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's product requests. Sent to the community
 * server through DoNetworkManager.
 */
public final class NetworkProduct {
    private NetworkProduct() {
    }

    public static PromisedTask<Void, Void, NetworkCommon.ListResult<Sku.SkuId>> listProductPreviews(int offset, int limit) {
        return DoNetworkManager.get("/community/products", new TypeToken<NetworkCommon.ListResult<Sku.SkuId>>() { }.getType(),
                "offset", String.valueOf(offset), "limit", String.valueOf(limit));
    }
}
