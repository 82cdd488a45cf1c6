/*
 * Base fragment for beauty features driven by one slider; subclasses give the value read and
 * write, the style type and the logged event. onActivityCreated builds the slider from the edit
 * center, registers a status listener and applies a preview. Each user move writes the value and
 * applies the style again. A restored session state pushes its value into both the slider and the
 * edit center. The status listener is removed in onDestroyView.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer.ImageViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UnitFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.google.common.util.concurrent.ListenableFuture;

import w.dialogs.BusyIndicatorDialog;

public abstract class SliderPanel extends BaseMakeupPanel {
  /**
   * Entering the SKU panel only logs the feature event.
   */
  private final SkuPanel.SkuPanelListener skuListener = new SkuPanel.DefaultSkuPanelListener() {
    @Override
    public void onPanelEnter() {
      applyChanges();
    }
  };

  private StatusListener stateListener;

  protected SeekBarUnit slider;
  protected ImageViewer imageViewer;

  abstract Stylist.StyleType getStylistType();

  /**
   * Called before each user slider move is written.
   */
  static void resetBeautyEvents() {
    YMKApplyBaseEvent.reset();
  }

  /**
   * Logs the feature event.
   * <p>
   * The event depends on the subclasses.
   */
  abstract void applyChanges();

  abstract float readValue(DataEditCenter center);

  abstract void writeValue(DataEditCenter center, int value);

  @Override
  public ListenableFuture<BeautifierTaskInfo> applyCurrentImage() {
    // Clears the dirty flag before the base class applies the image.
    getEditCenter().setDirty(false);
    return super.applyCurrentImage();
  }

  @Override
  public View onCreateView(
          LayoutInflater layoutInflater,
          ViewGroup container,
          Bundle savedInstanceState
  ) {
    return layoutInflater.inflate(
            R.layout.panel_beautifier_slider, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // setupViews must run first: it creates the status listener that registerStateListener adds,
    // and sets up the slider that applyEffect's value comes from.
    setupViews();
    registerStateListener();
    applyEffect(false, false);
  }

  @Override
  public void onImageStateChanged(ImageStateChangedEvent event) {
    super.onImageStateChanged(event);
    final SessionState state = event.getSessionState();
    // After the base class handles the event, only restored states update the slider.
    if (!event.isStateRestored()) {
      return;
    }
    // The cast truncates toward zero: 37.8 becomes 37.
    int value = (int) readValue(state.getEditCenterData());

    setSliderValue(value);
    // Writing back the int keeps the edit center equal to the slider's whole-number value.
    writeValue(getEditCenter(), value);
  }

  private void setupViews() {
    stateListener = new StatusListener();
    setupSlider();
    imageViewer = getImageViewer();
  }

  protected void setSliderValue(int value) {
    slider.setProgress(value);
  }

  protected void setupSlider() {
    // Needs getView() to be non-null, which holds when called from onActivityCreated.
    slider = new SeekBarUnit.FirstSeekBarUnit(getView()) {
      @Override
      protected void onProgressDispatched(
              int progress,
              boolean fromUser,
              boolean postCommand
      ) {
        // Only user moves made while the panel is ready write values and apply the style.
        if (fromUser && SliderPanel.this.isPanelReady()) {
          resetBeautyEvents();
          writeValue(getEditCenter(), progress);
          // When postCommand is false, force is true and the task also requests a view update.
          applyEffect(false, !postCommand);
        }
      }
    };
    slider.setListener(UnitFactory.fromEditView(this)
            .setIndex(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .build()
    );
    float value = readValue(getEditCenter());
    slider.setProgress((int) value);
    // Writes back the truncated value so the edit center matches the slider.
    writeValue(getEditCenter(), (int) value);
  }


  final void applyEffect(final boolean onDestroying, final boolean force) {
    // A forced apply adds a view update; otherwise only a preview is requested.
    final BeautifierTaskInfo task = force
            ? BeautifierTaskInfo.builder().withViewUpdate().withPreview().withPreview().build()
            : BeautifierTaskInfo.builder().withPreview().build();
    // The request gets a new DataEditCenter built from the current one, not the live instance.
    applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(new DataEditCenter(getEditCenter()), task)
            .setOnDestroying(onDestroying)
            .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
            .setStyleType(getStylistType())
            .build());
  }

  @Override
  public void onDestroyView() {
    // Removed before the base class tears down the view, so the listener stops touching the
    // slider.
    unregisterStateListener();
    super.onDestroyView();
  }

  private void registerStateListener() {
    StatusManager.getInstance().addBooleanListener(stateListener);
  }

  private void unregisterStateListener() {
    StatusManager.getInstance().removeBooleanListener(stateListener);
  }

  @Override
  public SkuPanel.SkuPanelListener getSkuPanelListener() {
    return skuListener;
  }

  /** The user can move the slider: the panel is shown and resumed. */
  final boolean isPanelReady() {
    return isResumed() && getView() != null;
  }

  /**
   * Inner class so it can reach slider, which setupViews creates before the listener is
   * registered.
   */
  private class StatusListener implements StatusManager.BooleanStateListener {
    @Override
    public void onActiveChanged(boolean enable) {
      // The slider is disabled while the status manager is inactive (a room switching) and enabled again when it is active.
      slider.setEnabled(enable);
    }
  }
}
