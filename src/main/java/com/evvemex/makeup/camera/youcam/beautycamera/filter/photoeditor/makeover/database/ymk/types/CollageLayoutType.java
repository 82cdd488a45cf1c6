package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types;

/** A collage list's layout filter (sent by name; NONE: no filter). */
public enum CollageLayoutType {
    NONE
}
