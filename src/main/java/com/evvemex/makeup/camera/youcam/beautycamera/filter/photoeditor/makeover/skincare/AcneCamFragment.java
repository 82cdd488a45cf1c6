/*
 * Runs the acne camera view. Once the activity exists, it builds an AcneCameraCtrl around the GPU
 * camera view, registers the controller as the surface holder callback, and arms a termination
 * helper that stops the camera. When the controller reports close, its callback picks the next
 * screen from intent extras, back navigation or a redirect. Resume, pause, destroy, back presses
 * and new intents are passed to the controller when it exists, and resume and pause record the
 * acneCamPage tag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExceptionHandlerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.pf.makeupcam.camera.GPUImageCameraView;

public class AcneCamFragment extends Fragment {
    private View rootView;
    private GPUImageCameraView cameraView;
    private AcneCameraCtrl cameraCtrl;
    private ExceptionHandlerActivity.UnexpectedTerminationHelper terminationHelper;
    /**
     * Disarms the termination helper first, then takes the first target that applies: a
     * finish-only extra, a target-class extra, a successful navigateBack, a redirect, or else
     * LauncherActivity.
     */
    private final AcneCameraCtrl.ImageReadyListener closeListener = new AcneCameraCtrl.ImageReadyListener() {
        @Override
        public void onClose() {
            AcneCamFragment.this.disarmTerminationHelper();
            // A detached fragment has no activity, so nothing happens then.
            if (AcneCamFragment.this.getActivity() != null) {
                Intent intent = AcneCamFragment.this.getActivity().getIntent();
                if (intent != null) {
                    if (intent.getBooleanExtra(AcneCamFragment.this.getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        AcneCamFragment.this.getActivity().finish();
                        return;
                    }
                    // The extra is cast directly to Class; when it is absent, navigateBack is
                    // tried next.
                    Class serializableExtra = (Class) intent.getSerializableExtra(AcneCamFragment.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                    if (serializableExtra != null) {
                        AcneCamFragment.this.startActivity(new Intent(Globals.getInstance().getApplicationContext(), serializableExtra));
                        AcneCamFragment.this.getActivity().finish();
                        return;
                    } else if (ActivityNavigator.navigateBack(AcneCamFragment.this.getActivity())) {
                        return;
                    }
                }
                // Reached when there is no intent or when none of its targets applied.
                if (RedirectHelper.hasRedirect(AcneCamFragment.this.getActivity())) {
                    AcneCamFragment.this.startActivity(RedirectHelper.getRedirectIntent(AcneCamFragment.this.getActivity()));
                } else {
                    AcneCamFragment.this.startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
                }
                AcneCamFragment.this.getActivity().finish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.cameraCtrl != null) {
            this.cameraCtrl.onResume();
        }
        StatusManager.getInstance().setCurrentTag("acneCamPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.cameraCtrl != null) {
            this.cameraCtrl.onPause();
        }
        // Resume sets acneCamPage as the current tag on StatusManager, while pause stores it as
        // pending on Globals.
        Globals.getInstance().setPendingTag("acneCamPage");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautyCircleSetup.ensureInitialized();
        // The returned instance is discarded; the call only makes sure the manager exists before
        // the controller is built.
        BeautifierManager.getInstance();
        // The helper is armed before the controller exists, so its task checks for null.
        setTerminationHandler(new Runnable() {
            @Override
            public void run() {
                if (AcneCamFragment.this.cameraCtrl != null) {
                    AcneCamFragment.this.cameraCtrl.stopCamera();
                }
            }
        });
        this.cameraView = (GPUImageCameraView) this.rootView.findViewById(R.id.cameraGLSurfaceView);
        // The host activity is cast to BaseSupport, so an activity of another type throws
        // ClassCastException here.
        this.cameraCtrl = new AcneCameraCtrl(getActivity(), (BaseSupport) getActivity(), this.rootView, this.cameraView, this.closeListener);
        this.cameraCtrl.create();
        // The callback is added after create(), so surface events reach a controller that has
        // already been created.
        this.cameraView.getHolder().addCallback(this.cameraCtrl);
    }

    protected final void setTerminationHandler(Runnable task) {
        // Disarming the previous helper first keeps a replaced helper from staying armed.
        disarmTerminationHelper();
        this.terminationHelper = new ExceptionHandlerActivity.UnexpectedTerminationHelper(task);
    }

    protected final void disarmTerminationHelper() {
        // Does nothing when no helper has been set yet.
        if (this.terminationHelper != null) {
            this.terminationHelper.disarm();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cameraCtrl != null) {
            this.cameraCtrl.onDestroy();
        }
    }

    public boolean isCameraReady() {
        // Returns false when there is no controller; AcneCamActivity skips its base back handling
        // only when this is true.
        return this.cameraCtrl != null && this.cameraCtrl.handleBackPressed();
    }

    public void handleNewIntent(Intent intent) {
        if (this.cameraCtrl != null) {
            this.cameraCtrl.handleNewIntent(intent);
        }
    }
}
