package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.image;

/** Ids of photos in the media database: zero or more (-1 means no image; the engine's own ids are below -1). */
public final class DatabaseImageIds {
    private DatabaseImageIds() {
    }

    public static boolean isValid(long imageId) {
        return imageId >= 0;
    }
}
