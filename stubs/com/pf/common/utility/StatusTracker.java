package com.pf.common.utility;

import android.os.Bundle;

/**
 * Stands in for the maker's status tracker (an analytics reporter): no analytics server is
 * reached here; each status is written to the log.
 */
public final class StatusTracker {
    private static final StatusTracker INSTANCE = new StatusTracker();

    public static StatusTracker getInstance() {
        return INSTANCE;
    }

    public void track(String name, Bundle params) {
        Log.d("StatusTracker", name, " ", params);
    }
}
