package com.torletro.beautycircle.controller.fragment;

/**
 * Stands in for outside code: the community's Discover tab page, with the counters that the
 * stay report reads.
 */
public class DiscoverFragment extends ExpandablePage {
    public long totalUpTimes;
    public long totalDownTimes;
    private long pageRefreshCount;
    private long productWallCheckCount;

    @Override
    protected void onRetry() {
        pageRefreshCount++;
        super.onRetry();
    }

    public long getPageRefreshCount() {
        return pageRefreshCount;
    }

    public long getProductWallCheckCount() {
        return productWallCheckCount;
    }

    /** Starts a new stay period's counts when the user leaves the page. */
    public void onLeavePage() {
        pageRefreshCount = 0;
        productWallCheckCount = 0;
    }
}
