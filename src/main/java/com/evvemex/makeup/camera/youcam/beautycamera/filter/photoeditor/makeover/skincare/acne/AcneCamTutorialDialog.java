/*
 * Shows a tutorial dialog that plays two frame animations, loaded from the popup folders under the
 * skin-care download folder, and closes when its get-start button is tapped.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.AcneCameraCtrl;

import w.dialogs.BaseDialog;

public class AcneCamTutorialDialog extends BaseDialog {

    /**
     * Both paths are built once, when the class loads, from the skin-care folder.
     */
    private static final String leftPopupPath = DownloadFolderHelper.getSkinCareFolder() + "/popup/left";
    private static final String rightPopupPath = DownloadFolderHelper.getSkinCareFolder() + "/popup/right";

    private View getStartButton;

    private ImageView leftAnimation;
    private ImageView rightAnimation;

    /**
     * constructor
     *
     * @param activity parent
     */
    public AcneCamTutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_acne_cam_tutorial);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bindViews must run first because the animation calls target the two ImageViews it looks
        // up. Without it they would receive null.
        bindViews();
        // Both sides are started with the same flag and interval, so they run side by side.
        AcneCameraCtrl.playFrameAnimation(leftAnimation, leftPopupPath, false, 250);
        AcneCameraCtrl.playFrameAnimation(rightAnimation, rightPopupPath, false, 250);
    }

    private void bindViews() {
        getStartButton = findViewById(R.id.acneGetStartBtn);
        // The only action on this dialog is dismissing it.
        getStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        this.leftAnimation = (ImageView) findViewById(R.id.leftAnimation);
        this.rightAnimation = (ImageView) findViewById(R.id.rightAnimation);
    }

}
