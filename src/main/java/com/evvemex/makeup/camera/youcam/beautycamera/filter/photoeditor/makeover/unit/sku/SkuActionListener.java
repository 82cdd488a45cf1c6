package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.app.Activity;

/**
 * The callback interface of sku action.
 */
public interface SkuActionListener {

    /**
     * Callback when purchase is clicked.
     *
     * @param activity Parent activity.
     * @param item The current item you clicked.
     */
    void purchase(Activity activity, SkuUnit.SkuItem<?> item);

    /**
     * Callback when free sample is clicked.
     *
     * @param activity Parent activity.
     * @param item The current item you clicked.
     */
    void requestFreeSample(Activity activity, SkuUnit.SkuItem<?> item);

    /**
     * Callback when more info button is clicked.
     *
     * @param activity Parent activity.
     * @param item The current item you clicked.
     */
    void requestMoreInfo(Activity activity, SkuUnit.SkuItem<?> item);

    /**
     * Open look to community.
     *
     * @param activity Parent activity.
     * @param item The current item you clicked.
     */
    void openCommunity(Activity activity, SkuUnit.SkuItem<?> item);
}
