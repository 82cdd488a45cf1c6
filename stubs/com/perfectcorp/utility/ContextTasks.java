package com.perfectcorp.utility;

import android.content.Context;
import android.util.Log;

/**
 * Stands in for the maker's utility library: the follow-up work it runs for an app context after
 * a report is sent. That work reaches the maker's servers, so the stand-in only logs it.
 */
public final class ContextTasks {
    private ContextTasks() {
    }

    public static Runnable create(Context context) {
        final String packageName = context.getPackageName();
        return () -> Log.d("ContextTasks", "follow-up tasks for " + packageName + " (not sent: no server)");
    }
}
