package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J40: a brand past its expiry date blocks the app with a dialog that cannot be cancelled and names the expiry day. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredConsultationTest {
    @Test
    public void expiredBrandShowsTheCloseDialog() throws Exception {
        LaunchFlags.setBrandSetting(new JSONObject().put("brandId", "b1"));
        long expiry = System.currentTimeMillis() - 86_400_000L;
        LaunchFlags.setExpiredDate(expiry);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BaseFragmentActivity.Support.checkExpiredConsultation(activity);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(BaseFragmentActivity.Support.isExpiredFlagSet());
        String day = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(expiry);
        assertTrue("the message carries the expiry day", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(day));
    }
}
