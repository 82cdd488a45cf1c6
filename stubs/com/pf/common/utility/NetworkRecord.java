package com.pf.common.utility;

/** Stands in for the maker's network record: one request sent, for the test settings history. */
public class NetworkRecord {
    public final long time;
    public final String url;
    public final String result;

    public NetworkRecord(long time, String url, String result) {
        this.time = time;
        this.url = url;
        this.result = result;
    }

    @Override
    public String toString() {
        return time + " " + url + " -> " + result;
    }
}
