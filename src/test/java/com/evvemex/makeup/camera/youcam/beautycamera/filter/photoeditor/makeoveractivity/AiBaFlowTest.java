package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** J31: the AI beauty-advisor link opens the sample photo picker; a sample photo opens the scan for it. */
@RunWith(RobolectricTestRunner.class)
public class AiBaFlowTest {
    /** The picker's sample folder (fixed once per process: read it rather than rebuild it). */
    private static File sampleDir() throws Exception {
        Field field = AiBaPhotoPickerActivity.class.getDeclaredField("SAMPLE_PHOTO_DIR");
        field.setAccessible(true);
        return new File((String) field.get(null));
    }

    @Test
    public void linkOpensPickerWhoseSamplePhotoOpensTheScan() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivityTest.home();
        File dir = sampleDir();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new File(dir, "1s.jpg").createNewFile());

        Intent link = DeepLinkRouteTest.follow("ymk://action/aiba");
        assertEquals(AiBaPhotoPickerActivity.class.getName(), link.getComponent().getClassName());
        Activity picker = CameraActivityTest.start(AiBaPhotoPickerActivity.class, link);
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        grid.getChildAt(0).performClick();
        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(new File(dir, "1.jpg").getAbsolutePath(), scan.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(scan.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));
    }
}
