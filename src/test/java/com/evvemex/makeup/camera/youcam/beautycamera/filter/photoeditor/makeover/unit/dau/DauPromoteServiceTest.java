package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J07: the alarm's work posts the first promotion and moves the stored progress on to the next one. */
@RunWith(RobolectricTestRunner.class)
public class DauPromoteServiceTest {
    @Test
    public void alarmPostsFirstPromotionAndAdvances() {
        Context app = RuntimeEnvironment.getApplication();
        new DauPromoteService().onHandleWork(new Intent().putExtra("INTENT_EXTRA_NOTIFICATION", "DauPromoteUnit"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(DauPromoteUnit.Notification.A.contentRes),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DauPromoteUnit.Notification.B, DauPromoteUnit.nextNotification());
    }
}
