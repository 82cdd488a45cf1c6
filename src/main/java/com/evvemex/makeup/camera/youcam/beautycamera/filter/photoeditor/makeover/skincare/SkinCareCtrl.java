package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.engine.EngineProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.SkinScoreInputDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrandCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.capture.CaptureResult;
import com.pf.makeupcam.camera.capture.SkinCareCheckListener;
import com.pf.makeupcam.utility.CameraUtils;
import com.torletro.clgpuimage.GPUImage;

import io.reactivex.internal.functions.Functions;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Drives the skin care camera screen of SkinCareFragment: the camera view follows the screen's
 * life cycle and its surface, the back key leaves the screen through the listener, and no key is
 * taken while the screen is not ready. Like AcneCameraCtrl, it opens the front camera once the
 * surface is ready and the screen resumed, hands each preview frame to the camera kernel and
 * listens to the kernel's skin checks: the first frame fit for analysis (face found, in the circle,
 * frontal, lit) is captured and analysed, its scores are saved as a diary record (after the score
 * input dialog when the test setting enables it) and the diary opens.
 */
public class SkinCareCtrl implements SurfaceHolder.Callback, SkinCareCheckListener {

    /** Told when the user leaves the skin care camera. */
    public interface Listener {
        void onExit();
    }

    private final Activity activity;
    private final GPUImageCameraView cameraView;
    private Listener listener;
    private boolean initialized;
    private boolean resumed;
    private boolean surfaceReady;
    private final MakeupCamKernel cameraSession;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final TextView faceCenterWarningText;
    private Camera camera;
    private int cameraId = -1;
    /** Set from the first fit frame until the record is saved: later checks take no second shot. */
    private boolean analyzing;
    /** Loaded while the user scans, as AcneCameraCtrl's, and handed on to the diary under its tag. */
    private final SkinCareBrandCenter brandCenter = new SkinCareBrandCenter();
    private final String brandCenterTag = "SkinCareCtrl" + System.identityHashCode(brandCenter);

