package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** J31: the AI beauty-advisor photo upload, with no server, fails as a network failure (the scan shows the network message). */
@RunWith(RobolectricTestRunner.class)
public class AiUploadRequestsOfflineTest {
    @Test
    public void uploadWithoutServerFailsAsNetworkFailure() throws Exception {
        File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(face)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        Throwable error = new NetworkRequests.FileUploadRequest(face).build().ignoreElement().blockingGet();
        if (error == null) {
            fail("upload succeeded without a server");
        }
        assertTrue(String.valueOf(error), error instanceof IOException);
    }
}
