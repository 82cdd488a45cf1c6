/*
 * Drives the AI beauty-advisor flow end to end. Photos are written into the picker's sample
 * folder, the aiba deep link opens the picker, and a grid tap starts the scan with the photo's
 * path. The test then waits for the scan's result page and checks its three children: the first is
 * a plain TextView naming the nearest look, the others are rows with a percent. The last child is
 * then tapped and tried, which must apply look_day to the current image. Finally a try-on intent
 * with an unknown look id is replayed to check the fallback selection. Each activity is started
 * from the intent the previous one launched, so the steps must run in this order.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode.AiBaTryLookAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The AI beauty-advisor link opens the photo picker; a photo's scan finds its face, uploads the crop and opens the
 * server's looks, the nearest first, each match in percent; a look tapped there is tried on the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class AiBaFlowTest {
    /** The picker's photo folder (fixed once per process: read it rather than rebuild it). */
    private static File sampleDir() throws Exception {
        // The folder path is a private static field, so it is read by reflection; get(null) works
        // because the field is static.
        Field field = AiBaPhotoPickerActivity.class.getDeclaredField("SAMPLE_PHOTO_DIR");
        field.setAccessible(true);
        return new File((String) field.get(null));
    }

    /** A dark 480x640 photo with a rose-skinned face of 240x320 in its middle. */
    private static void writePhoto(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(20, 20, 30));
        int[] face = new int[240 * 320];
        Arrays.fill(face, Color.rgb(220, 150, 140));
        // Offset 0 and stride 240 match the face array's row width; x 120 and y 160 centre it,
        // since (480 - 240) / 2 = 120 and (640 - 320) / 2 = 160.
        photo.setPixels(face, 0, 240, 120, 160, 240, 320);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void photoScanUploadsTheFaceAndShowsTheServersLooks() throws Exception {
        // Marks external storage as mounted before the picker reads its folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivityTest.home();
        File dir = sampleDir();
        // mkdirs returns false when the folder already exists, so isDirectory covers a folder left
        // from an earlier run in the same process.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        writePhoto(new File(dir, "1s.jpg"));
        // Both files are written, and the tap on the first grid cell must yield the path of 1.jpg.
        writePhoto(new File(dir, "1.jpg"));

        Intent link = DeepLinkRouteTest.follow("ymk://action/aiba");
        assertEquals(AiBaPhotoPickerActivity.class.getName(), link.getComponent().getClassName());
        Activity picker = CameraActivityTest.start(AiBaPhotoPickerActivity.class, link);
        RecyclerView grid = picker.findViewById(R.id.photosDisplayRecyclerView);
        grid.getChildAt(0).performClick();
        Intent scan = shadowOf(picker).getNextStartedActivity();
        assertEquals(new File(dir, "1.jpg").getAbsolutePath(), scan.getStringExtra("AI_BA_IMAGE_PATH"));

        CameraActivityTest.start(AiBaPhotoScanActivity.class, scan);
        // A one-element array lets the lambda keep the intent; once it is set, the condition
        // short-circuits, so nextStarted is not called again.
        Intent[] result = new Intent[1];
        ConsultationModeTest.await("the scan opens the result page", () -> result[0] != null || (result[0] = ConsultationModeTest.nextStarted(AiBaResultPageActivity.class)) != null);
        Activity page = CameraActivityTest.start(AiBaResultPageActivity.class, result[0]);
        RecyclerView looks = page.findViewById(R.id.similarResultRecyclerView);
        // Exactly three children: the heading plus the two matched looks checked below.
        ConsultationModeTest.await("the looks shown", () -> looks.getAdapter() != null && looks.getChildCount() == 3);
        assertEquals("the nearest look to the face's colour", "Warm rose", ((TextView) looks.getChildAt(0)).getText().toString());
        for (int i = 1; i < 3; i++) {
            String match = ((TextView) looks.getChildAt(i).findViewById(R.id.similarPercentText)).getText().toString();
            // The pattern accepts 0 to 100 with no leading zero: 7%, 42% and 100% pass, while 05%
            // and 101% fail.
            assertTrue("a match of 0 to 100 percent: " + match, match.matches("(100|[1-9]?[0-9])%"));
        }

        // The second look, tapped and tried, is downloaded and laid on the photo.
        looks.getChildAt(2).performClick();
        page.findViewById(R.id.tryLookButton).performClick();
        Intent tryOn = shadowOf(page).getNextStartedActivity();
        assertEquals(AiBaEditViewActivity.class.getName(), tryOn.getComponent().getClassName());
        Activity edit = CameraActivityTest.start(AiBaEditViewActivity.class, tryOn);
        ConsultationModeTest.await("the look on the photo", () -> {
            // The look is applied asynchronously, so the applied makeup of the current image is
            // polled until its look id is look_day, the look behind child 2.
            DataEditCenter applied = VenusHelper.getVenus().getAppliedMakeup(StatusManager.getInstance().getCurrentImageId());
            return applied != null && "look_day".equals(applied.getLookGuid());
        });
        RecyclerView strip = edit.findViewById(R.id.aiBaTryLookRecyclerView);
        // A child with a positive height shows the strip was actually laid out, not only filled
        // with data.
        assertTrue("the looks to try are on screen", strip.getChildCount() > 0 && strip.getChildAt(0).isShown() && strip.getChildAt(0).getHeight() > 0);
        assertFalse("no download bar on a look at hand", strip.getChildAt(0).findViewById(R.id.progressBar).isShown());

        // A try-on naming a look that the list doesn't hold starts on the list's first look.
        Activity other = CameraActivityTest.start(AiBaEditViewActivity.class, new Intent(tryOn).putExtra("AI_BA_TRY_LOOK_ID", "look_unlisted"));
        RecyclerView otherStrip = other.findViewById(R.id.aiBaTryLookRecyclerView);
        // new Intent(tryOn) copies the earlier extras and replaces only the look id; with an
        // unknown id, the adapter's selected position must fall back to 0.
        ConsultationModeTest.await("the first look selected", () -> otherStrip.getAdapter() instanceof AiBaTryLookAdapter
                && ((AiBaTryLookAdapter) otherStrip.getAdapter()).getSelectedPosition() == 0);
    }
}
