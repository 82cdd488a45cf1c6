package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's brand wall settings. The server can't be
 * reached here, so a query fails as a network failure does.
 */
public class BrandWallInfo {
    public boolean enabled;
    public String url;

    public static PromisedTask<Void, Void, BrandWallInfo> query() {
        return DoNetworkManager.unreachable();
    }
}
