/*
 * Holds six optional makeup layers, each null until set, and offers a copy that accepts null. The
 * copy constructor builds fresh EditLayer objects through copyLayer, so toggling a copied layer's
 * flags leaves the source unchanged. isDrawable and hasLayers answer different questions: the
 * first asks whether one layer should be drawn, the second only whether any layer was set at all.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

/** The 2D makeup layers (eyebrow, eye shadow, blusher, eye line, eyelash, lip) that a beautify task draws over the photo. */
public class EditData {
    /** One layer: drawn when enabled; scale is the layer's size factor, and scaled tells it is already sized. */
    public static class EditLayer {
        public boolean enabled;
        public boolean scaled;
        public Float scale;
    }

    private EditLayer eyebrow;
    private EditLayer eyeshadow;
    private EditLayer blusher;
    private EditLayer eyeline;
    private EditLayer eyelash;
    private EditLayer lip;

    public EditData() {
    }

    /**
     * A null source gives an object whose six layers are all null, the same as the empty
     * constructor.
     */
    public EditData(EditData other) {
        if (other != null) {
            eyebrow = copyLayer(other.eyebrow);
            eyeshadow = copyLayer(other.eyeshadow);
            blusher = copyLayer(other.blusher);
            eyeline = copyLayer(other.eyeline);
            eyelash = copyLayer(other.eyelash);
            lip = copyLayer(other.lip);
        }
    }

    /**
     * Copies field by field; scale is a Float, an immutable box, so sharing the reference is
     * enough to keep the copy independent.
     */
    private static EditLayer copyLayer(EditLayer layer) {
        if (layer == null) {
            return null;
        }
        EditLayer copy = new EditLayer();
        copy.enabled = layer.enabled;
        copy.scaled = layer.scaled;
        copy.scale = layer.scale;
        return copy;
    }

    public static boolean isDrawable(EditLayer layer) {
        return layer != null && layer.enabled;
    }

    /**
     * True when any layer is non-null, even if disabled: with only lip set and lip.enabled false,
     * this returns true while isDrawable(lip) returns false.
     */
    public boolean hasLayers() {
        return eyebrow != null || eyeshadow != null || blusher != null || eyeline != null || eyelash != null || lip != null;
    }

    public EditLayer getEyebrow() {
        return eyebrow;
    }

    public void setEyebrow(EditLayer eyebrow) {
        this.eyebrow = eyebrow;
    }

    public EditLayer getEyeshadow() {
        return eyeshadow;
    }

    public void setEyeshadow(EditLayer eyeshadow) {
        this.eyeshadow = eyeshadow;
    }

    public EditLayer getBlusher() {
        return blusher;
    }

    public void setBlusher(EditLayer blusher) {
        this.blusher = blusher;
    }

    public EditLayer getEyeline() {
        return eyeline;
    }

    public void setEyeline(EditLayer eyeline) {
        this.eyeline = eyeline;
    }

    public EditLayer getEyelash() {
        return eyelash;
    }

    public void setEyelash(EditLayer eyelash) {
        this.eyelash = eyelash;
    }

    public EditLayer getLip() {
        return lip;
    }

    public void setLip(EditLayer lip) {
        this.lip = lip;
    }
}
