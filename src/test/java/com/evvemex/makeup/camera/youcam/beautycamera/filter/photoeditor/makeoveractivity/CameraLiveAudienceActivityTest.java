/*
 * Starts the app through CameraActivityTest.home, then sends a live link with Intents.openUri.
 * CameraPostActivityTest.openLink routes that link through the deep-link page to the live page's
 * intent. The test builds CameraLiveAudienceActivity from that intent and checks that its back
 * button is visible and finishes it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import com.torletro.beautycircle.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A live link (ybc://live/ID) opens the app's live page over the camera; its back button leaves the live. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveAudienceActivityTest {
    @Test
    public void backButtonShownOverCameraLeavesLive() {
        // Set before home() so the splash and launcher start with mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's start work (the splash) runs first; a cold open hands over to the splash instead.
        Activity home = CameraActivityTest.home();
        assertTrue("app started", Globals.isInitialized);

        // Only records the view intent on the home activity's shadow; the next line takes it from
        // there.
        Intents.openUri(home, Uri.parse("ybc://live/34"));
        Intent page = CameraPostActivityTest.openLink(shadowOf(home).getNextStartedActivity());
        assertEquals(CameraLiveAudienceActivity.class.getName(), page.getComponent().getClassName());
        // The id from the link's path, 34, must arrive as the "LiveId" string extra.
        assertEquals("34", page.getStringExtra("LiveId"));
        CameraLiveAudienceActivity live = Robolectric.buildActivity(CameraLiveAudienceActivity.class, page).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View back = live.findViewById(R.id.backButton);
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing after the click means the back button calls finish on the live page.
        assertTrue("back leaves the live", live.isFinishing());
    }
}
