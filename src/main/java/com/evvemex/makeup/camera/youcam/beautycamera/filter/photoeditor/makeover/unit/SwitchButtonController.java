package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

/**
 * Encapsulate all the behaviors of switch button
 */

public abstract class SwitchButtonController {
    private View switchButton;

    /**
     * targetView must contain R.id.switchBtn, or setting the listener fails on null.
     */
    public SwitchButtonController(View targetView) {
        switchButton = targetView.findViewById(R.id.switchBtn);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets the new state before the view flips, so inside onSwitchChanged
                // the view still shows the old state.
                onSwitchChanged(!v.isActivated());
                switchButton.setActivated(!v.isActivated());
            }
        });
    }

    /**
     * Called when the switch view is ON or OFF.
     *
     * @param isActive Indicate the switch state is ON or OFF.
     */
    protected void onSwitchChanged(boolean isActive) {
    }

    public void setSwitchClickable(boolean isClickable) {
        switchButton.setClickable(isClickable);
    }

    public void setSwitchActivated(boolean isActivated) {
        switchButton.setActivated(isActivated);
    }

}
