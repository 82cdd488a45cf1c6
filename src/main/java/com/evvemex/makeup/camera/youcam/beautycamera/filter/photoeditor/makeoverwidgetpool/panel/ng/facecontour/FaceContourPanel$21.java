package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.ymk.model.YMKFeatures;

/**
 * Panel listener that supplies the panel's categoryFlipper as the sku and logs the face-contour
 * pattern page view.
 */
class FaceContourPanel$21
  extends BaseMakeupPanel.SkuPanelListener
{
  final FaceContourPanel this$0$;

  FaceContourPanel$21(FaceContourPanel paramFaceContourPanel)
  {
    // The qualified super call ties the inner listener superclass to this panel.
    paramFaceContourPanel.super();
    this.this$0$ = paramFaceContourPanel;
  }
  
  @Override
  public SkuUnit getSku()
  {
    return this.this$0$.categoryFlipper;
  }
  
  @Override
  public void logFaceContourEvent()
  {
    new FeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern).send();
  }
}
