/*
 * Slider panel that maps the slider to DataEditCenter's contour nose value and to the stylist's
 * nose style.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class ContourNosePanel extends SliderPanel {

  @Override
  void applyChanges() {
    // Sends a FeatureRoomPageView event for NoseEnhance and writes no value here.
    new FeatureRoomPageView(YMKFeatures.EventFeature.NoseEnhance).send();
  }

  @Override
  protected void writeValue(DataEditCenter center, int value) {
    // The slider's int is passed on with no change of scale.
    center.setContourNose(value);
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.CONTOUR_NOSE;
  }

  /**
   * A null center or a negative stored value reads as 0. For example, -5 shows as 0 on the slider.
   */
  @Override
  protected float readValue(DataEditCenter center) {
    return center != null && center.getContourNose() >= 0 ? center.getContourNose() : 0;
  }

  @Override
  Stylist.StyleType getStylistType() {
    // Looked up from the Stylist singleton on each call rather than held by the panel.
    return Stylist.getInstance().noseStyle;
  }
}
