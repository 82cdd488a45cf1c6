package com.squareup.leakcanary;

import android.app.Application;

/**
 * Stands in for LeakCanary (a debug-only leak detector, outside code; named com.b.a.a in the
 * decompiled files): a plain stand-in whose install hands back a watcher that watches nothing.
 */
public final class LeakCanary {
    private LeakCanary() {
    }

    public static RefWatcher install(Application application) {
        return RefWatcher.DISABLED;
    }
}
