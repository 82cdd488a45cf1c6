package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

/** What follows the download of template content. */
public final class TemplateHelper {
    private TemplateHelper() {
    }

    /** A look the user made, downloaded back from the cloud: it shows as new in the look list. */
    public static void onUserMadeLookDownloaded(String lookGuid) {
        PanelDataCenter.setNewBadge(lookGuid, true);
    }
}
