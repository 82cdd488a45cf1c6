package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import io.reactivex.Completable;

/**
 * What a makeup panel does for its {@link ColorPickerUnit}: take the picked colours, apply them,
 * keep a backup when editing starts, reset, open the camera, and show the original while compare
 * is held. Pattern, shimmer and 3D-brow changes apply nothing unless the panel offers them.
 */
public abstract class InvokeAction {
    /** The picker's colours changed; the panel previews them. */
    public abstract void setColors(List<YMKPrimitiveData.DetectedColor> colors);

    /** Applies the picked colours to the photo. */
    public abstract Completable prepare();

    /** The user changed a colour for the first time since the picker opened. */
    public abstract void onColorEdited();

    /** The edited SKU colours were uploaded. */
    public abstract void onUploadConfirmed();

    /** Puts the palette back to its original colours. */
    public abstract void reset();

    public abstract void openCamera();

    public abstract void startCompare();

    public abstract void stopCompare();

    public void setPickerVisibility(int visibility) {
    }

    public void openPhoto() {
    }

    /** Uploads the edited SKU set; only panels with SKU sets have one. */
    public Completable uploadSkuSet() {
        return Completable.complete();
    }

    public Completable onPatternChanged(ColorPickerAdjuster.PatternItem pattern) {
        return Completable.complete();
    }

    public Completable onShimmerValuesChanged(int r, int g, int b, int i, int isShimmer, int sparkle, int shimmerColor) {
        return Completable.complete();
    }

    public Completable onBrowValuesChanged(int arch, int thickness, int definition, int headLocation, int tailLocation) {
        return Completable.complete();
    }
}
