package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import w.dialogs.AlertDialog;

/**
 * The consultation-mode error dialog: the message, an exit (or cancel) button, and a retry button
 * when the caller sets one. It cannot be dismissed by back or an outside tap.
 */
public final class ConsultationDialog {
    private final Activity activity;
    private final String message;
    private DialogInterface.OnClickListener exitListener;
    private DialogInterface.OnClickListener retryListener;

    public ConsultationDialog(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public ConsultationDialog setOnExitListener(DialogInterface.OnClickListener listener) {
        exitListener = listener;
        return this;
    }

    public ConsultationDialog setOnRetryListener(DialogInterface.OnClickListener listener) {
        retryListener = listener;
        return this;
    }

    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setDefaultStyle()
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.dialog_Ok, exitListener);
        if (retryListener != null) {
            builder.setPositiveButton(R.string.more_retry, retryListener);
        }
        builder.show();
    }
}
