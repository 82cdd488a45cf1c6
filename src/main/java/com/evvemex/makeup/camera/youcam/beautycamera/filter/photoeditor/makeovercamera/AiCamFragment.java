/*
 * Runs a capture-and-scan screen: a live camera preview, a shutter button that takes one photo,
 * and an upload of that photo whose answer opens the makeup camera on a matching look or product.
 * The picture is downsampled, rotated, exported to a file and sent with the c_id, rev and classRev
 * read from the launching intent; the file is deleted once the request ends. The uploadTask,
 * loadingDialog, cameraListener and retryCount fields are shared between the lifecycle callbacks,
 * the button handlers and the async result. onActivityCreated must run readIntentExtras before
 * bindViews, and preview restarts are skipped while an upload is in flight.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.RedirectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAiCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExceptionHandlerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.pf.cameraview.BaseCamera;
import com.pf.cameraview.TextureViewCamera;
import com.pf.cameraview.utils.CameraConfigs;
import com.pf.cameraview.utils.PictureCallback;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ViewGroupFinder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;

import w.dialogs.AlertDialog;
import w.dialogs.DialogCallback;

/**
 * The fragment must be hosted by an activity implementing BaseSupport for the capture dialog and
 * the upload subscription to work, since both call through host.
 */
public class AiCamFragment extends Fragment {
    static private final String TAG = AiCamFragment.class.getSimpleName();
    /**
     * Opened by showCapturing and closed on back, on a capture failure, on resume when no upload
     * is running, and in doFinally of the upload chain.
     */
    private ViewSession loadingDialog;
    /**
     * Non-null and not yet disposed means an upload is in flight; isUploading and navigateBack
     * both rely on this.
     */
    private Disposable uploadTask;
    private BaseCamera cameraView;
    private View shotButton;
    private View backButton;
    private View rootView;
    private View shadowView;
    private View transferingText;
    private View snapHintText;
    private TextView topBarTitle;
    private String cId;
    private String rev;
    private String classRev;
    private boolean preview;
    private BaseSupport host;
    /**
     * Each start attempt creates and registers a new listener, so this always refers to the one
     * attached most recently.
     */
    private BaseCamera.CameraLiveViewEventsListener cameraListener;

    /**
     * Created once in onActivityCreated and disarmed in onDestroy.
     */
    private ExceptionHandlerActivity.UnexpectedTerminationHelper recoveryAction;

    /**
     * Any helper that is already held is disarmed before it is replaced, so only the newest
     * runnable stays armed.
     */
    private final void setRecoveryAction(Runnable runnable) {
        runRecoveryAction();
        recoveryAction = new ExceptionHandlerActivity.UnexpectedTerminationHelper(runnable);
    }

