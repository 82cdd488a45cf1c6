package com.pf.common.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.pf.common.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;

/** Stands in for the maker's device queries: memory, CPU, form factor, emulator and test runs. */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    public static boolean isAutomatedTest() {
        return ActivityManager.isUserAMonkey() || ActivityManager.isRunningInTestHarness();
    }

    /** Total RAM in kilobytes, or null when unknown. */
    public static Long getRamSize() {
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem > 0 ? info.totalMem / 1024 : null;
    }

    public static Integer getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The highest CPU frequency in kHz over all cores, or null when the system doesn't say. */
    public static Integer getCpuMaxFrequency() {
        Integer max = null;
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                int v = Integer.parseInt(r.readLine().trim());
                max = max == null ? v : Math.max(max, v);
            } catch (Exception unreadable) {
                // this core reports no frequency
            }
        }
        return max;
    }

    public static Integer getDeviceInfo() {
        return getCpuMaxFrequency();
    }

    public static boolean isTablet() {
        return (AppContext.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** At least 3 GB of RAM and 4 cores. */
    public static boolean isHighEndDevice() {
        Long ram = getRamSize();
        return ram != null && ram >= 3L * 1024 * 1024 && getCpuCoreCount() >= 4;
    }

    /** The hardware address of wlan0 as hex pairs, or "" when the system hides it. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        return "";
    }
}
