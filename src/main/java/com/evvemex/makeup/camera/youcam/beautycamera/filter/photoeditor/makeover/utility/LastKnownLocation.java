/*
 * Keeps one process-wide last known location by combining the locations passed in with the newest
 * location that LocationManager reports. updateLocation merges the incoming value, the stored one
 * and a fresh system lookup through GpsUtils.merge, then stores a copy. getLastLocation hands out
 * copies, so callers never hold the stored object. The field is volatile so other threads see the
 * latest stored reference.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.pf.common.android.location.GpsUtils;

public final class LastKnownLocation {

    /**
     * Holder idiom: the instance is created on the first getInstance call, made thread-safe by
     * class initialization.
     */
    private static class InstanceHolder {
        private static final LastKnownLocation instance = new LastKnownLocation();
    }

    public static LastKnownLocation getInstance() {
        return InstanceHolder.instance;
    }

    private volatile Location lastLocation;

    private LastKnownLocation() {}

    /**
     * @param newLocation if <code>new Location</code> is null, we fallback to use the current location
     *                    Use {@link GpsUtils#merge(android.location.Location, android.location.Location)} method
     *                    to merge the location
     */
    public void updateLocation(Location newLocation) {
        // The volatile field is read once, so every branch works from the same snapshot.
        Location oldLocation = lastLocation;

        if (null == newLocation) {
            // NOTE fallback to get the system's location
            if (null == oldLocation) {
                newLocation = findLocation(Globals.getInstance());
                // With nothing stored, a found system location is copied in as is, and null stays
                // null.
                lastLocation = null != newLocation ? new Location(newLocation) : null;
            } else {
                newLocation = findLocation(Globals.getInstance());
                lastLocation = new Location(GpsUtils.merge(oldLocation, newLocation));
            }
        } else {
            if (null == oldLocation) {
                lastLocation = new Location(GpsUtils.merge(newLocation, findLocation(Globals.getInstance())));
            } else {
                Location currentLocation = findLocation(Globals.getInstance());
                // The stored and system locations are merged first, then the incoming location is
                // merged with that result.
                lastLocation = new Location(GpsUtils.merge(newLocation, GpsUtils.merge(oldLocation, currentLocation)));
            }
        }
    }

    public Location getLastLocation() {
        if (null == lastLocation) {
            return null;
        }

        return new Location(lastLocation);
    }

    private Location findLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (null == locationManager) {
            // Without a LocationManager, this falls back to a copy of the stored location, which
            // may be null.
            return getLastLocation();
        }

        // Providers are tried in the order GPS, network, passive, and the first non-null result
        // wins.
        final String providers[] = {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};

        Location result;
        for (String provider : providers) {
            result = GpsUtils.getLastKnownLocation(locationManager, provider, lastLocation);
            if (null != result) {
                return result;
            }
        }

        // Reached only when no provider returned a location.
        return null;
    }
}
