/*
 * Runs the free-gift share from two screens and checks the share request the app starts. The first
 * test sets up a photo session, a signed-in account and a free-gift event on the intent, builds a
 * more-makeup page from that intent, then polls the main looper until a ShareInActivity start
 * appears and reads its ShareInParam. The second opens the editor with a photo, puts an event
 * straight into its intent under "EVENT_INFO", sets the edit data's look and expects a look post
 * that links to that look. Both tests set shared state such as the signed-in account before the
 * share call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.beautifier.BeautifierSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.MoreMakeupActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePanelTest;
import com.torletro.beautycircle.controller.activity.ShareInActivity;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** A signed-in user's free-gift share of the original look opens the community share page for the event. */
@RunWith(RobolectricTestRunner.class)
public class FreeGiftShareHelperTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards; its root is handed
     * to openWithPhoto in the second test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void freeGiftShareOpensShareInForEvent() throws Exception {
        // Robolectric reports external storage as mounted, so code that checks the storage state
        // sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The session is registered under id 7 with a 64 by 64 bitmap; the next line makes the
        // same id current, so both ids must stay equal.
        ViewEngine.getInstance().setSession(7L, new PhotoSession(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        StatusManager.getInstance().setCurrentImageId(7L, UUID.randomUUID());
        // Signs in with the token "token-1", so the share takes the signed-in user's path.
        AccountManager.setUserInfo("token-1", null, false);
        Intent from = new Intent().putExtra("EventId", "42").putExtra("EventType", "FreeGift");
        // Puts the event into the intent before the page is built from it; no enter step is needed
        // here, so the callback is null.
        EventUnit.queryEventThen(from, null);
        MoreMakeupActivity page = Robolectric.buildActivity(MoreMakeupActivity.class, from).setup().get();

        FreeGiftShareHelper.openFreeGift(page, "default_original_looks", PanelDataCenter.LookType.DOWNLOADED);
        Intent share = null;
        // Polls at most 100 rounds of 20 ms, about two seconds. Each round idles the main looper
        // so posted work runs, then takes the next started activity. If no share start appears,
        // share stays null and the cast line below throws a NullPointerException.
        for (int i = 0; i < 100 && share == null; i++) {
            Thread.sleep(20); // the look exports on a worker thread
            shadowOf(Looper.getMainLooper()).idle();
            share = shadowOf(page).getNextStartedActivity();
            // getNextStartedActivity consumes each start, so a start of any other screen is
            // dropped here and polling goes on.
            if (share != null && !ShareInActivity.class.getName().equals(share.getComponent().getClassName())) share = null;
        }
        ShareInActivity.ShareInParam param = (ShareInActivity.ShareInParam) share.getSerializableExtra(ShareInActivity.EXTRA_PARAM);
        // The event id "42" from the intent arrives as the number 42; the original look posts as
        // "NORMAL".
        assertEquals(page.getString(R.string.create_my_look), param.title);
        assertEquals(42, param.eventId);
        assertEquals("NORMAL", param.postType);
    }

    /** A free-gift share of an edited look uploads its effect: the post is a look post that links to the uploaded look. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void freeGiftShareOfEditedLookUploadsItsEffect() throws Exception {
        EditViewActivity edit = EditViewActivityTest.openWithPhoto(tmp.getRoot());
        AccountManager.setUserInfo("token-1", null, false);
        // The event is built directly and stored under "EVENT_INFO", without queryEventThen.
        edit.setIntent(new Intent().putExtra("EVENT_INFO", new EventUnit.Event("42", "FreeGift", "", "", "My look", false)));
        // The edit data's look is set to the same guid passed to openFreeGift on the next line.
        BeautifierSession.getEditData().setLookGuid("default_look_rose");
        FreeGiftShareHelper.openFreeGift(edit, "default_look_rose", PanelDataCenter.LookType.DOWNLOADED);
        // await keeps polling until the supplier returns a non-null intent.
        Intent shareIn = LivePanelTest.await(() -> shadowOf(edit).getNextStartedActivity());
        ShareInActivity.ShareInParam param = (ShareInActivity.ShareInParam) shareIn.getSerializableExtra(ShareInActivity.EXTRA_PARAM);
        assertEquals("YMK_LOOK", param.postType);
        // The URL itself is the assertion message, so a failure shows which link was produced.
        assertTrue(param.extLookUrl, param.extLookUrl.contains("default_look_rose"));
    }
}
