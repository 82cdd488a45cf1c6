package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.look;

/** A look a downloaded template brought in: its guid in the look table. */
public class LookInfo {
    private final String lookGuid;

    public LookInfo(String lookGuid) {
        this.lookGuid = lookGuid;
    }

    public String getLookGuid() {
        return lookGuid;
    }
}
