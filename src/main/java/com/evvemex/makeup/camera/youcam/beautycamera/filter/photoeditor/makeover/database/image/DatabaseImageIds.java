package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.image;

/**
 * Ids of images stored in the photo database are row ids (0 and up); -1 means "no image" and ids
 * below -1 are the view engine's own (ViewEngine.EngineImageIds).
 */
public final class DatabaseImageIds {
    private DatabaseImageIds() {
    }

    public static boolean isValid(long imageId) {
        return imageId >= 0;
    }
}
