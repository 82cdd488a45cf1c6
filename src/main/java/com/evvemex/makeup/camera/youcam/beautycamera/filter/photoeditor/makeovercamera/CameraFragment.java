/*
 * Scans the back camera's preview frames for a barcode, one frame at a time, and passes a decoded
 * code to a product lookup. The camera opens only while the fragment is resumed and its surface
 * exists. onResume and surfaceCreated both call openCamera, and whichever comes second opens it;
 * onPause and surfaceDestroyed close it. Each accepted frame is decoded on a computation thread,
 * and the code is looked up on an I/O thread. The result comes back on the main thread to
 * onBarcodes or onLookupError. The busy flag is shared by all of these and stays set until
 * scanning may go on, so later frames are dropped meanwhile.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import w.dialogs.AlertDialog;

/**
 * The barcode camera: scans the back camera's preview for a product barcode, looks the code up,
 * and enters the exclusive (barcode) mode with the product it names.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CameraFragment";
    /**
     * Reused for every frame; busy keeps decodes one at a time, so two threads never use it at
     * once.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final AtomicBoolean busy = new AtomicBoolean();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_barcode_camera, container, false);
        ((SurfaceView) view.findViewById(R.id.barcodeCameraSurface)).getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops any pending decode or lookup from delivering its result to a destroyed fragment.
        disposables.dispose();
        super.onDestroy();
    }

    /** Lets the camera go and leaves the screen. */
    public void release() {
        // Released here so the camera is free before the activity finishes; the later onPause then
        // finds it null and does nothing.
        closeCamera();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void openCamera() {
        // Both the surface and the resumed state are needed, and a second call while the camera is
        // open does nothing.
        if (camera != null || holder == null || !isResumed()) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "openCamera", e);
            // Releases a camera that opened but failed a later step; if Camera.open itself threw,
            // camera is still null and this returns at once.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        // Cleared first so no frame is delivered for a camera that is being released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Only the frame that flips busy from false to true is scanned; frames that arrive while
        // it is decoded or looked up are skipped.
        if (data == null || !busy.compareAndSet(false, true)) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        disposables.add(Single.fromCallable(() -> decode(data, size.width, size.height))
                .subscribeOn(Schedulers.computation())
                .flatMap(code -> Single.fromCallable(() -> RequestBuilderHelper
                        .fetchBarcodes(Collections.singletonList(code), Locale.getDefault().toString()).build().call())
                        .subscribeOn(Schedulers.io()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onBarcodes, this::onLookupError));
    }

    private String decode(byte[] data, int width, int height) throws NotFoundException {
        // The first width*height bytes of the preview frame are read as luminance, over the whole
        // frame and without mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // When no code is found this throws NotFoundException, which reaches onLookupError and
            // lets the next frame be scanned.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } finally {
            // Clears the reader's decode state whether or not a code was found, because the next
            // frame reuses the reader.
            reader.reset();
        }
    }

    /** A known product enters barcode mode; an unknown code says the item does not exist, then scanning goes on. */
    private void onBarcodes(BarcodesResponse response) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            busy.set(false);
            return;
        }
        // busy stays set while the message shows, and dismissing it resumes scanning.
        if (response.getBarcodes().isEmpty()) {
            showMessage(R.string.common_error_item_does_not_exist);
            return;
        }
        // Scanning stops before the mode is entered. On failure, openCamera reopens the camera
        // only if the screen is still resumed with a surface, and closing the error dialog resumes
        // scanning.
        closeCamera();
        disposables.add(ExclusiveModeUnit.enterFromBarcode(activity, response.getBarcodes().get(0))
                .subscribe(() -> Log.d(TAG, "barcode mode entered"), e -> {
                    Log.e(TAG, "enterFromBarcode", e);
                    openCamera();
                    showMessage(SkuDownloader.getErrorResId(e));
                }));
    }

    /** A frame without a code lets scanning go on; a failed lookup shows the network message first. */
    private void onLookupError(Throwable error) {
        // A network failure of the lookup is shown and waits for the dialog. A decode miss
        // (NotFoundException), any other error, or a missing activity resets busy at once.
        if (error instanceof IOException && getActivity() != null) {
            showMessage(SkuDownloader.getErrorResId(error));
        } else {
            busy.set(false);
        }
    }

    /** Scanning goes on once the message is closed. */
    private void showMessage(int messageId) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setDefaultStyle().setMessage(messageId)
                .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).create();
        // Any dismissal, by the button or otherwise, lets the next frame be scanned.
        dialog.setOnDismissListener(d -> busy.set(false));
        dialog.show();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later onResume cannot open the camera onto a destroyed surface.
        this.holder = null;
        closeCamera();
    }
}
