package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types;

/** The order the server lists items in (sent by name). */
public enum OrderType {
    DEFAULT
}
