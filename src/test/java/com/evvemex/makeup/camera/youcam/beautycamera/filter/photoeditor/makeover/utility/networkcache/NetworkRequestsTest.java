/*
 * Uploads a small file through NetworkRequests.FileRequest to the local test server, then
 * downloads it from the returned URL and compares the bytes one for one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import server.LocalServer;

/** A file sent through the app's upload request (S3UploadRequests) is kept by the server, which serves it back at the URL it answers. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestsTest {
    @Test
    public void uploadedFileIsServedBackAtItsUrl() throws Exception {
        LocalServer.start();
        File photo = File.createTempFile("look", ".jpg");
        // The bytes include a zero and the pair 13, 10, so any text or line-ending conversion on
        // the way would change them and fail the comparison.
        byte[] data = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), data);

        // blockingGet holds the test thread until the request's result arrives; an upload error is
        // thrown here.
        UploadResponse uploaded = new NetworkRequests.FileRequest(photo).execute().blockingGet();
        // The URL must point into the local server, so the download below reads what this upload
        // stored.
        assertTrue(uploaded.getUrl(), uploaded.getUrl().startsWith(LocalServer.baseUrl()));
        try (InputStream in = new URL(uploaded.getUrl()).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }
}
