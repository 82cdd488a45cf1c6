package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stands in for the Crashlytics core kit (outside code, not served): holds whether reporting is
 * disabled.
 */
public class CrashlyticsCore extends Kit {
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /** Builds the core; disabled(true) turns reporting off. */
    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
