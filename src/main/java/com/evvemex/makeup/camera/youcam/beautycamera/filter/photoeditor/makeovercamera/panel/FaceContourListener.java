/*
 * Sends a face contour pattern page-view event when the panel is entered; owner.super() binds this
 * inner TryoutListener to its owning panel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.pf.ymk.model.YMKFeatures;

class FaceContourListener extends CameraBasePanel.TryoutListener {
  FaceContourListener(CameraFaceContourPanel owner) {
    owner.super();
  }

  @Override
  public void onPanelEnter() {
    new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
  }
}
