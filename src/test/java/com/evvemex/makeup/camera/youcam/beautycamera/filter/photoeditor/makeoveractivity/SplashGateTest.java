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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SpecialModeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.LocalServer;

/** J02: the splash hands an exclusive-mode start on to DataProcessingActivity over home, whose failed SKU-set request shows the network message; special mode sends activities back to the splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashGateTest {
    @Before
    public void startServer() {
        LocalServer.start();
    }

    @After
    public void leaveSpecialMode() {
        SpecialModeHelper.setSpecialMode(false);
        System.setProperty("ymk.server.url", LocalServer.baseUrl());
    }

    @Test
    public void exclusiveModeStartOpensHomeThenDataProcessing() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("EXCLUSIVE_MODE_ID", "set42");
        Activity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        Intent first = shadowOf(splash).getNextStartedActivity();
        Intent second = shadowOf(splash).getNextStartedActivity();
        Intent next = DataProcessingActivity.class.getName().equals(first.getComponent().getClassName()) ? first : second;
        Intent home = next == first ? second : first;
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(DataProcessingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("set42", next.getStringExtra("EXCLUSIVE_MODE_ID"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exclusiveModeDownloadFailureShowsErrorThenHome() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A server that answers nothing on its service path: the SKU-set request fails.
        System.setProperty("ymk.server.url", LocalServer.baseUrl() + "/offline");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DataProcessingActivity.class).putExtra("EXCLUSIVE_MODE_ID", "set42");
        Activity activity = Robolectric.buildActivity(DataProcessingActivity.class, start).setup().get();
        AlertDialog error = null;
        for (int i = 0; i < 100 && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            error = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(activity.getString(R.string.network_not_available), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void specialModeRedirectsToSplashCarryingTheIntent() {
        SpecialModeHelper.setSpecialMode(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ymk://action_trylooks?x=1"), RuntimeEnvironment.getApplication(), ActionSelectActivity.class);
        Activity activity = Robolectric.buildActivity(ActionSelectActivity.class, link).create().get();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("LEAVE_SPECIAL_MODE", false));
        assertEquals(link.getData(), ((Intent) splash.getParcelableExtra("LEAVE_SPECIAL_MODE_BACK_INTENT")).getData());
        assertTrue(activity.isFinishing());
    }
}
