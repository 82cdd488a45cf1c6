/*
 * Reuses the base post screen and hides its general bottom bar once super.onCreate has built the
 * layout; the null check skips hiding when the layout has no such bar.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.controller.activity.PostActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

public final class AiBaPostActivity extends PostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View generalBottomBar = this.findViewById(R.id.general_bottom_bar);
        if (generalBottomBar != null) {
            generalBottomBar.setVisibility(View.GONE);
        }
    }
}