    private final void runRecoveryAction() {
        if (recoveryAction != null) {
            recoveryAction.disarm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.info(TAG, getClass().getName() + " Lifecycle: onCreateView");

        rootView = inflater.inflate(R.layout.fragment_ai_cam, container, false);

        return rootView;
    }

    /**
     * host stays null if the activity is not a BaseSupport.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof BaseSupport) {
            host = (BaseSupport) getActivity();
        }

        // Extras are read first because bindViews uses the preview flag to show or hide the
        // preview label.
        readIntentExtras();
        bindViews();
        AiCamFragment self = this;
        // The runnable only stops the camera, through a local reference to this fragment.
        setRecoveryAction(
                () -> self.stopCamera()
        );
    }

    private void stopCamera() {
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While an upload is running the preview is not restarted and the dialog is left open, so
        // returning to the screen does not disturb the pending scan.
        if (!isUploading()) {
            if (loadingDialog != null) {
                loadingDialog.close();
            }
            startCameraPreview();
            new YMKAiCamEvent(YMKAiCamEvent.Operation.SHOW).send();
        }
        // Resetting here gives each resume the full budget of three automatic camera restarts.
        retryCount = 3;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cameraView != null) {
            cameraView.stop();
        }
    }

    @Override
    public void onDestroy() {
        runRecoveryAction();
        super.onDestroy();
    }


    /**
     * Used both to block preview restarts and to turn the back action into a cancel.
     */
    private boolean isUploading() {
        return uploadTask != null && !uploadTask.isDisposed();
    }

    /**
     * The back action has two modes: during an upload it only cancels the upload and returns to a
     * live preview; otherwise it leaves the screen.
     */
    public void navigateBack() {
        if (isUploading()) {
            uploadTask.dispose();
            this.startCameraPreview();
            if (loadingDialog != null) {
                loadingDialog.close();
            }
            return;
        }
        // Destinations are tried in order: the finish flag, an explicit back class,
        // ActivityNavigator, a redirect, and finally the launcher; the first that applies wins and
        // the activity is finished.
        if (ActivityChecker.isAlive(getActivity())) {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                    getActivity().finish();
                    return;
                }

                // The back class is carried as a Serializable Class extra and started from the
                // application context.
                Class<?> cls = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (cls != null) {
                    startActivity(new Intent(Globals.getInstance().getApplicationContext(), cls));
                    getActivity().finish();
                    return;
                }

                // If ActivityNavigator handled the back step the activity is left for it to manage
                // and is not finished here.
                if (ActivityNavigator.navigateBack(getActivity())) {
                    return;
                }
            }
            if (RedirectHelper.hasRedirect(getActivity())) {
                startActivity(RedirectHelper.getRedirectIntent(getActivity()));
            } else {
                startActivity(new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class));
            }
            getActivity().finish();
        }
    }

    /**
     * The modal dialog is opened only when permissions pass, but the shadow, the transferring text
     * and the disabled shutter are shown in every case.
     */
    private void showCapturing() {

        // Pressing back on the dialog goes through navigateBack, which cancels the upload instead
        // of leaving the screen.
        if (PermissionChecker.check(getActivity()).pass()) {
            loadingDialog = (ViewSession) host.openSession(0L, 0);
            loadingDialog.setVisible(true);
            loadingDialog.attachView(ViewGroupFinder.findView(getActivity(), R.id.cameraBackButton));
            loadingDialog.showDialog(
                    new DialogCallback() {
                        @Override
                        public boolean onBackPressed() {
                            navigateBack();
                            return false;
                        }
                    });
        }

        shadowView.setVisibility(View.VISIBLE);
        showTransferring();
        // Disabling and dimming the shutter stops a second takePicture before the first result is
        // handled; hideCapturing undoes both.
        shotButton.setClickable(false);
        shotButton.setAlpha(0.5f);
    }

    /**
     * Called at the end of startCameraPreview, so every successful restart of the preview also
     * restores the idle UI.
     */
    private void hideCapturing() {

        shadowView.setVisibility(View.GONE);
        showSnapHint();
        backButton.setVisibility(View.VISIBLE);
        shotButton.setClickable(true);
        shotButton.setAlpha(1.0f);
    }

    /**
     * The OK button does nothing itself; closing the dialog in any way restarts the preview
     * through the dismiss listener.
     */
    private void showErrorDialog(int messageId) {

        if (ActivityChecker.isAlive(getActivity())) {

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setNoTitle()
                    .setPositiveButton(R.string.dialog_Ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .setMessage(messageId)
                    .create();
            // Dismissal calls startCameraPreview, which also runs hideCapturing, so the shutter
            // becomes usable again after an error.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    startCameraPreview();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Missing string extras stay null and are passed unchanged to the scan request and to the back
     * intent built in handleResult.
     */
    private void readIntentExtras() {
        if (ActivityChecker.isAlive(getActivity())) {
            Intent activityIntent = getActivity().getIntent();
            cId = activityIntent.getStringExtra("c_id");
            rev = activityIntent.getStringExtra("rev");
            classRev = activityIntent.getStringExtra("classRev");
            preview = activityIntent.getBooleanExtra("preview", false);
        }
    }

    /**
     * Both click listeners are attached here, so this must run after onCreateView has set
     * rootView.
     */
    private void bindViews() {
        cameraView = (BaseCamera) rootView.findViewById(R.id.ai_cam_camera_view);
        shotButton = rootView.findViewById(R.id.ai_cam_shot_button);

        shotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shot is ignored when the camera has no controller yet.
                if (cameraView != null && cameraView.getController() != null) {
                    showCapturing();

                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SNAP_POSTER).send();

                    // A synchronous failure from takePicture closes the dialog and shows a retry
                    // message; the dialog's dismissal brings the preview back.
                    try {
                        cameraView.getController().takePicture(captureCallback);
                    } catch (Throwable e) {
                        Log.info(TAG, "", e);
                        if (loadingDialog != null) {
                            loadingDialog.close();
                        }
                        showErrorDialog(R.string.please_try_again);
                    }
                }
            }
        });
        backButton = rootView.findViewById(R.id.cameraBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        shadowView = rootView.findViewById(R.id.ai_cam_shadow_view);
        transferingText = rootView.findViewById(R.id.ai_cam_transfering_text);
        snapHintText = rootView.findViewById(R.id.ai_cam_snap_hint_text);
        topBarTitle = (TextView) rootView.findViewById(R.id.ai_cam_top_bar_title);

        // The preview label is shown only when the launching intent set preview to true.
        rootView.findViewById(R.id.ai_cam_preview_text)
                .setVisibility(
                        preview
                                ? View.VISIBLE
                                : View.GONE);
    }

    /**
     * The preview is started only with permissions granted, and only if it is not already running.
     */
    private void startCameraPreview() {

        if (PermissionChecker.check(getActivity()).pass()) {

            if (cameraView != null) {
                // An error here retries after one second without spending retryCount, so the first
                // failure always gets a retry.
                cameraListener = new BaseCamera.CameraLiveViewEventsListener() {
                    @Override
                    public void onStarted(BaseCamera camera) {
                        retryCount = 3;
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.info(TAG, "", e);
                        if (cameraView != null) {
                            cameraView.stop();
                        }
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCameraWithRetry();
                            }
                        }, 1000L);
                    }

                    @Override
                    public void onStopped(BaseCamera camera) {

                    }
                };
                ((TextureViewCamera) cameraView).setCameraLiveViewEventsListener(cameraListener);
                try {
                    // The isStarted check avoids restarting a camera that is already running, for
                    // example on a resume after a dialog.
                    if (!cameraView.isStarted()) {
                        cameraView.start(CameraConfigs.forActivity(getActivity()));
                    }
                } catch (Throwable e) {
                    Log.info(TAG, "", e);
                    if (cameraListener != null) {
                        cameraListener.onError(e);
                    }
                }
            }
            // This runs even when cameraView is null, as long as permissions pass.
            hideCapturing();
        }
    }

    /**
     * With the starting value 3, a first failure in startCameraPreview followed by failures on
     * each retry gives 2, 1, then 0, so the camera is tried four times before the timeout dialog
     * appears.
     */
    private int retryCount = 3;

    /**
     * Unlike startCameraPreview, this always calls start, because the failed camera was stopped
     * before the retry was scheduled.
     */
    private void startCameraWithRetry() {
        if (PermissionChecker.check(getActivity()).pass() && cameraView != null) {
            cameraListener = new BaseCamera.CameraLiveViewEventsListener() {
                @Override
                public void onStarted(BaseCamera camera) {
                    retryCount = 3;
                }

                @Override
                public void onError(Throwable e) {
                    Log.info(TAG, "", e);
                    if (cameraView != null) {
                        cameraView.stop();
                    }
                    // Only failures seen by this listener use up the budget, and a successful
                    // onStarted restores it to 3.
                    retryCount--;
                    if (retryCount > 0) {
                        AppContext.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startCameraWithRetry();
                            }
                        }, 1000L);
                    } else {
                        // When the budget is spent, dismissing the timeout dialog calls
                        // startCameraPreview, which begins a new round of retries.
                        if (ActivityChecker.isAlive(getActivity())) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setNoTitle()
                                    .setPositiveButton(R.string.dialog_Ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .setMessage(R.string.camera_take_picture_time_out)
                                    .create();
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    startCameraPreview();
                                }
                            });
                            alertDialog.show();
                        }
                    }
                }

                @Override
                public void onStopped(BaseCamera camera) {

                }
            };
            ((TextureViewCamera) cameraView).setCameraLiveViewEventsListener(cameraListener);
            try {
                // A synchronous start failure goes through the same onError path as an
                // asynchronous one, so it also counts against retryCount.
                cameraView.start(CameraConfigs.forActivity(getActivity()));
            } catch (Throwable e) {
                Log.info(TAG, "", e);
                if (cameraListener != null) {
                    cameraListener.onError(e);
                }
            }
        }
    }

    /**
     * The result's shorter side is scaled to exactly 256 pixels while the aspect ratio of the
     * source is kept.
     */
    private Bitmap decodeSampled(byte[] data) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Decode bitmap with inSampleSize set
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // Calculate inSampleSize
        int sampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Both sides are halved before each test, so the loop stops once either one would fall
        // below 256. For a 4000x3000 JPEG the loop passes at 2000x1500, 1000x750 and 500x375, then
        // stops at a width of 250, which leaves sampleSize at 8 and gives a decode of about
        // 500x375.
        while ((width /= 2) >= 256 && (height /= 2) >= 256) {
            sampleSize *= 2;
        }
        decodeOptions.inMutable = true;
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);

        // Scale so that the shorter side becomes 256
        int widthRet = 0, heightRet = 0;
        // The target size uses the original bounds rather than the sampled bitmap. For 4000x3000
        // the height becomes 256 and the width 4000*256/3000 = 341, so the result is 341x256.
        if (options.outWidth > options.outHeight) {
            heightRet = 256;
            widthRet = options.outWidth * heightRet / options.outHeight;
        } else {
            widthRet = 256;
            heightRet = options.outHeight * widthRet / options.outWidth;
        }
        return Bitmap.createScaledBitmap(temp, widthRet, heightRet, true);
    }

    /**
     * Only onJpegPicture does any work; the other callbacks are empty.
     */
    private PictureCallback captureCallback = new PictureCallback() {
        @Override
        public void onShutter() {

        }

        @Override
        public void onRawPicture(byte[] picture) {

        }

        // Nothing happens if the activity is gone by the time the JPEG arrives.
        @Override
        public void onJpegPicture(byte[] picture) {

            if (!ActivityChecker.isAlive(getActivity())) {
                return;
            }

            // The pipeline runs in this order: decode and rotate, pair with the default export
            // format, export to a file, upload and scan. Results come back on the main thread, and
            // the dialog is closed whether the upload succeeds, fails or is cancelled.
            uploadTask = Single.fromCallable(() -> decodeRotated(picture))
                    .map(this::toPair)
                    .map(Globals.getInstance().getExporter().exportFunction)
                    .flatMap((Function<File, SingleSource<LookItem>>) this::uploadFile)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(this::closeLoadingDialog)
                    .subscribe((LookItem item) -> handleResult(item),
                            (Throwable e) -> handleError(e));
            // Registering with the host lets the activity dispose the upload along with its other
            // subscriptions.
            host.addDisposable(uploadTask);
        }

        // A 90-degree rotation swaps the sides, so a 341x256 sample becomes 256x341.
        private Bitmap decodeRotated(byte[] picture) throws Exception {
            Bitmap pic = decodeSampled(picture);
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            return Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), matrix, true);
        }

        private Pair<Bitmap, Exporter.ExportFormat> toPair(Bitmap bitmap) throws Exception {
            return Pair.create(bitmap, Exporter.ExportFormat.DEFAULT);
        }

        private SingleSource<LookItem> uploadFile(File file) throws Exception {
            // The preview is stopped once the file exists, before the request is sent.
            cameraView.stop();
            NetworkFile.UploadFile fileInfo = NetworkFile.prepareUpload(file.getAbsolutePath(), (FileMetadata) null);
            // When preparing the upload fails, an error is returned instead of being thrown, so it
            // reaches handleError like any network failure.
            if (fileInfo == null) {
                return Single.error(new IOException("Prepare file for uploading failed!"));
            }
            // Attached with doFinally to the request only, so the exported file is deleted on
            // success, on failure and on cancel, but not when preparing the upload fails.
            Action deleteFile = () -> deleteFile(file);
            return RequestBuilderHelper.scanPhoto(cId, rev, classRev, fileInfo)
                    .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                    .doFinally(deleteFile);
        }

        // Exporter is told about the deletion only when it succeeds, and any exception is
        // swallowed so cleanup cannot replace the real result or error.
        private void deleteFile(File file) throws Exception {
            try {
                String filePath = file.getAbsolutePath();
                if (file.delete()) {
                    Exporter.notifyFileDeleted(filePath);
                }
            } catch (Throwable ignore) {
            }
        }

        // Runs on every ending of the chain, including disposal from navigateBack.
        private void closeLoadingDialog() throws Exception {
            if (loadingDialog != null) {
                loadingDialog.close();
            }
        }

        // Nothing happens if the permission check fails at the time the result arrives.
        private void handleResult(LookItem item) throws Exception {
            if (PermissionChecker.check(getActivity()).pass()) {
                PreferenceHelper.setAiCamFirstTime(false);

                //To setup Back Intent
                Intent backTarget = new Intent(AppContext.get(), getActivity().getClass());
                // The back target repeats this screen's extras, so returning from the camera
                // reopens the scanner with the same c_id, rev, classRev and preview flag.
                backTarget.putExtra("preview", preview);
                ActivityNavigator.putExtra(backTarget, "c_id", cId);
                ActivityNavigator.putExtra(backTarget, "rev", rev);
                ActivityNavigator.putExtra(backTarget, "classRev", classRev);

                // The back target is nested in the intent handed to ActivityNavigator.openCamera.
                Intent intent = new Intent();
                intent.putExtra(getString(R.string.BACK_TARGET_INTENT), backTarget);
                // A look GUID takes priority; the product branch is used only when the look GUID
                // is empty and both skuType and skuGuid are present.
                if (!TextUtils.isEmpty(item.lookGuid)) {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                    ActivityNavigator.putExtra(intent, "Guid", item.lookGuid);
                    ActivityNavigator.openCamera(getActivity(), intent);
                    getActivity().overridePendingTransition(0, 0);
                } else if (!TextUtils.isEmpty(item.skuType) && !TextUtils.isEmpty(item.skuGuid)) {
                    YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.AI_CAM);
                    new YMKAiCamEvent(YMKAiCamEvent.Operation.SCAN_SUCCESS).send();
                    ActivityNavigator.putExtra(intent, "SkuType", item.skuType);
                    ActivityNavigator.putExtra(intent, "SkuGuid", item.skuGuid);
                    ActivityNavigator.putExtra(intent, "SkuItemGuid", item.skuItemGuid);
                    ActivityNavigator.putExtra(intent, "PatternGuid", item.patternId);
                    SkuUnit.selectSku(item.skuGuid);
                    ActivityNavigator.openCamera(getActivity(), intent);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    // A response with neither a look nor a complete product match is treated as a
                    // failed scan and shows the retry message.
                    showErrorDialog(R.string.please_try_again);
                }
            }
        }

        // When the network is unavailable, that message is shown instead of the generic retry
        // prompt.
        private void handleError(Throwable e) throws Exception {
            Log.d(TAG, "", e);
            showErrorDialog(YMKNetworkAPI.isNetworkAvailable() ? R.string.please_try_again : R.string.network_not_available);
        }
    };

    /**
     * Swaps the hint for the transferring text with a fade-in.
     */
    private void showTransferring() {
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        transferingText.startAnimation(fadeIn);
        transferingText.setVisibility(View.VISIBLE);
        snapHintText.setVisibility(View.GONE);
    }

    /**
     * The reverse of showTransferring: the transferring text is hidden and the snap hint fades in.
     */
    private void showSnapHint() {
        transferingText.setVisibility(View.GONE);
        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.bc_fade_in);
        snapHintText.startAnimation(fadeIn);
        snapHintText.setVisibility(View.VISIBLE);
    }
}
