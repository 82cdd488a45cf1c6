/*
 * Answers free-storage questions for saving and exporting media, in megabytes or a caller's unit.
 * The save location comes from the "PHOTO_SAVE_PATH" preference: "SD Card" measures the card path,
 * and "Local" or any other value measures the internal data directory. A fixed 50 MB reserve is
 * checked before a file is saved, and it is held back when export space is split among items.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.Locale;

public final class SpaceLimitUnit {
    /**
     * Converts the byte count of usable space on the file's volume into the requested unit.
     */
    public static long getUsableSpace(@NonNull File file, @NonNull CapacityUnit capacityUnit) {
        return capacityUnit.convert(file.getUsableSpace(), CapacityUnit.BYTES);
    }

    /**
     * fileSize must be in the same unit as capacityUnit, because it is compared directly with the
     * data directory's converted free space.
     */
    public static boolean hasFreeDataSpace(long fileSize, @NonNull CapacityUnit capacityUnit) {
        File dataDir = Environment.getDataDirectory();
        long availableSize = getUsableSpace(dataDir, capacityUnit);
        return availableSize >= fileSize;
    }

    /**
     * An empty path counts as a 0 MB file. The check passes only if the save location has more
     * than 50 MB free and the file's size fits in it. For example, a 30 MB file passes with 60 MB
     * free but fails with exactly 50 MB free.
     */
    public static boolean hasFreeSpaceForFile(String filePath) {
        long result = 0;
        if (!TextUtils.isEmpty(filePath))
            result = CapacityUnit.MBS.convert((new File(filePath)).length(), CapacityUnit.BYTES);

        // Runs before the save-path preference is read and the space is measured.
        Exporter.init();
        String path = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        return hasFreeSpaceForVideo() && (result <= getStorageMB(path));
    }

    private static boolean hasFreeSpaceForVideo() {

        final long mbRequired = 50L;
        final String path = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(path))
            Log.d("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + path + ")");
        final long mbAvailable = getStorageMB(path);
        // The comparison is strict, so exactly 50 MB available fails.
        final boolean result = mbAvailable > mbRequired;
        final String toastMsg = String.format(Locale.US, "hasFreeSpaceForVideo Storage (%s): Request: %,dMB, Available: %,dMB, result: %s",
                path,
                mbRequired,
                mbAvailable,
                result ? "PASS" : "FAIL"
        );
        Log.d("SpaceLimitUnit", toastMsg);
        // The toast shows only on failure, so the user sees why a save was refused.
        if (!result)
            ToastUtils.show(toastMsg);
        return result;
    }

    private static long getStorageMB(String path) {
        long mbAvailable;
        try {
            // Any other preference value falls through to the internal data directory, as "Local"
            // does.
            switch (path) {
                case "SD Card":
                    String cardPath = Exporter.getSdCardPath();
                    // A missing card path is reported as 0 MB, not as an error.
                    if (TextUtils.isEmpty(cardPath))
                        mbAvailable = 0;
                    else
                        mbAvailable = getUsableSpace(new File(cardPath), CapacityUnit.MBS);
                    break;
                case "Local":
                default:
                    final File dataDirectory = Environment.getDataDirectory();
                    mbAvailable = getUsableSpace(dataDirectory, CapacityUnit.MBS);
            }
        } catch (Throwable e) {
            Log.e("SpaceLimitUnit", "getStorageMB", e);
            mbAvailable = 0;
        }
        return mbAvailable;
    }

    private static long getRequirementsForExport() {
        String path = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(path))
            Log.d("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + path + ")");
        long availableSpace = getStorageMB(path);
        long reserveSpace = 50L;
        // Half of what remains after the 50 MB reserve. For example, 250 MB available gives (250 -
        // 50) / 2 = 100 MB.
        return (availableSpace - reserveSpace) / 2;
    }

    /**
     * Splits the export budget evenly in bytes. For example, with 250 MB free and 3 videos plus 1
     * photo, 100 MB in bytes is divided by 4. No items gives 0.
     */
    public static long getSpacePerItem(int numOfLastVideo, int numOfLastPhoto) {
        int total = numOfLastVideo + numOfLastPhoto;
        return total > 0 ?
                CapacityUnit.MBS.toBytes(getRequirementsForExport()) / total : 0;
    }
}
