/*
 * Builds memory and account text for debugging: used and maximum Java heap, native heap, total
 * device memory, plus country, PQ info and push ID, with sizes in megabytes. logMemoryUsage shows
 * the used heap as a toast only when test-config debug mode is on.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.ActivityManager;
import android.os.Debug;

import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push.PushListener;
import com.pf.common.utility.ToastUtils;

import java.util.Objects;

public final class MemoryInfoUtility {
    /**
     * Read once when the class loads, so later changes to the debug setting do not affect
     * logMemoryUsage.
     */
    private static final boolean debugEnabled = TestConfigHelper.getInstance().isDebugEnabled();

    public static void logMemoryUsage() {
        if (debugEnabled) {
            ToastUtils.show(buildJvmMemoryMessage());
        }
    }

    private static CharSequence buildJvmMemoryMessage() {
        return "JVM InUsed:" + formatMegabytes(getUsedJavaHeap()) + " MB";
    }

    public static String buildMemorySummary() {
        return buildJavaHeapMessage() + "\n" + buildAccountMessage() + "\n" + buildNativeMessage() + "\n" + buildTotalMemoryMessage();
    }

    private static String buildJavaHeapMessage() {
        return "JU:" + formatMegabytes(getUsedJavaHeap()) + " MB\nJM:" + formatMegabytes(getMaxJavaHeap()) + "MB";
    }

    public static String buildAccountMessage() {
        return "C:" + AccountManager.getCountry() + "\nPQ:" + PreferenceHelper.getPqInfo() + "\nPushID: " + PushListener.getPushId();
    }

    public static String buildNativeMessage() {
        return "NA:" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) + "MB\nNS:" + formatMegabytes(Debug.getNativeHeapSize()) + "MB";
    }

    private static String buildTotalMemoryMessage() {
        return "TM:" + getTotalMemoryText() + " MB";
    }

    public static String getTotalMemoryText() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The "activity" system service is required; requireNonNull throws NullPointerException if
        // it is missing, and totalMem holds the device's total memory in bytes.
        Objects.requireNonNull((ActivityManager) Globals.getInstance().getSystemService("activity")).getMemoryInfo(memoryInfo);
        return formatMegabytes(memoryInfo.totalMem);
    }

    private static String formatMegabytes(long bytes) {
        // Truncates to two decimals rather than rounding: 1,500,000 bytes is 1.4305 MB, times 100
        // gives 143.05, the cast gives 143, and dividing back gives "1.43".
        return String.valueOf(((int) (bytesToMegabytes(bytes) * 100.0f)) / 100.0f);
    }

    private static float bytesToMegabytes(long bytes) {
        return (float) (((double) bytes) / Math.pow(1024.0d, 2.0d));
    }

    private static long getUsedJavaHeap() {
        // The heap currently allocated minus its free part gives the bytes in use.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long getMaxJavaHeap() {
        return Runtime.getRuntime().maxMemory();
    }
}
