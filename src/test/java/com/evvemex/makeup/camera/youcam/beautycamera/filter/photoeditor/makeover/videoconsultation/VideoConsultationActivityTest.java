package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.OneOnOnePreviewUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** J43: offline, a call fails as the unreachable call server does, and the call screen leaves for home. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationActivityTest {
    @Test
    public void offlineCallShowsServerErrorAndCallScreenLeaves() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        com.torletro.beautycircle.utility.AccountManager.setUserInfo(null, null, false); // a guest, whatever earlier tests signed in
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        VideoConsultationUserActivity user = Robolectric.buildActivity(VideoConsultationUserActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(user).clearNextStartedActivities();

        ActivityNavigator.startVideoCall(user, "7", "Ann", "3", null, "true", "1", "HISTORY", new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(user.getString(R.string.network_server_not_available), message.getText().toString());
        assertNull("no call screen without a call id", shadowOf(user).getNextStartedActivity());

        OneOnOnePreviewUtility.joinMeeting(user, "m1"); // the adviser's preview-mode entry
        Intent call = shadowOf(user).getNextStartedActivity();
        assertNotNull(call);
        // finish() in onCreate: Android goes straight to onDestroy, so only create() runs here.
        VideoConsultationActivity screen = Robolectric.buildActivity(VideoConsultationActivity.class, call).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no video service: the call screen leaves", screen.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
