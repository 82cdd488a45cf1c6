package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.VenusData;

/** What a beautify task renders the photo with: the engine's face data and the 2D makeup layers. */
public class EditStateCallback {
    public final VenusData faceData;
    public final EditData editData;

    public EditStateCallback(VenusData faceData, EditData editData) {
        this.faceData = faceData;
        this.editData = editData;
    }

    /** A copy that a task may change without touching the original. */
    public EditStateCallback(EditStateCallback other) {
        this(other != null ? new VenusData(other.faceData) : new VenusData(), new EditData(other != null ? other.editData : null));
    }
}
