/*
 * Click handler for the live-camera tile on the launcher fragment. A click hides the try-camera
 * hint, stops if the device is unsupported or a click is already in progress, then locks the tiles
 * and requests camera permissions. When they are granted, LiveCamPermissionCallback calls
 * goNextPage, which either follows the consultation deep link or logs launcher events and opens
 * the live camera. The fragment's tileBusy flag and tile clickability are shared state that this
 * class only sets.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherTileClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

class LiveCamTileClickListener implements View.OnClickListener
{


     LiveCamTileClickListener(final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherFragment launcherFragment)
    {
        super();
        fragment = launcherFragment;
    }

    @Override
    public void onClick(View view)
    {
        // Outside consultation mode, the first click marks the no-camera hint as shown in
        // preferences and hides the try button; a null button skips both steps.
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && fragment.tryMoreCamBtn != null)
        {
            PreferenceHelper.setNoCameraHintShown(true);
            fragment.tryMoreCamBtn.setVisibility(View.INVISIBLE);
        }
        Log.d("YMK173022-0001", "MemoryDumper");
        Log.d("YMK173022-0001", "showNoCameraHint");
        if (fragment.isDeviceUnsupported())
        {
            Log.d("YMK173022-0001", "showNoCameraHint return");
            return;
        }
        Log.d("YMK173022-0001", "isButtonClicked=" + fragment.tileBusy);
        // tileBusy blocks double taps: a second click before the first flow ends returns here
        // without a new permission request.
        if (fragment.tileBusy)
        {
            Log.d("YMK173022-0001", "isButtonClicked return");
            return;
        }
        // Set before the asynchronous permission request so that the flag covers the whole flow,
        // including the callback.
        fragment.tileBusy = true;
        Log.d("YMK173022-0001", "setButtonClickable");
        fragment.setTilesClickable(false);
        // If the activity is not alive, no request is made, and tileBusy and the locked tiles are
        // left as set above.
        if (ActivityChecker.isActivityAlive(fragment.getActivity()))
        {
            Log.d("YMK173022-0001", "createCameraPermissions");
            // The same builder is passed both as the superclass builder and as the one CameraCtrl
            // receives on grant, with request code 1 and the grant callback run on the IO
            // scheduler.
            final PermissionBuilder permission = createCameraPermissions(fragment.getActivity());
            Log.d("YMK173022-0001", "RuntimePermissions#requestPermissions");
            permission.prepare()
                      .request(new LiveCamPermissionCallback(this, permission, 1, permission), RxSchedulers.IO);
        }
        Log.d("YMK173022-0001", "end of method");
    }

    /**
     * Validates the activity's intent source, then builds a request whose required and optional
     * lists come from CameraCtrl, with permission_camera_fail as the message resource.
     */
    private PermissionBuilder createCameraPermissions(Activity activity) {
        ActivityIntentSource.validate(activity);
        return PermissionHelper.builder(activity, R.string.permission_camera_fail)
                .required(CameraCtrl.getRequiredPermissions())
                .optional(CameraCtrl.getOptionalPermissions())
                .build();
    }

    final void goNextPage()
    {
        // Both the activity and the fragment must pass PermissionChecker; otherwise nothing is
        // logged or opened.
        if (!PermissionChecker.combine(PermissionChecker.of(fragment.getActivity()), PermissionChecker.of(fragment)).pass())
        {
            return;
        }
        Log.d("YMK173022-0001", "getMakeupCamDeepLink");
        String result = ConsultationModeUnit.getInstance().getDeepLink();
        Log.d("YMK173022-0001", "check consultation mode and deep link");
        // The deep link is used only in consultation mode with a non-empty link; getDeepLink must
        // not return null, since isEmpty is called on it.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !result.isEmpty())
        {
            Log.d("YMK173022-0001", "startDeepLink");
            startDeepLink(result);
            return;
        }
        Log.d("YMK173022-0001", "logEvent");
        logLauncherEvents();
        Log.d("YMK173022-0001", "startCameraActivity");
        startCamera();
        // Runs after startCamera whether or not the camera actually opened.
        fragment.meraAD.ADD_Chalao();
    }

    private void startDeepLink(String result)
    {
        // Any Throwable from following the link is caught, logged to both logs and shown as an
        // unsupported-deeplink dialog, so a bad link does not end the click path with an
        // exception.
        try
        {
            Log.d("YMK173022-0001", "startActivityByActionUrl start");
            ActionUrlHelper.startActivityByActionUrl(result, fragment.getActivity(), new Intent());
            Log.d("YMK173022-0001", "startActivityByActionUrl end");
        }
        catch (Throwable e)
        {
            Log.d("YMK173022-0001", "startActivityByActionUrl failed", e);
            ConsultationLogger.logDebugWithError("YMK173022-0001", " startActivityByActionUrl failed", e);
            ActionUrlHelper.showMessageDialog(fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new UnsupportedDeepLinkDismissListener(this));
            Log.d("YMK173022-0001", "showAlertDialog end", e);
        }
    }

    private void logLauncherEvents()
    {
        // Sends two launcher analytics events and records LAUNCHER as the live-cam source before
        // the camera opens.
        new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
    }

    private void startCamera()
    {
        Log.d("YMK173022-0001", "HangUp.filter(LauncherFragment)");
        // Checks the fragment alone again; on failure the camera does not open and the activity is
        // not finished.
        if (PermissionChecker.of(fragment).pass())
        {
            Log.d("YMK173022-0001", "startCameraActivity");
            ActivityNavigator.openLiveCamera(fragment.getActivity());
            Log.d("YMK173022-0001", "finish Activity");
            fragment.finishActivity();
        }
    }

    /**
     * Launcher fragment whose activity, tile state and buttons this listener reads and changes.
     */
    final com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherFragment fragment;
}
