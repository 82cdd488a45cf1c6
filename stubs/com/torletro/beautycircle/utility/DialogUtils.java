package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/**
 * Stands in for outside code: the community SDK's small dialogs.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** Sign-in is a plain stand-in: the other login options are not available. */
    public static void showMoreLoginOptions(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("No other sign-in options are available.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Shows an in-page toast view for two seconds. */
    public static void showToast(final TextView toast) {
        toast.setVisibility(View.VISIBLE);
        toast.postDelayed(() -> toast.setVisibility(View.GONE), 2000L);
    }
}
