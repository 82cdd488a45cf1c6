package com.pf.heartbeat;

import android.util.Log;

import com.google.gson.Gson;

/**
 * Stands in for the maker's heartbeat library: reports a heartbeat payload. No server is reached;
 * the payload is recorded to the log as JSON.
 */
public final class HeartbeatReporter {
    private static final Gson GSON = new Gson();

    private HeartbeatReporter() {
    }

    public static void report(Object payload) {
        Log.i("HeartbeatReporter", GSON.toJson(payload));
    }
}
