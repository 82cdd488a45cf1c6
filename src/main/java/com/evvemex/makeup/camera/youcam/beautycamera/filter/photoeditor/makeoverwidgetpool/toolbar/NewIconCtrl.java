/*
 * Shows or hides a "new" badge inside toolbar buttons and keeps, in preferences under a per-button
 * key, whether each badge has been dismissed. The constructor maps each ButtonControl's view id to
 * its control and refreshes every badge at once. Later, onButtonClicked finds the control by the
 * clicked view's id, hides its badge and stores false, so later refreshAll calls keep the badge
 * hidden. Button views are searched for under the anchor view given at construction.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import android.util.SparseArray;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;

public class NewIconCtrl {
    private final View anchor;
    /**
     * SparseArray.put replaces existing entries, so if two controls shared a view id only the
     * later one in declaration order would remain reachable.
     */
    private final SparseArray<ButtonControl> buttonsById;

    public NewIconCtrl(View activity) {
        anchor = activity;
        buttonsById = new SparseArray<>();
        for (ButtonControl value : ButtonControl.values()) {
            buttonsById.put(value.getViewId(), value);
        }

        this.refreshAll();
    }

    public void refreshAll() {
        ButtonControl[] controls = ButtonControl.values();

        for (ButtonControl buttonControl : controls) {
            buttonControl.refreshVisibility(anchor);
        }

    }

    public void onButtonClicked(View v) {
        if (v != null) {
            // Clicks on views whose id matches no control are ignored.
            ButtonControl control = buttonsById.get(v.getId());
            if (null != control) {
                buttonsById.get(v.getId()).dismissIndicator(v);
            }
        }
    }

    private enum ButtonControl {

        NONE {
            @Override
            protected String getPrefKey() {
                return "none";
            }

            @Override
            protected int getViewId() {
                return 0;
            }
        };

        // Shows the "new" badge until the user has clicked the button once.
        protected void refreshVisibility(View parent) {
            // The default is true, so a key that was never written shows its badge.
            boolean show = PreferenceHelper.getBoolean(this.getPrefKey(), true);
            View indicator = parent.findViewById(this.getViewId());
            if (null != indicator) {
                // An invisible badge still keeps its space in the layout.
                this.setIndicatorVisibility(indicator, show ? View.VISIBLE : View.INVISIBLE);
            }

        }

        protected void setIndicatorVisibility(View button, int visibility) {
            // The badge is found by the fixed id bottomToolBarNewIcon inside the given button
            // view.
            View indicator = button.findViewById(R.id.bottomToolBarNewIcon).findViewById(R.id.bottomToolBarNewIcon);
            indicator.setVisibility(visibility);
        }

        protected void dismissIndicator(View view) {
            this.setIndicatorVisibility(view, View.INVISIBLE);
            // After false is stored, the getBoolean call in refreshVisibility returns false
            // despite its true default.
            PreferenceHelper.putBoolean(this.getPrefKey(), false);
        }

        protected abstract String getPrefKey();

        protected abstract int getViewId();
    }
}
