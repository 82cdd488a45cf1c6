package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the maker's downloader settings: the connect and read timeouts to use on each
 * successive attempt (the last one repeats).
 */
public enum Config {
    INSTANCE;

    private volatile List<Integer> connectTimeouts = Collections.singletonList(15000);
    private volatile List<Integer> readTimeouts = Collections.singletonList(30000);

    public void setTimeoutSequence(List<Integer> connectMillis, List<Integer> readMillis) {
        if (connectMillis != null && !connectMillis.isEmpty()) {
            connectTimeouts = new ArrayList<>(connectMillis);
        }
        if (readMillis != null && !readMillis.isEmpty()) {
            readTimeouts = new ArrayList<>(readMillis);
        }
    }

    public int getConnectTimeout(int attempt) {
        List<Integer> l = connectTimeouts;
        return l.get(Math.min(attempt, l.size() - 1));
    }

    public int getReadTimeout(int attempt) {
        List<Integer> l = readTimeouts;
        return l.get(Math.min(attempt, l.size() - 1));
    }
}
