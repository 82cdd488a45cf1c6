/*
 * Hosts the acne camera screen once app startup has completed: it requests camera permissions and,
 * after the grant, adds an AcneCamFragment to the layout. A denial finishes the activity. When
 * startup is incomplete, onCreate, onPause and back handling only run base behavior. Back presses
 * and new intents go to the fragment once it exists, and pausing after setup sends an
 * enter_background event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.content.Intent;
import android.os.Bundle;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAcneCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public class AcneCamActivity extends BaseFragmentActivity {
    // True when app startup has not completed; the activity then skips its own setup.
    private boolean notInitialized;
    private AcneCamFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.notInitialized = !(SplashActivity.isAppInitialized(this) && SplashActivity.isStartupComplete(this));
        if (this.notInitialized) {
            // Passing null instead of the saved state keeps the framework from restoring earlier
            // fragments; no layout or fragment is set up on this path.
            super.onCreate(null);
            return;
        }
        super.onCreate(null);
        Log.d("AcneCamActivity", "Create");
        setContentView(R.layout.activity_acne_cam);
        // The fragment is created only after permission is granted, so it stays null until then
        // and back and new-intent handling must allow for that.
        startCameraThen(
                new Runnable() {
                    @Override
                    public void run() {
                        AcneCamActivity.this.fragment = new AcneCamFragment();
                        // commitAllowingStateLoss lets the add go through even if the grant
                        // arrives after the activity state was saved.
                        AcneCamActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, AcneCamActivity.this.fragment).commitAllowingStateLoss();
                    }
                }
        );

    }

    /**
     * Subscribes to the permission result on RxSchedulers.DEFAULT; on a grant, CameraCtrl is told
     * first and then onGranted runs if it is not null.
     */
    private void startCameraThen(final Runnable onGranted) {
        final PermissionBuilder builder = buildPermissionChecker().build();
        builder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(builder) {
            @Override
            public void onPermissionGranted() {
                CameraCtrl.onPermissionsGranted(AcneCamActivity.this, builder);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onDenied() {
                AcneCamActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }

    private PermissionBuilder.PermissionRequest buildPermissionChecker() {
        // CameraCtrl's required permissions must be granted and its optional ones need not be;
        // LauncherActivity is given as the fallback activity.
        return PermissionHelper.builder(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    @Override
    public void handleBackPress() {
        // Once set up, back goes first to the fragment. Base handling runs when the fragment
        // does not consume it or does not exist yet.
        if (notInitialized) {
            super.handleBackPress();
        } else if (this.fragment == null || !this.fragment.isCameraReady())
            super.handleBackPress();
    }

    @Override
    protected void onPause() {
        if (notInitialized) {
            super.onPause();
        } else {
            super.onPause();
            // The background event is sent only after setup has run, and after the base pause.
            YMKAcneCamEvent.operation("enter_background").send();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that arrive before the fragment exists are dropped, and the base onNewIntent is
        // never called here.
        if (this.fragment != null) {
            this.fragment.handleNewIntent(intent);
        }
    }
}
