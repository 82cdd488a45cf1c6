/*
 * Receives the outcome of the export started by RegisterClickListener. On success it marks the
 * dialog as saved, so later banner taps skip saving, and then opens account sign-in. On failure it
 * reports to the dialog's SaveListener; for disk-full or file-not-found codec errors it also shows
 * a warning whose OK button still proceeds to sign-in.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import android.content.DialogInterface;

import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.pf.common.futures.FutureResultListener;

import w.dialogs.AlertDialog;

class RegisterSaveCallback
        extends FutureResultListener<Exporter.ExportResult> {
    final RegisterClickListener clickListener;

    RegisterSaveCallback(RegisterClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // The error kind is recognised only by the enum names appearing in the exception message,
        // so any other failure, or one with a null message, gets no warning dialog.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) ||
                message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showErrorDialog(R.string.save_my_look_not_enough_space_warning);
        }
        // onSaveFailed is reported for every failure, with or without the warning.
        clickListener.dialog.listener.onSaveFailed();
    }

    private void showErrorDialog(int messageResId) {
        new AlertDialog.Builder(clickListener.dialog.getActivity())
                .setNoTitle()
                .setMessage(messageResId)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        clickListener.dialog.startAccountSignIn();
                    }
                })
                .show();
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        clickListener.dialog.saved = true;
        clickListener.dialog.startAccountSignIn();
    }
}
