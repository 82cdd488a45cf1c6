package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** J24: the edit view's Save writes the edited photo to the gallery as a JPEG; Share sends the saved file through a share intent. */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumExporterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveWritesJpegToGalleryAndShareSendsIt() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        edit.findViewById(R.id.edit_view_host_save).performClick();
        EditViewActivityTest.await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File photo = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(photo.getName().endsWith(".jpg"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(photo.toPath()), 3);
        assertArrayEquals("a JPEG file", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);

        LipstickPanelTest.settle();
        edit.findViewById(R.id.edit_view_host_share).performClick();
        EditViewActivityTest.await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        try (InputStream in = edit.getContentResolver().openInputStream(stream)) {
            assertEquals("the shared file is the saved photo", photo.length(), in.available());
        }
    }
}
