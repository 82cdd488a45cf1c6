package com.torletro.beautycircle;

import com.torletro.beautycircle.model.BeautyCircleConfig;
import com.torletro.beautycircle.model.network.NetworkTaskRunner;

/**
 * Stands in for outside code: the community SDK's set-up. It keeps the configuration the app
 * gives, starts the SDK once and starts the community start-up (NetworkTaskRunner.initTask).
 */
public final class BeautyCircleSetup {
    private static volatile BeautyCircleConfig config;

    private BeautyCircleSetup() {
    }

    public static void init(BeautyCircleConfig beautyCircleConfig) {
        config = beautyCircleConfig;
        ensureInitialized();
        NetworkTaskRunner.initTask();
    }

    /** Starts the SDK if it has not started yet. */
    public static void ensureInitialized() {
        BcLib.getInstance();
    }

    public static BeautyCircleConfig getConfig() {
        return config;
    }
}
