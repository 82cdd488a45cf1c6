package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.torletro.beautycircle.model.network.NetworkFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.reactivex.schedulers.Schedulers;

/** J32: the AI camera opens with its camera view and shot button; its scan upload fails offline as a network failure. */
@RunWith(RobolectricTestRunner.class)
public class AiCamActivityTest {
    @Test
    public void aiCameraOpensAndScanFailsOfflineAsNetworkFailure() throws Exception {
        Activity home = CameraActivityTest.home();
        Activity cam = CameraActivityTest.start(AiCamActivity.class, new Intent(home, AiCamActivity.class).putExtra("c_id", "c1"));
        assertFalse(cam.isFinishing());
        for (int id : new int[]{R.id.ai_cam_camera_view, R.id.ai_cam_shot_button, R.id.cameraBackButton}) {
            View view = cam.findViewById(id);
            assertTrue(cam.getResources().getResourceEntryName(id) + " shown", view != null && view.isShown());
        }

        File photo = new File(cam.getCacheDir(), "scan.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        NetworkFile.UploadFile file = NetworkFile.prepareUpload(photo.getAbsolutePath(), null);
        assertNotNull(file);
        Throwable error = RequestBuilderHelper.scanPhoto("c1", "1", "1", file)
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io()).ignoreElement().blockingGet();
        if (error == null) {
            fail("scan succeeded without a server");
        }
        assertTrue(String.valueOf(error), error instanceof IOException);
    }
}
