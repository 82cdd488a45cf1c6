/*
 * A PhotoQRCodeActivity variant that locks landscape orientation in landscape consultation mode
 * and rebinds the collage close button to return home.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;

public class LandscapePhotoQRCodeActivity extends PhotoQRCodeActivity implements FeedbackActivityMarker {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConsultationModeUnit.isLandscapeMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        View close = findViewById(R.id.collageCloseButton);
        // The layout may lack the close button; the null check then skips the rebinding.
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConsultationModeUnit.returnHome(LandscapePhotoQRCodeActivity.this);
                }
            });
            // Hidden right after binding, so the return-home handler only takes effect if the view
            // is made visible again.
            close.setVisibility(View.GONE);
        }
    }
}
