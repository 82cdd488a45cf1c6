package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BrandEmailRequests;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;

/** J39: a queued consultation e-mail that the unreachable mail relay refuses shows the network error and stays queued. */
@RunWith(RobolectricTestRunner.class)
public class SendMailProgressActivityTest {
    @Test
    public void queuedMailFailsOfflineAndStaysQueued() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedPreferences queue = RuntimeEnvironment.getApplication().getSharedPreferences("consultation_share_image", Context.MODE_PRIVATE);
        String queued = new Gson().toJson(Collections.singletonList(new BrandEmailRequests.BrandEmailParamsBuilder(
                "ann@example.com", "brand-7", "https://brand.invalid/photo.jpg").setSmtpServer("smtp.brand.invalid").build()));
        queue.edit().putString("UNSENT_EMAILS", queued).commit();

        SendMailProgressActivity page = Robolectric.buildActivity(SendMailProgressActivity.class).setup().visible().get();
        // The information row shows from the start; the wait is for the send's answer.
        for (int i = 0; i < 100 && ((TextView) page.findViewById(R.id.send_mail_information)).length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        TextView info = page.findViewById(R.id.send_mail_information);
        assertTrue(info.isShown());
        assertEquals(page.getString(R.string.network_not_available), info.getText().toString());
        assertEquals(queued, queue.getString("UNSENT_EMAILS", ""));
    }
}
