package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.pf.common.AppContext;

/**
 * Decides from the device's memory whether the app cuts its extras (banners, ads, posts, frame
 * animations) and, on the smallest devices, keeps only the launcher tab.
 */
public final class LowMemoryRestriction {
    private static final long MB = 1024L * 1024L;

    private static Long totalMemory;

    private LowMemoryRestriction() {
    }

    private static synchronized long totalMemory() {
        if (totalMemory == null) {
            ActivityManager manager = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // A device that calls itself low-RAM counts as 1 GB at most.
            totalMemory = manager.isLowRamDevice() ? Math.min(info.totalMem, 1024L * MB) : info.totalMem;
        }
        return totalMemory;
    }

    /** A low-RAM device or one under 2 GB skips the memory-heavy extras. */
    public static boolean isRestricted() {
        return totalMemory() < 2048L * MB;
    }

    /** A device with 1 GB or less shows only the launcher tab. */
    public static boolean isLauncherOnly() {
        return totalMemory() <= 1024L * MB;
    }
}
