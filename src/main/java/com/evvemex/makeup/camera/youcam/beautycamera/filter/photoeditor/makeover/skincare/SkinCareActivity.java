/*
 * Hosts the skin care camera screen: once startup is confirmed complete, it requests camera
 * permissions, adds a SkinCareFragment after the grant, and finishes on denial. Key down and up
 * events, activity results and back presses reach the fragment when it exists. A new intent
 * repeats the permission request unless it carries IGNORE_NEW_INTENT. When startup is incomplete,
 * every override only calls its base method.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSkincareLivecam;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;

public final class SkinCareActivity extends BaseFragmentActivity {
    private static final String TAG = "SkinCareActivity";
    // True when app startup has not completed; the activity then skips its own setup.
    private boolean notInitialized;
    private SkinCareFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.notInitialized = !(SplashActivity.isAppInitialized(this) && SplashActivity.isStartupComplete(this));
        if (this.notInitialized) {
            // Passing null instead of the saved state keeps the framework from restoring earlier
            // fragments; nothing else is set up on this path.
            super.onCreate(null);
            return;
        }
        super.onCreate(null);
        Log.d(TAG, "Create");
        setContentView(R.layout.activity_skin_care);
        // The fragment is added only after the permission grant, so fragment is null until then.
        startCameraThen(
                new Runnable() {
                    @Override
                    public void run() {
                        SkinCareActivity.this.fragment = new SkinCareFragment();
                        SkinCareActivity.this.getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, SkinCareActivity.this.fragment).commitAllowingStateLoss();
                    }
                }
        );
    }

    @Override
    protected void onPause() {
        if (this.notInitialized) {
            super.onPause();
        } else {
            super.onPause();
            // The enter_background event is sent only after setup has run.
            new YMKSkincareLivecam.SkincareLivecamBuilder("enter_background").send();
        }
    }

    private PermissionBuilder.PermissionRequest buildPermissionChecker() {
        return PermissionHelper.builder(this, R.string.permission_camera_fail).requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions()).fallbackActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.notInitialized) {
            return super.onKeyDown(keyCode, event);
        }
        // The fragment sees the key first; base handling runs when the fragment returns false or
        // has not been added yet, for example before permissions are granted.
        return (this.fragment != null && this.fragment.dispatchKey(keyCode)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.notInitialized) {
            return super.onKeyUp(keyCode, event);
        }
        // Key-up uses the same order as key-down.
        return (this.fragment != null && this.fragment.dispatchKeyUp(keyCode)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        // Once set up, back is held while the fragment is processing. Otherwise base handling
        // runs.
        if (this.notInitialized) {
            super.handleBackPress();
        } else if (this.fragment == null || !this.fragment.isProcessing())
            super.handleBackPress();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (this.notInitialized) {
            super.onNewIntent(intent);
            return;
        }
        Log.d(TAG, "NewIntent");
        super.onNewIntent(intent);
        // An intent with IGNORE_NEW_INTENT set to true only reaches super and does not replace
        // getIntent().
        if (!intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
            // Passing null checks the permissions again and notifies CameraCtrl without adding a
            // second fragment; a denial now finishes the activity.
            startCameraThen(null);
            // Later getIntent() calls return this intent instead of the one that launched the
            // activity.
            setIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.notInitialized) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the fragment only after the base call, and only once the grant has added
        // it.
        if (this.fragment != null) {
            this.fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * CameraCtrl is told of the grant before onGranted runs; onGranted may be null, as it is for
     * new intents.
     */
    private void startCameraThen(final Runnable onGranted) {
        final PermissionBuilder builder = buildPermissionChecker().build();
        builder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(builder) {
            @Override
            public void onPermissionGranted() {
                CameraCtrl.onPermissionsGranted(SkinCareActivity.this, builder);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onDenied() {
                SkinCareActivity.this.finish();
            }
        }, RxSchedulers.DEFAULT);
    }
}
