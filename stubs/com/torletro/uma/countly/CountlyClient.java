package com.torletro.uma.countly;

/**
 * Stands in for outside code: the analytics library's client; only its listener type is used.
 */
public final class CountlyClient {
    /** Hears session starts and ends, with the session's event name and user id. */
    public interface Listener {
        void onSessionStarted(String event, String userId);

        void onSessionEnded(String event, String userId);
    }

    private CountlyClient() {
    }
}
