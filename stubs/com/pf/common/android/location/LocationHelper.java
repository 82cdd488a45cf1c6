package com.pf.common.android.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Stands in for the maker's location helper: while enabled and allowed, listens to the
 * platform's network and GPS providers and passes updates to the optional listener.
 */
public class LocationHelper {
    private final Context context;
    private final LocationListener listener;
    private final LocationListener relay = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private boolean enabled;

    public LocationHelper(Context context, LocationListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @SuppressWarnings("MissingPermission")
    public void setEnabled(boolean enable) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || enable == enabled) {
            return;
        }
        if (!enable) {
            lm.removeUpdates(relay);
            enabled = false;
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (lm.isProviderEnabled(provider)) {
                lm.requestLocationUpdates(provider, 60_000L, 100f, relay, Looper.getMainLooper());
            }
        }
        enabled = true;
    }
}
