/*
 * Base for panels that turn one effect on or off with a switch. When the activity is created, it
 * inflates a switch layout, builds the switch controller, and registers for StatusManager activity
 * changes. It then loads the subclass's stored value, or resets it if none exists. A switch change
 * marks an apply event, saves the new state into the edit data, and sends a style request built
 * from the subclass's task info and style type. Restored image states reload or reset the switch,
 * and the listener is removed when the view is destroyed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.toggle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.ImageStateChangedEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.SessionState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SwitchButtonController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.google.common.util.concurrent.ListenableFuture;

import w.dialogs.BusyIndicatorDialog;

abstract class TogglePanelBase extends BaseMakeupPanel {

    /**
     * This holds the last state the user chose with the switch.
     */
    private boolean switchOn;
    /**
     * This listener is created in initViews and is registered and removed around the panel's view
     * lifetime.
     */
    private StatusListener statusListener;
    private SwitchButtonController unitSwitch;

    abstract int getEditingVisibility();

    abstract void logFeatureEvent();

    abstract Stylist.StyleType getStylistOption();

    abstract BeautifierTaskInfo createTaskInfo();

    abstract void loadValue(DataEditCenter value);

    abstract void saveValue(DataEditCenter data, boolean value);

    abstract void resetValue(DataEditCenter data);

    abstract boolean hasValue(DataEditCenter value);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_beautify_switch, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run first, because loadValue and resetValue reach setUnitEnabled, which
        // needs unitSwitch.
        initViews();
        registerStatusListener();

        // A panel with no stored value starts from the subclass's reset state, which for the shown
        // subclasses writes false and turns the switch off.
        if (hasValue(getEditCenter())) {
            loadValue(getEditCenter());
        } else {
            resetValue(getEditCenter());
        }
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        SessionState state = event.getSessionState();

        // Events that do not restore a state leave the switch as it is.
        if (!event.isStateRestored()) {
            return;
        }

        // Presence is checked on the event's session data, while loading and resetting act on the
        // panel's own edit center.
        if (!hasValue(state.getEditCenterData())) {
            resetValue(getEditCenter());
        } else {
            loadValue(getEditCenter());
        }
    }

    protected void setUnitEnabled(boolean isOn) {
        unitSwitch.setSwitchActivated(isOn);
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return skuListener;
    }

    private void initViews() {
        statusListener = new StatusListener();

        // The subclass decides whether the manual editing button is shown, hidden, and so on.
        findView(R.id.editingManualButton).setVisibility(getEditingVisibility());

        unitSwitch = new SwitchButtonController(findView(R.id.unit_switch_button_container)) {

            @Override
            public void onSwitchChanged(boolean isChecked) {
                // The order matters: the value must be saved into the edit center before startTask
                // builds its request from that edit center.
                logApplyEvent();
                switchOn = isChecked;
                saveValue(getEditCenter(), switchOn);
                startTask();
            }
        };
    }

    private void startTask() {
        // A new DataEditCenter built from the current one goes into the request. The busy
        // indicator shows the processing text while the subclass's style type is applied.
        applyStyle(new Stylist.StyleRequest.StyleRequestBuilder(
                new DataEditCenter(getEditCenter()), createTaskInfo())
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setStyleType(getStylistOption())
                .build());
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> applyCurrentImage() {
        // The edit center's dirty mark is cleared before the base panel applies the current image.
        getEditCenter().setDirty(false);
        return super.applyCurrentImage();
    }

    @Override
    public void onDestroyView() {
        // This stops StatusManager from calling updateUnit on a switch whose view is gone.
        unregisterStatusListener();
        super.onDestroyView();
    }

    private void registerStatusListener() {
        StatusManager.getInstance().addBooleanListener(statusListener);
    }

    private void unregisterStatusListener() {
        StatusManager.getInstance().removeBooleanListener(statusListener);
    }

    private void updateUnit(boolean enable) {
        // This only changes whether the switch can be clicked. Its activated state is left
        // unchanged.
        unitSwitch.setSwitchClickable(enable);
    }

    private final SkuPanel.SkuPanelListener skuListener = new SkuPanel.DefaultSkuPanelListener() {
        @Override
        public void onItemApplied() {
            // The feature event is sent only when the SKU panel reports an applied item, not on
            // every switch change.
            logFeatureEvent();
        }
    };

    private class StatusListener implements StatusManager.BooleanStateListener {
        @Override
        public void onActiveChanged(boolean active) {
            // The switch cannot be clicked while the StatusManager is inactive (a room switching).
            updateUnit(active);
        }
    }

    private static void logApplyEvent() {
        YMKApplyBaseEvent.markApplied();
    }
}
