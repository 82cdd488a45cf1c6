package com.torletro.beautycircle.utility;

import com.torletro.beautycircle.BcPreferences;

/**
 * Stands in for outside code: the community's business switches, which the community server
 * sets; without the server none is on.
 */
public final class BusinessUtils {
    private BusinessUtils() {
    }

    public static boolean isPointSystemSupported() {
        return BcPreferences.get().getBoolean("PointSystemSupported", false);
    }
}
