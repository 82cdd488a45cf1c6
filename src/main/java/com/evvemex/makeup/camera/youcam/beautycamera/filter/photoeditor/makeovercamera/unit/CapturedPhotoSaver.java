package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.unit;

import android.graphics.Bitmap;
import android.util.Pair;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSaveEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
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
            return new Exporter.ExportResult(Exporter.addToGallery(file, Exporter.ExportFormat.DEFAULT), file);
        });
    }
}
