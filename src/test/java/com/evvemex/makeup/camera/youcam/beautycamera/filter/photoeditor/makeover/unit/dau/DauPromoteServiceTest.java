/*
 * Runs DauPromoteService's work directly on the test thread with the extra naming DauPromoteUnit,
 * then reads the Robolectric shadows. The notification manager must hold exactly one notification
 * with Notification A's text. The unit must report B as the next notification. The alarm manager
 * must hold an alarm aimed at DauPromoteReceiver.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm's work posts the first promotion moves the stored progress on and sets the next alarm for 18:00 days later. */
@RunWith(RobolectricTestRunner.class)
public class DauPromoteServiceTest {
    @Test
    public void alarmPostsFirstPromotionAndAdvances() {
        Context app = RuntimeEnvironment.getApplication();
        // Calling onHandleWork directly skips starting the service, so all of its work is done by
        // the time the call returns.
        new DauPromoteService().onHandleWork(new Intent().putExtra("INTENT_EXTRA_NOTIFICATION", "DauPromoteUnit"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(DauPromoteUnit.Notification.A.contentRes),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The stored progress must have moved on from A to B.
        assertEquals(DauPromoteUnit.Notification.B, DauPromoteUnit.nextNotification());
        ShadowAlarmManager.ScheduledAlarm next = null;
        // Alarms are matched by the receiver class of the intent saved in their PendingIntent; the
        // last match is the one kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (DauPromoteReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) next = alarm;
        }
        Calendar at = Calendar.getInstance();
        // Calendar uses the default time zone, so the 18 checked below is the local hour.
        at.setTimeInMillis(next.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        // The trigger must lie more than three days after the current time.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
        // targetSdk 34: Android 12+ throws for a PendingIntent without FLAG_IMMUTABLE/FLAG_MUTABLE
        assertTrue("tap intent immutable", shadowOf(posted.contentIntent).isImmutable());
        // The alarm's PendingIntent, like the tap intent, must carry the immutable flag.
        assertTrue("alarm intent immutable", shadowOf(next.operation).isImmutable());
    }
}
