package com.pf.common.debug;

import com.pf.common.AppContext;

/** Stands in for the maker's debug flags: whether this is a debug build, and named debug switches. */
public final class DebugFlags {
    public final boolean enabled;
    public final String name;

    private DebugFlags(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static boolean isDebugBuild() {
        return AppContext.isDebug();
    }

    public static DebugFlags create(boolean enabled, String name) {
        return new DebugFlags(enabled, name);
    }
}
