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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import server.LocalServer;

/** J39: the sender page sends a queued consultation e-mail through the brand server, which records it, and empties the queue. */
@RunWith(RobolectricTestRunner.class)
public class SendMailProgressActivityTest {
    @Test
    public void queuedMailIsSentAndRecorded() throws Exception {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String address = "ann." + System.nanoTime() + "@example.com";
        SharedPreferences queue = RuntimeEnvironment.getApplication().getSharedPreferences("consultation_share_image", Context.MODE_PRIVATE);
        queue.edit().putString("UNSENT_EMAILS", new Gson().toJson(Collections.singletonList(new BrandEmailRequests.BrandEmailParamsBuilder(
                address, "brand-a", LocalServer.baseUrl() + "/brand/files/brand-a/logo.png").setSmtpServer("smtp.brand-a.test").build()))).commit();

        SendMailProgressActivity page = Robolectric.buildActivity(SendMailProgressActivity.class).setup().visible().get();
        TextView info = page.findViewById(R.id.send_mail_information);
        for (int i = 0; i < 100 && !(info.isShown() && !page.findViewById(R.id.sending_mail_text).isShown()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue("sent: the sending line gives way to the information", info.isShown() && !page.findViewById(R.id.sending_mail_text).isShown());
        assertEquals(info.getText().toString(), "[]", queue.getString("UNSENT_EMAILS", ""));
        List<String> recorded = Files.readAllLines(LocalServer.store("brand/emails.jsonl").toPath(), StandardCharsets.UTF_8);
        JsonObject mail = JsonParser.parseString(recorded.get(recorded.size() - 1)).getAsJsonObject();
        assertEquals(address, mail.get("email").getAsString());
        assertEquals("brand-a", mail.get("brandId").getAsString());
        assertEquals("smtp.brand-a.test", mail.get("smtpServer").getAsString());
    }
}
