/*
 * Checks that the adviser's preview entry opens the call screen, shows its preview-mode dialog and
 * that its exit button finishes the screen. App start-up runs first through the launch intent,
 * then a customer page hosts joinMeeting. The dialog is looked up by its message text, because
 * other dialogs may be showing at the same time.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.OneOnOnePreviewUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The adviser's preview opens the call screen (a customer's call: VideoConsultationUserActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationActivityTest {
    @Test
    public void adviserPreviewOpensCallScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Null user info makes the account a guest.
        com.torletro.beautycircle.utility.AccountManager.setUserInfo(null, null, false); // a guest, whatever earlier tests signed in
        Application app = RuntimeEnvironment.getApplication();
        // Runs the launcher activity first, so app start-up work is done before the consultation
        // pages are built; its controller is not kept.
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        VideoConsultationUserActivity user = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops starts made while the page loaded, so the next read returns the start made by
        // joinMeeting.
        shadowOf(user).clearNextStartedActivities();

        OneOnOnePreviewUtility.joinMeeting(user, "m1"); // the adviser's preview-mode entry
        // Read right after the call with no polling, so joinMeeting must start the call screen
        // synchronously.
        Intent call = shadowOf(user).getNextStartedActivity();
        assertNotNull(call);
        VideoConsultationActivity screen = Robolectric.buildActivity(VideoConsultationActivity.class, call).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shownDialog(screen.getString(R.string.enter_preview_mode_message));
        assertNotNull("the call screen shows its preview-mode dialog", dialog);
        dialog.dismiss();
        assertFalse(screen.isFinishing());
        View exit = screen.findViewById(R.id.back_button);
        // The minimum height is 32 dp in pixels: at density 2 the button must be at least 64 px
        // high.
        assertTrue("the call screen's exit is a button a finger can tap", exit.getHeight() >= 32 * screen.getResources().getDisplayMetrics().density);
        exit.performClick(); // the call screen's exit
        assertTrue("exit leaves the call", screen.isFinishing());
    }

    /** The showing dialog with this message (the user page's own load errors may arrive later, from other threads). */
    private static Dialog shownDialog(String message) {
        // Returns the first dialog that is showing and whose message view holds exactly this text;
        // dialogs without a message view are skipped. Returns null when none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(android.R.id.message);
            if (d.isShowing() && text != null && message.contentEquals(text.getText())) {
                return d;
            }
        }
        return null;
    }
}
