/*
 * Tests LookExporter.exportLook, which returns a ListenableFuture of the export result. The first
 * test registers a 64×64 PhotoSession under id 5 and makes 5 the current image id, so the exporter
 * has an image to render. The second sets the current id to 99 and registers no session for it.
 * Both tests poll for up to 200 rounds, each idling the main looper and then sleeping 20 ms, about
 * four seconds in all, before reading the future.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.UUID;

/** Exporting a look writes its thumbnail image to the export folder. */
@RunWith(RobolectricTestRunner.class)
public class LookExporterTest {
    @Test
    public void exportedLookWritesItsImage() throws Exception {
        ViewEngine.getInstance().setSession(5L, new PhotoSession(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // The current image id is set to the same 5 that the session was stored under.
        StatusManager.getInstance().setCurrentImageId(5L, UUID.randomUUID());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ListenableFuture<LookExporter.LookExportResult> future =
                LookExporter.exportLook("look1", PanelDataCenter.LookType.DOWNLOADED, activity, new DataEditCenter());
        for (int i = 0; i < 200 && !future.isDone(); i++) {
            // Idling first lets main-thread work posted by the export run before each wait.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        File image = new File(LookExporter.imagePath("look1"));
        assertEquals("file://" + image.getAbsolutePath(), future.get().thumbnailUrl);
        // File.length is 0 for a missing file, so this proves the file both exists and has
        // content.
        assertTrue(image.length() > 0);
    }

    @Test
    public void exportWithoutAnEditedImageFailsAndWritesNothing() throws Exception {
        StatusManager.getInstance().setCurrentImageId(99L, UUID.randomUUID());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ListenableFuture<LookExporter.LookExportResult> future =
                LookExporter.exportLook("look2", PanelDataCenter.LookType.DOWNLOADED, activity, new DataEditCenter());
        for (int i = 0; i < 200 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The export's failure reaches the caller as an ExecutionException thrown from get.
        assertThrows(ExecutionException.class, future::get);
        // The failed export must leave no image at look2's path.
        assertFalse(new File(LookExporter.imagePath("look2")).exists());
    }
}
