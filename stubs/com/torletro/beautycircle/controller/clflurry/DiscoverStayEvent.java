package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' report of a stay on the Discover page, reported when made.
 */
public final class DiscoverStayEvent {
    public DiscoverStayEvent(String pageId, long stayTime, long pageRefresh, long upTimes, long downTimes, boolean newerIcon, long productWallCheck) {
        UMA.report("bc_discover_stay:" + pageId + ",stay=" + stayTime + ",refresh=" + pageRefresh + ",up=" + upTimes
                + ",down=" + downTimes + ",newer_icon=" + newerIcon + ",product_wall=" + productWallCheck);
    }
}
