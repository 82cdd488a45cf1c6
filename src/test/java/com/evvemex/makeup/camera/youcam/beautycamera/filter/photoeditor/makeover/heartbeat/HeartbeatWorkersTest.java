package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** J08: the program's start schedules the device-info heartbeat; its alarm records the payload, push token included. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatWorkersTest {
    @Test
    public void notificationHeartbeatAlarmRecordsPayloadWithPushToken() throws Exception {
        CameraActivityTest.home();
        Application app = RuntimeEnvironment.getApplication();

        PendingIntent due = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("NOTIFICATION".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"))) {
                due = alarm.operation;
            }
        }
        assertNotNull("device-info heartbeat scheduled", due);

        due.send();
        String payload = null;
        for (int i = 0; i < 100 && payload == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HeartbeatReporter")) {
                payload = item.msg;
            }
        }
        assertNotNull("device-info payload recorded", payload);
        assertTrue(payload, payload.matches(".*\"fcm_id\":\"[^\"]+\".*") && payload.contains("\"UMAId\":\""));
    }
}
