/*
 * Runs the skin-care camera screen. It inflates the layout, then in onActivityCreated builds a
 * SkinCareCtrl around the camera surface view and passes each later lifecycle step, key event and
 * busy query to that controller. On a resume where the GPU benchmark has not been done, it starts
 * the benchmark activity for a result and does not resume the controller. Any non-OK benchmark
 * result exits the screen. The controller's Listener picks where exit goes: finish, a class named
 * in the launching intent, back navigation, a redirect or the launcher. A termination helper is
 * armed at creation and disarmed on exit, or when the activity is finishing during pause.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BeautyCircleSetup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.RedirectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BenchmarkResultEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExceptionHandlerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.GpuBenchmarkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.UUID;

public class SkinCareFragment extends Fragment {

    private static final String TAG = "SkinCareFragment";

    /**
     * Request code that onActivityResult matches to pick out the benchmark activity's reply from
     * any other result.
     */
    private static final int REQUEST_GPU_BENCHMARK = 999;

    /**
     * Stays null until onActivityCreated and is null again after onDestroy. The key and busy
     * methods null-check it, but the lifecycle methods do not, so they rely on onActivityCreated
     * having run first.
     */
    private SkinCareCtrl skinCareCtrl;

    private View rootView;

    private GPUImageCameraView cameraView;

    /**
     * Only one helper is held at a time. replacePendingTask swaps it and runPendingTask disarms
     * it.
     */
    private ExceptionHandlerActivity.UnexpectedTerminationHelper pendingTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, getClass().getName() + " Lifecycle: onCreateView");

        // attachToRoot is false because the fragment manager adds the view itself. rootView is
        // kept so onActivityCreated can find the camera view in it.
        rootView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BeautyCircleSetup.ensureInitialized();
        // Clears status before the controller is built, so the controller starts from a reset
        // StatusManager.
        resetStatus();

        BeautifierManager.getInstance();

        // The runnable null-checks the controller because it is created before skinCareCtrl is
        // assigned and can outlive onDestroy, which nulls it.
        replacePendingTask(new Runnable() {
            @Override
            public void run() {
                if(skinCareCtrl != null) {
                    skinCareCtrl.onUnexpectedTermination();
                }
            }
        });

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        // The hosting activity must also be a BaseSupport, or this cast throws ClassCastException.
        skinCareCtrl = new SkinCareCtrl(getActivity(), ((BaseSupport)getActivity()),
                rootView, cameraView,
                ctrlListener);

        skinCareCtrl.initialize();
        // Registered after initialize, so surface events reach a controller that is already set
        // up. onDestroy removes it.
        cameraView.getHolder().addCallback(skinCareCtrl);

        launchQuickLaunch();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "Start");
        skinCareCtrl.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "Resume");
        Globals globals = Globals.getInstance();
        // Clears the pending tag that onPause sets to STR_TAG.
        globals.setPendingTag((String) null);
        
        // If the controller is not ready, the benchmark check, controller resume, current tag and
        // status reset are all skipped for this resume.
        if (!skinCareCtrl.isReady()) {
            return;
        }
        // When the benchmark activity is started, the controller is not resumed now. That happens
        // on the resume that follows the benchmark's return, if the flag is then set.
        if(!showBenchmarkIfNeeded()) {
            skinCareCtrl.onResume();
        }

        StatusManager.getInstance().setCurrentTag(STR_TAG);

        // Status is kept while a share-page dialog is present and reset otherwise.
        if (!CameraRedirectPageUnit.hasSharePageDialog(getActivity())) {
            StatusManager.getInstance().reset();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Pause");

        skinCareCtrl.onPause();

        // Marks this screen as the one that was paused. onResume clears the mark again.
        Globals.getInstance().setPendingTag(STR_TAG);

        // Only when the activity itself is finishing is the termination helper disarmed here.
        if (getActivity() != null && getActivity().isFinishing()) {
            runPendingTask();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "Stop");

        skinCareCtrl.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy");

        //remove surface callback
        cameraView.getHolder().removeCallback(skinCareCtrl);

        skinCareCtrl.onDestroy();
        // After this, dispatchKey, dispatchKeyUp and isProcessing return false, and the armed
        // runnable does nothing.
        skinCareCtrl = null;
        super.onDestroy();
    }

    /**
     * Passes a key down event to the controller.
     * @param keyCode for the physical key code
     * @return true if this fragment accept
     */
    public boolean dispatchKey(int keyCode) {
        // Returns false when there is no controller, so the caller handles the key itself.
        return skinCareCtrl != null && skinCareCtrl.onKeyDown(keyCode);
    }

    public boolean dispatchKeyUp(int keyCode) {
        return skinCareCtrl != null && skinCareCtrl.onKeyUp(keyCode);
    }

    /**
     * @return true if SkinCareFragment is not free(processing data)
     */
    public boolean isProcessing() {
        return skinCareCtrl != null && skinCareCtrl.isBusy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Need to verify the request code.
        if (requestCode != REQUEST_GPU_BENCHMARK) {
            return;
        }
        // RESULT_OK leaves the screen up for the following onResume. RESULT_CANCELED and every
        // other code exit through the controller listener.
        switch (resultCode) {
            case Activity.RESULT_OK:
                break;
            case Activity.RESULT_CANCELED:
            default:
                ctrlListener.onExit();
                return;
        }
    }
    
    private boolean showBenchmarkIfNeeded() {
        // Once the preference records the benchmark as done, this returns false and the benchmark
        // is never started again.
        if(QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone() == true) {
            return false;
        }
        // The trigger source is passed as the CAMERA enum ordinal. The intent is built from the
        // application context.
        startActivityForResult(
                new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class)
                        .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal())
                , REQUEST_GPU_BENCHMARK);
        return true;
    }

    private void resetStatus() {
        // The same two ids are used for the release and for the two setCurrentImageId calls. Each
        // id's current image is set with a null UUID after the status reset.
        final long defaultEffectId = -7L;
        final long defaultShapeId = -1L;
        ViewEngine.getInstance().release(defaultEffectId);
        StatusManager.getInstance().reset();

        StatusManager.getInstance().setCurrentImageId(defaultShapeId, (UUID) null);
        StatusManager.getInstance().setCurrentImageId(defaultEffectId, (UUID) null);
    }

    private final static String STR_TAG = "skinCareView";
    /**
     * Exit targets are tried in order, and the first that applies wins: the finish flag, then the
     * back target class, then ActivityNavigator.navigateBack, then a redirect, then
     * LauncherActivity.
     */
    private final SkinCareCtrl.Listener ctrlListener = new SkinCareCtrl.Listener() {
        @Override
        public void onExit() {

            // Disarms the termination helper before any navigation, including the detached case
            // that returns early.
            runPendingTask();

            if (getActivity() == null) {
                return;
            }
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                // A true BACK_TARGET_FINISH extra just finishes the activity without starting
                // anything.
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                // The back target is a raw Class stored as a serializable extra. It is started
                // from the application context, and then this activity finishes.
                Class cls = (Class) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (cls != null) {
                    intent = new Intent(Globals.getInstance().getApplicationContext(), cls);
                    startActivity(intent);
                    getActivity().finish();
                    return;
                }

                // handle the intent.
                if (ActivityNavigator.navigateBack(getActivity())) {
                    return;
                }
            }

            // Go to the default page.
            if (RedirectHelper.hasRedirect(getActivity())) {
                intent = RedirectHelper.getRedirectIntent(getActivity());
                startActivity(intent);

            } else {
                intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                startActivity(intent);
            }
            // Finishes only after the next activity has been started.
            getActivity().finish();
        }
    };
    
    // Sends the pending benchmark result event once the benchmark is done.
    private static void launchQuickLaunch(){
        // Reports only when the benchmark is done and the preference still asks for a report.
        if(QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()){
            if( QuickLaunchPreferenceHelper.LaunchSettings.shouldReportBenchmark()){
                BenchmarkResultEvent.getInitialId()
                        .setCpuFps(QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps())
                        .setGpuFps(QuickLaunchPreferenceHelper.LaunchSettings.getGpuFps())
                        .send();
                // Marking after send means later calls find shouldReportBenchmark false and do not
                // send again.
                QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarkReported();
            }
        }
    }
    
    /**
     * Disarms the previous helper before replacing it, so the old one is not left armed once the
     * field is overwritten.
     */
    protected final void replacePendingTask(Runnable task) {
        runPendingTask();
        pendingTask = new ExceptionHandlerActivity.UnexpectedTerminationHelper(task);
    }

    /**
     * Does not clear the field. A second call disarms the same helper again.
     */
    protected final void runPendingTask() {
        if (pendingTask != null) {
            pendingTask.disarm();
        }
    }
}
