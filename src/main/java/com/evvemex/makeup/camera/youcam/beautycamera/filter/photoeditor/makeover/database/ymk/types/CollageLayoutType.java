package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types;

/** The layout of the collages asked for (the list request's "collagelayout"); NONE asks for all. */
public enum CollageLayoutType {
    NONE, PORTRAIT, LANDSCAPE
}
