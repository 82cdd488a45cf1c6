package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/** The database work that a transaction runs, named for logging. */
public final class YMKDbTransaction {
    private YMKDbTransaction() {
    }

    public enum Source {
        ADD_SKU_TEMPLATE, DELETE_ALL_SKU_METADATA, GET_MAKEUP_ITEM, GET_VALID_SKU_METADATA, UPDATE_ALL_SKU_METADATA, UPDATE_MAKEUP_ITEM
    }
}
