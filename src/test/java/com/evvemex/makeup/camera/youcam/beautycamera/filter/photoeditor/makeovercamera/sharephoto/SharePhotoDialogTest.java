/*
 * Exercises the live camera's post-capture flow in Robolectric with native graphics. shoot opens
 * the camera, drives the fake surface and camera shadows until a preview frame is delivered, then
 * presses the shutter and waits for the SharePhotoDialog. The three tests branch from that dialog
 * into Save, Makeup and Share. postShared carries a share intent through the launcher, the
 * community share-in page and sign-up, and ends at the post stored on the local server.
 * shoot(Activity) and postShared are public static so other tests can reuse them, while the camera
 * field holds the activity from the latest private shoot().
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraPostActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import server.LocalServer;

/**
 * The live camera's shutter opens the post-capture preview: Save writes the photo to the album and closes; Makeup opens the editor.
 * Its Share lists this app, whose community page posts the photo to the community server and opens the post.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePhotoDialogTest {
    private Activity camera;

    /** A device with a front camera. */
    public static void frontCamera() {
        // Registering one CameraInfo, facing front, at index 0 gives the shadow camera a single
        // front-facing device for the app to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** The live camera from the home's tile. */
    private SharePhotoDialog shoot() throws Exception {
        frontCamera();
        camera = LivePanelTest.openLiveCamera();
        CameraActivityTest.benchmark(camera, false);
        return shoot(camera);
    }

    /**
     * The camera's surface is made and the front camera gives one mid-grey 640x480 frame, the device's gallery is
     * there; the shutter opens the post-capture preview on that capture.
     */
    public static SharePhotoDialog shoot(Activity camera) throws Exception {
        SurfaceView preview = camera.findViewById(R.id.cameraGLSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied into a new list first, so a callback that adds or removes
        // callbacks during surfaceCreated cannot disturb this iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (callback != preview) { // the GL view's own renderer thread: none here
                callback.surfaceCreated(holder);
            }
        }
        // The controller and its opened Camera are private fields, so they are reached by
        // reflection: CameraActivity.cameraCtrl leads to the LiveMakeupCtrl, whose camera field is
        // set once the device is opened.
        Field ctrl = CameraActivity.class.getDeclaredField("cameraCtrl");
        ctrl.setAccessible(true);
        LiveMakeupCtrl live = ((CameraUiInterface) ctrl.get(camera)).getCameraSettings().getLiveMakeupCtrl();
        Field opened = LiveMakeupCtrl.class.getDeclaredField("camera");
        opened.setAccessible(true);
        // These lambdas return null until the field is set and until the shadow reports
        // previewing, so await only hands back the device once each step has happened.
        Camera device = LivePanelTest.await(() -> (Camera) opened.get(live));
        LivePanelTest.await(() -> shadowOf(device).isPreviewing() ? device : null);
        shadowOf(Looper.getMainLooper()).idle();
        // NV21 holds a full-size luma plane plus a half-size interleaved chroma plane: 640*480 =
        // 307200 luma bytes and 153600 chroma bytes, 460800 in all.
        byte[] frame = new byte[640 * 480 * 3 / 2]; // NV21: mid-grey luma, neutral chroma
        // Filling every byte with 128 gives mid-grey luma and neutral chroma; the Save test later
        // relies on this when it checks the photo's centre pixel near grey.
        Arrays.fill(frame, (byte) 128);
        shadowOf(device).invokePreviewCallback(frame);

        // A MediaStore provider is created so the save path has a gallery content provider to
        // write into.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY); // the device's gallery
        // The media button acts as the shutter; the dialog may appear only after asynchronous
        // capture work, so the latest dialog is polled until it is a SharePhotoDialog.
        camera.findViewById(R.id.cameraMediaButtons).performClick();
        SharePhotoDialog dialog = (SharePhotoDialog) LivePanelTest.await(() -> ShadowDialog.getLatestDialog() instanceof SharePhotoDialog
                ? ShadowDialog.getLatestDialog() : null);
        assertTrue("the post-capture preview shows", dialog.isShowing());
        return dialog;
    }

    /** A guest's Post asks to sign up first; after the local sign-up the photo and title reach the server and the app's post page opens. */
    @Test
    public void shareToCommunityPostsPhotoAndOpensPostPage() throws Exception {
        // Clearing the user info makes the session a guest, which is why the share-in page in
        // postShared routes Post through RegistrationActivity.
        AccountManager.setUserInfo(null, null, false);
        SharePhotoDialog dialog = shoot();
        dialog.findViewById(R.id.shareButton).performClick();
        // The ShareDialog fragment only appears after the saved view, so each poll advances the
        // looper 200 ms and returns null until the fragment and its view exist; about five polls
        // pass the one second.
        ListView targets = LivePanelTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the saved view shows for 1 s
            Fragment share = ((FragmentActivity) camera).getSupportFragmentManager().findFragmentByTag("ShareDialog");
            // The second child of the fragment's root view is taken as the ListView of share
            // targets.
            return share != null && share.getView() != null ? (ListView) ((ViewGroup) share.getView()).getChildAt(1) : null;
        });
        int app = 0;
        // Walks the adapter's items until one's string form equals this app's name; that index is
        // the row to click.
        while (!camera.getString(R.string.app_name).equals(String.valueOf(targets.getAdapter().getItem(app)))) {
            app++; // the list of apps that take a photo, this app (its community) among them
        }
        // The row view is passed as null, and the index serves as both position and id.
        targets.performItemClick(null, app, app);
        // Choosing this app sends an ACTION_SEND intent from the camera activity, which the shadow
        // records rather than launches.
        Intent shared = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("a content URI that the app may read, not a file path", "content", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The intent is fed back into this app through postShared, which returns the bytes the
        // server stored.
        byte[] uploaded = postShared(shared, "My grey look");
        Bitmap photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // 360 is the width of the 3:4 crop of a 480-high frame (480*3/4), the size the Save test
        // checks, so the upload is the saved capture.
        assertEquals("the saved photo is uploaded with the post", 360, photo.getWidth());
    }

    /**
     * A share intent as this app takes it: the launcher hands it to the community share-in page, whose Post (a guest
     * signs up first) records the post with the photo and title on the local server and opens the app's post page,
     * which shows it. Returns the uploaded photo's bytes.
     */
    public static byte[] postShared(Intent shared, String title) throws Exception {
        // The launcher must forward the share intent. Robolectric only records started activities,
        // so the forwarded intent is read back and used to build ShareInActivity directly.
        Activity home = Robolectric.buildActivity(LauncherActivity.class, shared).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shareIn = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareInActivity.class.getName(), shareIn.getComponent().getClassName());

        ShareInActivity page = Robolectric.buildActivity(ShareInActivity.class, shareIn).setup().get();
        // The form is the first child of the content view: its child 0 is the title field and
        // child 2 the Post control, so these indices follow the page's view order.
        ViewGroup form = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(title);
        form.getChildAt(2).performClick(); // Post
        // For a guest, Post starts RegistrationActivity instead of posting, and this is checked
        // before the sign-up form is filled in.
        Intent signUp = shadowOf(page).getNextStartedActivity();
        assertEquals("a guest signs up first", RegistrationActivity.class.getName(), signUp.getComponent().getClassName());
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, signUp).setup().get();
        // In the sign-up form, child 1 is the name field and child 3 the Sign up control.
        ViewGroup fields = (ViewGroup) ((ViewGroup) registration.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) fields.getChildAt(1)).setText("Dana");
        fields.getChildAt(3).performClick(); // Sign up

        // After sign-up it is the share-in page that starts the post page, so the page's next
        // started intent is polled until the posting work completes.
        Intent post = LivePanelTest.await(() -> shadowOf(page).getNextStartedActivity());
        assertEquals(CameraPostActivity.class.getName(), post.getComponent().getClassName());
        // The local server keeps posts in community/posts.json as a JSON array, and the newest
        // entry is the last one.
        JsonArray posts = JsonParser.parseString(new String(Files.readAllBytes(LocalServer.store("community/posts.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonArray();
        JsonObject kept = posts.get(posts.size() - 1).getAsJsonObject();
        // The post page must open on the post just stored, so its PostId extra has to equal the
        // stored postId.
        assertEquals(kept.get("postId").getAsString(), post.getStringExtra("PostId"));
        assertEquals(title, kept.get("title").getAsString());
        // The last path segment of the stored imageUrl names the uploaded file under
        // community/files, and its bytes are returned to the caller.
        byte[] uploaded = Files.readAllBytes(LocalServer.store("community/files/" + Uri.parse(kept.get("imageUrl").getAsString()).getLastPathSegment()).toPath());
        // The share-in page finishes itself once it has started the post page.
        assertTrue(page.isFinishing());
        CameraPostActivity postPage = Robolectric.buildActivity(CameraPostActivity.class, post).setup().get();
        // postTitle is a private field read by reflection; its text is filled asynchronously, so
        // it is polled until non-empty.
        TextView shown = ReflectionHelpers.getField(postPage, "postTitle");
        assertEquals("the post page shows the post", title, LivePanelTest.await(() -> shown.getText().length() > 0 ? shown.getText().toString() : null));
        return uploaded;
    }

    @Test
    public void shutterOpensPreviewAndSaveWritesPhoto() throws Exception {
        SharePhotoDialog dialog = shoot();
        View save = dialog.findViewById(R.id.saveButton);
        int[] at = new int[2];
        save.getLocationInWindow(at);
        // at[1] is the top of Save in window coordinates, so adding its height and comparing with
        // the decor height checks that the button is not cut off below the dialog's window.
        assertTrue("Save lies in the dialog's window", save.isShown() && at[1] + save.getHeight() <= dialog.getWindow().getDecorView().getHeight());
        save.performClick();
        // Up to 100 rounds: each sleeps 20 ms of real time for background saving and advances the
        // looper 200 ms, about 2 s of wall time and 20 s of looper time in all.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) { // saved, the preview closes
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertFalse("preview closed", dialog.isShowing());
        File[] photos = LivePanelTest.await(() -> {
            // listFiles returns null while the output folder does not exist, so the lambda returns
            // null until at least one .jpg is there.
            File[] jpegs = new File(Exporter.getOutputFolder()).listFiles((d, name) -> name.endsWith(".jpg"));
            return jpegs != null && jpegs.length > 0 ? jpegs : null;
        });
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("the frame, cropped to the preview's 3:4, is written", 360, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // (180, 240) is the centre of the 360x480 photo.
        int pixel = photo.getPixel(180, 240);
        // Standard YUV-to-RGB conversion maps luma 128 with neutral chroma to about 130 per
        // channel; the 20 margin allows for JPEG loss.
        assertTrue("grey, as the frame", Math.abs(Color.red(pixel) - 130) < 20 && Math.abs(Color.green(pixel) - 130) < 20
                && Math.abs(Color.blue(pixel) - 130) < 20);
    }

    /** Makeup opens the editor on the capture; a later Save is ignored. */
    @Test
    public void makeupButtonOpensEditorThenIgnoresSave() throws Exception {
        SharePhotoDialog dialog = shoot();
        dialog.findViewById(R.id.makeupButton).performClick();
        // Makeup starts EditViewActivity from the camera activity with EXTRA_FINISH_ALL_ACTIVITIES
        // set to true.
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", false));
        // Save is pressed after Makeup, and the looper is advanced 2 s so that a save would have
        // had time to run.
        dialog.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The check passes when the output folder does not exist or holds no .jpg file.
        assertFalse("no save once the editor is opening", new File(Exporter.getOutputFolder(), ".").exists()
                && new File(Exporter.getOutputFolder()).listFiles((d, name) -> name.endsWith(".jpg")).length > 0);
    }
}
