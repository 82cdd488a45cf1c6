package com.pf.common.debug;

/**
 * Stands in for the maker's performance logger: when enabled, logs the duration of each scope.
 * It is DebugTimer's timing under the names its callers use.
 */
public final class PerfLogger extends DebugTimer {
    private PerfLogger(boolean enabled, String name) {
        super(enabled, name);
    }

    public static PerfLogger create(boolean enabled, String name) {
        return new PerfLogger(enabled, name);
    }

    @Override
    public Scope start() {
        return new Scope();
    }

    /** One measured scope; close() ends it. */
    public final class Scope extends Section {
    }
}
