package com.torletro.beautycircle.utility;

import com.pf.common.utility.NetworkRecord;

import java.util.ArrayList;

/**
 * Stands in for outside code: the community SDK's history of its upload requests, for the
 * debug page.
 */
public final class BcNetworkHistory {
    private static final ArrayList<NetworkRecord> records = new ArrayList<>();

    private BcNetworkHistory() {
    }

    public static synchronized void add(NetworkRecord record) {
        records.add(record);
    }

    public static synchronized ArrayList<NetworkRecord> getRecords() {
        return new ArrayList<>(records);
    }
}
