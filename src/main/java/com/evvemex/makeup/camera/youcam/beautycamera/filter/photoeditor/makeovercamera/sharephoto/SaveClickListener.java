/*
 * Starts saving the preview photo when the save button is tapped, unless the dialog is busy. It
 * logs the save against the hair-cam or live-cam preview page, chosen by the dialog's static mode.
 * It then runs saveImage and binds SaveCallback, which closes the dialog on success.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamPreviewpage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamPreviewpage;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSaveEvent;
import com.pf.common.futures.FutureBinder;

class SaveClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    SaveClickListener(SharePhotoDialog me) {
        dialog = me;
    }

    @Override
    public void onClick(View v) {
        if (dialog.busy) {
            return;
        }
        if (SharePhotoDialog.hairCamMode) {
            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE).send();
        } else {
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
        }
        // saveImage returns the cached result at once if an earlier export succeeded; the future
        // is kept on the dialog so dismiss can cancel it.
        dialog.exportFuture = dialog.saveImage(YMKSaveEvent.SaveButton.SAVE);
        FutureBinder.bind(dialog.exportFuture, new SaveCallback(this));
    }
}
