package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit;

import android.graphics.Bitmap;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Saves the live camera's current makeup as a new look of the user's own, named by the user, with
 * the captured photo as its thumbnail.
 */
public final class LookSaver {
    private LookSaver() {
    }

    /** Completes with the guid of the stored look. */
    public static ListenableFuture<String> saveLook(DataEditCenter makeupData, Bitmap thumbnail, String lookName, boolean markSaved) {
        return PanelDataCenter.saveTemplate(TemplateUtils.newTemplateName(), lookName, thumbnail,
                PanelDataCenter.SupportMode.LIVE, makeupData.getDisplayMode(), markSaved);
    }
}
