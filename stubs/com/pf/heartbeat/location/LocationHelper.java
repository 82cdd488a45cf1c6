package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stands in for the maker's heartbeat library: the device's last known location from the platform's
 * LocationManager, and the coarse rounding applied before a coordinate is reported.
 */
public class LocationHelper {
    private final Context context;

    public LocationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The freshest last known location of all providers; fails when there is none or no permission. */
    public ListenableFuture<Location> getLastLocation() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return best != null ? Futures.immediateFuture(best)
                    : Futures.immediateFailedFuture(new IllegalStateException("no last known location"));
        } catch (SecurityException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /** Rounds a latitude or longitude to two decimals (about a kilometre). */
    public static double roundCoordinate(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
