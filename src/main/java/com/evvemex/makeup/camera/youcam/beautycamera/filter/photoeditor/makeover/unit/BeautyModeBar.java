package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.BeautyMode;

/**
 * The "more" button of a makeup panel that opens the feature's store: found in the panel's view
 * (or given itself), shown or hidden, and handing its clicks to the panel.
 */
public class BeautyModeBar {
    private final View button;
    private final BeautyMode mode;

    public BeautyModeBar(View view, BeautyMode mode) {
        View found = view.findViewById(R.id.moreButtonView);
        this.button = found != null ? found : view;
        this.mode = mode;
    }

    /** The feature whose store the button opens. */
    public BeautyMode getBeautyMode() {
        return mode;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void setVisibility(int visibility) {
        button.setVisibility(visibility);
    }
}
