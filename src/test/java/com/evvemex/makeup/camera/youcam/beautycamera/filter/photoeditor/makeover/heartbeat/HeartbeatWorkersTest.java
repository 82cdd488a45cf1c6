package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.pf.heartbeat.HeartbeatReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J08: the heartbeat service schedules the device-info heartbeat, and its alarm runs the worker to success. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatWorkersTest {
    @Test
    public void notificationHeartbeatIsScheduledAndRunsWhenDue() throws Exception {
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
        long success = 0;
        for (int i = 0; i < 100 && success == 0; i++) {
            Thread.sleep(50);
            success = app.getSharedPreferences("pf_work_manager", Context.MODE_PRIVATE).getLong("NOTIFICATION.success", 0);
        }
        assertTrue("device-info heartbeat ran to success", success > 0);
    }
}
