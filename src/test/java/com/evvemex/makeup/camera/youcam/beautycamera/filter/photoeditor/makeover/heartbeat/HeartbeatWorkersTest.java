/*
 * Opens home so the app schedules its heartbeat alarms, picks an alarm by the type extra in its
 * saved intent and fires it. One test polls the HeartbeatReporter log for the device-info payload.
 * The other polls until EventQueue is empty and then checks that the Countly library logged
 * something.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivityTest;
import com.torletro.uma.countly.EventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The program's start schedules the device-info heartbeat, whose alarm records the payload, push token included, and the flush heartbeat, whose alarm sends the queued events. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatWorkersTest {
    /** The scheduled alarm of the heartbeat type. */
    private static PendingIntent alarm(String type) {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent due = null;
        // Scans every scheduled alarm and keeps the last one whose intent carries this type.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"))) {
                due = alarm.operation;
            }
        }
        // Fails the test when no alarm of this type was scheduled.
        assertNotNull(type + " heartbeat scheduled", due);
        return due;
    }

    @Test
    public void notificationHeartbeatAlarmRecordsPayloadWithPushToken() throws Exception {
        CameraActivityTest.home();
        // send fires the pending intent at once, without waiting for the alarm time.
        alarm("NOTIFICATION").send();
        String payload = null;
        // Each round runs posted main-looper work, then gives background work 50 ms. After each
        // round the last message under the tag is kept.
        for (int i = 0; i < 100 && payload == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HeartbeatReporter")) {
                payload = item.msg;
            }
        }
        assertNotNull("device-info payload recorded", payload);
        // The push token must be non-empty, and the payload must have a UMAId key.
        assertTrue(payload, payload.matches(".*\"fcm_id\":\"[^\"]+\".*") && payload.contains("\"UMAId\":\""));
    }

    /** The flush heartbeat's alarm sends the analytics events queued since the start. */
    @Test
    public void flushHeartbeatAlarmEmptiesTheEventQueue() throws Exception {
        CameraActivityTest.home();
        // Without events queued by the start, the empty-queue check below would pass with no flush
        // at all.
        assertTrue("events queued by the start", EventQueue.hasPendingEvents());
        alarm("FLUSH").send();
        for (int i = 0; i < 100 && EventQueue.hasPendingEvents(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse("the queue flushed", EventQueue.hasPendingEvents());
        // A Countly log entry shows the library handled the flush.
        assertFalse(ShadowLog.getLogsForTag("Countly").isEmpty());
    }
}
