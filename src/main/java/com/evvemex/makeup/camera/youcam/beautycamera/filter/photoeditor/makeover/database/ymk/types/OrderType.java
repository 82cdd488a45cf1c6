package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types;

/** The order the store's content list is asked in (sent by name as the list request's "ordertype"). */
public enum OrderType {
    DEFAULT, NEWEST, POPULAR
}
