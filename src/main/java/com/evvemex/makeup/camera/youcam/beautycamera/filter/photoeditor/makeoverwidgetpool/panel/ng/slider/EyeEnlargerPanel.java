/*
 * Connects the slider to the edit center's eye enlarger value, logs an eye enlarger page view in
 * applyChanges, and gives the style type from the shared Stylist.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;

public class EyeEnlargerPanel extends SliderPanel2 {

  @Override
  void applyChanges() {
    new FeatureRoomPageView(YMKFeatures.EventFeature.EyeEnlarger).send();
  }

  @Override
  protected void writeValue(DataEditCenter center, int value) {
    center.setEyeEnlarger(value);
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.EYE_ENLARGER;
  }

  @Override
  protected float readValue(DataEditCenter center) {
    // Only values at or below -1000 fall back to 0, so negative settings pass through: -50 stays
    // -50, while -1000 becomes 0.
    return center != null && center.getEyeEnlarger() > -1000 ? center.getEyeEnlarger() : 0;
  }

  @Override
  Stylist.StyleType getStylistType() {
    return Stylist.getInstance().eyeEnlargerStyle;
  }

  @Override
  protected Single<BeautifierTaskInfo> createTask() {
    // Returns a default-built task at once, with no styling step.
    return Single.just(new BeautifierTaskInfo.Builder().build());
  }

}
