package com.pf.common.utility;

/** Stands in for the maker's id encoder: a one-way code of the id (nothing decodes it). */
public final class IdEncoder {
    private IdEncoder() {
    }

    public static String encode(String id) {
        return StringEncoder.encode(id);
    }
}
