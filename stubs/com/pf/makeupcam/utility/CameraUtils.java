package com.pf.makeupcam.utility;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;

import com.pf.pfcamera.camera.PreviewSize;

/** Stands in for the maker's makeup camera library: helpers over the platform (Camera1) camera. */
public final class CameraUtils {
    private CameraUtils() {
    }

    /** The id of the first camera facing that way, or -1. */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** The info of the first camera facing that way, or null. */
    public static Camera.CameraInfo findCameraInfo(int facing) {
        int id = findCameraId(facing);
        return id < 0 ? null : getCameraInfo(id);
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info;
    }

    public static int getCameraFacing(int cameraId) {
        return getCameraInfo(cameraId).facing;
    }

    /** The preview rotation for the display rotation (a Surface.ROTATION_* value), mirrored for front cameras. */
    public static int getDisplayOrientation(int displayRotation, int cameraId) {
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        Camera.CameraInfo info = getCameraInfo(cameraId);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
    }

    public static boolean isAutoFocusSupported(Camera.Parameters parameters) {
        return parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public static boolean isContinuousPictureSupported(Camera.Parameters parameters) {
        return parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Crops an NV21 frame to the rectangle (its edges rounded down to even numbers) in place, as the
     * callers use it: the cropped frame fills the start of the same buffer, which is returned.
     */
    public static byte[] cropNV21(byte[] data, int width, int height, Rect rect) {
        int left = rect.left & ~1;
        int top = rect.top & ~1;
        int w = (rect.width()) & ~1;
        int h = (rect.height()) & ~1;
        // Each row moves to a place at or before its own, so no row is overwritten before it is read.
        for (int y = 0; y < h; y++) {
            System.arraycopy(data, (top + y) * width + left, data, y * w, w);
        }
        int uv = width * height;
        for (int y = 0; y < h / 2; y++) {
            System.arraycopy(data, uv + (top / 2 + y) * width + left, data, w * h + y * w, w);
        }
        return data;
    }

    /** The encoding size that best fits the pixel budget, with its estimated frame rate from the VGA rate. */
    public static LiveMakeupBenchmark.Result estimateBenchmark(int facing, float vgaFps, float maxArea) {
        LiveMakeupBenchmark.EncodingProfile best = LiveMakeupBenchmark.EncodingProfile.VGA;
        for (LiveMakeupBenchmark.EncodingProfile p : LiveMakeupBenchmark.EncodingProfile.values()) {
            if (p.width * p.height <= maxArea) {
                best = p;
            }
        }
        return new LiveMakeupBenchmark.Result(new PreviewSize(best.width, best.height),
                LiveMakeupBenchmark.estimateFps(vgaFps, best.width * best.height, 0f));
    }

    /** A result as "WIDTHxHEIGHT@FPS". */
    public static String toSettingString(LiveMakeupBenchmark.Result result) {
        return result.previewSize.width + "x" + result.previewSize.height + "@" + result.fps;
    }

    /** Keeps the screen on while the camera screen runs. */
    public static void prepareActivity(android.app.Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /** Undoes prepareActivity. */
    public static void restoreActivity(android.app.Activity activity) {
        activity.runOnUiThread(() -> activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    /** A benchmark result as a score: its frame rate, rounded. */
    public static int toScore(LiveMakeupBenchmark.Result result) {
        return Math.round(result.fps);
    }

    /** Whether the (back) camera can light a torch. */
    public static boolean isFlashSupported(boolean backCamera, Camera.Parameters parameters) {
        java.util.List<String> modes = parameters.getSupportedFlashModes();
        return backCamera && modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /** Camera info is read on demand: nothing to prepare. */
    public static void init(android.app.Activity activity) {
    }

    /** The id of the camera by the library's facing index: 0 front, 1 back; -1 when absent. */
    public static int getCameraId(int facingIndex) {
        return findCameraId(facingIndex == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** The library's facing index of a camera: 0 front, 1 back. */
    public static int getFacing(int cameraId) {
        return getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1;
    }

    public static LiveMakeupBenchmark.Result findBestSetting(int facing, float vgaFps, float maxArea) {
        return estimateBenchmark(facing, vgaFps, maxArea);
    }
}
