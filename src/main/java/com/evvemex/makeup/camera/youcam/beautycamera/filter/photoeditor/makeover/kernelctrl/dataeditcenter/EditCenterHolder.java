package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.torletro.youcammakeup.jniproxy.FaceInfo;
import com.torletro.youcammakeup.jniproxy.VenusData;

/** Holds the edit records (DataEditCenter) that an image state carries. */
public class EditCenterHolder {
    private DataEditCenter dataEditCenter;
    private FaceInfo.FaceAttributes faceAttributes;
    private final EditStateCallback editState = new EditStateCallback(new VenusData(), new EditData());

    public EditCenterHolder() {
        this(new DataEditCenter());
    }

    public EditCenterHolder(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    public void setDataEditCenter(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    /** The attributes of the face that the edits were made for. */
    public void setFaceAttributes(FaceInfo.FaceAttributes faceAttributes) {
        this.faceAttributes = faceAttributes;
    }

    public FaceInfo.FaceAttributes getFaceAttributes() {
        return faceAttributes;
    }

    /** What the beautifier renders this state's photo with. */
    public EditStateCallback getEditState() {
        return editState;
    }

    /** The Stylist's picks when this state was made (Stylist.State); null when none were kept. */
    private Object stylistState;

    public Object getStylistState() {
        return stylistState;
    }

    public void setStylistState(Object stylistState) {
        this.stylistState = stylistState;
    }
}
