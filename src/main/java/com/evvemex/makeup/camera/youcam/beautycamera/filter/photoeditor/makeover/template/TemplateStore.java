package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

/** The looks the user saves as templates. */
public final class TemplateStore {
    private TemplateStore() {
    }

    /** A look just saved shows as new among the user's looks. */
    public static void markSaved(String lookGuid) {
        PanelDataCenter.setNewBadge(lookGuid, true);
    }
}
