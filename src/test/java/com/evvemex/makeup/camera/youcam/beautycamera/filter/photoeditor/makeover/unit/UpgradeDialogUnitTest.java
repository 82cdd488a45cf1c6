package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import w.dialogs.AlertDialog;

/** J11: the upgrade prompt's button opens the app's store listing. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogUnitTest {
    @Test
    public void upgradeButtonOpensStoreListing() throws Exception {
        UpgradeDialogUnit.setUpgradeInfo(new DomainResponse("{\"upgradeInfo\":{\"hasNewVersion\":true,\"title\":\"New\"}}").getUpgradeInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = UpgradeDialogUnit.showUpgradeDialog(activity, null, null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}
