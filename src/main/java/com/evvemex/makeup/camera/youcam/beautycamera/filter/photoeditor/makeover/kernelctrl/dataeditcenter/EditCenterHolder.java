package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

/** Holds the edit records (DataEditCenter) that an image state carries. */
public class EditCenterHolder {
    private final DataEditCenter dataEditCenter;

    public EditCenterHolder() {
        this(new DataEditCenter());
    }

    public EditCenterHolder(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }
}
