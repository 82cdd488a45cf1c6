package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** J31: a sample photo opens the scan for it; the result page lists the looks held in AiBaCache. */
@RunWith(RobolectricTestRunner.class)
public class AiBaFlowTest {
    @Before
    public void mounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The picker's sample folder (fixed once per process: read it rather than rebuild it). */
    private static File sampleDir() throws Exception {
        Field field = AiBaPhotoPickerActivity.class.getDeclaredField("SAMPLE_PHOTO_DIR");
        field.setAccessible(true);
        return new File((String) field.get(null));
    }

    @Test
    public void samplePhotoOpensScanForIt() throws Exception {
        File dir = sampleDir();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new File(dir, "1s.jpg").createNewFile());

        Activity picker = start(AiBaPhotoPickerActivity.class, new Intent());
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        grid.getChildAt(0).performClick();
        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertEquals(AiBaPhotoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(new File(dir, "1.jpg").getAbsolutePath(), scan.getStringExtra("AI_BA_IMAGE_PATH"));
        assertTrue(scan.getBooleanExtra("AI_BA_IS_SAMPLE_PHOTO", false));
    }

    /** Before the brand's promotion page (and its sample folder) is downloaded, the picker opens empty. */
    @Test
    public void pickerWithoutSampleFolderOpensEmpty() throws Exception {
        FileUtils.deleteDirectory(sampleDir());
        Activity picker = start(AiBaPhotoPickerActivity.class, new Intent());
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void resultPageListsCachedLooks() {
        LookSetResponse response = new LookSetResponse();
        LookSetResponse.Look look = new LookSetResponse.Look();
        look.id = 7;
        look.percent = 0.87;
        response.looks = Arrays.asList(look, new LookSetResponse.Look());
        AiBaCache.AiBaCacheAccessor.setResponse(response);

        Activity page = start(AiBaResultPageActivity.class, new Intent());
        RecyclerView grid = page.findViewById(R.id.similarResultRecyclerView);
        assertEquals("header + 2 looks", 3, grid.getAdapter().getItemCount());
    }
}
