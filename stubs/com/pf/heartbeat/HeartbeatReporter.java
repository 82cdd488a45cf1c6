package com.pf.heartbeat;

import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.Single;

/**
 * Stands in for the maker's heartbeat library: reports a heartbeat payload. No server is reached;
 * the payload is recorded to the log as JSON.
 */
public final class HeartbeatReporter {
    private static final Gson GSON = new Gson();

    private HeartbeatReporter() {
    }

    /** The report runs when subscribed: the payload's JSON is logged and emitted. */
    public static Single<String> report(Object payload) {
        return Single.fromCallable(() -> {
            String json = GSON.toJson(payload);
            Log.i("HeartbeatReporter", json);
            return json;
        });
    }
}
