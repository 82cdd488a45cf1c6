/*
 * Tests the gates the splash applies at launch. With an exclusive-mode id, the splash opens home
 * and a processing page. That page downloads the mode's SKU set and finishes, or, for an id the
 * local server doesn't know, shows an error whose button leads home. In special mode, an activity
 * opened by a link only forwards it to the splash and finishes. The tests that use the local
 * server start it first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SpecialModeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import server.LocalServer;

/** An exclusive-mode start downloads the mode's SKU set from the server (an unknown id ends at an error); special mode sends activities back to the splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashGateTest {
    /**
     * Turns off both modes so the next test doesn't start inside one.
     */
    @After
    public void leaveSpecialMode() {
        SpecialModeHelper.setSpecialMode(false);
        ExclusiveModeUnit.reset();
    }

    /** The launcher intent with an exclusive-mode id opens home, then downloads the mode's SKU set and SKU from the server. */
    @Test
    public void exclusiveModeStartDownloadsItsSkuSet() throws Exception {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same intent the launcher would send, with the exclusive-mode id added.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("EXCLUSIVE_MODE_ID", "gala");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        Intent first = shadowOf(splash).getNextStartedActivity();
        Intent second = shadowOf(splash).getNextStartedActivity();
        // The two started intents are told apart by class rather than order: if the first is the
        // processing page, the second must be home, and the reverse.
        Intent next = DataProcessingActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        Intent home = next == first ? second : first;
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Created only: its start begins the analytics session, which leaves an active exclusive mode, and
        // this server answers before a device would have started the page.
        Activity processing = Robolectric.buildActivity(DataProcessingActivity.class, next).create().get();
        // Polls up to 200 rounds of 50 ms, about 10 s, for the download to finish the page.
        for (int i = 0; i < 200 && !processing.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("done, back to home", processing.isFinishing());
        // The four palette guids of the server's "gala" set.
        assertEquals(new HashSet<>(Arrays.asList("lipstick_rose", "blush_pink", "eye_shadow_dusk", "eye_line_night")),
                ExclusiveModeUnit.getExclusiveGuids());
        assertEquals("the set's SKUs are stored", 1, SkuManager2.getInstance().getSkus("BLUSH").size());
    }

    @Test
    public void unknownExclusiveIdShowsErrorThenHome() throws Exception {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The processing page is opened directly with an id the server has no set for.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DataProcessingActivity.class).putExtra("EXCLUSIVE_MODE_ID", "set42");
        Activity activity = Robolectric.buildActivity(DataProcessingActivity.class, start).setup().get();
        AlertDialog error = null;
        // The error comes only after the server answers, so the latest alert dialog is polled for
        // up to about 5 s.
        for (int i = 0; i < 100 && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            error = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(activity.getString(R.string.Message_Dialog_unsupported_deeplink), shadowOf(error).getMessage().toString());
        // Confirming the error both opens home and finishes the page.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void specialModeRedirectsToSplashCarryingTheIntent() {
        SpecialModeHelper.setSpecialMode(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action_trylooks?x=1"), RuntimeEnvironment.getApplication(), ActionSelectActivity.class);
        // Only created: the redirect happens in creation itself.
        Activity activity = Robolectric.buildActivity(ActionSelectActivity.class, link).create().get();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("LEAVE_SPECIAL_MODE", false));
        // The carried intent keeps the link's data, so the splash can send the user back to it
        // after leaving special mode.
        assertEquals(link.getData(), ((Intent) splash.getParcelableExtra("LEAVE_SPECIAL_MODE_BACK_INTENT")).getData());
        assertTrue(activity.isFinishing());
    }
}
