/*
 * Three Robolectric tests of contest and look posting, built from other tests' helpers: deep-link
 * following, camera start and shot, edit-view opening, and LivePanelTest.await. await retries its
 * supplier until it returns non-null and then hands that value back. The contest test runs the
 * full chain from the link to the camera, Frame, the collage page and ShareInActivity. It then
 * reads what LocalServer stored under community/ to check the post's contest id, its uploaded
 * bytes and the decoded image. The other two tests call ContestShareHelper directly from an edit
 * view opened on a photo in a temporary folder, and check the ShareInActivity intent that gets
 * started. NATIVE graphics mode gives real pixels, which the final pixel comparison needs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.DeepLinkRouteTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LivePreviewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto.SharePhotoDialogTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.utility.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import server.LocalServer;

/**
 * A contest's camera link opens the makeup camera for its event (queried from the server); the shot's Frame opens
 * the contest's collage page with the event's template, whose Share (a signed-in user) enters the saved collage in
 * the contest: the community post is recorded with the contest's id and the collage of the shot, at the collage's size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContestShareHelperTest {
    /**
     * A fresh folder for each test, removed afterwards, holds the photo the edit view opens.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void contestLinkEntersTheShotInTheContest() throws Exception {
        // The front camera, the live-cam tile and home are all set up before the link is followed.
        SharePhotoDialogTest.frontCamera();
        LivePanelTest.showLiveCamTile();
        CameraActivityTest.home();
        // Share posts only for a signed-in user, so one is set here.
        AccountManager.setUserInfo("token-contest", null, false);
        Intent link = DeepLinkRouteTest.follow("ymk://action_makeupcam?EventId=1&EventType=BCContest");
        LivePreviewActivity camera = CameraActivityTest.start(LivePreviewActivity.class, link);
        CameraActivityTest.benchmark(camera, false);
        // Waits until the camera's intent carries the BC_CONTEST event; returning null keeps await
        // polling.
        LivePanelTest.await(() -> EventUnit.getEventFromIntent(camera.getIntent()).getType() == EventUnit.Event.Type.BC_CONTEST ? true : null);

        // shoot returns the result view, whose Frame button opens the collage page.
        SharePhotoDialogTest.shoot(camera).findViewById(R.id.frameButton).performClick();
        Fragment page = LivePanelTest.await(() -> camera.getSupportFragmentManager().findFragmentByTag("SaveMyLookCollageShareDialog"));
        ViewPager pager = page.getView().findViewById(R.id.collageViewPager);
        LivePanelTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0 ? true : null);
        // The first collage in the pager must be the contest's template for event 1.
        assertEquals("the contest's collage", "collage_contest_1", ((CollagePagerAdapter) pager.getAdapter()).getItem(0).guid);
        EditText title = page.getView().findViewById(R.id.collageTitleEditText);
        title.requestFocus();
        title.setText("Grey for the win");
        title.clearFocus(); // the typed title stays when the focus leaves the field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the title typed: the Frame tap's click lock is over
        // Tapping the right button is the Share that enters the collage in the contest.
        page.getView().findViewById(R.id.collageRightButtonText).performClick();

        Intent shareIn = LivePanelTest.await(() -> shadowOf(camera).getNextStartedActivity());
        assertEquals(ShareInActivity.class.getName(), shareIn.getComponent().getClassName());
        // The typed title is passed back on the camera's intent under ContestTitle.
        assertEquals("the typed title", "Grey for the win", camera.getIntent().getStringExtra("ContestTitle"));
        // The ShareInActivity is built from the queued intent. The child at index 2 of its content
        // root's first child is then tapped as Post.
        ShareInActivity post = Robolectric.buildActivity(ShareInActivity.class, shareIn).setup().get();
        ((ViewGroup) ((ViewGroup) post.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick(); // Post
        File posts = LocalServer.store("community/posts.json");
        // Polls the stored posts until the last one carries the typed title. While the file does
        // not exist yet, it reads an empty array.
        JsonObject kept = LivePanelTest.await(() -> {
            JsonArray all = posts.isFile() ? JsonParser.parseString(new String(Files.readAllBytes(posts.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
            JsonObject last = all.size() > 0 ? all.get(all.size() - 1).getAsJsonObject() : null;
            return last != null && "Grey for the win".equals(last.get("title").getAsString()) ? last : null;
        });
        assertEquals("entered in the contest", "1", kept.get("contestId").getAsString());
        // The uploaded file is looked up in the store by the last path segment of the post's
        // imageUrl.
        byte[] uploaded = Files.readAllBytes(LocalServer.store("community/files/" + Uri.parse(kept.get("imageUrl").getAsString()).getLastPathSegment()).toPath());
        // The upload must be byte-for-byte equal to the collage saved at the camera intent's
        // ImageURI.
        assertArrayEquals("with the saved collage", Files.readAllBytes(new File(Uri.parse(camera.getIntent().getStringExtra("ImageURI")).getPath()).toPath()), uploaded);
        Bitmap collage = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals("at the collage's size", "1040x1600", collage.getWidth() + "x" + collage.getHeight());
        // The pixels at (10,10) and (280,800) must differ, so the image is not one flat colour at
        // those two points.
        assertNotEquals("the shot in the frame's first window", collage.getPixel(10, 10), collage.getPixel(280, 800));
    }

    /** A look opened for an event whose contest can't be fetched (an id the server holds no contest for, or one that is no number) still goes on to its post, for a signed-in user. */
    @Test
    public void contestLookGoesOnWhenItsContestCannotBeFetched() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        AccountManager.setUserInfo("token-post", null, false);
        // Each round replaces the edit view's intent with an event of that id before calling the
        // helper.
        for (String id : new String[] {"2", "spring"}) {
            edit.setIntent(new Intent().putExtra("EVENT_INFO", new EventUnit.Event(id, "FreeGift", "", "", "My look", false)));
            ContestShareHelper.openContestLook(edit, "default_original_looks", PanelDataCenter.LookType.DOWNLOADED);
            // Each round takes the intent queued during that round, so the second check sees its
            // own start.
            Intent shareIn = LivePanelTest.await(() -> shadowOf(edit).getNextStartedActivity());
            assertEquals(ShareInActivity.class.getName(), shareIn.getComponent().getClassName());
        }
    }

    /** An edited look posted outside a contest uploads its effect: the post is a look post that links to the uploaded look. */
    @Test
    public void editedLookPostUploadsItsEffect() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        AccountManager.setUserInfo("token-post", null, false);
        // The edit data's look guid is set to the same look that is then posted.
        BeautifierSession.getEditData().setLookGuid("default_look_rose");
        ContestShareHelper.postLook(edit, "default_look_rose", PanelDataCenter.LookType.DOWNLOADED);
        Intent shareIn = LivePanelTest.await(() -> shadowOf(edit).getNextStartedActivity());
        ShareInActivity.ShareInParam param = (ShareInActivity.ShareInParam) shareIn.getSerializableExtra(ShareInActivity.EXTRA_PARAM);
        // The post must be a look post, typed YMK_LOOK.
        assertEquals("YMK_LOOK", param.postType);
        // The assertion message is the URL itself, so a failure shows what was sent.
        assertTrue(param.extLookUrl, param.extLookUrl.contains("default_look_rose"));
    }
}
