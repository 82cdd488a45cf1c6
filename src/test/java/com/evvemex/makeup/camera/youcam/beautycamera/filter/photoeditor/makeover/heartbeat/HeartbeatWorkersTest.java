package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.pf.heartbeat.HeartbeatReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * J08: after the program's start, the device-info heartbeat's alarm records its payload, push token
 * included. The start skips the heartbeat service under a test harness, so the test schedules it as
 * Globals does on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatWorkersTest {
    @Test
    public void notificationHeartbeatAlarmRecordsPayloadWithPushToken() throws Exception {
        CameraActivityTest.home();
        Application app = RuntimeEnvironment.getApplication();
        Globals.initHeartbeatService();

        Intent due = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent saved = shadowOf(alarm.operation).getSavedIntent();
            if ("NOTIFICATION".equals(saved.getStringExtra("type"))) {
                due = saved;
            }
        }
        assertNotNull("device-info heartbeat scheduled", due);

        new HeartbeatReceiver().onReceive(app, due);
        String payload = null;
        for (int i = 0; i < 100 && payload == null; i++) {
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HeartbeatReporter")) {
                payload = item.msg;
            }
        }
        assertNotNull("device-info payload recorded", payload);
        assertTrue(payload, payload.matches(".*\"fcm_id\":\"[^\"]+\".*") && payload.contains("\"UMAId\":\""));
    }
}
