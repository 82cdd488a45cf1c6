package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit;

import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSaveEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.AppContext;
import java.io.File;
import java.util.concurrent.Executors;

/**
 * Saves a photo taken with the live camera into the album: the photo with its makeup, and, when the
 * test setting asks for it, the original photo beside it.
 */
public final class CapturedPhotoSaver {
    private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    private CapturedPhotoSaver() {
    }

    /**
     * The photo's row in the gallery (media store), whose id is the export's file id that the
     * preview's share finds the saved photo by; -1 when the gallery takes none.
     */
    private static long addToGallery(File file) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = AppContext.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return uri != null ? ContentUris.parseId(uri) : -1L;
    }

    /** The export of the made-up photo; the save event is sent once it is saved. */
    public static ListenableFuture<Exporter.ExportResult> save(DataEditCenter makeupData, Bitmap originalBitmap, Bitmap effectBitmap, YMKSaveEvent saveEvent) {
        return EXECUTOR.submit(() -> {
            Exporter exporter = Globals.getInstance().getExporter();
            if (originalBitmap != null && TestConfigHelper.getInstance().isMakeupCamSaveOriginalPhoto()) {
                exporter.exportFunction.apply(Pair.create(originalBitmap, Exporter.ExportFormat.DEFAULT));
            }
            File file = exporter.exportFunction.apply(Pair.create(effectBitmap, Exporter.ExportFormat.DEFAULT));
            if (saveEvent != null) {
                saveEvent.send();
            }
            return new Exporter.ExportResult(addToGallery(file), file);
        });
    }
}
