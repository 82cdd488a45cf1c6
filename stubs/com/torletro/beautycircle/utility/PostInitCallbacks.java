package com.torletro.beautycircle.utility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for outside code: callbacks that the community SDK runs once its start-up is done.
 * A callback registered after that runs at once.
 */
public final class PostInitCallbacks {
    private static final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private static volatile boolean initialized;

    /** Runs after the SDK's start-up. */
    public interface Callback {
        void onPostInit();
    }

    private PostInitCallbacks() {
    }

    public static void register(Callback callback) {
        if (initialized) {
            callback.onPostInit();
        } else {
            callbacks.add(callback);
        }
    }

    /** Marks the start-up done and runs the waiting callbacks. */
    public static void onPostInit() {
        initialized = true;
        for (Callback c : callbacks) {
            callbacks.remove(c);
            c.onPostInit();
        }
    }
}
