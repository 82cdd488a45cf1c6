package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.graphics.Bitmap;

import com.pf.common.AppContext;
import com.pf.common.utility.Bitmaps;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/** The folder that a look export writes its images into; a new export of a look overwrites its files. */
final class ExportFiles {
    private ExportFiles() {
    }

    static File getFolder() {
        return new File(AppContext.get().getCacheDir(), "look_export");
    }

    /** Makes the folder, before the export writes into it. */
    static void prepare() {
        getFolder().mkdirs();
    }

    /** Saves the look applied on the sample photo; its path. */
    static String saveSample(String lookId, Bitmap sample) {
        File file = new File(getFolder(), lookId + "_sample.jpg");
        try {
            Bitmaps.Saver.JPEG.save(sample, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }
}
