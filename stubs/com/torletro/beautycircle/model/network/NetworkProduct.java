package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's product requests. The server can't be
 * reached here, so each request fails as a network failure does.
 */
public final class NetworkProduct {
    private NetworkProduct() {
    }

    public static PromisedTask<Void, Void, NetworkCommon.ListResult<Sku.SkuId>> listProductPreviews(int offset, int limit) {
        return DoNetworkManager.unreachable();
    }
}
