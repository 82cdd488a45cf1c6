/*
 * Connects a slider to the eye-sparkle value of a DataEditCenter. writeValue stores the slider's
 * integer, readValue returns the stored value for display, getBeautyMode and getStylistType tie
 * the panel to its beauty mode and the shared Stylist's style, and applyChanges sends a feature
 * page-view event. The base SliderPanel decides when each of these is called.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class EyeSparklePanel extends SliderPanel {

  @Override
  void applyChanges() {
    new FeatureRoomPageView(YMKFeatures.EventFeature.EyeSparkle).send();
  }

  @Override
  protected void writeValue(DataEditCenter center, int value) {
    // The int is stored as given, with no clamping here, so any range limit rests with the caller.
    center.setEyeSparkle(value);
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.EYE_SPARKLE;
  }

  /**
   * A null center or a negative stored value reads as 0.
   */
  @Override
  protected float readValue(DataEditCenter center) {
    return center != null && center.getEyeSparkle() >= 0 ? center.getEyeSparkle() : 0;
  }

  @Override
  Stylist.StyleType getStylistType() {
    return Stylist.getInstance().eyeSparkleStyle;
  }
}
