package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.favorite;

import com.pf.ymk.model.YMKPrimitiveData;

/** A look the user marked as a favourite (FavoriteLook table), with the time it was marked. */
public final class FavoriteLookEntry {
    private final YMKPrimitiveData.LookData look;
    private final long time;

    public FavoriteLookEntry(YMKPrimitiveData.LookData look, long time) {
        this.look = look;
        this.time = time;
    }

    /** The favourite look. */
    public YMKPrimitiveData.LookData getInfo() {
        return look;
    }

    public long getTime() {
        return time;
    }
}
