/*
 * Hosts the AI camera: it asks for camera permissions first, and only adds an AiCamFragment to
 * cameraLayout once they are granted. A denial finishes the activity. Back presses and activity
 * results are forwarded to the fragment once it exists. A new intent repeats the permission check
 * but does not add a second fragment.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.AiCamFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public final class AiCamActivity extends BaseFragmentActivity {
    private AiCamFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super receives null instead of the saved state, so saved fragments are not restored by
        // the base class. The camera fragment is added only by the permission callback.
        super.onCreate(null);
        Log.info("AiCamActivity", "Create");

        setContentView(R.layout.activity_skin_care);
        requestCameraThen(this::addCameraFragment);
    }

    private void addCameraFragment() {
        cameraFragment = new AiCamFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss avoids the exception a plain commit throws if the grant callback
        // arrives after the activity's state has been saved.
        ft.add(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    private PermissionBuilder.PermissionRequest buildPermissionRequest() {
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
                .withPermissions(CameraCtrl.getRequiredPermissions())
                .withExtraPermissions(CameraCtrl.getOptionalPermissions())
                .withReturnActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPress() {
        if (cameraFragment != null) {
            cameraFragment.navigateBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.info("AiCamActivity", "NewIntent");

        super.onNewIntent(intent);
        // The permission check runs again with no follow-up action, because the existing fragment
        // stays in place. A denial still finishes the activity.
        requestCameraThen(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug("AiCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
        if (cameraFragment != null) {
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A grant first lets CameraCtrl handle the granted permissions, then runs onGranted if one was
     * given. A denial finishes the activity and runs nothing else.
     */
    private void requestCameraThen(@Nullable Runnable onGranted) {
        PermissionBuilder builder = buildPermissionRequest().build();

        builder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(builder) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionsGranted(AiCamActivity.this, builder);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onDenied() {
                AiCamActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }
}
