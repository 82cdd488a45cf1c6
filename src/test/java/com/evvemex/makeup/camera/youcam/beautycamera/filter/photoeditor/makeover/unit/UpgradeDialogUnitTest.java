/*
 * Starts home with the installed versionName set to 0.9. It then polls
 * ShadowDialog.getLatestDialog every 50 ms, for up to 100 rounds (about five seconds), until an
 * AlertDialog appears. Finally it checks the stored latest version and the title, and that the
 * positive button starts a store view.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import w.dialogs.AlertDialog;

/** With an older version installed, the init response's upgrade notice prompts on home; its button opens the store listing. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogUnitTest {
    @Test
    public void initUpgradeNoticePromptsOnHomeAndOpensStoreListing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before home starts, so the version check reads 0.9 instead of the real package
        // version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        Activity home = CameraActivityTest.home();

        Dialog prompt = null;
        // instanceof is false for null, so the loop keeps polling while no dialog has been shown
        // yet.
        for (int i = 0; i < 100 && !(prompt instanceof AlertDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            prompt = ShadowDialog.getLatestDialog();
        }
        assertTrue("upgrade prompt shown on home", prompt instanceof AlertDialog && prompt.isShowing());
        // 1.0.0 is the latest version the init response reported, as kept by
        // QuickLaunchPreferenceHelper.
        assertEquals("1.0.0", QuickLaunchPreferenceHelper.getLatestVersion());
        assertEquals("A new version is ready", shadowOf((AlertDialog) prompt).getTitle().toString());

        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the click runs before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market URI must name this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }
}
