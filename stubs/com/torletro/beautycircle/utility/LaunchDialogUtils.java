package com.torletro.beautycircle.utility;

import android.app.Activity;

/**
 * Stands in for outside code: the community SDK's dialog shown once on launch (notices that the
 * community server hands out). The server can't be reached here, so no dialog is due.
 */
public final class LaunchDialogUtils {
    private static boolean showing;

    private LaunchDialogUtils() {
    }

    /**
     * Shows the launch dialog when one is due and runs afterDismiss when it closes; with none due
     * it runs noDialog at once.
     */
    public static void showIfNeeded(Activity activity, Runnable afterDismiss, Runnable noDialog) {
        if (noDialog != null) {
            noDialog.run();
        }
    }

    public static boolean isShowing() {
        return showing;
    }
}
