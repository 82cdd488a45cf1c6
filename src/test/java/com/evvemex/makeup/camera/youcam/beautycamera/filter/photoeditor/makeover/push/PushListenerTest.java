package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pf.common.push.PushHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J06: a received push without an image is posted as a notification with its title and text. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerTest {
    @Test
    public void pushIsPostedAsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        PushHandler.PushInfo info = new PushHandler.PushInfo() {
            @Override public String getNId() { return "n1"; }
            @Override public String getTitle() { return "Sale"; }
            @Override public String getMessage() { return "New looks inside"; }
            @Override public String getLink() { return "ymk://action_trylooks?x=1"; }
        };
        new PushListener().onPushReceived(app, info);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New looks inside", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
