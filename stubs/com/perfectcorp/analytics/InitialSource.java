package com.perfectcorp.analytics;

/** Stands in for the maker's analytics library: the source and id of the app's first launch. */
public final class InitialSource {
    private InitialSource() {
    }

    public static String getSource() {
        return SessionSources.getInitialSource();
    }

    public static String getId() {
        return SessionSources.getInitialId();
    }
}
