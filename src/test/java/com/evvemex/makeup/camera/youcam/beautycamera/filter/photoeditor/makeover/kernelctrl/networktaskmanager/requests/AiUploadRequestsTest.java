/*
 * Sends one small photo file through the two upload requests to a local server that the test
 * starts. The file is written to the app's cache, uploaded, then read back through the URL in the
 * upload's response so its bytes can be compared. The same file then goes through the second
 * request, whose response is a list of looks. The test checks how many looks there are, which one
 * comes first and that their match rates fall.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import server.LocalServer;

/** The AI beauty-advisor photo uploads reach the local server: the upload's URL serves the photo back; the batch upload ranks the looks by the photo. */
@RunWith(RobolectricTestRunner.class)
public class AiUploadRequestsTest {
    @Test
    public void uploadKeepsThePhotoAndBatchUploadRanksTheLooks() throws Exception {
        // Both requests below go to this server, so it is started before either is built.
        LocalServer.start();
        File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        // The bytes begin with the JPEG start marker and end with its end marker, with three
        // payload bytes between them.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 10, 20, 30, (byte) 0xFF, (byte) 0xD9};  // no image the server reads: the grey of its bytes (143)
        try (FileOutputStream out = new FileOutputStream(face)) {
            out.write(photo);
        }
        // blockingGet waits on the test thread until the upload completes, so the URL is already
        // set when it is read on the next line.
        UploadResponse upload = new NetworkRequests.FileUploadRequest(face).build().blockingGet();
        // Comparing the download byte for byte shows the server stored the exact upload rather
        // than a re-encoded image.
        try (InputStream in = new URL(upload.getUrl()).openStream()) {
            assertArrayEquals(photo, ByteStreams.toByteArray(in));
        }

        LookSetResponse looks = new NetworkRequests.FileSizeRequest(face, 1L).build().blockingGet();
        assertEquals(2, looks.items().size());
        assertEquals("the sea look, nearest that grey, first", "Cool sea", looks.items().get(0).description());
        // A strictly greater rate shows the list is ordered by match rather than tied at the top.
        assertTrue(looks.items().get(0).matchRate() > looks.items().get(1).matchRate());
    }
}
