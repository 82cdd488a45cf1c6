package com.pf.common.utility;

/** Stands in for the maker's lifecycle reference: a hang-up filter that passes while the host is alive. */
public final class LifecycleRef {
    private LifecycleRef() {
    }

    public static ActivityChecker.HangUpFilter of(Object host) {
        return ActivityChecker.of(host);
    }
}
