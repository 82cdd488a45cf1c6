package com.torletro.beautycircle.model.network;

import java.util.ArrayList;

/**
 * Stands in for outside code: the community server's shared answer shapes.
 */
public final class NetworkCommon {
    private NetworkCommon() {
    }

    /** One page of a list and the list's total size. */
    public static class ListResult<T> {
        public ArrayList<T> results;
        public Integer totalSize;
    }
}
