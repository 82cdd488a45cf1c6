package com.torletro.beautycircle;

import com.torletro.beautycircle.model.BeautyCircleConfig;

/**
 * Stands in for outside code: the community SDK's set-up. It keeps the configuration the app
 * gives and starts the SDK once.
 */
public final class BeautyCircleSetup {
    private static volatile BeautyCircleConfig config;

    private BeautyCircleSetup() {
    }

    public static void init(BeautyCircleConfig beautyCircleConfig) {
        config = beautyCircleConfig;
        ensureInitialized();
    }

    /** Starts the SDK if it has not started yet. */
    public static void ensureInitialized() {
        BcLib.getInstance();
    }

    public static BeautyCircleConfig getConfig() {
        return config;
    }
}
