/*
 * Receives the outcome of the export started by SaveClickListener. On success it closes the share
 * dialog, calls meraAD.ADD_Chalao() and reports success to the dialog's SaveListener. On failure
 * it reports failure and, for disk-full or file-not-found codec errors, shows a warning that is
 * only dismissed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import android.content.DialogInterface;

import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.pf.common.futures.FutureResultListener;

import w.dialogs.AlertDialog;

class SaveCallback
        extends FutureResultListener<Exporter.ExportResult> {
    final SaveClickListener clickListener;

    SaveCallback(SaveClickListener l) {
        clickListener = l;
    }

    @Override
    public void onFailure(Throwable t) {
        String message = t.getMessage();
        // Matching is by the enum names inside the exception message, so a null message or any
        // other error shows no warning; onSaveFailed is called in every case.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) ||
                message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showErrorDialog(R.string.save_my_look_not_enough_space_warning);
        }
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
                    }
                })
                .show();
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        // Dismissing first also stops the dialog's resume observer and clears the shared look info
        // builder.
        clickListener.dialog.dismiss();
        clickListener.dialog.meraAD.ADD_Chalao();
        clickListener.dialog.listener.onSaveSucceeded();
    }
}
