package com.perfectcorp.tracking;

import android.util.Log;

import com.torletro.uma.countly.session.SessionListener;

/** Stands in for the maker's tracking library: follows the app's sessions; they are logged, not reported. */
public final class TrackingUnit {
    public static final SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionStart(String id, String idx) {
            Log.i("TrackingUnit", "session start " + id + " #" + idx);
        }

        @Override
        public void onSessionEnd(String id, String idx) {
            Log.i("TrackingUnit", "session end " + id + " #" + idx);
        }
    };

    private TrackingUnit() {
    }
}
