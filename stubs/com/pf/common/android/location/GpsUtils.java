package com.pf.common.android.location;

import android.location.Location;
import android.location.LocationManager;

/** Stands in for the maker's GPS helpers: picking the better of two fixes. */
public final class GpsUtils {
    private static final long TWO_MINUTES = 2 * 60 * 1000L;

    private GpsUtils() {
    }

    /**
     * The better fix: a much newer one wins; else the more accurate one, the newer one on a tie.
     * Either may be null.
     */
    public static Location merge(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        long dt = a.getTime() - b.getTime();
        if (dt > TWO_MINUTES) {
            return a;
        }
        if (dt < -TWO_MINUTES) {
            return b;
        }
        if (a.getAccuracy() != b.getAccuracy()) {
            return a.getAccuracy() < b.getAccuracy() ? a : b;
        }
        return dt >= 0 ? a : b;
    }

    /** The better of the provider's last known fix and the given one. */
    @SuppressWarnings("MissingPermission")
    public static Location getLastKnownLocation(LocationManager manager, String provider, Location last) {
        Location known = null;
        try {
            known = manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException notAllowed) {
            // no permission or no such provider: keep the given fix
        }
        return merge(known, last);
    }
}
