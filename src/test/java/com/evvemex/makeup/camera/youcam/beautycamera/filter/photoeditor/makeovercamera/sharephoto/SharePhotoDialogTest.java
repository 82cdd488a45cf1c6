package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** J14: the post-capture preview: Save writes the photo to the album and closes; Makeup opens the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePhotoDialogTest {
    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static void await(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** The camera as the app opens it, after the splash. */
    static Activity camera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Activity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup().visible().get();
        assertFalse("camera open", camera.isFinishing());
        return camera;
    }

    @Test
    public void saveWritesPhotoAndCloses() throws Exception {
        Activity camera = camera();
        final boolean[] saved = {false};
        SharePhotoDialog dialog = new SharePhotoDialog.Builder(camera, solid(Color.BLUE), solid(Color.RED))
                .setListener(new SharePhotoDialog.SaveListener() {
                    @Override public void onSaveSucceeded() { saved[0] = true; }
                    @Override public void onSaveFailed() { }
                }).build();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        dialog.findViewById(R.id.saveButton).performClick();
        await(saved);
        assertTrue("save reported", saved[0]);
        assertFalse("preview closed", dialog.isShowing());
        File[] photos = new File(Exporter.getOutputFolder()).listFiles((d, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("the captured photo is written", 160, photo.getHeight());
    }

    @Test
    public void makeupButtonOpensEditorThenIgnoresSave() throws Exception {
        Activity camera = camera();
        final boolean[] saved = {false};
        SharePhotoDialog dialog = new SharePhotoDialog.Builder(camera, solid(Color.BLUE), solid(Color.RED))
                .setListener(new SharePhotoDialog.SaveListener() {
                    @Override public void onSaveSucceeded() { saved[0] = true; }
                    @Override public void onSaveFailed() { }
                }).build();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        dialog.findViewById(R.id.makeupButton).performClick();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", false));
        dialog.findViewById(R.id.saveButton).performClick();
        await(saved);
        assertFalse("no save once the editor is opening", saved[0]);
    }
}
