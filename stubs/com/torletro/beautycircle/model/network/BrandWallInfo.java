package com.torletro.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

/**
 * Stands in for outside code: the community server's brand wall settings. Asked of the community
 * server through DoNetworkManager.
 */
public class BrandWallInfo {
    public boolean enabled;
    public String url;

    public static PromisedTask<Void, Void, BrandWallInfo> query() {
        return DoNetworkManager.get("/community/brandWall", BrandWallInfo.class);
    }
}
