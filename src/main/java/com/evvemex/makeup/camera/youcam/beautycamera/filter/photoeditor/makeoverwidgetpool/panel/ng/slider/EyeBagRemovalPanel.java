/*
 * Connects the slider to the edit center's eye bag removal value: readValue supplies the slider's
 * starting value, writeValue stores each move as a float, and applyChanges logs a feature page
 * view.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class EyeBagRemovalPanel extends SliderPanel {

  @Override
  void applyChanges() {
    new FeatureRoomPageView(YMKFeatures.EventFeature.EyeBagRemoval).send();
  }

  @Override
  protected void writeValue(DataEditCenter center, int value) {
    center.setEyeBagRemoval((float) value);
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.EYE_BAG_REMOVAL;
  }

  @Override
  protected float readValue(DataEditCenter center) {
    // Negative stored values read as 0, so -1 becomes 0 and the slider never starts below zero.
    return center != null && center.getEyeBagRemoval() >= 0 ? center.getEyeBagRemoval() : 0;
  }

  @Override
  Stylist.StyleType getStylistType() {
    return Stylist.getInstance().eyeBagStyle;
  }
}
