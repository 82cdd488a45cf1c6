package com.pf.common.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Stands in for the maker's component helpers: turns manifest components off. */
public final class ComponentUtils {
    /** Marks an object that hosts app components (activities, fragments and their helpers). */
    public interface Host {
    }

    private ComponentUtils() {
    }

    public static void disableComponent(Context context, Class<?> component) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
