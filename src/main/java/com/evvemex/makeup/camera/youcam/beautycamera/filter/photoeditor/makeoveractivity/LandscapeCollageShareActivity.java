/*
 * Starts the collage share flow and then closes itself. It locks landscape orientation in
 * landscape consultation mode, clears the pending tag and reads the target page from the intent.
 * It then either saves the live look (camera launches) or just shows the page. When that page is
 * dismissed, beautifier listeners are reset to default detection flags and the activity finishes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.makeupcam.camera.MakeupCamKernel;

public class LandscapeCollageShareActivity extends BaseFragmentActivity implements FeedbackActivityMarker {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConsultationModeUnit.isLandscapeMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Globals.getInstance().setPendingTag((String) null);
        final CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.fromIntent(getIntent());

        // Shared by both branches below, so this activity lasts only as long as the page it opens.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BeautifierManager.getInstance().notifyListeners(BeautifierSession.DetectionFlagsHolder.defaultFlags());
                finish();
            }
        };

        // Launches from the camera save the live look, applied on MakeupCamKernel.APPLY_EXECUTOR; other
        // launches only show the page.
        if (CameraCtrl.isCameraMode(this.getIntent())) {
            CameraRedirectPageUnit.saveLiveLook(page, this, MakeupCamKernel.APPLY_EXECUTOR, false, dismissListener);
        } else {
            CameraRedirectPageUnit.showPage(page, this, dismissListener);
        }
    }
}
