/*
 * Sends ACTION_VIEW intents straight to DeepLinkActivity and checks where each ymk link leads. A
 * try-looks link opens the chooser with the link kept in RedirectUrl, and the chooser's camera
 * item opens LivePreviewActivity with the same link as data. An unknown link shows a dialog whose
 * OK finishes the activity. The promotion link opens the looks store at a category id. The local
 * server is started before each test, and follow wraps the build-then-read step for callers.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau.DauPromoteUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.LocalServer;

/** A ymk:// try-looks link opens the library/camera chooser, whose camera item opens the live camera. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkRouteTest {
    @Before
    public void startServer() {
        // Runs before every test, so each activity built here starts with the server already up.
        LocalServer.start();
    }

    /** Opens the app link as the system does (the deep-link router) and returns the screen it starts. */
    public static Intent follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        // setup() takes the activity through create, start and resume. getNextStartedActivity then
        // returns the first intent it started that has not yet been read, or null.
        return shadowOf(Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get()).getNextStartedActivity();
    }

    @Test
    public void tryLooksLinkOpensChooserThenCamera() {
        Uri link = Uri.parse("ymk://action_trylooks?Guid=look_1");
        Intent view = new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        Intent chooser = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(ActionSelectActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser gets the whole link as a string, so it can hand the link on when the user
        // picks an item.
        assertEquals(link.toString(), chooser.getStringExtra("RedirectUrl"));

        // Built with the chooser intent itself, so it sees the RedirectUrl extra.
        Activity select = Robolectric.buildActivity(ActionSelectActivity.class, chooser).setup().get();
        select.findViewById(R.id.itemTakePhoto).performClick();
        Intent camera = shadowOf(select).getNextStartedActivity();
        assertEquals(LivePreviewActivity.class.getName(), camera.getComponent().getClassName());
        // Uri equality: the camera gets the same link back as its data, not just its text.
        assertEquals(link, camera.getData());
        assertTrue(select.isFinishing());

        // Advances the looper clock by 5 s, past the 4 s delay the message names, so a delayed
        // finish of the deep-link activity gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue("finishes after 4 s", deepLink.isFinishing());
    }

    @Test
    public void unsupportedLinkShowsMessageThenFinishes() {
        // Storage is reported as mounted before the activity starts, so the unsupported-link path
        // is the one under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://nowhere/at_all"), RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(deepLink.getString(R.string.Message_Dialog_unsupported_deeplink), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler may post work, so the queue is drained before checking that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(deepLink.isFinishing());
    }

    @Test
    public void naturalLooksPromotionLinkOpensLooksStore() {
        // The link comes from the promotion constant, so this test follows whatever value that
        // constant holds.
        Uri link = Uri.parse(DauPromoteUnit.Notification.C.deeplink);
        Intent view = new Intent(Intent.ACTION_VIEW, link, RuntimeEnvironment.getApplication(), DeepLinkActivity.class);
        Activity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        Intent store = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(ExtraDownloadCategoryActivity.class.getName(), store.getComponent().getClassName());
        // The default of 0 makes a missing extra fail.
        assertEquals(7420059L, store.getLongExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", 0));
    }
}
