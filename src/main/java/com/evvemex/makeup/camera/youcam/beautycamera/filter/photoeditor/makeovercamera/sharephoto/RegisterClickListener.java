/*
 * Handles taps on the sign-up banner of SharePhotoDialog. If the photo is already saved, it opens
 * account sign-in at once. Otherwise it logs a preview-page save, starts the dialog's saveImage
 * pipeline and hands the future to RegisterSaveCallback, which opens sign-in after the save. Taps
 * while the dialog is busy are ignored.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamPreviewpage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSaveEvent;
import com.pf.common.futures.FutureBinder;

class RegisterClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    RegisterClickListener(SharePhotoDialog me) {
        dialog = me;
    }

    @Override
    public void onClick(View v) {
        if (dialog.busy) {
            return;
        }
        if (dialog.saved) {
            dialog.startAccountSignIn();
        } else {
            //save, then go to account
            if (SharePhotoDialog.hairCamMode) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            } else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            // Keeping the future on the dialog lets dismiss cancel the export if the dialog closes
            // first.
            dialog.exportFuture = dialog.saveImage(YMKSaveEvent.SaveButton.SAVE);
            FutureBinder.bind(dialog.exportFuture, new RegisterSaveCallback(this));

        }
    }
}
