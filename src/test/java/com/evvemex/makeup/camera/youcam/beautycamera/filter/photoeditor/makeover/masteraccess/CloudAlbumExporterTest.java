/*
 * Drives the edit view's Save and Share buttons on a photo opened into a temporary folder, and the
 * exporter behind them. Save is observed through the paths recorded by the media scanner shadow,
 * and the file found there must be a JPEG. Share must then start a chooser that wraps a send
 * intent whose stream matches that file's size. Two PNG exports of the current image in a row must
 * give two different files. The second test points the send intent at the app's launcher activity
 * and hands it to a helper that posts it, then compares the uploaded bytes with the saved photo.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto.SharePhotoDialogTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.LipstickPanelTest;
import com.torletro.beautycircle.utility.AccountManager;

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

/**
 * The edit view's Save writes the edited photo to the gallery as a JPEG; Share sends the saved file through a share intent.
 * That share intent, picked for this app, posts the photo on the community and opens the app's post page.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumExporterTest {
    /**
     * Each test gets a fresh folder for the opened photo, and the rule removes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveWritesJpegToGalleryAndShareSendsIt() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        edit.findViewById(R.id.edit_view_host_save).performClick();
        // Saving completes off the test thread, and the scanner's list of saved paths is the sign
        // that the file is written.
        EditViewActivityTest.await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File photo = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(photo.getName().endsWith(".jpg"));
        // Only the first three bytes are kept: FF D8 FF opens every JPEG, which is enough to tell
        // it from a PNG.
        byte[] head = Arrays.copyOf(Files.readAllBytes(photo.toPath()), 3);
        assertArrayEquals("a JPEG file", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, head);

        LipstickPanelTest.settle();
        edit.findViewById(R.id.edit_view_host_share).performClick();
        EditViewActivityTest.await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent that peek only looked at, so the chooser is
        // consumed here.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its extra, and the stream URI is read from
        // that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        try (InputStream in = edit.getContentResolver().openInputStream(stream)) {
            // Only the size is compared: the stream's available() count must equal the saved
            // file's length.
            assertEquals("the shared file is the saved photo", photo.length(), in.available());
        }

        // A PNG photo's export (lossless), made twice in a row, keeps both files.
        long id = StatusManager.getInstance().getCurrentImageId();
        // The BITMAP format writes a .png file; get() waits on the returned future for the
        // export's result.
        File png = Exporter.export(id, null, Exporter.ExportFormat.BITMAP).get().getFile();
        File again = Exporter.export(id, null, Exporter.ExportFormat.BITMAP).get().getFile();
        // Both conditions are checked together: the first name ends in .png, and the second export
        // returns a different file rather than the same path.
        assertTrue("the second PNG does not overwrite the first", png.getName().endsWith(".png") && !png.equals(again));
    }

    /** The chooser lists this app for the shared photo; picked, it posts the exported JPEG on the community and opens the post page. */
    @Test
    public void shareToCommunityPostsExportedPhoto() throws Exception {
        // The account's user info is reset to nothing before sharing begins.
        AccountManager.setUserInfo(null, null, false);
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        edit.findViewById(R.id.edit_view_host_share).performClick();
        EditViewActivityTest.await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Intent send = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ActivityInfo app = null;
        // Keeps the last entry that is the launcher activity among all activities that accept the
        // send intent; app stays null if none match.
        for (ResolveInfo target : edit.getPackageManager().queryIntentActivities(send, 0)) {
            app = LauncherActivity.class.getName().equals(target.activityInfo.name) ? target.activityInfo : app;
        }
        assertNotNull("the chooser lists this app", app);
        // The send intent is copied with an explicit component so that it goes to this app, as
        // picking it in the chooser would; the helper returns the bytes it uploaded.
        byte[] uploaded = SharePhotoDialogTest.postShared(new Intent(send).setComponent(new ComponentName(app.packageName, app.name)), "My edit");
        // No Save is clicked in this test, so the first scanned path is the file the share
        // exported.
        File photo = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertArrayEquals("the exported photo is posted", Files.readAllBytes(photo.toPath()), uploaded);
    }
}
