/*
 * Exercises the rate prompt in two ways. The first test starts SplashActivity four times from the
 * package's launch intent, then home, opens the camera from home's tile and leaves it with back.
 * It then checks that the relaunched LauncherActivity shows a RateAppDialog. The second test
 * registers a store activity for the market URI, sets the launch count to 5, clicks the dialog's
 * two buttons in turn and reads PreferenceHelper after each click.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** After five launches, leaving the makeup camera back to home shows the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class RateUsTest {
    @Test
    public void fifthLaunchThenBackFromCameraShowsRateDialog() {
        Application app = RuntimeEnvironment.getApplication();
        // Four starts from the same launch intent a device's launcher sends; the home start
        // follows.
        for (int i = 0; i < 4; i++) {
            CameraActivityTest.start(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
        Activity home = CameraActivityTest.home();
        home.findViewById(R.id.launcherMakeupCamBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity camera = CameraActivityTest.start(CameraActivity.class, shadowOf(home).getNextStartedActivity());

        // Drains every queued start, so the read after back returns the intent started by back and
        // not an earlier page's.
        while (shadowOf(camera).getNextStartedActivity() != null) {
            // passes over the pages started so far (the camera's GPU benchmark page)
        }
        camera.onBackPressed(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(camera).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        CameraActivityTest.start(LauncherActivity.class, back);
        // getLatestDialog gives the last dialog shown in this test's Robolectric environment, here
        // the one from the relaunched home.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue("rate dialog shown", rate instanceof RateAppDialog && rate.isShowing());
    }

    /** With a store app present, "later" leaves the prompt to come again and "rate now" records the app as rated. */
    @Test
    public void rateLaterKeepsPromptAndRateNowRecordsRating() {
        Application app = RuntimeEnvironment.getApplication();
        // The store's ResolveInfo is registered for the market details URI of this package, so the
        // intent that rate now sends resolves to an activity.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), store);
        // Puts the launch count straight at 5, the count the first test reaches by launching.
        PreferenceHelper.setRateUsLaunchCount(5);
        // A plain Activity is enough to host the dialogs, because createRateDialog only takes an
        // Activity.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        // The negative button is "later"; afterwards shouldDisplayRateUs must still be true.
        BaseFragmentActivity.createRateDialog(page).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("after later the prompt comes again", PreferenceHelper.shouldDisplayRateUs());

        // A new dialog is built for rate now; its positive button must start the market URI
        // registered above and turn shouldDisplayRateUs false.
        BaseFragmentActivity.createRateDialog(page).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rate now opens the store", "market://details?id=" + app.getPackageName(), shadowOf(page).getNextStartedActivity().getDataString());
        assertFalse("after rating the prompt stays away", PreferenceHelper.shouldDisplayRateUs());
    }
}
