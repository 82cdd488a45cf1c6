package com.pf.common.restart;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the maker's app restart: starts the app's launch activity in a fresh task,
 * carrying the reason, which the launcher reads back with {@link #getRestartMessage}.
 */
public final class RestartService {
    private static final String EXTRA_MESSAGE = "com.pf.common.restart.MESSAGE";

    private RestartService() {
    }

    public static void restart(Context context, CharSequence reason) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (reason != null) {
            launch.putExtra(EXTRA_MESSAGE, reason);
        }
        context.startActivity(launch);
    }

    public static void restartWithMessage(Context context, int messageRes) {
        restart(context, context.getText(messageRes));
    }

    public static CharSequence getRestartMessage(Intent intent) {
        return intent == null ? null : intent.getCharSequenceExtra(EXTRA_MESSAGE);
    }
}