    public SkinCareCtrl(Activity activity, BaseSupport support, View rootView, GPUImageCameraView cameraView, Listener listener) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.listener = listener;
        cameraSession = new MakeupCamKernel(cameraView, EngineProvider.get(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        faceCenterWarningText = rootView.findViewById(R.id.faceCenterWaringText);
        rootView.findViewById(R.id.cameraBackButton).setOnClickListener(v -> onKeyDown(KeyEvent.KEYCODE_BACK));
        brandCenter.load().subscribe(Functions.emptyConsumer(), RxSchedulers.LOG_ERROR);
        SkinCareBrandCenter.register(brandCenterTag, brandCenter);
    }

    /** The longest bottom-bar label goes into the sample view, whose text size both labels take. */
    public static void setupBottomBarText(TextView view) {
        String detect = view.getContext().getString(R.string.skin_care_detect_acne);
        String analyze = view.getContext().getString(R.string.skin_care_analyze_skin);
        view.setText(detect.length() >= analyze.length() ? detect : analyze);
    }

    public void initialize() {
        initialized = true;
    }

    public boolean isReady() {
        return initialized && !activity.isFinishing();
    }

    /** True while the camera preview is shown but its surface is not ready yet. */
    public boolean isBusy() {
        return resumed && !surfaceReady;
    }

    public void onStart() {
        cameraView.setVisibility(View.VISIBLE);
    }

    public void onResume() {
        resumed = true;
        cameraView.onResume();
        cameraSession.getLiveMakeupCtrl().onResume();
        startCamera();
    }

    public void onPause() {
        resumed = false;
        cameraView.onPause();
        stopCamera();
    }

    public void onStop() {
        cameraView.setVisibility(View.INVISIBLE);
    }

    public void onDestroy() {
        initialized = false;
        listener = null;
        stopCamera();
        cameraSession.getLiveMakeupCtrl().onDestroy();
    }

    /** The activity died unexpectedly: the camera view is paused so the device is let go. */
    public void onUnexpectedTermination() {
        onPause();
    }

    public boolean onKeyDown(int keyCode) {
        if (!isReady() || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (listener != null) {
            listener.onExit();
        }
        return true;
    }

    public boolean onKeyUp(int keyCode) {
        return isReady() && keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopCamera();
    }

    /** Opens the front camera (the back one when there is none) once the surface is ready and the screen resumed. */
    private void startCamera() {
        if (camera != null || !surfaceReady || !resumed) {
            return;
        }
        cameraId = CameraUtils.getCameraId(0);
        if (cameraId < 0) {
            cameraId = CameraUtils.getCameraId(1);
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("SkinCareCtrl", "open camera " + cameraId, e);
            camera = null;
            return;
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        LiveMakeupCtrl liveMakeupCtrl = cameraSession.getLiveMakeupCtrl();
        liveMakeupCtrl.setCamera(camera, cameraId);
        liveMakeupCtrl.setCameraFacing(CameraUtils.getFacing(cameraId) == 0 ? 1 : 0);
        liveMakeupCtrl.setSkinCareCheckListener(this);
        camera.setPreviewCallback((data, cam) -> {
            if (data == null || data.length < size.width * size.height * 3 / 2) {
                return;
            }
            LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
            frame.data = data;
            frame.width = size.width;
            frame.height = size.height;
            cameraSession.getLiveMakeupCtrl().processFrame(frame);
        });
        try {
            camera.setPreviewDisplay(cameraView.getHolder());
        } catch (IOException e) {
            Log.e("SkinCareCtrl", "preview display", e);
        }
        camera.startPreview();
    }

    private void stopCamera() {
        if (camera == null) {
            return;
        }
        cameraSession.getLiveMakeupCtrl().setSkinCareCheckListener(null);
        cameraSession.getLiveMakeupCtrl().detachCamera();
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** The kernel's check of a frame (it may come off the main thread): a warning, or the shot once the face is fit. */
    @Override
    public void onSkinCareChecked(final SkinCare.SkinCareCheckResult result, final float facePitchAngle) {
        uiHandler.post(() -> {
            if (analyzing || !isReady()) {
                return;
            }
            String message = "";
            if (!result.m_is_face_detected || result.m_face_area_quality == 2) {
                message = activity.getString(R.string.skin_care_keep_your_face_inside_the_circle);
            } else if (result.m_face_area_quality == 1) {
                message = activity.getString(R.string.skin_care_too_far_away);
            } else if (result.m_face_frontal_quality != 2) {
                message = activity.getString(R.string.skin_care_frontal_face_warning);
            } else if (result.m_lighting_quality != 2) {
                message = activity.getString(R.string.skin_care_light_warning);
            }
            faceCenterWarningText.setText(message);
            if (message.isEmpty() && result.m_naked_eye_quality != 0) {
                analyzing = true;
                cameraSession.getLiveMakeupCtrl().capture(captured -> uiHandler.post(() -> analyze(captured)), CameraUtils.getFacing(cameraId) == 0, true);
            }
        });
    }

    /** Analyses the shot; the record is saved at once, or once the score input dialog (a test setting) is closed. */
    private void analyze(CaptureResult captured) {
        final SkinCare.SkinAnalysisReport report = cameraSession.getLiveMakeupCtrl().analyzeSkin(captured);
        if (report == null || activity.isFinishing()) {
            analyzing = false;
            return;
        }
        final SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
        record.date = record.time = new Date();
        File photo = new File(activity.getFilesDir(), "skincare/" + record.uid + ".jpg");
        Bitmap image = captured.getOriginalImage();
        record.avatarUrl = record.originalUrl = "";
        try {
            if (image != null && (photo.getParentFile().isDirectory() || photo.getParentFile().mkdirs())) {
                Bitmaps.Writer.DEFAULT.write(image, photo);
                record.avatarUrl = record.originalUrl = photo.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e("SkinCareCtrl", "save photo", e);
        }
        if (TestConfigHelper.getInstance().isEnableSkinCareScoreInputDialog()) {
            SkinScoreInputDialog dialog = new SkinScoreInputDialog(activity, report);
            dialog.setOnDismissListener(d -> saveAndOpenDiary(record, report));
            dialog.show();
        } else {
            saveAndOpenDiary(record, report);
        }
    }

    private void saveAndOpenDiary(SkinCareDaily.SkinRecord record, SkinCare.SkinAnalysisReport report) {
        record.skinAge = report.skin_age;
        record.totalScore = report.total_score;
        record.spot = report.spot_report;
        record.wrinkle = report.wrinkle_report;
        record.texture = report.texture_report;
        record.darkCircle = report.dark_circle_report;
        SkinCareDaily.saveRecord(record);
        analyzing = false;
        stopCamera();
        ActivityNavigator.openSkinCareDaily(activity, false, SkinCareDaily.Score.ALL, CameraUtils.getFacing(cameraId) == 0, brandCenterTag, true);
    }
}
