package com.pf.common.utility;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for the maker's idle-return timer: remembers, per activity, whether the brand's idle
 * return may fire. The stand-in counts no idle time, so its listener is never called.
 */
public final class IdleReturnTimer {
    private static final Map<Activity, Boolean> enabled = new WeakHashMap<>();

    private IdleReturnTimer() {
    }

    /** Called when the activity has been idle for the brand's idle seconds. */
    public interface Listener {
        void onIdleReturn(Activity activity);
    }

    public static void setEnabled(Activity activity, boolean on) {
        enabled.put(activity, on);
    }

    /** Starts the idle count again from now; nothing counts in the stand-in. */
    public static void restart(Activity activity) {
    }
}
