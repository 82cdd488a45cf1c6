/*
 * Hosts a CameraFragment in the barcode layout once camera permission is granted. onCreate
 * requests the required and optional camera permissions. A grant notifies CameraCtrl and then adds
 * the fragment, while a denial finishes the activity. A new intent repeats the permission check
 * without recreating the fragment, and a back press releases the fragment if one exists.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFragment;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public class BarcodeCamActivity extends BaseFragmentActivity {

    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BarcodeCamActivity", "onCreate");
        setContentView(R.layout.activity_barcode);
        requestCameraPermission(this::createCameraFragment);
    }

    /**
     * replace keeps a single fragment in cameraLayout; commitAllowingStateLoss lets the commit
     * proceed even if the permission result arrives after the activity state has been saved.
     */
    private void createCameraFragment() {
        cameraFragment = new CameraFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    @Override
    public void handleBackPress() {
        if (cameraFragment != null) {
            cameraFragment.release();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("BarcodeCamActivity", "onNewIntent");
        super.onNewIntent(intent);
        // Passing null re-checks permissions and notifies CameraCtrl on grant but keeps the
        // existing fragment; a denial still finishes the activity.
        requestCameraPermission(null);
        // From here on getIntent() returns this new intent instead of the one that started the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BarcodeCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestCameraPermission(Runnable afterGranted) {
        PermissionBuilder builder = buildPermissionRequest().build();

        builder.request()
                .subscribe(new PermissionBuilder.PermissionGrantedAction(builder) {
                    @Override
                    public void onGranted() {
                        CameraCtrl.onPermissionsGranted(BarcodeCamActivity.this, builder);
                        if (afterGranted != null) {
                            afterGranted.run();
                        }
                    }

                    @Override
                    public void onDenied() {
                        BarcodeCamActivity.this.finish();
                    }
                }, RxSchedulers.mainThread);
    }

    /**
     * Combines CameraCtrl's required and optional permission lists with the camera-failure message
     * string and PromotionWebViewerActivity as the redirect target.
     */
    private PermissionBuilder.PermissionRequest buildPermissionRequest() {
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
                               .withPermissions(CameraCtrl.getRequiredPermissions())
                               .withOptionalPermissions(CameraCtrl.getOptionalPermissions())
                               .redirectTo(PromotionWebViewerActivity.class);
    }

}
