package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.os.Build;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.android.DeviceUtils;
import com.pf.makeupcam.utility.CameraDeviceUtils;

/**
 * Class to implement multiple feature checks for camera
 */
public final class CameraFeatures {
    private static boolean supported;

    /**
     * Null device info counts as not high-end, so the device is reported unsupported.
     */
    public static boolean isSupportedDevice() {
        Integer value = Globals.getDeviceInfoInt();
        boolean highEnd = value != null && value >= 1000000;
        return CameraDeviceUtils.enabled && !CameraDeviceUtils.isBlacklisted() && highEnd;
    }

    public static boolean isHighEndDevice() {
        Integer value = Globals.getDeviceInfoInt();
        boolean highEnd = value != null && value >= 1000000;
        // Uses the same high-end check, plus API 23 or later, not blacklisted, not an old device,
        // and not in consultation (brand) mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CameraDeviceUtils.isBlacklisted()
                && !CameraDeviceUtils.isOldDevice()
                && highEnd
                && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
    }

    // Uses the benchmark score of the preferred camera when one exists, the device info otherwise
    public static void refresh() {
        boolean quickLaunch = QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone();
        float threshold = PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false)
                ? QuickLaunchPreferenceHelper.LaunchSettings.getBackCameraScore()
                : QuickLaunchPreferenceHelper.LaunchSettings.getFrontCameraScore();

        // Without a benchmark result, the CPU max frequency decides: null fails, and 1500000 or
        // below passes. With a result, a score below 10.0 passes.
        if (!quickLaunch) {
            Integer deviceInfo = DeviceUtils.getCpuMaxFrequency();
            supported = deviceInfo != null && deviceInfo <= 1500000;
        } else {
            supported = threshold < 10.0f;
        }
    }

    /**
     * Stays false until refresh() has run.
     */
    public static boolean isLowPerformance() {
        return supported;
    }

    /** The one-to-one video call needs Lollipop or later. */
    public static boolean isOneOnOneSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
