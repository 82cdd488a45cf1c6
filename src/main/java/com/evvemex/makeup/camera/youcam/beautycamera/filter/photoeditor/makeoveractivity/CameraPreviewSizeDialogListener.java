/*
 * Handles a pick in the preview size dialog: it marks the row as changed, enables Apply and writes
 * the size to TestConfigHelper at once. Index 0, "Disabled", stores 0x0. Any other index parses
 * the "WxH" text that CameraPreviewSizeClickListener put in its options list. It then keeps that
 * listener's selected index in step, shows a hint toast and closes the dialog.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.pf.common.utility.ToastUtils;

class CameraPreviewSizeDialogListener implements DialogInterface.OnClickListener {
    final CameraPreviewSizeClickListener listener;
    final View view;

    CameraPreviewSizeDialogListener(CameraPreviewSizeClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.owner.markChanged(view);
        listener.owner.applyButton.setEnabled(true);
        if (which == 0) { // the "Disabled" entry clears the preview size
            TestConfigHelper.getInstance().setCameraPreviewSize(0, 0);
        } else if (which > 0) {
            // Splitting on "x" gives the width and height text. "1280x720" becomes 1280 and 720.
            String[] tokens = listener.options.get(which).split("x");
            TestConfigHelper.getInstance().setCameraPreviewSize(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]));
        }

        // A negative position keeps the previous selection. The next click recomputes the index
        // from the stored size anyway.
        listener.selectedPreviewIndex = which < 0 ? listener.selectedPreviewIndex : which;
        ToastUtils.showResource(R.string.test_setting_camera_preview_size_hint);

        dialog.dismiss();
    }
}
