/*
 * Connects the slider to the edit center's face reshape intensity, and builds the reshape task
 * when the panel asks for one. When the face reshaper record exists and is enabled, createTask
 * styles a new edit center that carries only the reshape value. It then chains the styled task
 * into VenusHelper with the intensity, and subscribes on the io scheduler. Otherwise it returns a
 * default-built task.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import w.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SliderPanel2 {

  @Override
  void applyChanges() {
    new FeatureRoomPageView(YMKFeatures.EventFeature.FaceReshaper).send();
  }

  @Override
  protected void writeValue(DataEditCenter center, int value) {
    center.setFaceReshapeIntensity(value);
  }

  @Override
  public BeautyMode getBeautyMode() {
    return BeautyMode.FACE_RESHAPER;
  }

  @Override
  protected float readValue(DataEditCenter center) {
    // As with the eye enlarger, only values at or below -1000 read as 0; other negative values are
    // kept.
    return center != null && center.getFaceReshapeIntensity() > -1000 ? center.getFaceReshapeIntensity() : 0;
  }

  @Override
  Stylist.StyleType getStylistType() {
    return Stylist.getInstance().faceReshaperStyle;
  }

  @Override
  protected Single<BeautifierTaskInfo> createTask() {
    // A missing or disabled record skips styling and the helper entirely.
    if (!isReshapeEnabled()) {
      return Single.just(new BeautifierTaskInfo.Builder().build());
    }
    // Styles a fresh edit center that only carries the current reshape value, then passes the result on to Venus.
    final BeautifierTaskInfo task = BeautifierTaskInfo.builder().reshapeFace().build();
    final DataEditCenter center = new DataEditCenter();
    center.setFaceReshapeIntensity(getEditCenter().getFaceReshapeIntensity());
    return applyStyleAsync(new Stylist.StyleRequest.StyleRequestBuilder(center, task)
            .setOnDestroying(true)
            .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .build())
            .flatMap(new Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
              @Override
              public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo task) throws Exception {
                // The intensity is read when the styled task arrives, not when createTask was
                // called, so a slider move in between is picked up.
                return VenusHelper.getInstance().runTask(task, getVenusParams());
              }
            })
            .subscribeOn(Schedulers.io());
  }

  private boolean isReshapeEnabled() {
    // A missing record counts as disabled.
    return getEditCenter().getRecord(BeautyMode.FACE_RESHAPER) != null && getEditCenter().getRecord(BeautyMode.FACE_RESHAPER).isEnabled();
  }

  /** The reshape strength Venus runs the task with (the edit center's value). */
  private int getVenusParams() {
    return getEditCenter().getFaceReshapeIntensity();
  }
}
