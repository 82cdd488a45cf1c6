/*
 * Hands PushListener pushes built by hand and inspects what the notification manager shadow
 * records. A text-only push must post one notification with its title and text. Replaying that
 * notification's content intent through NotificationReceiver must start DeepLinkActivity with the
 * push link as its data and the push id readable back from the intent. For a push whose image URL
 * does not load, the test polls, because the notification can arrive late. It must still end up
 * with exactly one notification.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.deeplink.NotificationReceiver;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.DeepLinkActivity;

import com.pf.common.push.PushHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A received push without an image is posted as a notification with its title and text, whose tap opens the link; an image that can't load still leaves the notification posted. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerTest {
    @Test
    public void pushIsPostedAsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // Only id, title, message and link are overridden; every other getter keeps the
        // interface's default.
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

        // The intent saved inside the notification's PendingIntent is what a tap delivers, so
        // passing it to the receiver replays the tap.
        new NotificationReceiver().onReceive(app, shadowOf(posted.contentIntent).getSavedIntent());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ymk://action_trylooks?x=1", opened.getDataString());
        // The push id is carried on the started intent, and getNId reads it back from there.
        assertEquals("n1", PushListener.getNId(opened));
    }

    @Test
    public void pushWhoseImageFailsIsPostedWithoutIcon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only message and image URL are given; title, id and link keep the interface's defaults.
        new PushListener().onPushReceived(app, new PushHandler.PushInfo() {
            @Override public String getMessage() { return "Look"; }
            @Override public String getImageUrl() { return "https://img.example/none.png"; }
        });
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Up to 100 rounds of idling the main looper and sleeping 50 ms, about five seconds, give
        // the failed image load time to finish before the count is checked.
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one notification, rather than none, shows that a failed image still leaves the
        // push posted.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
